/*
 * Stand-in for the SMS network (JSR-120 wireless messaging API): a message whose payload is
 * text. Sent messages are appended to the file named by the system property "sms.outbox"
 * (see org.microemu.cldc.sms.Connection).
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String text);

    String getPayloadText();
}
