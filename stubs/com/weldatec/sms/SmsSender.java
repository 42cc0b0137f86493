/* Stand-in for the maker's SMS module: the phone's radio is a device, so each message is one line on standard output. */
package com.weldatec.sms;

import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import com.weldatec.PicoReddit.PicoReddit;

public class SmsSender
{
	public static SmsSender load() throws ClassNotFoundException
	{
		return new SmsSender();
	}

	/**
	 * Sends the text to each recipient, counts each message in the SMS figures, then confirms and
	 * shows returnScreen; a failure shows the editor again.
	 */
	public void send(Display display, Vector recipients, String text, Displayable returnScreen, Displayable editor)
	{
		try
		{
			for (int index = 0; index < recipients.size(); index++)
			{
				System.out.println("SMS to=" + recipients.elementAt(index) + " text=" + text);
				PicoReddit.smsSinceReset++;
				PicoReddit.smsThisMonth++;
			}
			PicoReddit.saveSettings();
		} catch (RuntimeException failed)
		{
			show(display, new Alert("Error", "Unable to send the message", null, AlertType.ERROR), editor);
			return;
		}
		show(display, new Alert("Info", "Message sent", null, AlertType.CONFIRMATION), returnScreen);
	}

	/**
	 * Shows the alert after the screen the MIDlet has just set (its "Sending message..." screen):
	 * the emulator shows an alert at once but a screen only from its event queue, so an alert set
	 * straight away would be covered by that screen and never lead on.
	 */
	public static void show(final Display display, final Alert alert, final Displayable next)
	{
		display.callSerially(new Runnable()
		{
			public void run()
			{
				display.setCurrent(alert, next);
			}
		});
	}
}
