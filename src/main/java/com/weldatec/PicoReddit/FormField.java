/*
 * Holds one field of a page's form. Each constructor fills only the members its kind of field
 * needs and leaves the rest at their defaults, null or 0, so code that reads a field has to check
 * type before it trusts a member.
 */
package com.weldatec.PicoReddit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

/**
 * A field of a page's form. type: 1 text, 2 password, 3 submit, 4 hidden, 5 radio, 6 select,
 * 7 checkbox. item is its TextField or ChoiceGroupCheckbox.
 */
public class FormField
{
	public byte type;
	public Item item;
	public int maxSize;
	public byte[] imageData;
	public String label;
	public Command command;
	public String name;
	public String value;
	public String[] optionNames;
	public String[] optionValues;
	public String targetUrl;

	public FormField(byte type, byte[] imageData, String label)
	{
		this.type = type;
		this.imageData = imageData;
		this.label = label;
	}

	public FormField(byte type, String name, String value)
	{
		this.type = type;
		this.name = name;
		this.value = value;
	}

	public FormField(byte type, String name, int maxSize)
	{
		this.type = type;
		this.name = name;
		this.maxSize = maxSize;
	}

	/**
	 * The two option arrays are kept as given, side by side, and this constructor is the only one
	 * that sets item.
	 */
	public FormField(byte type, ChoiceGroupCheckbox choices, String[] optionNames, String[] optionValues)
	{
		this.type = type;
		this.item = choices;
		this.optionNames = optionNames;
		this.optionValues = optionValues;
	}
}
