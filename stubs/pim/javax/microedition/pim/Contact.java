/*
 * Stand-in for the phone's address book (JSR 75 PIM): one contact, its string fields kept by
 * field id. Only the fields ContactList supports can be written.
 */
package javax.microedition.pim;

import java.util.Hashtable;
import java.util.Vector;

public class Contact implements PIMItem {
    public static final int ATTR_MOBILE = 16;
    public static final int FORMATTED_NAME = 105;
    public static final int NAME = 106;
    public static final int NICKNAME = 107;
    public static final int TEL = 115;

    private final ContactList list;
    private final Hashtable fields = new Hashtable();

    Contact(ContactList list) {
        this.list = list;
    }

    public String getString(int field, int index) {
        Vector values = (Vector) fields.get(new Integer(field));
        // With no values for the field this stub returns null, whereas JSR 75 throws
        // IndexOutOfBoundsException for any index outside the field's values.
        return values == null ? null : (String) values.elementAt(index);
    }

    public int countValues(int field) {
        Vector values = (Vector) fields.get(new Integer(field));
        return values == null ? 0 : values.size();
    }

    public void addString(int field, int attributes, String value) {
        if (!list.isSupportedField(field)) {
            throw new UnsupportedFieldException("field " + field);
        }
        Vector values = (Vector) fields.get(new Integer(field));
        if (values == null) {
            values = new Vector();
            fields.put(new Integer(field), values);
        }
        values.addElement(value);
    }

    public void commit() throws PIMException {
        list.commit(this);
    }

    public String toString() {
        return getString(FORMATTED_NAME, 0) + " " + fields.get(new Integer(TEL));
    }
}
