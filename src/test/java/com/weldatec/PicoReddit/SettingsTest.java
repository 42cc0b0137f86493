/*
 * Checks the settings forms, Help pages, Statistics, pause and resume, exit and a restart on the
 * running MIDlet. It gives commands through the Phone helpers and reads forms, static fields and
 * the "reddits" record store. The tests run in name order and build on each other: a stores 2
 * posts per listing, b restores selection by key, f saves the SMS options g sends with, and h
 * saves the Twitter account. i relies on h ending on the Settings list, and k expects all of these
 * values after j has ended the MIDlet and a new one is built.
 */
package com.weldatec.PicoReddit;

import static com.weldatec.PicoReddit.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Settings (Posts, Touchscreen, Browsing, SMS, Twitter), Help pages, Statistics, alerts, pause and
 * resume, and what a restart keeps.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest
{
	@BeforeClass
	public static void startPhone() throws Exception
	{
		start();
		// Polls up to 200 times at 50 ms for the main menu, without failing if it never appears.
		for (int tries = 0; tries < 200 && current() != get("mainMenu"); tries++)
		{
			Thread.sleep(50);
		}
	}

	/** Opens a settings form from the main menu. */
	private static Form setting(String row, String title) throws Exception
	{
		// Every opening rechecks the five Settings rows.
		select("Settings");
		assertEquals("Posts\nTouchscreen\nBrowsing\nSMS\nTwitter\n", text(waitFor("Settings")));
		select(row);
		return (Form) waitFor(title);
	}

	private static void type(final Form form, final String value) throws Exception
	{
		// The text is set on the UI thread, where commands also run.
		ui(new Runnable()
		{
			public void run()
			{
				((TextField) form.get(0)).setString(value);
			}
		});
	}

	private static void save() throws Exception
	{
		// Save returns to the Settings list, and back then goes to the main menu, so each test
		// using this helper ends there.
		press("saveCommand");
		waitFor("Settings");
		press("backCommand");
		waitFor("PicoReddit");
	}

	@Test
	public void a_postsPerListingIsThePageSizeOfTheNextHeadlinesRequest() throws Exception
	{
		Form form = setting("Posts", "Posts Settings");
		assertEquals("10", ((TextField) form.get(0)).getString());
		// A negative count is not kept: when reopened, the form still shows 10.
		type(form, "-3");
		save();
		assertEquals("10", ((TextField) setting("Posts", "Posts Settings").get(0)).getString());
		type((Form) current(), "2");
		save();
		// With 2 per listing, the front page shows two headlines and a Load More row.
		select("Front Page");
		assertEquals("Cats learn to read\nDogs learn to write\nLoad More...\n", text(waitFor("Front Page")));
		press("backCommand");
		waitFor("PicoReddit");
	}

	@Test
	public void b_requireSelectionStopsTheSelectKeyOnTheMenus() throws Exception
	{
		((ChoiceGroup) setting("Touchscreen", "Touchscreen Setting").get(0)).setSelectedIndex(0, true);
		// With selection required, the select key on a menu list leaves the screen unchanged,
		// checked after a pause, while the explicit select command opens the row.
		save();
		select("Help");
		Thread.sleep(300);
		assertEquals("PicoReddit", current().getTitle());
		press("selectCommand");
		waitFor("Help");
		select("Statistics");
		Thread.sleep(300);
		assertEquals("Help", current().getTitle());
		press("backCommand");
		waitFor("PicoReddit");
		select("Settings");
		press("selectCommand");
		waitFor("Settings");
		select("Touchscreen");
		press("selectCommand");
		((ChoiceGroup) ((Form) waitFor("Touchscreen Setting")).get(0)).setSelectedIndex(0, false);
		save();
		select("Help");
		waitFor("Help");
		press("backCommand");
		waitFor("PicoReddit");
	}

	@Test
	public void c_browsingSettingsChangeTheFontsAndImages() throws Exception
	{
		Form form = setting("Browsing", "Browser Settings");
		((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
		((ChoiceGroup) form.get(1)).setSelectedIndex(2, true);
		((ChoiceGroup) form.get(2)).setSelectedFlags(new boolean[] { true, false, true, true, false, true });
		((ChoiceGroup) form.get(3)).setSelectedIndex(1, true);
		save();
		// the fonts the pages are built with (MicroEmulator draws every item in its one font)
		assertEquals(Font.SIZE_LARGE, PicoReddit.plainFont.getSize());
		select("Help");
		waitFor("Help");
		select("Users Guide");
		Form page = (Form) waitFor("Users Guide");
		// The page opened from Help ends with an image item, but the same page reopened from its
		// bookmark does not.
		assertTrue(page.get(page.size() - 1) instanceof ImageItem);
		press("addBookmarkCommand");
		waitFor("Info");
		press("okCommand");
		waitFor("Users Guide");
		press("backCommand");
		waitFor("Help");
		press("backCommand");
		waitFor("PicoReddit");
		select("Bookmarks");
		waitFor("Bookmarks");
		press("gotoCommand");
		page = (Form) waitFor("Users Guide");
		assertFalse(page.get(page.size() - 1) instanceof ImageItem);
		press("backCommand");
		waitFor("PicoReddit");
	}

	@Test
	public void d_helpPagesComeFromTheVendorsUrlsAndBackReturnsToHelp() throws Exception
	{
		select("Help");
		waitFor("Help");
		// Titles and expected texts alternate in the array, so the loop steps by two.
		String[] pages = { "Users Guide", "Pick a row and press Select.\n", "About", "A reddit reader for phones.\n", "Privacy",
				"Nothing leaves the phone but its requests.\n" };
		for (int index = 0; index < pages.length; index += 2)
		{
			select(pages[index]);
			assertEquals(pages[index + 1], text(waitFor(pages[index])));
			press("backCommand");
			waitFor("Help");
		}
	}

	@Test
	public void e_statisticsResetZeroesAndStampsThemAndPageLoadsCount() throws Exception
	{
		select("Statistics");
		Form form = (Form) waitFor("Statistics");
		String stats = "Since reset: %s data, 0 SMS, 0 MMS messages\n\nReset date: %s\n\nData this month: %s\n\nSMS this month: 0\n\nMMS this month: 0\n\n";
		// The monthly data figure is read off the screen itself, as the first line after "Data
		// this month: ", since earlier page loads decide it.
		String month = text(form).replaceAll("(?s).*Data this month: (.*?)\n.*", "$1");
		// Before any reset, the date reads Never and the figure since reset equals the monthly
		// one.
		assertEquals(String.format(stats, month, "Never", month), text(form));
		press("resetCommand");
		Thread.sleep(300);
		// Reset shows a new Statistics form rather than refreshing the old one.
		assertNotSame(form, current());
		Calendar today = Calendar.getInstance();
		// Gives day/month/year without leading zeros; Calendar.MONTH counts from 0, hence the
		// added 1.
		String date = today.get(Calendar.DAY_OF_MONTH) + "/" + (today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.YEAR);
		// After reset, the data since reset is 0 bytes with today's date, while the monthly data
		// keeps the value read before.
		assertEquals(String.format(stats, "0 bytes", date, month), text(waitFor("Statistics")));
		press("okCommand");
		waitFor("Help");
		select("About");
		waitFor("About");
		press("backCommand");
		waitFor("Help");
		select("Statistics");
		// Loading About counts its bytes, so the figure since reset is now a number starting with
		// a digit from 1 to 9.
		assertTrue(text(waitFor("Statistics")).matches("(?s)Since reset: [1-9][0-9]* bytes data, .*Reset date: " + date + "\n.*"));
		press("okCommand");
		waitFor("Help");
		press("backCommand");
		waitFor("PicoReddit");
	}

	@Test
	public void f_maxTextLengthBoundsTheMessageAndFallsBackTo140() throws Exception
	{
		Form form = setting("SMS", "SMS Settings");
		assertEquals("140", ((TextField) form.get(0)).getString());
		// 139 is one short of the invitation's length, so Tell A Friend is refused.
		type(form, "139");
		((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
		((ChoiceGroup) form.get(2)).setSelectedIndex(1, true);
		save();
		// the text of Tell A Friend is 140 characters long
		select("Tell A Friend");
		assertEquals("Message too large. Change maximum message size at: PicoReddit -> Settings -> SMS\n", text(waitFor("Error")));
		press("okCommand");
		waitFor("PicoReddit");
		// A maximum of 0 is not kept, and the form falls back to 140.
		type(setting("SMS", "SMS Settings"), "0");
		save();
		assertEquals("140", ((TextField) setting("SMS", "SMS Settings").get(0)).getString());
		press("cancelCommand");
		waitFor("Settings");
		press("backCommand");
		waitFor("PicoReddit");
		select("Tell A Friend");
		// The test ends in the To list, where g continues.
		waitFor("To");
	}

	@Test
	public void g_aMessageSentAnonymouslyGoesAsMmsAndCountsInStatistics() throws Exception
	{
		// Saving a new contact from the To list adds it as a recipient and opens the SMS box,
		// bounded by the 140 maximum.
		press("newContactCommand");
		Form form = (Form) waitFor("New Contact");
		((TextField) form.get(0)).setString("Ann");
		((TextField) form.get(2)).setString("5550100");
		press("saveCommand");
		assertEquals(140, ((TextBox) waitFor("SMS Message")).getMaxSize());
		press("sendCommand");
		assertEquals("Message sent", ((Alert) waitFor("Info")).getString());
		// the alert's own key
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, current());
		waitFor("PicoReddit");
		// The send is printed as an MMS with anonymous=true, following the SMS settings saved in
		// f.
		assertTrue(printed.toString(), printed.toString().contains("MMS to=5550100 text=Read articles from reddit.com"));
		assertTrue(printed.toString().contains("anonymous=true"));
		select("Help");
		waitFor("Help");
		select("Statistics");
		// Statistics count the one MMS both since reset and this month, with no SMS.
		assertTrue(text(waitFor("Statistics")).matches("(?s).*, 0 SMS, 1 MMS messages\n.*SMS this month: 0\n\nMMS this month: 1\n\n"));
		press("okCommand");
		waitFor("Help");
		press("backCommand");
		waitFor("PicoReddit");
	}

	@Test
	public void h_theTwitterAccountIsSaved() throws Exception
	{
		Form form = setting("Twitter", "Twitter");
		// The field is empty at first because this class starts its own emulator.
		assertEquals("", ((TextField) form.get(0)).getString());
		type(form, "reader@example.com");
		save();
		assertEquals("reader@example.com", ((TextField) setting("Twitter", "Twitter").get(0)).getString());
		press("cancelCommand");
		waitFor("Settings");
	}

	@Test
	public void i_resumeShowsTheScreenShownBeforeThePause() throws Exception
	{
		final MIDletAccess phone = MIDletBridge.getMIDletAccess(midlet);
		// The MIDlet is paused and its screen replaced by another form before it is resumed.
		ui(new Runnable()
		{
			public void run()
			{
				phone.pauseApp();
				Display.getDisplay(midlet).setCurrent(new Form("Call"));
			}
		});
		waitFor("Call");
		ui(new Runnable()
		{
			public void run()
			{
				try
				{
					phone.startApp();
				} catch (MIDletStateChangeException failure)
				{
					// Runnable.run cannot throw the checked exception, so it is wrapped, and ui
					// rethrows it as an AssertionError.
					throw new RuntimeException(failure);
				}
			}
		});
		// startApp must bring back Settings, the screen h left before the pause.
		waitFor("Settings");
		press("backCommand");
		waitFor("PicoReddit");
	}

	@Test
	public void j_exitSavesTheSettingsAndEndsTheMidlet() throws Exception
	{
		select("Help");
		waitFor("Help");
		select("About");
		waitFor("About");
		press("backCommand");
		waitFor("Help");
		press("backCommand");
		waitFor("PicoReddit");
		// the page's bytes are counted but not yet stored
		assertNotEquals(PicoReddit.settings.totalBytes, storedTotalBytes());
		press("exitCommand");
		// Exit writes the settings, so the stored total then matches the one in memory.
		assertEquals(PicoReddit.settings.totalBytes, storedTotalBytes());
		Thread.sleep(500);
		// After the pause, the emulator no longer has a context for the MIDlet.
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}

	private static long storedTotalBytes() throws Exception
	{
		// Reads the long at byte offset 5 of record 1 in "reddits"; the store is opened without
		// creating it, so it must already exist.
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("reddits", false).getRecord(1)));
		record.skipBytes(5);
		return record.readLong();
	}

	@Test
	public void k_aRestartKeepsEverySettingAndANewMonthZeroesTheMonthlyFigures() throws Exception
	{
		int month = Calendar.getInstance().get(Calendar.MONTH);
		AppSettings old = PicoReddit.settings;
		// Sets the month to the next one, wrapping 11 to 0, then saves it, so the restart sees a
		// month change.
		old.lastMonth = (month + 1) % 12;
		PicoReddit.saveSettings();
		// Constructing a new MIDlet reloads the static settings from the stores.
		new PicoReddit();
		AppSettings now = PicoReddit.settings;
		assertNotSame(old, now);
		// The values come from earlier tests: 2 posts from a, select not required from b, 140 from
		// f and the account from h.
		assertEquals("2 false false 2 true false true true false true 1 140 false false true reader@example.com",
				now.postsPerListing + " " + now.requireSelect + " " + now.showImages + " " + now.fontSize + " " + now.identifyAsFirefox + " "
						+ now.cookiesEnabled + " " + now.topBottomCommands + " " + now.saveFormData + " " + now.animatedGifs + " "
						+ now.javaScriptEnabled + " " + now.connectionPort + " " + now.maxSmsLength + " " + now.captureAsImage + " "
						+ now.notifyRead + " " + now.sendAnonymously + " " + now.twitterAccount);
		assertEquals(old.totalBytes, now.totalBytes);
		assertEquals(old.statsStart, now.statsStart);
		// The MMS from g still counts since reset, while lastMonth becomes the current month and
		// every monthly figure is zeroed.
		assertEquals(1, PicoReddit.mmsSinceReset);
		assertEquals(month + " 0 0 0", now.lastMonth + " " + now.monthBytes + " " + PicoReddit.smsThisMonth + " " + PicoReddit.mmsThisMonth);
	}
}
