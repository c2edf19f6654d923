/*
 * Stand-in for the SMS network (JSR-120 wireless messaging API): what Connector.open("sms://...")
 * returns. MicroEmulator's Connector finds the implementation by class name,
 * org.microemu.cldc.sms.Connection; send() appends "ADDRESS<TAB>TEXT" to the file named by the
 * system property "sms.outbox" and fails with IOException("no SMS network") when it is unset.
 * close() is the one inherited from javax.microedition.io.Connection.
 */
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
