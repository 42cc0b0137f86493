/* Stand-in for the maker's address-book module: the phone's address book is a device, read here from a text file. */
package com.weldatec.contacts;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * The address book is the text file that the system property com.weldatec.contacts.file names:
 * one contact a line, "name;phone;email". Without the property there is no address book.
 */
public class PhoneContacts
{
	private String path;

	private PhoneContacts(String path)
	{
		this.path = path;
	}

	public static PhoneContacts load() throws ClassNotFoundException
	{
		String path = System.getProperty("com.weldatec.contacts.file");
		if (path == null)
		{
			throw new ClassNotFoundException("no address book");
		}
		return new PhoneContacts(path);
	}

	/**
	 * Each entry is a String[] of name, phone number and e-mail address.
	 */
	public Vector readContacts() throws IOException
	{
		Vector entries = new Vector();
		BufferedReader reader = new BufferedReader(new FileReader(path));
		try
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				if (line.trim().length() != 0)
				{
					String[] entry = (line + ";;").split(";", -1);
					entries.addElement(new String[] { entry[0].trim(), entry[1].trim(), entry[2].trim() });
				}
			}
		} finally
		{
			reader.close();
		}
		return entries;
	}
}
