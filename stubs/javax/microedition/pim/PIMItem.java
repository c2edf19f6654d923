/*
 * Stand-in for the phone book (JSR-75 PIM API): one record with multi-valued fields. The
 * records come from the file named by the system property "pim.contacts" (see PIM).
 */
package javax.microedition.pim;

public interface PIMItem {

    /** Number of values stored in the field; 0 for a field the item does not have. */
    int countValues(int field);

    /** The index-th value of a string field; IndexOutOfBoundsException past countValues(field). */
    String getString(int field, int index);
}
