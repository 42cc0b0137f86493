/* Stand-in for the maker's MMS module: the phone's radio is a device, so each message is one line on standard output. */
package com.weldatec.mms;

import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import com.weldatec.PicoReddit.PicoReddit;
import com.weldatec.media.ImageLoader;
import com.weldatec.sms.SmsSender;

public class MmsSender
{
	public static MmsSender load() throws ClassNotFoundException
	{
		return new MmsSender();
	}

	/**
	 * Sends an MMS with the text, the image and the attached files (the rows of attachments are
	 * file URLs of the file module) to each recipient, and counts it in the MMS figures.
	 */
	public void sendMultimedia(Display display, ImageLoader loader, Vector recipients, boolean mmsRequired, String text,
			int priority, boolean readReceipt, boolean anonymous, int sendOptions, List attachments, byte[] imageData,
			String imageType, Displayable returnScreen, Displayable editor)
	{
		try
		{
			StringBuffer parts = new StringBuffer(" priority=" + priority + " receipt=" + readReceipt + " anonymous=" + anonymous);
			parts.append(" part=text/plain:" + (text == null ? 0 : text.length()));
			if (imageData != null)
			{
				parts.append(" part=image/" + imageType + ":" + imageData.length);
			}
			for (int index = 0; attachments != null && index < attachments.size(); index++)
			{
				String url = attachments.getString(index);
				FileConnection file = (FileConnection) Connector.open(url, Connector.READ);
				parts.append(" part=" + url.substring(url.lastIndexOf('/') + 1) + ":" + file.fileSize());
				file.close();
			}
			for (int index = 0; index < recipients.size(); index++)
			{
				System.out.println("MMS to=" + recipients.elementAt(index) + " text=" + text + parts);
				PicoReddit.mmsSinceReset++;
				PicoReddit.mmsThisMonth++;
			}
			PicoReddit.saveSettings();
		} catch (Exception failed)
		{
			SmsSender.show(display, new Alert("Error", "Unable to send the message: " + failed.getMessage(), null, AlertType.ERROR), editor);
			return;
		}
		SmsSender.show(display, new Alert("Info", "Message sent", null, AlertType.CONFIRMATION), returnScreen);
	}

	/**
	 * A plain text message: an SMS to each recipient.
	 */
	public void sendText(Display display, Vector recipients, String text, int sendOptions, Displayable returnScreen, Displayable editor)
	{
		for (int index = 0; index < recipients.size(); index++)
		{
			System.out.println("SMS to=" + recipients.elementAt(index) + " text=" + text);
			PicoReddit.smsSinceReset++;
			PicoReddit.smsThisMonth++;
		}
		PicoReddit.saveSettings();
		SmsSender.show(display, new Alert("Info", "Message sent", null, AlertType.CONFIRMATION), returnScreen);
	}
}
