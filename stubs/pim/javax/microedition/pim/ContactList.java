/*
 * Stand-in for the phone's address book (JSR 75 PIM): the in-memory contact list. Committed
 * contacts are kept here and printed to standard output.
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

public class ContactList {
    private final Vector committed = new Vector();

    public boolean isSupportedField(int field) {
        return field == Contact.FORMATTED_NAME || field == Contact.TEL;
    }

    public Enumeration items() throws PIMException {
        return ((Vector) committed.clone()).elements();
    }

    public Contact createContact() {
        return new Contact(this);
    }

    public void close() throws PIMException {
    }

    synchronized void commit(Contact contact) {
        if (!committed.contains(contact)) {
            committed.addElement(contact);
        }
        System.out.println("PIM: committed " + contact);
    }
}
