package com.weldatec.PicoReddit;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;

/**
 * A ChoiceGroup for settings forms and for the select, radio and checkbox fields of a page.
 */
public class ChoiceGroupCheckbox extends ChoiceGroup
{
	public ChoiceGroupCheckbox(String label, int choiceType, String[] elements, Image[] images)
	{
		super(label, choiceType, elements, images);
	}

	public ChoiceGroupCheckbox(String label, int choiceType)
	{
		super(label, choiceType);
	}
}
