package Modem;

import com.cinterion.io.ATCommand;
import com.cinterion.io.ATCommandFailedException;
import com.cinterion.io.ATCommandListener;
import com.cinterion.io.ATStringConverter;

import java.util.Date;
import java.util.Vector;

/**
 * This class handles the SMS functionality of the modem.
 * It supports multiple receiver objects. When a new
 * message is received it is passed to every registered receiver.
 * Outgoing messages are queued and sent by the worker thread.
 */
public class SMS_Worker extends Thread {
	// the thread's working flag
	private boolean _bActive = true;

	// the URC listener object
	private ATListener listener= null;

	// the command object
	private ATCommand ATCmd= null;

	// list of messages waiting for send
	static private Vector send_list=new Vector();

	// the quit flag for the thread
	private boolean bBreak=false;

	// receiver subscribe list
	private Vector subscriber_list = new Vector();

	/**
	 * This becomes false only once run() has left its loop.
	 */
	public boolean get_Active() { return(_bActive); }

	/**
	 * The Receiver interface. Any object interested in incoming
	 * messages has to implement this interface so that registration
	 * by the receiver object is possible
	 * @see RegisterSMS_Receiver
	 */
	public interface ISMS_Receiver {
	/**
	 * called when a new SMS arrives. If you have multiple Receiver
	 * objects you should do as short as possible work in the STT,
	 * because otherwise the second receiver will not get its
	 * notification while you work on the message buffers.
	 * It is advisable to have one mail receiver that takes the incoming
	 * messages and stores them into a vector or something.
	 * The you may have any number of receiver objects and they
	 * can do their work at their own speed
	 * @param phoneNumber the phonenumber of the sender
	 * @param message The text content
	*/
	  void SMS_ReceivedEvent(String phoneNumber, String message);
	}
	// =========================================================================

	/**
	 * function to register an object that implements the
	 * ISMS_Receiver interface
	 * @see ISMS_Receiver
	 * @param receiver Object that implements ISMS_Receiver
	 */
	public void RegisterSMS_Receiver(ISMS_Receiver receiver) {
		// The same lock is held while events are delivered, so registering waits until delivery
		// finishes.
		synchronized (subscriber_list) {
			subscriber_list.addElement(receiver);
		}
	}
	// =========================================================================

	/**
	 * Get the own phonenumber that is associated with the SIMcard
	 */
	public String GetOwnPhoneNumber() {
		String phoneNumber= "";
		try {
			// get the own phone number
			String response= ATCmd.send("AT+CNUM"+'\r');
			// Takes the text between the first and second commas, dropping one character at each
			// end, e.g. the quotes in ,"+123", give +123.
			int posComma1= response.indexOf(",");
			int posComma2= response.indexOf(",",posComma1+1);
			if( (posComma1!=-1) && (posComma2!=-1) )
				phoneNumber= response.substring(posComma1+2,posComma2-1);
		} catch (ATCommandFailedException e) {
			System.out.println(e.getMessage());
		}
		return( phoneNumber );
	}
	// =========================================================================

	/**
	 * Get the SIMcard id number that is associated with the SIMcard
	 */
	public String GetSIMCardIdentificationNumber() {
		String number= "";
		try {
			// get the SIM card id number
			String response= ATCmd.send("AT^SCID"+'\r');
			// Skips the colon and the space after it; the number runs up to the CR.
			int posColon= response.indexOf(":");
			int posCR= response.indexOf("\r",posColon+1);
			if( (posColon!=-1) && (posCR!=-1) )
				number= response.substring(posColon+2,posCR);
		} catch (ATCommandFailedException e) {
			System.out.println(e.getMessage());
		}
		return( number );
	}
    // =========================================================================

