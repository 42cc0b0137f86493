package com.weldatec.PicoReddit;

import javax.microedition.lcdui.List;

/**
 * Every list screen of the MIDlet: menus, headlines, contacts and pickers.
 */
public class ListScreen extends List
{
	public ListScreen(String title, int listType)
	{
		super(title, listType);
	}
}
