package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Runnable sending SMS (runs in thread so it's not blocking)
 */
final class SmsSender implements Runnable
{
	private TextMessage message;
	
	/**
	 * @param service
	 * @param message
	 * @param recipient
	 */
	public SmsSender(SmsService service, String message, String recipient)
	{		
		// open a new connection; on failure the previous connection is used
		try
		{
			SmsService.setConnection( (MessageConnection) Connector.open("sms://:5000", Connector.WRITE) );
		}
		catch(IOException e) {}
		
		// The message is built on the calling thread; only send() runs in run().
		this.message = (TextMessage) SmsService.getConnection().newMessage(MessageConnection.TEXT_MESSAGE);
		this.message.setAddress("sms://" + recipient);
		this.message.setPayloadText(message);		
	}

	
	/* 
	 * send the message (we're running in separate thread now)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public final void run()
	{
		try
		{
			SmsService.getConnection().send(this.message);
		}
		catch(InterruptedIOException e) { AppException.handle(new AppException(125, 2, true)); }
		catch(IOException e) { AppException.handle(new AppException(125, 2, true)); }
		catch(IllegalArgumentException e) { AppException.handle(new AppException(127, 2, true)); }
		catch(SecurityException e) { AppException.handle(new AppException(119, 2, true)); }
	}
 }
