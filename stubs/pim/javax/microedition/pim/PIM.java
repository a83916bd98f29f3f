/*
 * Stand-in for the phone's address book (JSR 75 PIM), which no registry serves. Only the members
 * the app calls. It keeps one in-memory contact list for the life of the JVM.
 */
package javax.microedition.pim;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_WRITE = 3;

    private static final PIM instance = new PIM();
    private final ContactList contacts = new ContactList();

    public static PIM getInstance() {
        return instance;
    }

    public ContactList openPIMList(int listType, int mode) throws PIMException {
        if (listType != CONTACT_LIST) {
            throw new PIMException("only the contact list is offered");
        }
        return contacts;
    }
}
