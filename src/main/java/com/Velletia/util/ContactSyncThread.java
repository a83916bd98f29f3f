/*
 * Copies locally stored contacts into the phone's address book on a background thread. run calls
 * syncContacts. That method reads every saved ContactRecord through ContactRecord.loadAll, opens
 * the device contact list for reading and writing, and picks a field to hold names. For each saved
 * record it scans the whole list for a contact whose name matches without regard to case. Only
 * when none matches does it create and commit a new contact with the name and a mobile number.
 * Errors are reported through Velletia.showError or showAlert.
 */
package com.Velletia.util;

import com.Velletia.Velletia;
import com.Velletia.vo.ContactRecord;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.UnsupportedFieldException;

public final class ContactSyncThread extends Thread {

    private void syncContacts() {
        // A null value for this system property means the device has no PIM API, so the sync stops
        // before touching the contact list.
        String pimVersion = System.getProperty("microedition.pim.version");
        if (pimVersion == null) {
            Velletia.showAlert("PIM not supported.");
            return;
        }
        // loadAll returns null for an empty store. Replacing it with an empty Vector lets the loop
        // below run zero times and still reach the close of the list.
        Vector records = ContactRecord.loadAll();
        if (records == null) {
            records = new Vector();
        }
        ContactList contactList = null;
        try {
            PIM pim = PIM.getInstance();
            contactList = (ContactList)pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
            if (contactList == null)
                return;
        } catch(PIMException pimexception) {
            Velletia.showError(pimexception);
            return;
        } catch(SecurityException securityexception) {
            Velletia.showError(securityexception);
            return;
        } 
        // use the first supported field to hold the contact name
        int name_field = 0;
        // Tries the candidate fields in a fixed order and keeps the first one the list supports. A
        // result of zero ends the sync with an alert after the list is closed.
        if (contactList.isSupportedField(Contact.FORMATTED_NAME))
            name_field = Contact.FORMATTED_NAME;
        else
        if (contactList.isSupportedField(Contact.NAME))
            name_field = Contact.NAME;
        else
        if (contactList.isSupportedField(1))
            name_field = 1;
        else
        if (contactList.isSupportedField(0))
            name_field = 0;
        else
        if (contactList.isSupportedField(2))
            name_field = 2;
        else
        if (contactList.isSupportedField(Contact.NICKNAME))
            name_field = Contact.NICKNAME;
        if (name_field == 0) {
            Velletia.showAlert("Contact name not supported on this phone.");
            try {
                contactList.close();
            } catch(PIMException pimexception4) {
                Velletia.showError(pimexception4);
            }
            return;
        }
        ContactRecord contactRecord;
        // Each saved record gets a fresh items() enumeration, so the work grows as records times
        // contacts. If fetching it fails, the remaining records are skipped, but the list is still
        // closed below.
        for(Enumeration enumerationA = records.elements(); enumerationA.hasMoreElements(); ) {
            boolean found = false;

            contactRecord = (ContactRecord)enumerationA.nextElement();
            String name = contactRecord.getName().toLowerCase();
            Enumeration enumerationB = null;
            try {
                enumerationB = contactList.items();
            } catch(PIMException pimexception2) {
                Velletia.showError(pimexception2);
            }
            if (enumerationB == null) {
                break;
            }
            do {
                if (!enumerationB.hasMoreElements()) {
                    break;
                }

                Contact item = (Contact)enumerationB.nextElement();
                String pimName = null;
                // Contacts with no value in the chosen field are skipped rather than compared.
                if (contactList.isSupportedField(name_field) && item.countValues(name_field) > 0)
                    pimName = item.getString(name_field, 0);

                // Matching ignores case on both sides: a stored "Office" matches a device contact
                // "OFFICE", so no second contact is created.
                if (pimName != null && pimName.toLowerCase().equals(name)) {
                    found = true;
                    break;
                }
            } while(true);
            if (!found) {
                Contact contact = null;
                contact = contactList.createContact();
                // If either field is rejected, the error is shown but the contact is still
                // committed with whatever was added.
                try {
                    contact.addString(name_field, PIMItem.ATTR_NONE, contactRecord.getName());
                    contact.addString(Contact.TEL, Contact.ATTR_MOBILE, contactRecord.getPhone());
                } catch(UnsupportedFieldException unsupportedfieldexception) {
                    Velletia.showError(unsupportedfieldexception);
                }
                try {
                    contact.commit();
                } catch(PIMException pimexception1) {
                    Velletia.showError(pimexception1);
                } 
            } 
        } 
        try {
            contactList.close();
        } catch(PIMException pimexception3) {
            Velletia.showError(pimexception3);
        } 
    }

    /**
     * Runs on the new thread once start() is called, so the whole sync happens off the caller's
     * thread.
     */
    public final void run() {
        syncContacts();
    }
}
