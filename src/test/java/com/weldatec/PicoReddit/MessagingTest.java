/*
 * Drives the running MIDlet through its contacts, compose, share and link screens by giving
 * commands and picking rows with the Phone helpers. It then checks screen texts, the record count
 * of the "redditc" store and lines captured from standard output. The tests run in name order in
 * one emulator session, so each starts on the screen the one before left and relies on its data.
 * The import in b fills the contact list that later tests use, and the sends in d to g decide the
 * Most popular and Most recent orders checked in h.
 */
package com.weldatec.PicoReddit;

import static com.weldatec.PicoReddit.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.impl.ui.CommandManager;

/**
 * Contacts, composing and sending SMS and MMS, sharing by SMS and Twitter, Tell A Friend and a
 * page's mailto links.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessagingTest
{
	/**
	 * Rows as the contact list shows them: the name, then the phone number in parentheses and the
	 * address in angle brackets when the contact has them. ALL is the three rows in list order,
	 * each ended by a newline as text() joins them.
	 */
	static final String ALICE = "alice (555-0101) <alice@example.com>", BOB = "Bob <bob@example.com>", CAROL = "Carol (555-0103)",
			NOTE = "file:///c/example.com/messaging/note.txt", ALL = ALICE + "\n" + BOB + "\n" + CAROL + "\n";

	@BeforeClass
	public static void startPhone() throws Exception
	{
		start();
		// Polls up to 100 times at 100 ms for the main menu without failing, so a slow start shows
		// up as a failed wait in the first test.
		for (int tries = 0; tries < 100 && current() != get("mainMenu"); tries++)
		{
			Thread.sleep(100);
		}
	}

	@Test
	public void b_noContactsOfferTheNewContactFormOrTheImportOnceSortedByName() throws Exception
	{
		// With the contact book field set to null, the Contacts row opens the New Contact form
		// directly; the book is put back before the import is offered.
		Object book = get("phoneContacts");
		set("phoneContacts", null);
		select("Contacts");
		waitFor("New Contact");
		press("cancelCommand");
		set("phoneContacts", book);
		pick("PicoReddit", "Contacts");
		waitFor("Confirm Action");
		press("yesCommand");
		assertEquals("3 contacts imported\n", text(waitFor("Info")));
		press("okCommand");
		assertEquals(ALL, text(waitFor("Contacts")));
		// A second import of the same contacts adds none, and the list keeps its three rows.
		press("importCommand");
		assertEquals("0 contacts imported\n", text(waitFor("Info")));
		press("okCommand");
		assertEquals(3, ((List) waitFor("Contacts")).size());
	}

	@Test
	public void c_newContactNeedsAnAddressEditAndDeleteChangeTheStore() throws Exception
	{
		press("newContactCommand");
		// Contact forms hold the name at index 0, the address at 1 and the phone at 2; a name
		// alone is refused with an Error and nothing is stored, as the count of 3 records shows.
		field("New Contact", 0).setString("Dave");
		press("saveCommand");
		waitFor("Error");
		assertEquals(3, records());
		press("okCommand");
		// A phone number is enough for the form to be saved, giving a fourth record.
		field("New Contact", 2).setString("555-0104");
		press("saveCommand");
		waitFor("Contacts");
		assertEquals(4, records());
		select("Dave (555-0104)");
		field("Edit Contact", 0).setString("Dan");
		press("saveCommand");
		// highlight fails unless the renamed row now reads "Dan (555-0104)", proving the edit
		// reached the list.
		highlight("Contacts", "Dan (555-0104)");
		press("deleteCommand");
		waitFor("Confirm Action");
		press("yesCommand");
		assertEquals(ALL, text(waitFor("Contacts")));
		assertEquals(3, records());
		select(BOB);
		// Clearing Bob's only address makes saving fail; the cancel that follows must leave the
		// stored address as it was.
		field("Edit Contact", 1).setString("");
		press("saveCommand");
		waitFor("Error");
		press("okCommand");
		waitFor("Edit Contact");
		press("cancelCommand");
		waitFor("Contacts");
		select(BOB);
		assertEquals("bob@example.com", field("Edit Contact", 1).getString());
		press("cancelCommand");
		waitFor("Contacts");
	}

	@Test
	public void d_phoneCallsTheNumberOrSaysWhatIsMissing() throws Exception
	{
		highlight("Contacts", BOB);
		press("phoneCommand");
		// Bob has an address but no number, so calling names his row in the error.
		assertEquals("Missing phone number for contact: '" + BOB + "'\n", text(waitFor("Error")));
		press("okCommand");
		highlight("Contacts", CAROL);
		// The Phone entry is reached through the emulator's menu and opens a form prefilled with
		// Carol's number.
		menu("Phone");
		TextField number = field("Phone", 0);
		assertEquals("555-0103", number.getString());
		press("phoneCommand");
		// The call is checked by its tel: URL appearing in the captured output, after a pause for
		// the UI thread to finish.
		Thread.sleep(300);
		assertTrue(printed.toString().contains("tel:555-0103"));
		number.setString("");
		press("phoneCommand");
		assertEquals("Missing phone number\n", text(waitFor("Error")));
		press("okCommand");
		waitFor("Phone");
		number.setString("555-0103");
		// Send from the Phone form leads through the To list to an SMS box addressed to the number
		// typed.
		press("sendCommand");
		waitFor("To");
		press("okCommand");
		((TextBox) waitFor("SMS Message")).setString("Call me");
		press("sendCommand");
		sent("SMS to=555-0103 text=Call me\n");
		waitFor("Phone");
		menu("Cancel");
		waitFor("Contacts");
	}

	@Test
	public void e_smsToAContactNeedsTextAndGoesToItsNumber() throws Exception
	{
		highlight("Contacts", CAROL);
		press("smsCommand");
		// Starting from Carol's row, the To list opens with her already selected as the first row.
		assertTrue(((List) waitFor("To")).isSelected(0));
		press("okCommand");
		TextBox box = (TextBox) waitFor("SMS Message");
		press("sendCommand");
		assertEquals("This text message is empty\n", text(waitFor("Error")));
		press("okCommand");
		waitFor("SMS Message");
		box.setString("Hi");
		press("sendCommand");
		sent("SMS to=555-0103 text=Hi\n");
		waitFor("Contacts");
	}

	@Test
	public void f_shareAContactSendsItsValue() throws Exception
	{
		highlight("Contacts", BOB);
		press("shareCommand");
		// A contact can be shared only by SMS and Twitter.
		assertEquals("SMS\nTwitter\n", text(waitFor("Share Using")));
		select("SMS");
		waitFor("To");
		press("okCommand");
		// OK with no row picked in To is refused.
		assertTrue(text(waitFor("Error")).startsWith("Select at least one contact"));
		press("okCommand");
		pick("To", CAROL);
		press("okCommand");
		waitFor("SMS Message");
		press("sendCommand");
		// The text shared is Bob's address, sent to Carol's number; afterwards the Share Using
		// list is shown again.
		sent("SMS to=555-0103 text=bob@example.com\n");
		waitFor("Share Using");
		press("backCommand");
		waitFor("Contacts");
	}

	@Test
	public void g_tellAFriendSendsTheInvitation() throws Exception
	{
		// Back from Contacts returns to the main menu.
		press("backCommand");
		pick("PicoReddit", "Tell A Friend");
		pick("To", ALICE);
		press("okCommand");
		waitFor("SMS Message");
		press("sendCommand");
		// Only the start of the invitation is matched, since its text runs on.
		sent("SMS to=555-0101 text=Read articles from reddit.com");
		waitFor("PicoReddit");
	}

	@Test
	public void h_theToListPicksByLetterUseAndRecencyAndAddsNewContacts() throws Exception
	{
		select("Tell A Friend");
		waitFor("To");
		menu("A-Z");
		// A-Z offers one row per initial letter of the contacts' names.
		assertEquals("A\nB\nC\n", text(waitFor("A-Z")));
		select("B");
		pick("B", BOB);
		press("okCommand");
		// The contact picked from the letter list is added to To as the first row and selected.
		List to = (List) waitFor("To");
		assertTrue(to.isSelected(0));
		assertEquals(BOB, to.getString(0));
		menu("Most popular");
		// Carol was sent to in d, e and f, Alice in g and Bob never, which gives this order; Most
		// recent lists Alice (g) before Carol (f), then Bob.
		assertEquals(CAROL + "\n" + ALICE + "\n" + BOB + "\n", text(waitFor("Most Popular")));
		press("cancelCommand");
		waitFor("To");
		press("mostRecentCommand");
		assertEquals(ALICE + "\n" + CAROL + "\n" + BOB + "\n", text(waitFor("Most Recent")));
		press("cancelCommand");
		waitFor("To");
		// A contact made from the To list is saved and added to the recipients shown on the
		// compose form's To line.
		press("newContactCommand");
		field("New Contact", 0).setString("Eve");
		field("New Contact", 2).setString("555-0105");
		press("saveCommand");
		waitFor("SMS Message");
		assertEquals("To:  " + BOB + "\n Eve (555-0105)\n\n", text((Form) get("composeForm")));
		press("backCommand");
		waitFor("To");
		// Cancelling To after recipients were chosen asks for confirmation before leaving to the
		// main menu.
		press("cancelCommand");
		waitFor("Confirm Action");
		press("yesCommand");
		waitFor("PicoReddit");
	}

	@Test
	public void i_attachedFilesGoByMmsAndCancelRestoresTheList() throws Exception
	{
		select("Tell A Friend");
		pick("To", CAROL);
		press("okCommand");
		waitFor("SMS Message");
		press("attachFileCommand");
		highlight("Attach file", NOTE);
		// The select key goes through the Attach file list's own listener, which attaches the file
		// and shows the Attached files list.
		key(List.SELECT_COMMAND);
		waitFor("Attached files");
		press("okCommand");
		// With a file attached, the compose form is titled "SMS/MMS Message" and names the
		// attachment.
		assertTrue(text(waitFor("SMS/MMS Message")).endsWith("Attachments: " + NOTE + "\n\n"));
		press("removeAttachmentCommand");
		waitFor("Attached files");
		// Removing the file empties the Attached files list, but cancel discards the removal and
		// the compose form still holds one attachment.
		press("removeCommand");
		assertEquals(0, ((List) current()).size());
		press("cancelCommand");
		waitFor("SMS/MMS Message");
		assertEquals(1, ((List) get("attachmentList")).size());
		press("sendCommand");
		// The send prints the invitation's text part, size 140, followed by the file's part.
		sent("to download. priority=1 receipt=false anonymous=false part=text/plain:140 part=note.txt:6\n");
		waitFor("PicoReddit");
	}

	@Test
	public void j_photoOptionsAndMissingRecipients() throws Exception
	{
		select("Tell A Friend");
		pick("To", CAROL);
		press("okCommand");
		waitFor("SMS Message");
		press("snapPhotoCommand");
		waitFor("Camera");
		// The second snap inside Camera puts the picture into the form as its item at index 1.
		press("snapPhotoCommand");
		Form form = (Form) waitFor("SMS/MMS Message");
		assertTrue(form.get(1) instanceof ImageItem);
		// Snapping again asks to replace the picture; back from Camera then returns without a new
		// one, and the remove that follows takes the picture out.
		press("snapPhotoCommand");
		assertEquals("This will replace the current image, proceed?\n", text(waitFor("Confirm Action")));
		press("yesCommand");
		waitFor("Camera");
		press("backCommand");
		waitFor("SMS/MMS Message");
		press("removeImageCommand");
		waitFor("Confirm Action");
		press("yesCommand");
		waitFor("SMS/MMS Message");
		assertFalse(form.get(1) instanceof ImageItem);
		press("optionsCommand");
		((ChoiceGroup) ((Form) waitFor("Delivery Options")).get(0)).setSelectedIndex(1, true);
		press("okCommand");
		waitFor("SMS/MMS Message");
		List to = (List) get("recipientList");
		// The chosen recipients are kept aside, every row is deselected to get the Missing
		// recipient(s) error, and the choices are restored for the real send.
		boolean[] chosen = new boolean[to.size()];
		to.getSelectedFlags(chosen);
		to.setSelectedFlags(new boolean[to.size()]);
		press("sendCommand");
		assertTrue(text(waitFor("Error")).startsWith("Missing recipient(s)."));
		press("okCommand");
		waitFor("SMS/MMS Message");
		to.setSelectedFlags(chosen);
		press("sendCommand");
		sent("to download. priority=1 receipt=false anonymous=true part=text/plain:140\n");
		waitFor("PicoReddit");
	}

	@Test
	public void k_aHeadlineIsTweetedAfterAskingOnceForTheAccount() throws Exception
	{
		select("Front Page");
		waitFor("Front Page");
		press("shareCommand");
		pick("Share Using", "Twitter");
		// The first Twitter share asks for the account before the Tweet box, which is prefilled
		// with the headline's comments URL.
		field("Twitter", 0).setString("picofan");
		press("okCommand");
		assertEquals("http://example.com/cats-comments.html", ((TextBox) waitFor("Tweet")).getString());
		press("okCommand");
		assertTrue(text(waitFor("Tweet Results")).contains("picofan"));
		press("backCommand");
		waitFor("Front Page");
		// A second share goes straight to the Tweet box because the account is kept; the Settings
		// Twitter form then shows it.
		press("shareCommand");
		pick("Share Using", "Twitter");
		waitFor("Tweet");
		press("cancelCommand");
		waitFor("Share Using");
		press("backCommand");
		waitFor("Front Page");
		press("backCommand");
		pick("PicoReddit", "Settings");
		pick("Settings", "Twitter");
		assertEquals("picofan", field("Twitter", 0).getString());
	}

	@Test
	public void l_aMailtoLinkOfAContactTextsOrCallsItAndItsImageIsShared() throws Exception
	{
		// Opens the local page of mail links by calling openUrl directly with the arguments shown.
		call("openUrl", "http://example.com/messaging/mail.html", true, (byte) 0, true);
		waitFor("Mail");
		pressItem("Phone 'Carol'", StringItem.class::isInstance);
		Thread.sleep(300);
		// A split giving more than two pieces means tel:555-0103 occurs at least twice: once from
		// d and once from this link.
		assertTrue(printed.toString().split("tel:555-0103").length > 2);
		// The SMS link opens the To list with Carol selected; cancelling it asks for confirmation
		// before returning to the page.
		pressItem("SMS 'Carol'", StringItem.class::isInstance);
		assertTrue(((List) waitFor("To")).isSelected(0));
		press("cancelCommand");
		waitFor("Confirm Action");
		press("yesCommand");
		waitFor("Mail");
		// Share on the link item whose text is "Ann" offers the page URL and the link; share on
		// the image adds the image and its URL.
		pressItem("Share", item -> item instanceof StringItem && "Ann".equals(((StringItem) item).getText()));
		assertEquals("Page URL\nCurrent link\n", text(waitFor("Share What")));
		press("backCommand");
		waitFor("Mail");
		pressItem("Share", ImageItem.class::isInstance);
		assertEquals("Page URL\nImage\nImage URL\n", text(waitFor("Share What")));
		select("Image");
		// An image can be shared only by SMS, and sharing it puts the image into the message as
		// item 1.
		assertEquals("SMS\n", text(waitFor("Share Using")));
		select("SMS");
		pick("To", CAROL);
		press("okCommand");
		assertTrue(((Form) waitFor("SMS/MMS Message")).get(1) instanceof ImageItem);
		press("sendCommand");
		// It goes as an MMS to Carol with an empty text part and a PNG part; the number after
		// "image/png:" is left unmatched.
		sent("MMS to=555-0103 text= priority=1 receipt=false anonymous=false part=text/plain:0 part=image/png:");
		waitFor("Mail");
	}

	/**
	 * Checks what the stand-in sent and presses the "Done" key of its "Message sent" alert.
	 */
	static void sent(String message) throws Exception
	{
		waitFor("Info");
		// The whole captured output is the failure message, and matching is by substring over
		// everything printed so far.
		assertTrue(printed.toString(), printed.toString().contains(message));
		key(Alert.DISMISS_COMMAND);
	}

	/**
	 * Waits for the form with this title and casts its item at the index to a text field.
	 */
	static TextField field(String title, int index) throws Exception
	{
		return (TextField) ((Form) waitFor(title)).get(index);
	}

	/**
	 * Picks the command from the emulator's own "Menu" list, as the phone window does.
	 */
	static void menu(String label) throws Exception
	{
		// Opens the emulator's command menu on the UI thread.
		ui(() -> CommandManager.getInstance().commandAction(CommandManager.CMD_MENU));
		highlight("Menu", label);
		key(List.SELECT_COMMAND);
	}

	static int records() throws Exception
	{
		// Counts the records in the "redditc" store, opened without creating it, so the call
		// throws if the store does not exist.
		return RecordStore.openRecordStore("redditc", false).getNumRecords();
	}

	static void pick(String title, String row) throws Exception
	{
		// Unlike select, this waits for the list by title before moving to the row, then presses
		// the select command through the MIDlet.
		highlight(title, row);
		press(List.SELECT_COMMAND);
	}

	/**
	 * Moves the selection of the list with this title to the row, without pressing a key.
	 */
	static void highlight(String title, String row) throws Exception
	{
		List list = (List) waitFor(title);
		for (int index = 0; index < list.size(); index++)
		{
			if (list.getString(index).equals(row))
			{
				list.setSelectedIndex(index, true);
				return;
			}
		}
		// Fails with the list's rows, so the report shows what was there.
		fail("no row " + row + ": " + text(list));
	}
}
