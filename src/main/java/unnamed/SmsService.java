package unnamed;

public final class SmsService
{
		
	private SmsSender smsTask;
    
	/**
	 * Runs the sender on the caller's thread, so this blocks until the send finishes or fails; a
	 * failed send throws.
	 */
	public final void sendSms(String recipient, String messageText)
	{
		smsTask = new SmsSender(this, recipient, messageText);
		smsTask.run();
	}
	
}
