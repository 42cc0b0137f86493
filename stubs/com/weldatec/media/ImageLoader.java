/* Stand-in for the maker's file module: picks files to attach and saves images and media on the phone's file system (JSR-75 FileConnection). */
package com.weldatec.media;

import java.io.OutputStream;
import java.util.Enumeration;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import com.weldatec.PicoReddit.ListScreen;
import com.weldatec.PicoReddit.PicoReddit;

public class ImageLoader implements CommandListener
{
	private static Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
	private static Command okCommand = new Command("Ok", Command.OK, 1);

	private Display display;
	private Displayable previous;
	private List files;
	private ListScreen attachments;
	private Command extraCommand;
	private TextBox saveBox;
	private byte[] data;

	public static ImageLoader load() throws ClassNotFoundException
	{
		return new ImageLoader();
	}

	/**
	 * Lists the files of the file system; the one chosen is added to the attachment list as its
	 * file URL, and the list is shown.
	 */
	public void browseImages(PicoReddit midlet, Display display, ListScreen attachments, boolean images, String title,
			String filter, boolean requireSelect, boolean openInBrowser)
	{
		open(midlet, display, attachments, images, null, null, requireSelect, openInBrowser);
	}

	/**
	 * As browseImages, from the compose form; the caller's command, when given, leads to the
	 * attachment list as it is.
	 */
	public void open(PicoReddit midlet, Display display, ListScreen attachments, boolean images, Form composeForm,
			Command command, boolean requireSelect, boolean openInBrowser)
	{
		this.display = display;
		this.attachments = attachments;
		this.extraCommand = command;
		previous = display.getCurrent();
		files = new List("Attach file", List.IMPLICIT);
		Enumeration roots = FileSystemRegistry.listRoots();
		while (roots.hasMoreElements())
		{
			list("file:///" + roots.nextElement());
		}
		files.addCommand(cancelCommand);
		if (command != null)
		{
			files.addCommand(command);
		}
		files.setCommandListener(this);
		display.setCurrent(files);
	}

	private void list(String directory)
	{
		try
		{
			FileConnection connection = (FileConnection) Connector.open(directory, Connector.READ);
			Enumeration names = connection.list();
			connection.close();
			while (names.hasMoreElements())
			{
				String name = (String) names.nextElement();
				if (name.endsWith("/"))
				{
					list(directory + name);
				} else
				{
					files.append(directory + name, null);
				}
			}
		} catch (Exception unreadable)
		{
		}
	}

	/**
	 * Saves the bytes under a name the user confirms; the name comes from the URL when none is given.
	 */
	public void load(PicoReddit midlet, byte[] data, String name, Display display, String url, int width, int height)
	{
		this.display = display;
		this.data = data;
		previous = display.getCurrent();
		String root = (String) FileSystemRegistry.listRoots().nextElement();
		if (name == null || name.length() == 0)
		{
			name = url == null ? "image" : url.substring(url.lastIndexOf('/') + 1);
		}
		saveBox = new TextBox("Save as", "file:///" + root + name.substring(name.lastIndexOf('/') + 1), 256, TextField.URL);
		saveBox.addCommand(okCommand);
		saveBox.addCommand(cancelCommand);
		saveBox.setCommandListener(this);
		display.setCurrent(saveBox);
	}

	private void save(String fileUrl) throws Exception
	{
		FileConnection file = (FileConnection) Connector.open(fileUrl, Connector.READ_WRITE);
		if (!file.exists())
		{
			file.create();
		}
		OutputStream out = file.openOutputStream();
		out.write(data);
		out.close();
		file.close();
		System.out.println("SAVED " + fileUrl + " " + data.length + " bytes");
	}

	public void commandAction(Command command, Displayable displayable)
	{
		if (displayable == saveBox && command == okCommand)
		{
			try
			{
				save(saveBox.getString());
				display.setCurrent(new Alert("Info", "Saved as " + saveBox.getString(), null, AlertType.CONFIRMATION), previous);
			} catch (Exception failed)
			{
				display.setCurrent(new Alert("Error", "Unable to save: " + failed, null, AlertType.ERROR), previous);
			}
		} else if (displayable == files && command == List.SELECT_COMMAND && files.getSelectedIndex() != -1)
		{
			attachments.append(files.getString(files.getSelectedIndex()), null);
			display.setCurrent(attachments);
		} else if (command == extraCommand)
		{
			display.setCurrent(attachments);
		} else
		{
			display.setCurrent(previous);
		}
	}
}
