/*
 * Stand-in for the phone book (JSR-75 PIM API): an open list of items. Its contents come from
 * the file named by the system property "pim.contacts" (see PIM).
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

    /** All items, in file order; PIMException once the list is closed. */
    Enumeration items() throws PIMException;

    /** PIMException when already closed. */
    void close() throws PIMException;
}
