package com.weldatec.PicoReddit;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordComparator;

/**
 * A contact stored in "redditc". A list row shows it as its label, "name (phone) <email>", and
 * Contact(String) reads such a row back; a bare phone number or e-mail address is read too. As a
 * RecordComparator it orders "redditc" by use count, most used first.
 */
public class Contact implements RecordComparator
{
	public String name;
	public String phone;
	public String email;
	// -1 = never stored
	public int recordId = -1;
	public int useCount;
	public long lastUsed;

	public Contact()
	{
	}

	public Contact(String label)
	{
		int open = label.indexOf('(');
		int close = label.indexOf(')', open + 1);
		int less = label.indexOf('<');
		int more = label.indexOf('>', less + 1);
		int end = label.length();

		if (open != -1 && close != -1)
		{
			phone = label.substring(open + 1, close).trim();
			end = open;
		}
		if (less != -1 && more != -1)
		{
			email = label.substring(less + 1, more).trim();
			end = Math.min(end, less);
		}
		name = label.substring(0, end).trim();
		// A bare address: an e-mail has an '@', a phone number starts with '+' or a digit
		if (end == label.length() && name.length() != 0)
		{
			if (name.indexOf('@') != -1)
			{
				email = name;
				name = "";
			} else if (name.charAt(0) == '+' || Character.isDigit(name.charAt(0)))
			{
				phone = name;
				name = "";
			}
		}
	}

	public String label()
	{
		StringBuffer label = new StringBuffer(name == null ? "" : name);
		if (phone != null && phone.length() != 0)
		{
			label.append(" (").append(phone).append(')');
		}
		if (email != null && email.length() != 0)
		{
			label.append(" <").append(email).append('>');
		}
		return label.toString().trim();
	}

	/**
	 * What sharing a contact sends: its phone number, else its e-mail address.
	 */
	public String getValue()
	{
		return phone != null && phone.length() != 0 ? phone : email;
	}

	public int compare(byte[] recordOne, byte[] recordTwo)
	{
		int one = read(recordOne).useCount;
		int two = read(recordTwo).useCount;
		return one > two ? RecordComparator.PRECEDES : one < two ? RecordComparator.FOLLOWS : RecordComparator.EQUIVALENT;
	}

	/**
	 * The "redditc" record: UTF name, UTF phone, UTF email, then int useCount and long lastUsed,
	 * which older records lack.
	 */
	static Contact read(byte[] record)
	{
		Contact contact = new Contact();
		DataInputStream reader = new DataInputStream(new ByteArrayInputStream(record));
		try
		{
			contact.name = reader.readUTF();
			contact.phone = reader.readUTF();
			contact.email = reader.readUTF();
			contact.useCount = reader.readInt();
			contact.lastUsed = reader.readLong();
		} catch (Exception ignored)
		{
		}
		return contact;
	}
}
