/*
 * Stand-in for the phone book (JSR-75 PIM API): the checked exception of the list calls. The
 * contacts come from the file named by the system property "pim.contacts" (see PIM).
 */
package javax.microedition.pim;

public class PIMException extends Exception {

    public PIMException(String message) {
        super(message);
    }
}
