/*
 * Drives one running PicoReddit through its screens, then checks the record stores directly. The
 * tests share that phone and its stores and run in name order, so each starts where the one before
 * left off: c saves the page b opened, d edits the bookmark b added, and h and i work on the pages
 * saved in c and f. The last test builds a fresh PicoReddit to show that the stores are read again
 * at construction.
 */
package com.weldatec.PicoReddit;

import static com.weldatec.PicoReddit.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Vector;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Bookmarks ("redditb") and saved pages ("redditp"): add, list, open, edit, delete, offline reading.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BookmarksTest
{
	@BeforeClass
	public static void startPhone() throws Exception
	{
		start();
		waitFor("PicoReddit");
	}

	/**
	 * The first record of the store.
	 */
	private static DataInputStream record(String store) throws Exception
	{
		// The tests call this while the store holds one record, so the enumeration's order, which
		// is unspecified with no comparator, doesn't matter.
		RecordStore records = RecordStore.openRecordStore(store, false);
		byte[] record = records.getRecord(records.enumerateRecords(null, null, false).nextRecordId());
		return new DataInputStream(new ByteArrayInputStream(record));
	}

	/**
	 * Goes back to the main menu.
	 */
	private static void home() throws Exception
	{
		// Presses Back at most five times, 300 ms apart so each screen change can land, until the
		// main list is current; waitFor then confirms it.
		for (int tries = 0; tries < 5 && !(current() instanceof List && "PicoReddit".equals(current().getTitle())); tries++)
		{
			press("backCommand");
			Thread.sleep(300);
		}
		waitFor("PicoReddit");
	}

	@Test
	public void a_emptyBookmarksAndSavedPagesSaySo() throws Exception
	{
		select("Bookmarks");
		assertEquals("You currently have no bookmarks\n", text(waitFor("Info")));
		press("okCommand");
		waitFor("PicoReddit");
		select("Saved Pages");
		assertEquals("You have no saved web pages\n", text(waitFor("Info")));
		press("okCommand");
		waitFor("PicoReddit");
	}

	@Test
	public void b_addBookmarkStoresTitleUrlAndArticleFlag() throws Exception
	{
		select("Front Page");
		waitFor("Front Page");
		select("Cats learn to read");
		waitFor("Cats");
		press("addBookmarkCommand");
		assertEquals("Bookmark successfully added\n", text(waitFor("Info")));
		press("okCommand");
		waitFor("Cats");
		// A bookmark record is a UTF title, a UTF url, then the isFeed flag, which is true here
		// because the page was opened as an article.
		DataInputStream record = record("redditb");
		assertEquals("Cats", record.readUTF());
		assertEquals("http://example.com/cats.html", record.readUTF());
		assertTrue(record.readBoolean());
	}

	@Test
	public void c_savePageStoresKindTitleAndPageThenDropsTheCommand() throws Exception
	{
		assertTrue(commands(current()).contains(command("savePageCommand")));
		press("savePageCommand");
		assertEquals("Web page has been successfully saved in 'PicoReddit -> Saved Pages'\n", text(waitFor("Info")));
		press("okCommand");
		// Saving takes the command off the page.
		assertFalse(commands(waitFor("Cats")).contains(command("savePageCommand")));
		DataInputStream record = record("redditp");
		// Kind 32 is the kind an article bookmark opens with in e. The 64 space-padded title bytes
		// follow it, then the stored answer, which here starts with a byte 5 and the title again.
		assertEquals(32, record.readByte());
		byte[] title = new byte[64];
		record.readFully(title);
		assertEquals("Cats", new String(title).trim());
		assertEquals(5, record.readByte());
		assertEquals("Cats", record.readUTF());
	}

	@Test
	public void d_editBookmarkRewritesItsRecord() throws Exception
	{
		home();
		select("Bookmarks");
		assertEquals("Cats\n", text(waitFor("Bookmarks")));
		press("editCommand");
		Form form = (Form) waitFor("Edit Bookmark");
		((TextField) form.get(0)).setString("Saved A");
		((TextField) form.get(1)).setString("http://example.com/saved/a.html");
		press("saveCommand");
		assertEquals("Saved A\n", text(waitFor("Bookmarks")));
		DataInputStream record = record("redditb");
		assertEquals("Saved A", record.readUTF());
		assertEquals("http://example.com/saved/a.html", record.readUTF());
		assertTrue(record.readBoolean());
		// Editing rewrites the existing record instead of adding one, so the store still counts
		// one.
		assertEquals(1, RecordStore.openRecordStore("redditb", false).getNumRecords());
	}

	@Test
	public void e_gotoOpensAnArticleBookmarkAsArticle() throws Exception
	{
		select("Saved A");
		assertTrue(text(waitFor("Page A")).contains("page B"));
		assertEquals(32, top().kind);
	}

	@Test
	public void f_aPageBookmarkIsStoredAsNoArticleAndOpensAsAPage() throws Exception
	{
		// Keeps the last link item (type 2) of the page and fires its command on the UI thread, as
		// a tap would.
		PageItem found = null;
		for (int index = 0; index < top().items.size(); index++)
		{
			if (((PageItem) top().items.elementAt(index)).type == 2)
			{
				found = (PageItem) top().items.elementAt(index);
			}
		}
		final PageItem link = found;
		// the link's own command, as the phone gives it
		ui(new Runnable()
		{
			public void run()
			{
				midlet.commandAction(link.command, link.item);
			}
		});
		waitFor("Page B");
		assertEquals(5, top().kind);
		press("addBookmarkCommand");
		waitFor("Info");
		press("okCommand");
		waitFor("Page B");
		press("savePageCommand");
		waitFor("Info");
		press("okCommand");
		home();
		select("Bookmarks");
		assertEquals("Page B\nSaved A\n", text(waitFor("Bookmarks")));
		// Page B was stored with isFeed false, so its bookmark opens it again as kind 5, the kind
		// it had when it was followed as a link.
		select("Page B");
		assertTrue(text(waitFor("Page B")).contains("B is here."));
		assertEquals(5, top().kind);
		assertFalse(((Bookmark) ((Vector) get("bookmarks")).elementAt(0)).isFeed);
	}

	@Test
	public void g_deleteBookmarkAsksFirstAndTheLastReturnsToTheMenu() throws Exception
	{
		home();
		select("Bookmarks");
		((List) waitFor("Bookmarks")).setSelectedIndex(1, true);
		press("deleteCommand");
		assertEquals("Are you sure you want to delete the bookmark: 'Saved A'?\n", text(waitFor("Confirm Action")));
		press("noCommand");
		assertEquals("Page B\nSaved A\n", text(waitFor("Bookmarks")));
		press("deleteCommand");
		waitFor("Confirm Action");
		press("yesCommand");
		assertEquals("Page B\n", text(waitFor("Bookmarks")));
		press("deleteCommand");
		waitFor("Confirm Action");
		press("yesCommand");
		waitFor("PicoReddit");
		assertEquals(0, RecordStore.openRecordStore("redditb", false).getNumRecords());
	}

	@Test
	public void h_savedPageOpensFromItsRecordWithNoRequest() throws Exception
	{
		// Each live request adds its bytes to totalBytes, so an unchanged count shows the saved
		// page was replayed without one; a replayed page offers neither Save nor Add Bookmark.
		long bytes = PicoReddit.settings.totalBytes;
		select("Saved Pages");
		assertEquals("Cats\nPage B\n", text(waitFor("Saved Pages")));
		select("Page B");
		assertTrue(text(waitFor("Page B")).contains("B is here."));
		assertFalse(commands(current()).contains(command("savePageCommand")) || commands(current()).contains(command("addBookmarkCommand")));
		assertEquals(bytes, PicoReddit.settings.totalBytes);
		press("backCommand");
		waitFor("Saved Pages");
	}

	@Test
	public void i_deleteAndDeleteAllAskFirst() throws Exception
	{
		press("deleteCommand");
		assertEquals("Are you sure you want to delete this saved web page?\n", text(waitFor("Confirm Action")));
		press("noCommand");
		waitFor("Saved Pages");
		press("deleteCommand");
		waitFor("Confirm Action");
		press("yesCommand");
		Thread.sleep(300);
		assertEquals("Cats\n", text(waitFor("Saved Pages")));
		press("deleteAllCommand");
		assertEquals("Are you sure you want to delete all saved web pages?\n", text(waitFor("Confirm Action")));
		press("noCommand");
		waitFor("Saved Pages");
		press("deleteAllCommand");
		waitFor("Confirm Action");
		press("yesCommand");
		waitFor("PicoReddit");
		// Delete All removes the whole redditp store, unlike the bookmark deletes, which leave an
		// empty store.
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("redditp"));
		select("Saved Pages");
		assertEquals("You have no saved web pages\n", text(waitFor("Info")));
		press("okCommand");
		waitFor("PicoReddit");
	}

	@Test
	public void z_savedPageAndBookmarkAreThereAfterARestart() throws Exception
	{
		select("Front Page");
		waitFor("Front Page");
		select("Cats learn to read");
		waitFor("Cats");
		press("savePageCommand");
		waitFor("Info");
		press("okCommand");
		waitFor("Cats");
		press("addBookmarkCommand");
		waitFor("Info");
		ui(new Runnable()
		{
			public void run()
			{
				// A new PicoReddit is built on the UI thread; its lists can only come from the
				// records written above, since g and i emptied both stores before.
				midlet = new PicoReddit();
			}
		});
		assertEquals("Cats", ((SavedPage) ((Vector) get("savedPages")).elementAt(0)).title);
		assertEquals("http://example.com/cats.html", ((Bookmark) ((Vector) get("bookmarks")).elementAt(0)).url);
	}
}
