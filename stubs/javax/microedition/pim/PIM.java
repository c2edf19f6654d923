/*
 * Stand-in for the phone book (JSR-75 PIM API). openPIMList(CONTACT_LIST, ...) reads the file
 * named by the system property "pim.contacts" (UTF-8), afresh at every open: one contact a
 * line, "Name;number" (further ";number" fields add more TEL values; a line without ';' is a
 * name without numbers). Blank lines and lines starting with '#' are skipped, and fields are
 * trimmed. With the property unset or the file unreadable, openPIMList throws PIMException.
 * The lists are read-only snapshots: READ_WRITE is accepted but nothing is written back.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public abstract class PIM {

    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    public static final int READ_WRITE = 3;

    /** The system property naming the contacts file. */
    static final String CONTACTS_PROPERTY = "pim.contacts";

    private static PIM instance;

    PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new FilePIM();
        }
        return instance;
    }

    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;

    /** The single implementation, backed by the contacts file. */
    private static final class FilePIM extends PIM {

        public PIMList openPIMList(int pimListType, int mode) throws PIMException {
            if (mode != READ_ONLY && mode != READ_WRITE) {
                throw new IllegalArgumentException("unsupported mode: " + mode);
            }
            if (pimListType != CONTACT_LIST) {
                throw new PIMException("only CONTACT_LIST is available, not " + pimListType);
            }
            String path = System.getProperty(CONTACTS_PROPERTY);
            if (path == null || path.length() == 0) {
                throw new PIMException("no phone book (" + CONTACTS_PROPERTY + " is not set)");
            }
            Vector<Contact> contacts = new Vector<Contact>();
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (line.length() > 0 && line.charAt(0) == '\uFEFF') {
                            line = line.substring(1); // byte-order mark
                        }
                        if (line.trim().length() == 0 || line.startsWith("#")) {
                            continue;
                        }
                        contacts.addElement(parse(line));
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new PIMException("cannot read phone book " + path + ": " + e.getMessage());
            }
            return new FileContactList(contacts);
        }

        private static FileContact parse(String line) {
            String[] fields = line.split(";", -1);
            String name = fields[0].trim();
            Vector<String> numbers = new Vector<String>();
            for (int i = 1; i < fields.length; i++) {
                String number = fields[i].trim();
                if (number.length() > 0) {
                    numbers.addElement(number);
                }
            }
            String[] tel = new String[numbers.size()];
            numbers.copyInto(tel);
            return new FileContact(name.length() > 0 ? new String[] { name } : new String[0], tel);
        }
    }

    /** A snapshot of the contacts file taken when the list was opened. */
    private static final class FileContactList implements ContactList {

        private final Vector<Contact> contacts;
        private boolean closed;

        FileContactList(Vector<Contact> contacts) {
            this.contacts = contacts;
        }

        public synchronized Enumeration items() throws PIMException {
            if (closed) {
                throw new PIMException("list is closed");
            }
            return new Vector<Contact>(contacts).elements();
        }

        public synchronized void close() throws PIMException {
            if (closed) {
                throw new PIMException("list is already closed");
            }
            closed = true;
        }
    }

    private static final class FileContact implements Contact {

        private final String[] names;
        private final String[] numbers;

        FileContact(String[] names, String[] numbers) {
            this.names = names;
            this.numbers = numbers;
        }

        private String[] values(int field) {
            if (field == FORMATTED_NAME) {
                return names;
            }
            if (field == TEL) {
                return numbers;
            }
            return null;
        }

        public int countValues(int field) {
            String[] v = values(field);
            return v == null ? 0 : v.length;
        }

        public String getString(int field, int index) {
            String[] v = values(field);
            if (v == null || index < 0 || index >= v.length) {
                throw new IndexOutOfBoundsException("field " + field + " has no value " + index);
            }
            return v[index];
        }
    }
}