    public String get_signal_quality() {
    	String retval = "0";

		try {
			// The result keeps whatever follows the colon, e.g. "+CSQ: 17,99" gives " 17" with its
			// leading space. On failure it returns "0".
			String answer = ATCmd.send("AT+CSQ"+'\r');
            int posColon= answer.indexOf(":");
            int posComma = answer.indexOf(",",posColon);
            if( (posColon != -1) && (posComma != -1) && (posComma>posColon) ) {
        	    retval = answer.substring(posColon+1,posComma);
            }
		}
		catch (Exception excp) {
			System.out.println(excp.getMessage());
		}
    	return (retval);
    }

    // =========================================================================

    public String get_fw_version() {
    	String retval = "0";
        
		try {
			String answer = ATCmd.send("ATI"+'\r');
            retval = answer;
		}
		catch (Exception excp) {
			System.out.println(excp.getMessage());
		}
    	return (retval);
    }

    // =========================================================================

    public String get_network_info() {
    	String retval ="0";
        
		try {
			String answer = ATCmd.send("at^smonc"+'\r');
            // Fixed counts are cut from both ends. A reply shorter than 42 characters throws, and
            // "0" is returned.
            retval = answer.substring(18, answer.length()-24);
		}
		catch (Exception excp) {
			System.out.println(excp.getMessage());
		}
    	return (retval);
    }
    
    // =========================================================================

    public String get_watchdog_setting() {
    	String retval ="-";
        
		try {
			String answer = ATCmd.send("AT^SCFG=\"userware/watchdog\""+'\r');
			// pos1+20 skips the 17-character label and three more characters. The end stops two
			// characters before the line feed.
			int pos1 = answer.indexOf("Userware/Watchdog");
			int pos2 = answer.indexOf("\n", pos1);
            if( (pos1 != -1) && (pos2 != -1) && (pos2>pos1) ) {
        	    retval = answer.substring(pos1+20,pos2-2);
        	} else {
        		// When the label is missing, the positions are returned instead of a value. After
        		// an exception the result is its message, which may be null.
        		retval = "Pos1: " + pos1 + " Pos2: " + pos2;
        	}
		}
		catch (Exception excp) {
			System.out.println(excp.getMessage());
			retval = excp.getMessage();
		}
    	return (retval);
    }

    // =========================================================================

    public String get_otap_flag() {
    	String retval ="-";
        
		try {
			String answer = ATCmd.send("AT^SJOTAP?"+'\r');
			// The value starts 21 characters after "^SJOTAP:" and stops one character before the
			// last comma in the reply.
			int pos1 = answer.indexOf("^SJOTAP:");
			int pos2 = answer.lastIndexOf(',');
            if( (pos1 != -1) && (pos2 != -1) && (pos2>pos1) ) {
        	    retval = answer.substring(pos1+21, pos2-1);
        	} else {
        		retval = "Pos1: " + pos1 + " Pos2: " + pos2;
        	}
		}
		catch (Exception excp) {
			System.out.println(excp.getMessage());
			retval = excp.getMessage();
		}
    	return (retval);
    }

    // =========================================================================

    public String get_operator_information() {
    	String retval ="-";
        
		try {
			// The test form of +COPS lists the available operators; pos1+7 below skips "+COPS: ".
			String answer = ATCmd.send("at+cops=?"+'\r');
			int pos1 = answer.indexOf("+COPS:");
			int pos2 = answer.indexOf("\n", pos1);
            if( (pos1 != -1) && (pos2 != -1) && (pos2>pos1) ) {
            	pos1 = pos1 + 7;
        	    retval = answer.substring(pos1, pos2-2);
        	} else {
        		retval = "Pos1: " + pos1 + " Pos2: " + pos2 + answer;
        	}
		}
		catch (Exception excp) {
			System.out.println(excp.getMessage());
			retval = excp.getMessage();
		}
    	return (retval);
    }

    // =========================================================================

