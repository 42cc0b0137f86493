package com.weldatec.PicoReddit;

import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The start screen: the start image the gateway sent (record 1 of "redditl"), or a blank screen
 * when there is none. A key, or two seconds, lead on to the screen it was given.
 */
public class SavedPagesScreen extends Canvas
{
	private Image image;
	private Displayable next;
	private Timer timer;

	public SavedPagesScreen(byte[] record, Displayable next)
	{
		this.next = next;
		try
		{
			image = Image.createImage(record, 0, record.length);
		} catch (Exception noImage)
		{
			image = null;
		}
	}

	protected void showNotify()
	{
		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			public void run()
			{
				leave();
			}
		}, 2000);
	}

	protected void paint(Graphics graphics)
	{
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		if (image != null)
		{
			graphics.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	protected void keyPressed(int keyCode)
	{
		leave();
	}

	private void leave()
	{
		timer.cancel();
		if (PicoReddit.display.getCurrent() == this)
		{
			PicoReddit.display.setCurrent(next);
		}
	}
}
