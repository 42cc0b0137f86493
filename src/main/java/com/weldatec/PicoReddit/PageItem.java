package com.weldatec.PicoReddit;

import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

/**
 * An item of a page with what its command acts on. type: 2 link, 3 block link, 4 submit,
 * 6 phone number, 8 save image, 11 text, 12 SMS, 13 phone, 19 text field, 20 password field,
 * 21 share, 22 image ops. url is the String and source the image bytes among the constructor's
 * last two values; anchors are the names of the anchors just before the item.
 */
public class PageItem
{
	public Command command;
	public Item item;
	public byte type;
	public Object data;
	public String url;
	public byte[] source;
	public FormField field;
	public Vector anchors;
	// image ops bits: 1 Zoom, 2 Fullsize, 4 OCR, 8 Save
	public byte imageFlags;
	public BrowsePage page;

	public PageItem(Command command, Item item, byte type, String data, Object value, Vector anchors)
	{
		this.command = command;
		this.item = item;
		this.type = type;
		this.data = data;
		if (value instanceof String)
		{
			url = (String) value;
		} else if (value instanceof byte[])
		{
			source = (byte[]) value;
		}
		this.anchors = anchors;
	}

	public PageItem(Command command, Item item, byte type, FormField field, Vector anchors)
	{
		this.command = command;
		this.item = item;
		this.type = type;
		this.field = field;
		this.anchors = anchors;
	}
}
