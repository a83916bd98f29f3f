/*
 * Stand-in for the phone's address book (JSR 75 PIM): a write to a field the list lacks.
 */
package javax.microedition.pim;

public class UnsupportedFieldException extends RuntimeException {
    public UnsupportedFieldException(String message) {
        super(message);
    }
}
