/*
 * Plain record for one queued outgoing SMS, filled by SMS_Worker.SendMessage and taken off the
 * queue by its worker thread.
 */
package Modem;

import java.util.Date;

class SMS_Message {
	public String telephoneNumber;
	/**
	 * Holds the text already converted to GSM notation; SendMessage rejects any text containing
	 * Ctrl-Z, which ends the send.
	 */
	public String message;
	public Date date;
}
