/*
 * Stand-in for the phone book (JSR-75 PIM API): a contact with a display name and phone
 * numbers. Contacts come from the file named by the system property "pim.contacts" (see PIM).
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {

    int FORMATTED_NAME = 105;
    int TEL = 115;
}
