/*
 * Stand-in for the SMS network (JSR-120 wireless messaging API), as MicroEmulator sees it.
 * MicroEmulator's default connector (org.microemu.microedition.io.ConnectorImpl) takes the URL
 * scheme, loads the class "org.microemu.cldc.<scheme>.Connection" with Class.forName,
 * instantiates it with its public no-arg constructor, and, because it implements
 * org.microemu.microedition.io.ConnectionImplementation, calls openConnection(url, mode,
 * timeouts). So this class is what Connector.open("sms://...") reaches.
 *
 * The returned MessageConnection "sends" by appending one line per message to the file named by
 * the system property "sms.outbox" (created if needed, UTF-8): the message address, a TAB, and
 * the text with every line break (CR LF, LF or CR) written as the two characters \n. Without the
 * property, send() throws IOException("no SMS network").
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {

    /** The system property naming the outbox file. */
    static final String OUTBOX_PROPERTY = "sms.outbox";

    private static final String SCHEME = "sms://";

    /** Serialises appends so concurrent senders never interleave within a line. */
    private static final Object OUTBOX_LOCK = new Object();

    public Connection() {
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        if (name == null || !name.startsWith(SCHEME)) {
            throw new ConnectionNotFoundException("not an sms:// URL: " + name);
        }
        String rest = name.substring(SCHEME.length());
        // "sms://+15551234" or "sms://+15551234:5000" is a client connection; "sms://:5000" is a
        // server connection that has no default destination.
        String number = rest;
        int colon = rest.indexOf(':');
        if (colon >= 0) {
            number = rest.substring(0, colon);
        }
        String defaultAddress = number.length() > 0 ? name : null;
        return new SmsConnection(defaultAddress);
    }

    /** Writes one outbox line; the caller has already checked the message. */
    static void append(String address, String text) throws IOException {
        String path = System.getProperty(OUTBOX_PROPERTY);
        if (path == null || path.length() == 0) {
            throw new IOException("no SMS network");
        }
        StringBuffer line = new StringBuffer(address.length() + text.length() + 2);
        line.append(address).append('\t');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\r') {
                if (i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                line.append("\\n");
            } else if (c == '\n') {
                line.append("\\n");
            } else {
                line.append(c);
            }
        }
        line.append('\n');
        byte[] bytes = line.toString().getBytes("UTF-8");
        synchronized (OUTBOX_LOCK) {
            OutputStream out = new FileOutputStream(new File(path), true);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        }
    }

    /** The connection handed to the application. */
    private static final class SmsConnection implements MessageConnection {

        private final String defaultAddress;
        private boolean closed;

        SmsConnection(String defaultAddress) {
            this.defaultAddress = defaultAddress;
        }

        public synchronized Message newMessage(String type) {
            if (!TEXT_MESSAGE.equals(type)) {
                throw new IllegalArgumentException("unsupported message type: " + type);
            }
            SmsTextMessage m = new SmsTextMessage();
            m.setAddress(defaultAddress);
            return m;
        }

        public void send(Message message) throws IOException {
            synchronized (this) {
                if (closed) {
                    throw new IOException("connection closed");
                }
            }
            if (message == null) {
                throw new NullPointerException("message");
            }
            if (!(message instanceof TextMessage)) {
                throw new IllegalArgumentException("only text messages are supported");
            }
            String address = message.getAddress();
            if (address == null || address.length() == 0) {
                throw new IllegalArgumentException("message has no address");
            }
            String text = ((TextMessage) message).getPayloadText();
            append(address, text == null ? "" : text);
        }

        public synchronized void close() throws IOException {
            closed = true;
        }
    }

    /** A plain holder for an address and a text. */
    private static final class SmsTextMessage implements TextMessage {

        private String address;
        private String text;

        public synchronized void setAddress(String address) {
            this.address = address;
        }

        public synchronized String getAddress() {
            return address;
        }

        public synchronized void setPayloadText(String text) {
            this.text = text;
        }

        public synchronized String getPayloadText() {
            return text;
        }
    }
}
