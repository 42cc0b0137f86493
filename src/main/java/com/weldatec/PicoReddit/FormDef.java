package com.weldatec.PicoReddit;

import java.util.Vector;

/**
 * A form of a page: its action, its method and its fields. The id names it in the commands of its
 * submit buttons.
 */
public class FormDef
{
	private static int lastId = 0;

	public int id = ++lastId;
	public String name;
	public String action;
	public boolean usePost;
	public Vector fields = new Vector();
}
