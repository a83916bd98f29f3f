/*
 * Stand-in for the phone's address book (JSR 75 PIM): its checked failure.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
