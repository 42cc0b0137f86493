/*
 * Checks helper classes one at a time with hand-built input. Only the last test starts the phone,
 * before it builds form items. Contact records come from the private record helper, and the saved
 * page and the form are built field by field.
 */
package com.weldatec.PicoReddit;

import static com.weldatec.PicoReddit.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordComparator;

import org.junit.Test;

/**
 * The rules the helper classes hold: a contact's label, the two contact orders, a saved page's
 * title, a subreddit's feed, and the query a form sends.
 */
public class ClassesTest
{
	@Test
	public void aContactLabelIsReadBackAndABareAddressIsKnown()
	{
		// The label holds the name, the phone in parentheses and the email in angle brackets, and
		// label() rebuilds the same text.
		Contact bob = new Contact("Bob Smith (+15551234) <bob@example.com>");
		assertEquals("Bob Smith", bob.name);
		assertEquals("+15551234", bob.phone);
		assertEquals("bob@example.com", bob.email);
		assertEquals("Bob Smith (+15551234) <bob@example.com>", bob.label());
		// A bare string lands in one field by its form: a + number is a phone, an @ address is an
		// email, and plain text is a name.
		assertEquals("+15551234", new Contact("+15551234").phone);
		assertEquals("ann@example.com", new Contact("ann@example.com").email);
		assertEquals("Ann", new Contact("Ann").name);
	}

	@Test
	public void contactsOrderByUseCountAndByLastUse() throws IOException
	{
		// Contact orders by use count, so 9 uses precede 1. RecentComparator orders by last use,
		// so time 100 follows time 900.
		byte[] often = record(9, 100);
		byte[] lately = record(1, 900);
		assertEquals(RecordComparator.PRECEDES, new Contact().compare(often, lately));
		assertEquals(RecordComparator.FOLLOWS, new RecentComparator().compare(often, lately));
	}

	private static byte[] record(int useCount, long lastUsed) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Fields in a fixed order: three strings (name, a phone, an empty email), then an int use
		// count and a long last-use time.
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("name");
		out.writeUTF("1");
		out.writeUTF("");
		out.writeInt(useCount);
		out.writeLong(lastUsed);
		return bytes.toByteArray();
	}

	@Test
	public void aSavedPageIsTitledByBytesOneTo64()
	{
		// Byte 0 is left out of the title, and bytes 1 to 64 hold it padded with spaces. The x at
		// byte 65 lies past the title, so the result is Cats with the padding trimmed.
		byte[] record = new byte[70];
		java.util.Arrays.fill(record, (byte) ' ');
		record[0] = 5;
		System.arraycopy("Cats".getBytes(), 0, record, 1, 4);
		record[65] = 'x';
		assertEquals("Cats", new SavedPage(3, record).title);
	}

	@Test
	public void aSubredditReadsItsFeedOnReddit()
	{
		// The feed URL is built from the second argument, the subreddit path, not from the display
		// name.
		assertEquals("http://www.reddit.com/r/pics/.rss", new Feed("Pics", "pics", -1).getUrl());
	}

	@Test
	public void aFormSendsItsFieldsAndOnlyThePressedButton() throws Exception
	{
		start();
		FormDef form = new FormDef();
		FormField text = new FormField((byte) 1, "q", 20);
		text.item = new TextField(null, "cats & dogs", 20, 0);
		ChoiceGroupCheckbox choices = new ChoiceGroupCheckbox(null, 2, new String[] { "A", "B" }, null);
		choices.setSelectedIndex(1, true);
		// Only the second choice is selected, so only b=2 is sent.
		FormField box = new FormField((byte) 7, choices, new String[] { "a", "b" }, new String[] { "1", "2" });
		FormField go = new FormField((byte) 3, "go", 0);
		go.value = "Search";
		go.command = new Command("Submit", Command.ITEM, 1);
		FormField other = new FormField((byte) 3, "other", 0);
		other.value = "Other";
		form.fields.addElement(text);
		form.fields.addElement(new FormField((byte) 4, "h", "1"));
		form.fields.addElement(box);
		form.fields.addElement(go);
		form.fields.addElement(other);
		// Each FormDef gets its own id.
		assertNotEquals(new FormDef().id, form.id);
		// Expected query: the text field encoded as q=cats+%26+dogs, the hidden h=1, the checked
		// box b=2, and then only the pressed button, written as Search=go. The other button is
		// left out.
		assertEquals("q=cats+%26+dogs&h=1&b=2&Search=go", call("buildQuery", form, call("findFieldForCommand", go.command, form)));
	}
}
