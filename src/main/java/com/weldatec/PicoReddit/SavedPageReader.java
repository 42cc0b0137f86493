package com.weldatec.PicoReddit;

/**
 * Shows a saved page: reads it from the MIDlet's replay stream the way a live answer is read.
 */
public class SavedPageReader implements Runnable
{
	private PicoReddit owner;
	private byte kind;

	public SavedPageReader(PicoReddit owner, byte kind)
	{
		this.owner = owner;
		this.kind = kind;
	}

	public void run()
	{
		// The kind byte and the 64 title bytes come before the page
		PicoReddit.readBytes(owner, 65);
		PicoReddit.setCached(owner, false);
		PicoReddit.openPage(owner, kind);
	}
}
