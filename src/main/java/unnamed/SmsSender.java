package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text message; the service passed to the constructor is not kept.
 */
final class SmsSender implements Runnable
{
	private String recipient;
	private String messageText;
	public SmsSender(SmsService service, String recipient, String messageText)
	{		
		this.recipient = recipient;
		this.messageText = messageText;
	}

	public final void run() {
		// The destination address to write to:
		String address = new StringBuffer().append("sms://").append(recipient).toString();  
		
		// The MessageConnection and a TextMessage:
		MessageConnection conn = null;
		TextMessage msg;
		Throwable failure = null;
		try {
			// connection to the sms service        
			conn = (MessageConnection)Connector.open(address);  
			// create a text message, set address and data
			msg = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setAddress(address);
			msg.setPayloadText(messageText);  
			conn.send(msg);       
		} catch (Throwable e) {  
			warnSendFailure(e);
			failure = e;
		}       

		// attempt to close connection if created  
		if (conn != null) {  
			try {    
				conn.close();
			} catch (IOException ioe) {    
				Log.error("SMSManger", "run - Error Closing connection: " + ioe);  
			}  
		} 
		// The caller learns that the message was not sent.
		if (failure != null)
			throw new RuntimeException("SMS not sent: " + failure);
	}

	private void warnSendFailure(Throwable e) {
		Log.warn("SMSManger", "run - Error Sending SMS : " + e);
	}
}
