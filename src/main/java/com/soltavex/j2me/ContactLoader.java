/*
 * Fills the contact list from the phone book, which it opens read-only. Each contact with a number
 * adds its first number to model.contacts and one list entry in the same step, so index i names
 * the same contact in both.
 */
package com.soltavex.j2me;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

import unnamed.Log;

/**
 * Reads the phone book into the contact list; model.contacts holds the numbers in list order.
 */
final class ContactLoader implements Runnable {

	private TrackerMidlet agent;

	ContactLoader(TrackerMidlet agent) {
		this.agent = agent;
	}

	public final void run() {
		agent.model.contacts = new Vector();
		try {
			ContactList contacts = (ContactList) agent.model.pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
			for (Enumeration items = contacts.items(); items.hasMoreElements();) {
				Contact contact = (Contact) items.nextElement();
				// Contacts without a number are skipped, so they take no index in either list.
				if (contact.countValues(Contact.TEL) == 0)
					continue;
				String number = contact.getString(Contact.TEL, 0);
				String name = contact.countValues(Contact.FORMATTED_NAME) > 0 ? contact.getString(Contact.FORMATTED_NAME, 0) : number;
				agent.model.contacts.addElement(number);
				agent.contactList.append(name + " " + number, null);
			}
			contacts.close();
		} catch (Exception e) {
			// A failure ends the load with a warning and keeps the entries read so far.
			Log.warn("ContactLoader", "phone book - " + e);
		}
	}
}
