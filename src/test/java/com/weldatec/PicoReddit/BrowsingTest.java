/*
 * Drives the running app through a browsing session on local example pages, one test after another
 * in name order, each starting from the screen the previous test left. A bookmark record is
 * written straight into the bookmark store and the bookmarks are reloaded, so open() can reach the
 * home page from the Bookmarks menu. The tests read app state through the statically imported
 * Phone helpers, and read the last request by reflection on the loader thread. answer() briefly
 * points the proxy port at a one-shot local server, so a test controls when the gateway replies
 * and what it sends.
 */
package com.weldatec.PicoReddit;

import static com.weldatec.PicoReddit.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Browsing pages: links, anchors, forms, Back, Stop, Reload, Top and Bottom, Find, server alerts.
 * The pages are example.com/browse, reached through a stored bookmark.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowsingTest
{
	/**
	 * The URL stored in the bookmark; later tests compare currentUrl and the sent request against
	 * it.
	 */
	static final String HOME = "http://example.com/browse/index.html";

	@BeforeClass
	public static void startPhone() throws Exception
	{
		start();
		waitFor("PicoReddit");
		// a bookmark kept from an earlier run
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The record holds three fields in a fixed order: the bookmark's name, its URL, then a
		// false flag.
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("Browse");
		out.writeUTF(HOME);
		out.writeBoolean(false);
		// The store is created if it is absent. The app has already started when the record is
		// added, so loadBookmarks is called to make it read the new record.
		RecordStore.openRecordStore("redditb", true).addRecord(bytes.toByteArray(), 0, bytes.size());
		call("loadBookmarks");
	}

	/** Waits for the page and until it is read to the end. */
	static BrowsePage page(String title) throws Exception
	{
		waitFor(title);
		ui(() -> {});
		return top();
	}

	static void open() throws Exception
	{
		select("Bookmarks");
		waitFor("Bookmarks");
		select("Browse");
		page("Browse");
	}

	static void home() throws Exception
	{
		// Presses Back while the page stack is not empty, at most nine times, so a long history
		// cannot loop forever. The main menu must then be on show.
		for (int tries = 0; tries < 9 && ((Vector) get("pages")).size() > 0; tries++)
		{
			press("backCommand");
			ui(() -> {});
		}
		waitFor("PicoReddit");
	}

	static StringItem item(String text) throws Exception
	{
		// Returns the first StringItem on the top page whose text equals the given text exactly,
		// or null if none does; other item kinds are skipped.
		for (Object each : top().items)
		{
			if (((PageItem) each).item instanceof StringItem && ((StringItem) ((PageItem) each).item).getText().equals(text))
			{
				return (StringItem) ((PageItem) each).item;
			}
		}
		return null;
	}

	/** Presses the command of the page item with this text and label, as its key does. */
	static void pressItem(String text, String label) throws Exception
	{
		StringItem item = item(text);
		// The match is by identity with the StringItem just found, not by text.
		Phone.pressItem(label, each -> each == item);
	}

	/** The last request to the gateway. */
	static String sent() throws Exception
	{
		// Reads the loader thread's private request buffer by reflection. It is decoded as
		// ISO-8859-1 so each byte maps to one char, which lets binary bytes be compared with
		// string literals.
		Field request = FetchThread.class.getDeclaredField("request");
		request.setAccessible(true);
		return ((ByteArrayOutputStream) request.get(get("loaderThread"))).toString("ISO-8859-1");
	}

	/**
	 * Stands in for the gateway for the next request on a loopback port, and answers it with these
	 * tags (Byte, Boolean, Integer, String) once go is counted down.
	 */
	static void answer(CountDownLatch go, Object... tags) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Each tag is written with the DataOutputStream method for its type: one byte, one boolean
		// byte, a four-byte int, or a length-prefixed UTF string. Any other type must be a String,
		// or the cast fails.
		for (Object tag : tags)
		{
			if (tag instanceof Byte)
				out.writeByte((Byte) tag);
			else if (tag instanceof Boolean)
				out.writeBoolean((Boolean) tag);
			else if (tag instanceof Integer)
				out.writeInt((Integer) tag);
			else
				out.writeUTF((String) tag);
		}
		// Port 0 picks a free port. The server binds to loopback with a backlog of one, since one
		// connection is expected.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		String port = System.getProperty("http.proxyPort");
		// The old proxy port is kept in port and restored as soon as a connection is accepted, so
		// only the next request comes here.
		System.setProperty("http.proxyPort", "" + server.getLocalPort());
		Thread gateway = new Thread(() -> {
			// Both the server and the accepted socket are closed once the reply is written or
			// anything fails.
			try (ServerSocket closing = server; Socket socket = server.accept())
			{
				System.setProperty("http.proxyPort", port);
				DataInputStream in = new DataInputStream(socket.getInputStream());
				String head = "";
				// Reads the request head one byte at a time until the blank line that ends the
				// HTTP headers, or until the stream ends.
				for (int next; !head.endsWith("\r\n\r\n") && (next = in.read()) != -1;)
				{
					head += (char) next;
				}
				// Consumes exactly Content-Length bytes of body. If that header is absent,
				// replaceAll leaves the head unchanged, parseInt throws, and the empty catch ends
				// the thread.
				in.readFully(new byte[Integer.parseInt(head.replaceAll("(?s).*[Cc]ontent-[Ll]ength: *(\\d+).*", "$1"))]);
				// Holds the reply until the test counts down go, so the test can act while the
				// request is pending. A latch of zero answers at once.
				go.await();
				// An HTTP/1.0 head whose Content-Length is the size of the encoded tags, followed
				// by the tag bytes.
				socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + bytes.size() + "\r\n\r\n").getBytes("ISO-8859-1"));
				bytes.writeTo(socket.getOutputStream());
			} catch (Exception dropped)
			{
			}
		});
		// As a daemon, the thread does not keep the JVM alive if no request ever arrives.
		gateway.setDaemon(true);
		gateway.start();
	}

	@Test
	public void a_selectLinkOpensTheLinkedPageAndANameOnThePageWithoutALoad() throws Exception
	{
		open();
		Object loader = get("loaderThread");
		// Following a link to a name on the same page moves to the target item without a fetch, so
		// the loader thread object stays the same.
		pressItem("To the end", "Select link");
		assertSame(item("The end."), get("cachedItem"));
		assertSame(loader, get("loaderThread"));
		pressItem("Next page", "Select link");
		assertEquals("http://example.com/browse/next.html", page("Next").url);
		// Two pages are now on the stack: Browse and Next.
		assertEquals(2, ((Vector) get("pages")).size());
	}

	@Test
	public void b_backGoesThroughThePageHistoryThenThePagesThenToTheMenu() throws Exception
	{
		// Back from Next restores Browse with one history entry, the in-page jump made in the
		// previous test. The second Back undoes that jump on the same page object, and the third
		// leaves for the menu.
		press("backCommand");
		BrowsePage page = page("Browse");
		assertSame(page.form, current());
		assertEquals(1, page.history.size());
		assertEquals(page.url, get("currentUrl"));
		press("backCommand");
		assertSame(page, page("Browse"));
		assertEquals(0, page.history.size());
		press("backCommand");
		waitFor("PicoReddit");
		assertEquals(0, ((Vector) get("pages")).size());
	}

	@Test
	public void c_submitSendsTheFieldsAndThePressedButtonByGet() throws Exception
	{
		open();
		pressItem("Search", "Submit");
		// The result page is awaited by its URL as its title. Fields are form-encoded, so the
		// space becomes + and & becomes %26, and only the pressed button, go, is sent.
		page("http://example.com/browse/result.html?q=a+b&pw=x%26y&h=1&s=b&c=on&r=2&go=Search");
		press("backCommand");
		page("Browse");
	}

	@Test
	public void d_postSendsTheBodyAndAnEventLinkSendsEveryForm() throws Exception
	{
		// This form is submitted by POST, and the result page echoes the body it received.
		pressItem("Send", "Submit");
		assertTrue(text(page("http://example.com/browse/result.html").form).contains("Received: t=x"));
		press("backCommand");
		page("Browse");
		pressItem("Event", "Select link");
		page("Error");
		// The event link's request holds the event URL, then the query of each form on the page.
		// The first query includes the alt button, which the GET submit left out.
		assertTrue(sent().contains("event://go\0\0\0\2\0\0\0\63q=a+b&pw=x%26y&h=1&s=b&c=on&r=2&go=Search&alt=Other\0\0\0\3t=x"));
		press("backCommand");
		page("Browse");
	}

	@Test
	public void e_stopDropsThePageBeingLoaded() throws Exception
	{
		CountDownLatch go = new CountDownLatch(1);
		answer(go, (byte) 5, "Late");
		pressItem("Next page", "Select link");
		waitFor("Please wait");
		key(PicoReddit.stopCommand);
		BrowsePage page = page("Browse");
		// Releasing the gateway after Stop lets the late reply arrive. The test waits for the
		// loader thread for up to five seconds, and the asserts then show that the reply changed
		// neither the screen, the stack nor the URL.
		go.countDown();
		((Thread) get("loaderThread")).join(5000);
		ui(() -> {});
		assertSame(page.form, current());
		assertEquals(1, ((Vector) get("pages")).size());
		assertEquals(HOME, get("currentUrl"));
	}

	@Test
	public void f_reloadAsksAgainWithThePagesOwnKindAndFlags() throws Exception
	{
		home();
		// The settings are changed before open and changed again before Reload. The request prefix
		// therefore shows whether Reload used the values the page was opened with or the current
		// settings.
		PicoReddit.settings.showImages = false;
		PicoReddit.settings.timeRange = 2;
		PicoReddit.settings.useCache = true;
		open();
		PicoReddit.settings.showImages = true;
		PicoReddit.settings.timeRange = 0;
		PicoReddit.settings.useCache = false;
		press("reloadCommand");
		page("Browse");
		assertTrue(sent().startsWith("\5\1\0\2\1"));
		assertTrue(sent().endsWith(HOME));
		assertEquals(1, ((Vector) get("pages")).size());
	}

	@Test
	public void g_topAndBottomAreOfferedWhenTheBrowsingOptionIsOn() throws Exception
	{
		assertFalse(labels(current()).toString().contains("Top"));
		home();
		select("Settings");
		waitFor("Settings");
		select("Browsing");
		((ChoiceGroup) ((Form) waitFor("Browser Settings")).get(2)).setSelectedIndex(2, true);
		press("saveCommand");
		waitFor("Settings");
		press("backCommand");
		waitFor("PicoReddit");
		open();
		assertTrue(labels(current()).toString().contains("Top, Bottom"));
		// Top and Bottom are the first and last items; a name is the item after its anchor
		assertSame(item("To the end"), call("findAnchor", top(), "#top"));
		assertSame(item("The end."), call("findAnchor", top(), "#bottom"));
		// A full URL whose part before # is the page's own URL resolves like a bare name.
		assertSame(item("The end."), call("findAnchor", top(), HOME + "#end"));
		assertNull(call("findAnchor", top(), "#none"));
	}

	/** Finds the text from the page's Find form: the match, or the screen shown if none. */
	static Object find(String text, boolean exact, String commandName) throws Exception
	{
		press("findCommand");
		Form find = (Form) waitFor("Find");
		((TextField) find.get(0)).setString(text);
		((ChoiceGroup) find.get(1)).setSelectedIndex(0, exact);
		press(commandName);
		ui(() -> {});
		// If the page is on show again, its lastMatch is the result; otherwise the screen on show,
		// such as the not-found notice, is returned.
		return current() == top().form ? top().lastMatch : current();
	}

	@Test
	public void h_findNextContinuesAfterTheLastMatchAndWrapsAndFindFirstStartsAgain() throws Exception
	{
		// Two items match when case is ignored. Find next walks them in order and wraps from the
		// last back to the first, while Find first starts again from the top.
		assertSame(item("Cats and dogs."), find("cats", false, "findNextCommand"));
		assertSame(item("More CATS."), find("cats", false, "findNextCommand"));
		assertSame(item("Cats and dogs."), find("cats", false, "findFirstCommand"));
		assertSame(item("More CATS."), find("cats", false, "findNextCommand"));
		assertSame(item("Cats and dogs."), find("cats", false, "findNextCommand"));
		// a link has an entry per command, and Find next goes past them all
		assertSame(item("To the end"), find("the", false, "findFirstCommand"));
		assertSame(item("Other"), find("the", false, "findNextCommand"));
	}

	@Test
	public void i_exactMatchIsCaseSensitiveKeptForTheNextFindAndAMissSaysSo() throws Exception
	{
		// Exact matching skips "Cats and dogs." and finds only the upper-case word.
		assertSame(item("More CATS."), find("CATS", true, "findFirstCommand"));
		press("findCommand");
		// The exact box stays checked when the Find form is opened again.
		assertTrue(((ChoiceGroup) ((Form) waitFor("Find")).get(1)).isSelected(0));
		press("cancelCommand");
		page("Browse");
		// With exact matching on, lower-case cats matches nothing, so a notice is shown in place
		// of the page.
		assertEquals("Search string not found\n", text((Form) find("cats", true, "findFirstCommand")));
		press("okCommand");
		page("Browse");
	}

	@Test
	public void j_aServerAlertShowsOverThePageAndAUrlItAsksForOpens() throws Exception
	{
		// A latch of zero answers at once. The asserts show what the reply produces: a page titled
		// Alerts, one alert titled Server that joins Hello and Again, a tel: URL, and an Ad link
		// to a second URL.
		answer(new CountDownLatch(0), (byte) 5, "Alerts", (byte) 20, 1, "Hello", "Server", (byte) 20, 0, "Again", (byte) 9, "tel:123",
				(byte) 4, true, "Ad", "http://ad.example/", (byte) 0);
		pressItem("Next page", "Select link");
		Alert alert = (Alert) waitFor("Server");
		assertEquals("Hello\nAgain", alert.getString());
		// Reads the alert's private next screen by reflection, to check that dismissing the alert
		// returns to the page form.
		Field next = Alert.class.getDeclaredField("nextDisplayable");
		next.setAccessible(true);
		assertSame(top().form, next.get(null));
		key(Alert.DISMISS_COMMAND);
		page("Alerts");
		pressItem("Ad", "Select link");
		// Polls the printed output up to 100 times, 50 ms apart, for the ad URL to appear.
		for (int tries = 0; tries < 100 && !printed.toString().contains("http://ad.example/"); tries++)
		{
			Thread.sleep(50);
		}
		assertTrue(printed.toString().contains("handle the following URL: tel:123"));
		assertTrue(printed.toString().contains("handle the following URL: http://ad.example/"));
	}
}
