package com.weldatec.PicoReddit;

import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

/**
 * An animated image of a page: its thread shows the frames in turn, each for its delay, until
 * running is cleared.
 */
public class AnimatedImage implements Runnable
{
	public int count;
	public int[] delays;
	public Vector images;
	public ImageItem imageItem;
	public Thread thread;
	public boolean running;

	public void run()
	{
		running = true;
		int frame = 0;
		while (running && count > 1 && imageItem != null)
		{
			frame = (frame + 1) % count;
			Image image = (Image) images.elementAt(frame);
			// A frame that could not be decoded is skipped
			if (image != null)
			{
				imageItem.setImage(image);
			}
			try
			{
				Thread.sleep(delays[frame] > 0 ? delays[frame] : 100);
			} catch (InterruptedException interrupted)
			{
				running = false;
			}
		}
	}
}