    public boolean select_operator(String operator_id) {
    	boolean retval = false;
        
    	// The id goes inside quotes in the command, so a quote or a control character would break
    	// it.
    	if (!isCommandParameter(operator_id)) {
    		return (retval);
    	}
		try {
			// Per the 3GPP AT commands, mode 4 is manual selection with automatic fallback, and
			// format 2 is the numeric operator id.
			String request = "AT+COPS=4,2,\"" + operator_id + "\"" + '\r';
			String answer = ATCmd.send(request);
			// Success means only that "OK" appears anywhere in the reply.
			int pos1 = answer.indexOf("OK");
            if( pos1 != -1) {
        	    retval = true;
        	} else {
        		retval = false;
        	}
		}
		catch (Exception excp) {
			System.out.println(excp.getMessage());
            retval = false;
		}
    	return (retval);
    }

    /**
     * The message is deleted from storage before the receivers are called, so one that a receiver
     * fails on is not read again. Receivers run on the thread that delivered the URC, while the
     * subscriber lock is held.
     */
    private void process_new_message(String slot) {
		try {
			// there is a new SMS message
			// get its content
			String response= ATCmd.send("AT+CMGR="+slot+'\r');
			// get start and end of phonenumber in responsestring
			int posComma1= response.indexOf(",");
			// The sender is between the first two commas with its quotes dropped. The text runs
			// from the CRLF after the second comma up to the final "\r\nOK\r\n".
			int posComma2= response.indexOf(",",posComma1+1);
			// get start and end of message content in responsestring
			int posCRLF= response.indexOf("\r\n",posComma2);
			int posEnd= response.indexOf("\r\nOK\r\n");
			// do some simple consistency checking
			if( (posComma1==-1)||(posComma2==-1)||(posCRLF==-1)|| (posEnd==-1) ) {
			  System.out.println("Invalid string format in response: "
			    +response+posComma1+posComma2+posCRLF);
			  return;
			}
		    // remove the message from the SIM card
		    ATCmd.send("AT+CMGD="+slot+'\r');

			// extract the phonenumber
			String phoneNumber= response.substring(posComma1+2,posComma2-1);
			// extract the message as a GSM sequence
			String message= response.substring(posCRLF+2,posEnd);

			// synchronize access to subscriber list
			synchronized (subscriber_list) {
			  // the call the receivers event procedure for each subscriber object
			  for(int i= 0; i< subscriber_list.size(); i++) {
			    ISMS_Receiver receiver= (ISMS_Receiver)(subscriber_list.elementAt(i));
			    // call the objects SMS_ReceivedEvent method
			    receiver.SMS_ReceivedEvent(phoneNumber, message);
			  }
			}
		} catch (ATCommandFailedException e) {
			System.out.println(e.getMessage());
		} catch (Exception excp) {
			excp.printStackTrace();
		}
    }
	/****************************************************************************************
	 * The Listener object that implements all methods
	 ****************************************************************************************/
	class ATListener implements ATCommandListener {
	  public void ATEvent(String Event) {
	    System.out.println("URC-Event: "+Event);
	    // if there was a new message SMS received we send them all to the
	    // subscripted receivers
	    if(Event.indexOf("+CMTI")!=-1) {
	      // The slot is everything after the first comma; for "+CMTI: \"MT\",3" this gives "3".
	      String slot= Event.substring(Event.indexOf(",")+1);
	      System.out.println("read message in slot #"+slot);
	      process_new_message(slot);
	    }
	  }
	  public void RINGChanged(boolean SignalState) {
	    System.out.println("RING-Event: "+SignalState);
	  }
	  public void DCDChanged(boolean SignalState) {
	    System.out.println("DCD-Event: "+SignalState);
	  }
	  public void DSRChanged(boolean SignalState) {
	    System.out.println("DSR-Event: "+SignalState);
	  }
	  public void CONNChanged(boolean SignalState) {
	    System.out.println("CONN-Event: "+SignalState);
	  }
	}

	public String sendAT(String str){
	    try{
	       str = ATCmd.send(str+"\r");
	    }catch (IllegalStateException e) {
	        e.printStackTrace();
	    }catch (IllegalArgumentException e) {
	        e.printStackTrace();
	    }catch (ATCommandFailedException e) {
	        e.printStackTrace();
	    }
	    return str;
	}

