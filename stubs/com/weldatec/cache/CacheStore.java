/* Stand-in for the maker's camera and media module: the camera and the player are devices, so a snapshot is a plain generated image and playing is a line on standard output. */
package com.weldatec.cache;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class CacheStore
{
	private String camera;

	public static CacheStore load() throws ClassNotFoundException
	{
		return new CacheStore();
	}

	/**
	 * Null when the camera for the locator ("capture://image" or "capture://video") is open.
	 */
	public String openCamera(String locator)
	{
		if (!locator.startsWith("capture://"))
		{
			return "No camera at " + locator;
		}
		camera = locator;
		return null;
	}

	/**
	 * A PNG of the size asked: a plain grey picture with a frame.
	 */
	public byte[] snapshot(int width, int height)
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.LIGHT_GRAY);
		graphics.fillRect(0, 0, width, height);
		graphics.setColor(Color.DARK_GRAY);
		graphics.drawRect(0, 0, width - 1, height - 1);
		graphics.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try
		{
			ImageIO.write(image, "png", png);
		} catch (IOException cannotHappen)
		{
		}
		System.out.println("CAMERA " + camera + " snapshot " + width + "x" + height);
		return png.toByteArray();
	}

	public String getSnapshotType()
	{
		return "png";
	}

	/**
	 * Null when the media at the URL plays.
	 */
	public String play(String url)
	{
		System.out.println("PLAY " + url);
		return null;
	}

	public void close()
	{
		camera = null;
	}
}
