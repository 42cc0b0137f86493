package com.weldatec.PicoReddit;

import static com.weldatec.PicoReddit.Phone.*;
import static org.junit.Assert.*;

import java.util.Hashtable;
import javax.microedition.lcdui.List;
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
		for (int tries = 0; tries < 100 && !(current() instanceof SavedPagesScreen); tries++)
		{
			Thread.sleep(50);
		}
		assertTrue("start screen", current() instanceof SavedPagesScreen);
		assertEquals(13, RecordStore.openRecordStore("redditf", false).getNumRecords());
		assertEquals(1, RecordStore.openRecordStore("redditl", false).getNumRecords());
		assertEquals("Front Page\nSubreddits\nBookmarks\nSaved Pages\nContacts\nSettings\nTell A Friend\nHelp\n", text(waitFor("PicoReddit")));
	}

	@Test
	public void b_frontPageListsTheHeadlinesUnreadWithTheFirstSelected() throws Exception
	{
		PicoReddit.settings.postsPerListing = 2;
		select("Front Page");
		List headlines = (List) waitFor("Front Page");
		assertEquals("Cats learn to read\nDogs learn to write\nLoad More...\n", text(headlines));
		assertEquals(0, headlines.getSelectedIndex());
		assertSame(get("readIcon"), headlines.getImage(1));
		assertSame(get("menuIcon"), headlines.getImage(2));
	}

	@Test
	public void c_openingAHeadlineShowsTheArticleAndMarksItRead() throws Exception
	{
		select("Cats learn to read");
		assertTrue(text(waitFor("Cats")).contains("read"));
		assertTrue(((Hashtable) get("history2")).containsKey("http://example.com/cats.html"));
		assertEquals(1, RecordStore.openRecordStore("redditr", false).getNumRecords());
		press("backCommand");
		List headlines = (List) waitFor("Front Page");
		assertSame(get("image"), headlines.getImage(0));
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
		Thread.sleep(500);
		assertEquals("Cats learn to read\nDogs learn to write\nBirds learn to sing\nLoad More...\n", text(waitFor("Front Page")));
		select("Load More...");
		assertEquals("No more headlines were found\n", text(waitFor("Info")));
		press("okCommand");
		assertEquals("Cats learn to read\nDogs learn to write\nBirds learn to sing\n", text(waitFor("Front Page")));
	}
}