	/**
	 * enter the PIN from the parameter
	 */
	private boolean enterpin(String pin) {
		try{
			// test if we need to enter a PIN
			String response= ATCmd.send("AT+CPIN?"+'\r');
			if( response.indexOf("READY") > -1) {
				System.out.println("no PIN required");
				return(true);
			}
			System.out.println("Response: "+response);
			System.out.println("enter PIN");
			// send PIN
			ATCmd.send("AT+CPIN="+pin+'\r');
			// check
			response= ATCmd.send("AT+CPIN?"+'\r');
			if( response.indexOf("READY") <= -1) {
				System.out.println(response);
				System.out.println("PIN rejected");
				return(false);
			}
			System.out.println("PIN accepted");
			return(true);
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch (ATCommandFailedException e) {
			e.printStackTrace();
		}
		return(false);
	}
	// =========================================================================

	/**
	 * sets the modem into the intended operational mode
	 * and reads all old messages from the storage into the system
	 */
	private void initialize() {
		try{
			// send AT Commands
			// switch ME error result code to numeric values
			ATCmd.send("AT+CMEE=1"+'\r');
			// set the userware autostart delay
			ATCmd.send("AT^SCFG=\"Userware/Autostart/Delay\",\"\",\"350\""+'\r');
			// switch on Power-Led
			ATCmd.send("AT^SLED=2,50"+'\r');
			// switch SMS messageformat to TXT mode
			ATCmd.send("AT+CMGF=1"+'\r');
			// select the message storage area
			ATCmd.send("AT+CPMS=\"MT\""+'\r');
			// switch on real time URCs for new messages
			ATCmd.send("AT+CNMI=1,1"+'\r');
			// set the OTAP parameters
			ATCmd.send("AT^SJOTAP=\"OTAP_PASSWORD\",,,,,,,,,,,on,"+'\r');

			// ***********************************************************************

			// read all old messages and work through them
			// get all already before the power-down received and not deleted messages
			// and delete them without notification of the listeners.
			// some temp variables to work on the response string from
			// the modem
			int pos_comma;
			String response = ATCmd.send("AT+CMGL=\"REC READ\""+'\r');

			// fully qualified SMS format is sent from module
			// +CMGL: slot,status,tel,alpha,date

			int pos =0;
			// do a loop until no further SMS's are received
			while((pos=response.indexOf("+CMGL: "))!=-1) {
			  // Read messages are deleted without notifying anyone. Cutting the response at the
			  // comma makes the next search find the following entry.
			  pos_comma=response.indexOf(",", pos);
			  String slot= response.substring(pos+7, pos_comma);
			  ATCmd.send("AT+CMGD="+slot+'\r');
			  // get next part of string
			  response= response.substring(pos_comma);
			}
			// collect unread messages
			response = ATCmd.send("AT+CMGL=\"REC UNREAD\""+'\r');

			pos =0;
			// do a loop until no further SMS's are received
			while((pos=response.indexOf("+CMGL: "))!=-1) {
			  pos_comma=response.indexOf(",", pos);
			  // pos+7 skips "+CMGL: ", which is 7 characters, so the slot is the text up to the
			  // next comma.
			  String slot= response.substring(pos+7, pos_comma);
			  // get next part of string
			  response= response.substring(pos_comma);
			  // process old messages
			  process_new_message(slot);
			}
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch (ATCommandFailedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * constructor for the receiver object. Good place to
	 * put all the initialisation stuff.
	 * * @param pin a PIN to be entered when neccessary
	 */
	public SMS_Worker(String pin) {
		try{
			// create the listener object
			listener = new ATListener();

			// create the command object
			ATCmd = new ATCommand(false);

			// add the listener to the object to get all URCs
			ATCmd.addListener(listener);
            enterpin(pin);
		}
		catch (ATCommandFailedException e) {System.out.println(e);}
	}
	// =========================================================================

	/**
	 * sends a message to a recepient.
	 * The message gets stored in a Vector to be distributed
	 * to its recipient by the worker thread.
	 *
	 * @param telNumber the recipients phone number
	 * @param message the message content that should be send
	 */
	static public boolean SendMessage(String telNumber, String message) {
		boolean retval = false;
		// The number is placed inside the quotes of AT+CMGS, so a quote or a control character
		// such as CR would end the command early.
		if (!isCommandParameter(telNumber)) {
			return (retval);
		}
		SMS_Message msg= new SMS_Message();
		msg.telephoneNumber= telNumber;
		// convert message from JAVA notation to GSM notation
		msg.message= ATStringConverter.Java2GSM(message);
		// the text is terminated by Ctrl-Z, so it must not contain one
		if (msg.message == null || msg.message.indexOf((char)26) != -1) {
			return (retval);
		}
		msg.date= new Date(System.currentTimeMillis());
		// we put it into the send queue
		// synchronize access to the list
		synchronized(send_list) {
			// insert into queue
			send_list.addElement(msg);
			// notify the thread
			send_list.notify();
			// The queue is static, so every SMS_Worker instance shares it, and notify wakes a
			// single waiting thread.
			retval = true;
		}
        return (retval);
	}


	/**
	 * checks that a value can be placed inside a quoted
	 * AT command parameter
	 */
	private static boolean isCommandParameter(String value) {
		if (value == null) {
			return false;
		}
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c < ' ') {
				return false;
			}
		}
		return true;
	}

	/**
	 * The worker thread.
	 * Takes the queued messages one by one and sends them
	 * until the thread is stopped.
	 */
    public void run() {
    	// old messages are worked through here, once the receivers are registered
    	initialize();
    	try{
			do {
				// wait for processing of queued messages
				SMS_Message msg= null;
				// wait for a message to be send
				// synchronize access to the send list
				synchronized(send_list) {
					// check for work to do
					if(send_list.isEmpty()) {
						// nothing to do - wait on the list object.
						// wait releases the lock on the object and
						// gets the lock again when some other
						// object calls the notify method
						try{
							// nothing to do - wait on the send list object.
							send_list.wait();
						} catch(InterruptedException e) { /* nothing */ }
					}
					else {
						// Only one message is taken per pass. After a wait, msg stays null and the
						// loop checks again on the next pass.
						msg= (SMS_Message)send_list.firstElement();
						send_list.removeElement(msg);
					}
				}
		        // send the messages until we were not
		        // notified by the stop procedure and there is no message left
				if(msg != null) {
					// send it
					char controlZ= (char)26;
					Logger.info(getClass(), msg.date.toString() + ": send message: " + msg.message + " to client: " + msg.telephoneNumber);
					// AT+CMGS takes the number first. The pause gives the modem time to show its
					// text prompt before the body is sent, and Ctrl-Z ends the body and sends it.
					sendAT("at+cmgs=\""+msg.telephoneNumber + "\"" + '\r');
					try{ sleep(1000); } catch(java.lang.InterruptedException irq) { }
					// the result message message
					sendAT(msg.message+controlZ);
					msg= null;
				}
	        } while (bBreak==false);
	    } catch (Exception excp) {
	    	Logger.info(getClass(), excp.getMessage());
	    	excp.printStackTrace();
	    }
		// This is reached both after stopWorker() and after an exception ends the loop.
		_bActive = false;
		Logger.info(getClass(), "SMS workerthread ended.");
    }
	// =========================================================================

    /**
     * stop procedure for the thread. We set it to stop and notify
     * the thread if it is waiting in the send list
     */
	public void stopWorker() {
      // The flag is set under the queue lock and then notify is called, so a waiting run() wakes,
      // finds no message and leaves the loop. Messages still queued at that point are not sent.
      synchronized(send_list) {
        bBreak= true;
        // notify the thread
        send_list.notify();
      }
    }
}
