/*
 * Checks how a fetch ends when the proxy port points at a local socket that accepts but never
 * replies, and when it points at a port with nothing listening. Each test restores the proxy port
 * afterwards, and both start from the main menu.
 */
package com.weldatec.PicoReddit;

import static com.weldatec.PicoReddit.Phone.*;
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;
import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A gateway that never answers, and none at all: the request can be stopped, and a failure ends in
 * an alert and the screen the request came from.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FetchThreadTest
{
	@BeforeClass
	public static void startPhone() throws Exception
	{
		start();
		waitFor("PicoReddit");
	}

	@Test
	public void a_stopEndsARequestTheGatewayDoesNotAnswer() throws Exception
	{
		try (ServerSocket silent = new ServerSocket(0))
		{
			String gateway = System.setProperty("http.proxyPort", "" + silent.getLocalPort());
			select("Front Page");
			// Accepting the connection proves the request went out before Stop is given.
			Socket request = silent.accept();
			assertEquals("Loading...", ((javax.microedition.lcdui.Gauge) ((javax.microedition.lcdui.Form) waitFor("Please wait")).get(0)).getLabel());
			((FetchThread) get("loaderThread")).commandAction(command("stopCommand"), current());
			waitFor("PicoReddit");
			request.close();
			System.setProperty("http.proxyPort", gateway);
		}
		// After the socket closes, the pause checks that no later screen replaces the menu.
		Thread.sleep(500);
		assertEquals("PicoReddit", current().getTitle());
	}

	@Test
	public void b_aGatewayThatCannotBeReachedEndsInAnAlertAndTheMainMenu() throws Exception
	{
		int closed;
		// Opening and then closing a server socket yields a port that has nothing listening on it.
		try (ServerSocket free = new ServerSocket(0))
		{
			closed = free.getLocalPort();
		}
		String gateway = System.setProperty("http.proxyPort", "" + closed);
		select("Front Page");
		// Polls up to 100 times, 50 ms apart, for the failure alert.
		for (int tries = 0; tries < 100 && !(current() instanceof Alert); tries++)
		{
			Thread.sleep(50);
		}
		System.setProperty("http.proxyPort", gateway);
		assertTrue(((Alert) current()).getString().startsWith("Unable to connect"));
		waitFor("PicoReddit");
	}
}
