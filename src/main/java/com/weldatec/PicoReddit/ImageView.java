package com.weldatec.PicoReddit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image in full size. The arrow keys scroll it when it is larger than the screen.
 */
public class ImageView extends Canvas
{
	public byte[] data;
	private String pageUrl;
	private String imageUrl;
	private Image image;
	private int left;
	private int top;

	public ImageView(String pageUrl, byte[] data, String imageUrl)
	{
		this.pageUrl = pageUrl;
		this.data = data;
		this.imageUrl = imageUrl;
		String name = imageUrl == null ? pageUrl : imageUrl;
		setTitle(name == null ? "Image" : name.substring(name.lastIndexOf('/') + 1));
	}

	/**
	 * False when the bytes are not an image.
	 */
	public boolean prepare()
	{
		try
		{
			image = Image.createImage(data, 0, data.length);
		} catch (Exception notAnImage)
		{
			return false;
		}
		return true;
	}

	public String getUrl()
	{
		return imageUrl == null ? pageUrl : imageUrl;
	}

	protected void paint(Graphics graphics)
	{
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		graphics.drawImage(image, -left, -top, Graphics.TOP | Graphics.LEFT);
	}

	protected void keyPressed(int keyCode)
	{
		int step = 16;
		int action = getGameAction(keyCode);
		if (action == LEFT)
		{
			left -= step;
		} else if (action == RIGHT)
		{
			left += step;
		} else if (action == UP)
		{
			top -= step;
		} else if (action == DOWN)
		{
			top += step;
		}
		// The image's corner never moves inside the screen
		left = Math.max(0, Math.min(left, image.getWidth() - getWidth()));
		top = Math.max(0, Math.min(top, image.getHeight() - getHeight()));
		repaint();
	}
}
