/*
 * Stand-in for the SMS network (JSR-120 wireless messaging API): a message with a destination
 * address. Sent messages are appended to the file named by the system property "sms.outbox"
 * (see org.microemu.cldc.sms.Connection).
 */
package javax.wireless.messaging;

public interface Message {

    void setAddress(String address);

    String getAddress();
}
