package com.weldatec.PicoReddit;

import java.util.Vector;

/**
 * Copies the phone's address book into the contacts, leaving out those already there and those
 * with neither a phone number nor an e-mail address.
 */
public class ContactImporter implements Runnable
{
	private PicoReddit owner;

	public ContactImporter(PicoReddit owner)
	{
		this.owner = owner;
	}

	public void run()
	{
		int added = 0;
		try
		{
			Vector entries = PicoReddit.phoneContacts.readContacts();
			for (int index = 0; index < entries.size(); index++)
			{
				// name, phone number, e-mail address
				String[] entry = (String[]) entries.elementAt(index);
				Contact contact = new Contact();
				contact.name = PicoReddit.stripParens(owner, entry[0]);
				contact.phone = PicoReddit.stripParens(owner, entry[1]);
				contact.email = entry[2];
				if ((contact.phone != null && contact.phone.length() != 0 || contact.email != null && contact.email.length() != 0)
						&& PicoReddit.addUnique(owner, contact))
				{
					added++;
				}
			}
		} catch (Exception failed)
		{
			PicoReddit.reloadContacts(owner);
			PicoReddit.showAlert(owner, (byte) 167, (byte) 3, "Unable to read the phone contact list");
			return;
		}
		PicoReddit.reloadContacts(owner);
		PicoReddit.showAlert(owner, (byte) 167, (byte) 1, added + " contacts imported");
	}
}
