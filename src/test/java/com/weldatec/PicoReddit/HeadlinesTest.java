/*
 * Runs the app from a fresh start through the headline screens in name order, each test picking up
 * the screen the previous one left. It checks both the screens and the record stores behind them:
 * subreddit records, read marks and the start image. The last test builds a second app instance on
 * the UI thread and makes it the current midlet, so later helper calls read from that instance.
 */
package com.weldatec.PicoReddit;

import static com.weldatec.PicoReddit.Phone.*;
import static org.junit.Assert.*;

import java.util.Hashtable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Headlines: the first start, Front Page, Load More, subreddits, articles, comments, read marks.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeadlinesTest
{
	@BeforeClass
	public static void startPhone() throws Exception
	{
		start();
	}

	@Test
	public void a_firstStartStoresTheStartImageAndShowsItBeforeTheMainMenu() throws Exception
	{
		// Polls up to 100 times, 50 ms apart, for the start screen.
		for (int tries = 0; tries < 100 && !(current() instanceof SavedPagesScreen); tries++)
		{
			Thread.sleep(50);
		}
		assertTrue("start screen", current() instanceof SavedPagesScreen);
		// The 13 records in redditf match the 13 entries of the Subreddits list in a later test.
		assertEquals(13, RecordStore.openRecordStore("redditf", false).getNumRecords());
		assertEquals(1, RecordStore.openRecordStore("redditl", false).getNumRecords());
		assertEquals("Front Page\nSubreddits\nBookmarks\nSaved Pages\nContacts\nSettings\nTell A Friend\nHelp\n", text(waitFor("PicoReddit")));
	}

	@Test
	public void b_frontPageListsTheHeadlinesUnreadWithTheFirstSelected() throws Exception
	{
		// Two posts per listing, so the first list ends with Load More after two headlines.
		PicoReddit.settings.postsPerListing = 2;
		select("Front Page");
		List headlines = (List) waitFor("Front Page");
		assertEquals("Cats learn to read\nDogs learn to write\nLoad More...\n", text(headlines));
		assertEquals(0, headlines.getSelectedIndex());
		assertSame(get("unreadIcon"), headlines.getImage(1));
		assertSame(get("loadMoreIcon"), headlines.getImage(2));
	}

	@Test
	public void c_openingAHeadlineShowsTheArticleAndMarksItRead() throws Exception
	{
		select("Cats learn to read");
		assertTrue(text(waitFor("Cats")).contains("read"));
		// The read mark is kept in memory and also as one record in redditr.
		assertTrue(((Hashtable) get("visitedLinks")).containsKey("http://example.com/cats.html"));
		assertEquals(1, RecordStore.openRecordStore("redditr", false).getNumRecords());
		press("backCommand");
		List headlines = (List) waitFor("Front Page");
		// After Back, the opened headline shows the read icon.
		assertSame(get("readIcon"), headlines.getImage(0));
	}

	@Test
	public void d_commentsOpenTheCommentsLinkAsAPage() throws Exception
	{
		press("commentsCommand");
		assertEquals("First comment.\n", text(waitFor("Cat comments")));
		press("backCommand");
		waitFor("Front Page");
	}

	@Test
	public void e_loadMoreAsksFromTheNextOffsetAndSaysWhenNoneAreLeft() throws Exception
	{
		select("Load More...");
		// Gives the next headline time to be added before the list is read.
		Thread.sleep(500);
		assertEquals("Cats learn to read\nDogs learn to write\nBirds learn to sing\nLoad More...\n", text(waitFor("Front Page")));
		select("Load More...");
		// A further Load More finds nothing, and after OK the list no longer ends with Load More.
		assertEquals("No more headlines were found\n", text(waitFor("Info")));
		press("okCommand");
		assertEquals("Cats learn to read\nDogs learn to write\nBirds learn to sing\n", text(waitFor("Front Page")));
	}

	@Test
	public void f_aSubredditOpensItsHeadlinesUnderItsName() throws Exception
	{
		press("backCommand");
		waitFor("PicoReddit");
		select("Subreddits");
		assertEquals(13, ((List) waitFor("Subreddits")).size());
		select("Pics");
		assertEquals("A picture of a lake\nLoad More...\n", text(waitFor("Pics")));
		press("backCommand");
		waitFor("Subreddits");
	}

	@Test
	public void g_anAddedSubredditNeedsItsNameAndIsStored() throws Exception
	{
		press("addSubredditCommand");
		Form form = (Form) waitFor("Add Subreddit");
		((TextField) form.get(0)).setString("Quiet");
		press("saveCommand");
		assertEquals("'Subreddit' field cannot be empty\n", text(waitFor("Error")));
		press("okCommand");
		form = (Form) waitFor("Add Subreddit");
		((TextField) form.get(0)).setString("");
		((TextField) form.get(1)).setString("quiet");
		press("saveCommand");
		assertTrue(text(waitFor("Subreddits")).endsWith("World News\nquiet\n"));
		// The new subreddit is stored as a 14th record.
		assertEquals(14, RecordStore.openRecordStore("redditf", false).getNumRecords());
	}

	@Test
	public void h_aSubredditWithoutHeadlinesSaysSo() throws Exception
	{
		select("quiet");
		assertEquals("No headlines were found\n", text(waitFor("Info")));
		press("okCommand");
		waitFor("Subreddits");
	}

	@Test
	public void i_anEditedSubredditKeepsItsPlace() throws Exception
	{
		press("editCommand");
		((TextField) ((Form) waitFor("Edit Subreddit")).get(0)).setString("Silent");
		press("saveCommand");
		assertTrue(text(waitFor("Subreddits")).endsWith("World News\nSilent\n"));
		// The edit replaces the entry in place: still 14 records, with the renamed entry last.
		assertEquals(14, RecordStore.openRecordStore("redditf", false).getNumRecords());
	}

	@Test
	public void j_deletingASubredditAsksFirst() throws Exception
	{
		((List) current()).setSelectedIndex(13, true);
		press("deleteCommand");
		assertEquals("Are you sure you want to delete subreddit: 'Silent'?\n", text(waitFor("Confirm Action")));
		// No keeps the subreddit. The second delete is confirmed and brings the count back to 13.
		press("noCommand");
		waitFor("Subreddits");
		press("deleteCommand");
		waitFor("Confirm Action");
		press("yesCommand");
		assertTrue(text(waitFor("Subreddits")).endsWith("World News\n"));
		assertEquals(13, RecordStore.openRecordStore("redditf", false).getNumRecords());
	}

	@Test
	public void k_afterARestartAReadHeadlineIsStillReadAndAnOfflineStartAsksNothing() throws Exception
	{
		// Offline start is saved so that the new instance reads it.
		PicoReddit.settings.startOffline = true;
		PicoReddit.saveSettings();
		final PicoReddit[] restarted = new PicoReddit[1];
		ui(new Runnable()
		{
			public void run()
			{
				restarted[0] = new PicoReddit();
				restarted[0].startApp();
			}
		});
		// Later get and current calls go to the restarted instance.
		midlet = restarted[0];
		assertTrue(((Hashtable) get("visitedLinks")).containsKey("http://example.com/cats.html"));
		Thread.sleep(300);
		assertTrue(String.valueOf(current()), current() instanceof SavedPagesScreen);
		// No loader thread means the offline start made no request.
		assertNull(get("loaderThread"));
	}
}
