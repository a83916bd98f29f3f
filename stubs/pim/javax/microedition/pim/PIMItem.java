/*
 * Stand-in for the phone's address book (JSR 75 PIM): the attribute constant the app uses.
 */
package javax.microedition.pim;

public interface PIMItem {
    int ATTR_NONE = 0;
}
