package com.weldatec.PicoReddit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

import com.weldatec.cache.CacheStore;

/**
 * The camera and the media player, through the cache module. As a camera ("capture://image" or
 * "capture://video") its snapshot becomes the image of the message being composed; as a player it
 * plays the media of a page. Both return to the form they were opened from.
 */
public class DialogForm extends Form implements CommandListener
{
	private static Command captureCommand = new Command("Capture", Command.SCREEN, 1);
	private static Command playCommand = new Command("Play", Command.SCREEN, 1);

	private Display display;
	private String locator;
	private Form returnForm;
	private boolean media;
	private CacheStore cacheStore;
	private Command snapCommand;

	public DialogForm(Display display, String locator, Form returnForm, boolean media, CacheStore cacheStore, Command snapCommand)
	{
		super(media ? "Media" : "Camera");
		this.display = display;
		this.locator = locator;
		this.returnForm = returnForm;
		this.media = media;
		this.cacheStore = cacheStore;
		// Without a command of the caller's the camera snaps with its own
		this.snapCommand = snapCommand == null ? captureCommand : snapCommand;
		addCommand(PicoReddit.backCommand);
		if (media)
		{
			append(new StringItem(null, locator));
			addCommand(playCommand);
		}
	}

	/**
	 * Null when the camera shows, else why it can't.
	 */
	public String startCapture()
	{
		String error = cacheStore.openCamera(locator);
		if (error == null)
		{
			append(new StringItem(null, "Viewfinder: " + locator));
			addCommand(snapCommand);
		}
		return error;
	}

	public boolean isLoaded()
	{
		return cacheStore != null;
	}

	public void finish(boolean done)
	{
		if (cacheStore != null)
		{
			cacheStore.close();
		}
		display.setCurrent(returnForm);
	}

	public void setBusy(boolean busy)
	{
		setTicker(busy ? new Ticker("Saving...") : null);
	}

	public String getImageType()
	{
		return cacheStore.getSnapshotType();
	}

	public void commandAction(Command command, Displayable displayable)
	{
		if (command == snapCommand)
		{
			byte[] photo = cacheStore.snapshot(display.getCurrent().getWidth(), display.getCurrent().getHeight());
			// The text field is item 0 of the compose form, so its image is item 1
			if (returnForm.size() > 1 && returnForm.get(1) instanceof ImageItem)
			{
				returnForm.delete(1);
			}
			returnForm.insert(1, new ImageItem("", Image.createImage(photo, 0, photo.length), Item.LAYOUT_DEFAULT, ""));
			returnForm.addCommand(PicoReddit.removeImageCommand);
			// A message with an image is written on the form, not in the plain text box
			if (PicoReddit.messageBox != null)
			{
				((TextField) returnForm.get(0)).setString(PicoReddit.messageBox.getString());
				PicoReddit.messageBox = null;
			}
			PicoReddit.imageData = photo;
			PicoReddit.imageAttached = true;
			finish(true);
		} else if (command == playCommand)
		{
			String error = cacheStore.play(locator);
			setTicker(new Ticker(error == null ? "Playing" : error));
		} else
		{
			finish(false);
		}
	}
}
