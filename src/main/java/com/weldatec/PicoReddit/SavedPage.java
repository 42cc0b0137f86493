package com.weldatec.PicoReddit;

import javax.microedition.rms.RecordStore;

/**
 * A page saved in "redditp": byte 0 is the page kind, bytes 1 to 64 the space-padded title, then
 * the page as openPage reads it. Only the title is kept; load() reads the bytes back.
 */
public class SavedPage
{
	public String title;
	public int recordId;
	public byte[] data;

	public SavedPage(int recordId, byte[] record)
	{
		this.recordId = recordId;
		title = new String(record, 1, 64).trim();
	}

	/**
	 * Leaves data null when the record can't be read.
	 */
	public void load()
	{
		RecordStore recordStore = null;
		data = null;
		try
		{
			recordStore = RecordStore.openRecordStore("redditp", false);
			data = recordStore.getRecord(recordId);
		} catch (Exception ignored)
		{
		} finally
		{
			try
			{
				recordStore.closeRecordStore();
			} catch (Exception ignored)
			{
			}
		}
	}
}
