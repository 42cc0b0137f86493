/*
 * Decodes both records with Contact.read and puts the larger lastUsed first; an older record
 * without the stamp reads as 0, so it sorts after stamped ones.
 */
package com.weldatec.PicoReddit;

import javax.microedition.rms.RecordComparator;

/**
 * Orders "redditc" by last use, most recent first.
 */
public class RecentComparator implements RecordComparator
{
	public int compare(byte[] recordOne, byte[] recordTwo)
	{
		long one = Contact.read(recordOne).lastUsed;
		long two = Contact.read(recordTwo).lastUsed;
		return one > two ? RecordComparator.PRECEDES : one < two ? RecordComparator.FOLLOWS : RecordComparator.EQUIVALENT;
	}
}
