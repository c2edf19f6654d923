/*
 * Stand-in for the phone book (JSR-75 PIM API): the list of Contact items. Its contents come
 * from the file named by the system property "pim.contacts" (see PIM).
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
