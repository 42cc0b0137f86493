package com.weldatec.PicoReddit;

import java.util.Vector;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

/**
 * A page on the page stack: its Form, its items, its forms and the request it came from, so that
 * Reload and the links on it ask again the same way.
 */
public class BrowsePage
{
	public Form form;
	// PageItems of the page
	public Vector items = new Vector();
	// the page's own back stack: list screens and items opened from it
	public Vector history;
	public Vector forms = new Vector();
	public Vector animations = new Vector();
	public String url;
	public byte kind;
	public boolean isNew;
	public byte pageKind;
	public boolean isCached;
	public boolean zoomMode;
	// the answer kept for "Save page"
	public byte[] cachedData;
	public Item lastMatch;
	// opened from the Image Ops list, which Back returns to
	public boolean fromList;

	public BrowsePage(String title, String url, byte kind, boolean isNew, byte pageKind, boolean isCached, boolean zoomMode)
	{
		form = new Form(title);
		this.url = url;
		this.kind = kind;
		this.isNew = isNew;
		this.pageKind = pageKind;
		this.isCached = isCached;
		this.zoomMode = zoomMode;
		fromList = zoomMode || kind == 18;
	}

	/**
	 * Stops the page's animations and lets its data go.
	 */
	public void release()
	{
		for (int index = 0; index < animations.size(); index++)
		{
			((AnimatedImage) animations.elementAt(index)).running = false;
		}
		animations.removeAllElements();
		cachedData = null;
	}
}
