/*
 * Runs a cellular modem application that watches four digital inputs, reports container alarms to
 * a TCP server, and answers SMS commands from a stored list of phone numbers. startApp loads the
 * stored settings, starts the SMS worker and the I/O controller, then polls the inputs every 50 ms
 * and kicks the watchdog on each pass. A new error, nearly-full or full condition sets
 * _actualMsgId and calls doAlerting. doAlerting opens a GPRS socket, sends one framed status
 * message, waits in processMessages for the server's framed reply, and falls back to SMS alerts
 * when delivery fails. SMS_ReceivedEvent runs on the worker's callback and shares the
 * configuration fields and _alertUsers with the polling loop; configuration changes are persisted
 * through SaveConfiguration.
 */
package Modem;

import com.cinterion.io.ATStringConverter;
import com.cinterion.misc.Watchdog2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Both the MIDlet lifecycle and the receiver for SMS that the worker passes in through
 * RegisterSMS_Receiver.
 */
public class MainThread extends MIDlet  implements SMS_Worker.ISMS_Receiver{
	/**
	 * Set by the constructor, so GetInstance returns null until the platform has built the MIDlet.
	 */
	private static MainThread _instance;
	
	private SMS_Worker _sms_worker = null;
	
	private InputOutput _ioController;
	
	private long _time_last_boot = 0;

	private String _swVersion = "";
	private String _apn = "";
	private String _username = "";
	private String _password = "";
	private String _gsmNumber = "";
	private int    _secondsOfOperation = 0;
	private String _stationId = "";
	/**
	 * Alarm texts indexed by _actualMsgId - 1: id 1 is error, 2 nearly full, 3 full. A server #ALR
	 * command can overwrite the entry for the current id.
	 */
	private String[] _msg = { "Container error", "Container nearly full", "Container full" };
	private String _destHost = "203.0.113.10";
	private String _destPort = "620";
	/**
	 * Alarm id of the last input event, 1 to 3. It stays 0 until the first alarm.
	 */
	private int  _actualMsgId = 0;
	/**
	 * Set when the polling loop is interrupted; ends that loop and makes destroyApp skip
	 * deactivating the watchdog.
	 */
	private boolean _bBreak = false;

	// Socket
	private SocketConnection _sc;
	private InputStream _is;
	private OutputStream _os;
	/**
	 * Receive buffer for one server frame; processMessages caps each read at the space left.
	 */
	protected byte _indata[]=new byte[1024]; 

	/**
	 * Phone numbers as strings; they gate SMS commands and receive fallback alerts.
	 */
	private Vector _alertUsers = new Vector();
	
	/**
	 * Passed to Watchdog2.start; the polling loop kicks far more often than this.
	 */
	private final int WATCHDOG_TIME = 300;
	/**
	 * Seconds to ignore inputs after start, and minimum seconds between a detection and re-arming
	 * that input.
	 */
	private final int INIT_TIME = 10;
	private final int INPUT_ERROR = 5;
	private final int INPUT_NEARLY_FULL = 6;
	private final int INPUT_FULL = 7;
	private final int INPUT_OPERATION = 10;
    private final int MIN_FRAME_SIZE = 6;
	private Watchdog2 _watchdog = new Watchdog2();
	
	/**
	 * Applies each stored key/value pair to the matching field, comparing keys without case;
	 * unknown keys are ignored. Any exception, for example a non-numeric secondsofoperation,
	 * returns false, but fields set before it keep their new values.
	 */
	private boolean LoadConfiguration()
	{
		try
		{
			Vector settings;
			
			// A null result from Configuration.load counts as a failed load, and no fields change.
			if((settings = Configuration.load()) == null) return false;
			
			for(int i = 0; i < settings.size(); i++)
			{
				KeyValuePair pair = (KeyValuePair)settings.elementAt(i);
				
				if("apn".equals(pair.getKey().toLowerCase()))
				{
					_apn = pair.getValue().trim();
				}
				else if("username".equals(pair.getKey().toLowerCase()))
				{
					_username = pair.getValue().trim();
				}
				else if("password".equals(pair.getKey().toLowerCase()))
				{
					_password = pair.getValue().trim();
				}
				else if("gsmnumber".equals(pair.getKey().toLowerCase()))
				{
					_gsmNumber = pair.getValue().trim();
				}
				else if("stationid".equals(pair.getKey().toLowerCase()))
				{
					_stationId = pair.getValue().trim();
				}
				else if("alertuser".equals(pair.getKey().toLowerCase()))
				{
					// alertuser may appear many times; each value is appended, matching how
					// SaveConfiguration writes one pair per user.
					_alertUsers.addElement(pair.getValue().trim());
				}
				else if("secondsofoperation".equals(pair.getKey().toLowerCase()))
				{
					_secondsOfOperation = Integer.parseInt(pair.getValue().trim(),10);
				}
				else if("desthost".equals(pair.getKey().toLowerCase()))
				{
					_destHost = pair.getValue().trim();
				}
				else if("destport".equals(pair.getKey().toLowerCase()))
				{
					_destPort = pair.getValue().trim();
				}
			}
		}
		catch(Exception excp)
		{
			System.out.println(excp.getMessage());
			excp.printStackTrace();
			return false;
		}

		return true;
	}
	
	/**
	 * Writes every setting under the same keys LoadConfiguration reads, so a save followed by a
	 * load restores the same values. Returns the result of Configuration.save, or false if
	 * building or saving throws.
	 */
	private boolean SaveConfiguration()
	{
		boolean retval = false;
		
		try
		{
			Vector config = new Vector();
			
			KeyValuePair pair = new KeyValuePair("apn", _apn);
			config.addElement(pair);
			
			pair = new KeyValuePair("username", _username);
			config.addElement(pair);

			pair = new KeyValuePair("password", _password);
			config.addElement(pair);

			pair = new KeyValuePair("gsmnumber", _gsmNumber);
			config.addElement(pair);

			pair = new KeyValuePair("stationid", _stationId);
			config.addElement(pair);

			pair = new KeyValuePair("secondsofoperation", Integer.toString(_secondsOfOperation));
			config.addElement(pair);

			pair = new KeyValuePair("desthost", _destHost);
			config.addElement(pair);

			pair = new KeyValuePair("destport", _destPort);
			config.addElement(pair);

			// One alertuser pair per stored number, kept in list order.
			for(int i = 0; i < _alertUsers.size(); i++)
			{
				pair = new KeyValuePair("alertuser", _alertUsers.elementAt(i).toString());
				config.addElement(pair);
			}
			
			retval = Configuration.save(config);
		}
		catch(Exception excp)
		{
			System.out.println(excp.getMessage());
			excp.printStackTrace();
			return false;
		}
		
		return retval;
	}

	/**
	 * Handles one incoming SMS. Only numbers in _alertUsers get a reply. Keywords are found by
	 * substring in the lowercased text and checked in a fixed order, so the first match wins. For
	 * example, a text containing both "info" and "config:" is handled as info. Any exception is
	 * reported back to the sender by SMS.
	 */
	public void SMS_ReceivedEvent(String phoneNumber, String message)
	{
		try
		{
			System.out.println("Received new message: '" + message + "' from:" + phoneNumber);

			// only the stored alert users may command the modem
			if(!_alertUsers.contains(phoneNumber)) return;
			
			// Converted from the GSM character set before matching, so keyword checks see Java
			// characters.
			message = ATStringConverter.GSM2Java(message);
			
			if(message.toLowerCase().indexOf("send signal") != -1)
			{
				// Milliseconds since startApp began, reduced to whole seconds.
				long uptime = System.currentTimeMillis() - _time_last_boot;
				uptime = uptime / 1000;
				
				message = "Signalstaerke = " + _sms_worker.get_signal_quality();
				
				message += "\r\nWatchdog = " + _sms_worker.get_watchdog_setting();
				
				message += "\r\nOTAP = " + _sms_worker.get_otap_flag();
				message += "\r\nUptime: " + uptime;
				message += "\r\nSwVersion: " + _swVersion;
					
				SMS_Worker.SendMessage(phoneNumber, message);
			}
			else if(message.toLowerCase().indexOf("info") != -1)
			{
				message = "Info:\r\n";

				for(int i = 0; i < _alertUsers.size(); i++)
				{
					message += i + "# AlertNr: " + _alertUsers.elementAt(i) +  "\r\n";
				}

				Logger.info(this.getClass(), "Info-String lenght = " + message.length());

				// Texts of 140 characters or more are split. For example, 300 characters go out as
				// 130, then 130, then the last 40.
				if(message.length() < 140)
				{
					SMS_Worker.SendMessage(phoneNumber, message);
				}
				else
				{
					// A remainder of exactly 140 characters leaves the loop and is sent whole.
					while(message.length() > 140)
					{
						String temp = message.substring(0, 130);
						SMS_Worker.SendMessage(phoneNumber, temp);
						message = message.substring(130);
					}
					SMS_Worker.SendMessage(phoneNumber, message);
				}

			}
			else if(message.toLowerCase().indexOf("config:") != -1)
			{
				// Each field runs from its tag to the next ';'. If that ';' is missing, substring
				// throws, and the catch below replies with the exception text.
				int posStart, posEnd;

				// Only apn: is found without regard to case; user:, passwd: and number: must be
				// lowercase in the SMS.
				if((posStart = message.toLowerCase().indexOf("apn:")) != -1)
				{
					posEnd = message.indexOf(";", posStart);
					_apn = message.substring(posStart + 4, posEnd);
					_apn = _apn.trim();
					System.out.println("apn:" + _apn);
				}

				if((posStart = message.indexOf("user:")) != -1)
				{
					posEnd = message.indexOf(";", posStart);
					_username = message.substring(posStart + 5, posEnd);
					_username = _username.trim();
					System.out.println("user:" + _username);
				}

				if((posStart = message.indexOf("passwd:")) != -1)
				{
					posEnd = message.indexOf(";", posStart);
					_password = message.substring(posStart + 7, posEnd);
					_password = _password.trim();
					System.out.println("passwd:***");
				}

				if((posStart = message.indexOf("number:")) != -1)
				{
					posEnd = message.indexOf(";", posStart);
					_gsmNumber = message.substring(posStart + 7, posEnd);
					_gsmNumber = _gsmNumber.trim();
					System.out.println("number:" + _gsmNumber);
				}

				// Persists the new GPRS settings; doAlerting reads the fields on its next
				// connection.
				SaveConfiguration();
			}
			else if(message.toLowerCase().indexOf("getoperationtime") != -1)
			{
				//get operation time
				int second = 1;
				// Unit sizes in seconds: 60, 3600 and 86400.
				int minute = second * 60;
				int hour = minute * 60;
				int day = hour * 24;
				boolean messageStarted = false;
				
				message = "Operation time counter: ";
				long counter = _secondsOfOperation;

				// Example: 90061 seconds gives 1 day(s), 1 hour(s), 1 minute(s), 1 second(s).
				if(counter >= day)
				{
					message += Long.toString(counter / day) + " day(s), ";
					counter %= day;
					messageStarted = true;
				}

				// Once a larger unit has been printed, smaller ones are printed even when zero.
				// For example, 86405 gives 1 day(s), 0 hour(s), 0 minute(s), 5 second(s).
				if(counter >= hour || messageStarted)
				{
					message += Long.toString(counter / hour) + " hour(s), ";
					counter %= hour;
					messageStarted = true;
				}

				if(counter >= minute || messageStarted)
				{
					message += Long.toString(counter / minute) + " minute(s), ";
					counter %= minute;
				}

				// Dividing by 1 leaves the remaining seconds as they are.
				message += Long.toString(counter / second) + " second(s)";
				SMS_Worker.SendMessage(phoneNumber, message);		
			}
			else if(message.toLowerCase().indexOf("resetoperationtime") != -1)
			{
				//reset operation time
				_secondsOfOperation = 0;
				
				message = "Operation time counter reseted.";
				SMS_Worker.SendMessage(phoneNumber, message);		

				SaveConfiguration();
			}
			else if(message.toLowerCase().indexOf("firmware") != -1)
			{
				message = "Firmware = " + _sms_worker.get_fw_version();
				message += "Free Memory: " + Runtime.getRuntime().freeMemory();
				message += "\r\nTotal Memory: " + Runtime.getRuntime().totalMemory();
				SMS_Worker.SendMessage(phoneNumber, message);
			}
			else if(message.toLowerCase().indexOf("network") != -1)
			{
				message = _sms_worker.get_network_info();
				
				int pos;
				// Replies only if the network info contains "chann". The text from that point is
				// capped at 159 characters; otherwise no reply is sent.
				if ((pos = message.indexOf("chann")) != -1)
				{
					SMS_Worker.SendMessage(phoneNumber, message.substring(pos, Math.min(pos+159, message.length())));
				}
			}
			else if(message.toLowerCase().indexOf("get operators") != -1)
			{
				message = "Operators: " + _sms_worker.get_operator_information();
				SMS_Worker.SendMessage(phoneNumber, message);
			}
			else if(message.toLowerCase().indexOf("set operatorid") != -1)
			{
				int posStart, posEnd;

				// The operator id runs from the first ':' to the next ';' or, failing that, to a
				// newline. With neither, the reply is "failed".
				if((posStart = message.indexOf(":")) != -1)
				{
					posEnd = message.indexOf(";", posStart);

					if(posEnd == -1) posEnd = message.indexOf('\n', posStart);

					if(posEnd != -1)
					{
						String operatorId = message.substring(posStart + 1, posEnd);
						operatorId = operatorId.trim();
						message = "Status: " + _sms_worker.select_operator(operatorId);
						
						SMS_Worker.SendMessage(phoneNumber, message);
					}
					else
					{
						SMS_Worker.SendMessage(phoneNumber, "failed");
					}
				}
			}
		}
		catch(Exception excp)
		{
			// Sends the exception text to the same sender, so a malformed command still gets a
			// reply.
			SMS_Worker.SendMessage(phoneNumber, "SKPModem.SMS_ReceivedEvent" + excp.toString());
			excp.printStackTrace();
		}
	}

	/**
	 * Returns the instance the platform created; null before construction.
	 */
	public static MainThread GetInstance()
	{
		return _instance;
	}
	
	public MainThread()
	{
		_instance = this;
	}
	
	/**
	 * Needs _sms_worker, which exists only after startApp has run.
	 */
	public String GetSIMCardNumber()
	{
		return _sms_worker.GetSIMCardIdentificationNumber();
	}

	/**
	 * Frames msg as 0x02, command 0x43, 16-bit big-endian length, payload, checksum, 0x03, and
	 * writes the frame to the open socket stream. Returns false on an IOException.
	 */
	private boolean send_message(String msg)
	{
		int length = msg.length();
		byte chk = 0;

		byte[] send_data = new byte[length + MIN_FRAME_SIZE];

		try
		{
			send_data[0] = 0x02;  //start of message
			send_data[1] = 0x43;  //command
			// Big-endian split. For example, length 300 (0x012C) gives high byte 0x01 and low byte
			// 0x2C.
			send_data[2] = (byte)((length & 0xff00) >> 8); //length high byte
			send_data[3] = (byte)(length & 0x00ff); //length low byte

			// Copies length bytes of the encoded string; length is the character count.
			System.arraycopy(msg.getBytes(), 0, send_data, 4, length);

			// The checksum is the byte sum of header and payload, wrapping at 8 bits. For msg "A":
			// 0x02+0x43+0x00+0x01+0x41 = 0x87.
			for(int i = 0; i < length + 4; i++)
			{
				chk += send_data[i];
			}

			send_data[length + 4] = chk;
			send_data[length + 5] = 0x03;  //end of message

			_os.write(send_data);

			return true;
		}
		catch(IOException excp)	{
			Logger.error(this.getClass(), "Mainthread: " + excp.getMessage());
		}

		return false;
	}

	/**
	 * Replaces _alertUsers with the ';'-terminated numbers in strRecipients and sends each one the
	 * current alarm text. For example, "111;222;" stores and alerts two numbers. Text after the
	 * last ';' is ignored.
	 */
	private boolean AlertSMSReciptients(String strRecipients)
	{
		int posStart = 0;
		int posEnd = 0;

		// Cleared before parsing, so a string without ';' leaves no alert users.
		_alertUsers.removeAllElements();

		try
		{
			while((posEnd = strRecipients.indexOf(";", posStart)) != -1)
			{
				String value = strRecipients.substring(posStart, posEnd);
				_alertUsers.addElement(value);
				posStart = posEnd + 1;

				String smsMessage = _stationId + ": ";
				// Needs _actualMsgId to be 1 to 3, which the alarm branches in startApp set before
				// doAlerting runs.
				smsMessage += _msg[_actualMsgId-1];
				SMS_Worker.SendMessage(value, smsMessage);
			}

			return true;
		}
		catch(Exception excp)
		{
			Logger.error(this.getClass(), excp.getMessage());
			excp.printStackTrace();
		}

		return false;
	}

	/**
	 * Waits for one framed reply from the server and acts on it. Returns false for a quit command
	 * (0x40), a timeout with no data, or an incomplete frame. Any other command byte counts as
	 * delivered.
	 */
	private boolean processMessages()
	{
		int available = 0;
		int offset = 0;
		int timeout = 0;
		int data_length = 0;
		boolean bFrameValid = false;
		boolean retval = true;
		
		// Polls about every 10 ms for at most about 500 passes, roughly five seconds plus read
		// time.
		while(true)
		{
			try
			{
				// Reads only what is already buffered, so the loop never blocks on the socket.
				if((available = _is.available()) > 0)
				{
					available = _is.read(_indata, offset, Math.min(available, _indata.length - offset));
				}
			}
			catch(Exception e)
			{
				System.out.println(e.getMessage());
				e.printStackTrace();
				break;
			}

			offset += available;
			// A frame is taken as complete when at least six bytes start with 0x02 and the last
			// byte received so far is 0x03.
			if(offset >= MIN_FRAME_SIZE && _indata[0] == 0x02 && _indata[offset-1] == 0x03)
			{
				// Payload length from bytes 2 and 3, masked so that bytes at or above 0x80 stay
				// positive.
				data_length = ((_indata[2] & 0x00ff) << 8) | (_indata[3] & 0x00ff);
				Logger.info(this.getClass(), "Datalength: " + data_length + "offset: " + offset);
				bFrameValid = true;
				break;
			}

			try {Thread.sleep(10);} catch(Exception e) {}
			// Counts only passes without a complete frame; a valid frame leaves the loop first.
			if(timeout++ >= 500) break;
		}

		if(bFrameValid)
		{
			// 0x40 is a quit command; returning false makes doAlerting fall back to SMS alerts.
			if(_indata[1] == 0x40)
			{
				Logger.info(this.getClass(), "Received quit comand from server!");
				retval = false;
			}
			else if(_indata[1] == 0x41)
			{
				// Payload starts after the four header bytes and spans the announced length.
				String strCommand = new String(_indata, 4, data_length);
				
				Logger.info(this.getClass(), "Received new command: " + strCommand);
				
				// Nachricht aufspliten
				if(strCommand.startsWith("#ALR="))
				{
					// Fields after "#ALR=" must each end with a comma: date, time, station id,
					// alarm text, then recipients. A field without a trailing comma is not read.
					int posStart = 0, posEnd = 0, num_values = 0;
					String strNewConfig = strCommand.substring(5);
					String value = ""; 
					String strNewDate = "";
					String strNewTime = "";
					
					// num_values counts fields so the position decides their meaning.
					while((posEnd = strNewConfig.indexOf(",", posStart)) != -1)
					{
						value = strNewConfig.substring(posStart, posEnd);
						posStart = posEnd + 1;
						num_values++;
						
						if(num_values == 1) 
						{
							strNewDate = value;
							Logger.info(this.getClass(), "Date: " + value);
						}
						else if(num_values == 2) 
						{
							strNewTime = value; // HHMMSS
							Logger.info(this.getClass(), "Time: " + value);
						}
						else if(num_values == 3)
						{
							_stationId = value;
							Logger.info(this.getClass(), "StationId: " + value);
						}
						else if(num_values == 4)
						{
							_msg[_actualMsgId-1] = value;
							Logger.info(this.getClass(), "Message: " + value);
						}
						else if(num_values == 5)
						{
							Logger.info(this.getClass(), "Recipients: " + value);
							AlertSMSReciptients(value);
						}
					}
	
					// Datum und Uhrzeit zusammensetzen
					String strDateTime = "";
					// The date is read as day, month and four-digit year digits. It is rearranged
					// to YY/MM/DD,HH:MM:SS, taking characters 6–7, 2–3 and 0–1 of the date and
					// then the time pairs.
					strDateTime += strNewDate.substring(6, 8) + "/"; //Jahr
					strDateTime += strNewDate.substring(2, 4) + "/"; //Monat
					strDateTime += strNewDate.substring(0, 2) + ","; //Tag
					strDateTime += strNewTime.substring(0, 2) + ":"; //Stunden
					strDateTime += strNewTime.substring(2, 4) + ":"; //Minuten
					strDateTime += strNewTime.substring(4, 6); //Sekunden
					
					System.out.println("Set new date and time to: " + strDateTime);
					// Sets the modem clock through the worker's AT channel with the rebuilt
					// string.
					_sms_worker.sendAT("AT+CCLK=\"" + strDateTime + "\"");
					
					//Konfigurationsdaten speichern
					SaveConfiguration();
				}
			}
		}
		else
		{
			// offset 0 means nothing arrived within the polling window.
			if(offset == 0)
			{
				Logger.info(this.getClass(), "No messages received. Hangup");
				retval = false;
			}
			else
			{
				// Logs the bytes after the header for diagnosis; the call still counts as failed.
				String strCommand = new String(_indata, 4, offset - 4);

				Logger.info(this.getClass(), "Invalid message with length: " + offset);

				Logger.info(this.getClass(), "Datalength: " + data_length + "offset: " + offset);
				Logger.info(this.getClass(), strCommand);
				retval = false;
			}
		}
		
		return retval;
	}

	/**
	 * Connects to _destHost:_destPort over GPRS, retrying after 60 s pauses, and sends the alarm.
	 * If it never connects, or the reply is not accepted, every alert user gets an SMS instead.
	 * The enclosing loop runs only for retries through continue. It always ends at the final break
	 * after streams and socket are closed; any close failure returns false.
	 */
	private boolean doAlerting()
	{
		boolean retval = true;
		int retry = 0;

		while(true)
		{
			try 
			{ 
				// Builds the Connector URL with the GPRS bearer options; the log line below
				// repeats it with the password masked.
				StringBuffer profile = new StringBuffer(128);

				profile.append("socket://" + _destHost + ":" + _destPort);
				profile.append(";bearer_type=gprs"); 
				profile.append(";access_point="); 
				profile.append(_apn); 
				profile.append(";username=");
				profile.append(_username);
				profile.append(";password="); 
				profile.append(_password); 
				profile.append(";timeout=70;");

				String openParam = profile.toString();

				Logger.info(this.getClass(), "Connector open: " + "socket://" + _destHost + ":" + _destPort + ";bearer_type=gprs;access_point=" + _apn + ";username=" + _username + ";password=***;timeout=70;");

				// The third argument asks the connection to throw on timeout instead of blocking
				// indefinitely.
				_sc = (SocketConnection) Connector.open(openParam, Connector.READ_WRITE, true);

				// DELAY 0 turns off small-packet coalescing so the short frame goes out at once.
				_sc.setSocketOption(SocketConnection.DELAY, 0);

				Logger.info(this.getClass(), "Host: " + _sc.getAddress() + " connected to: " + _sc.getLocalAddress());
				Logger.info(this.getClass(), "ReceiveBufferSize: " + _sc.getSocketOption(SocketConnection.RCVBUF) + " SendBufferSize: " + _sc.getSocketOption(SocketConnection.SNDBUF));

				_is =_sc.openInputStream();
				_os =_sc.openOutputStream();
			}
			catch(IOException e) 
			{ 
				Logger.error(this.getClass(), e.getMessage());

				try 
				{
					_watchdog.kick(); // the retries outlast WATCHDOG_TIME
					Thread.sleep(60000); // 1min pause
				} 
				catch (InterruptedException e1)
				{
					Logger.error(this.getClass(), "Mainthread: " + e1.getMessage());
				}
				// Continues while retry was 0 to 5 before increment, so there are at most seven
				// connection attempts.
				if(retry++ <= 5) continue;
			}

			// connected: retry is at most 6; after the last refused attempt it is 7
			if(retry <= 6)
			{
				// Status line: "%ALR=" followed by SIM number, alarm id, seconds of operation,
				// software version, signal quality and network info, comma-separated.
				String message = "%ALR=";
				message += GetSIMCardNumber() + ",";
				message += _actualMsgId + ",";
				message += _secondsOfOperation + ",";
				message += _swVersion + ",";
				message += _sms_worker.get_signal_quality() + ",";
				message += _sms_worker.get_network_info();

				Logger.info(this.getClass(), "Sending message to server: " + message);

				send_message(message);
				retry = 0;
			}

			// retry is 0 only after a send; if every attempt failed it is 7, so processMessages is
			// skipped and SMS alerts follow.
			if(retry == 0 && processMessages())
			{
				Logger.info(this.getClass(), "Message delivered successfully");
			}
			else
			{
				Logger.error(this.getClass(), "Message delivery failed -> send sms to stored recipients!");

				// Each stored user gets "<stationId>: <alarm text>".
				for(int i = 0; i < _alertUsers.size(); i++)
				{
					String smsMessage = _stationId + ": ";
					smsMessage += _msg[_actualMsgId-1];
					SMS_Worker.SendMessage(_alertUsers.elementAt(i).toString(), smsMessage);
				}
			}

			// Streams and socket are closed one by one so that a failure on one still tries the
			// others.
			try 
			{
				if( _is != null ) _is.close();
			} 
			catch(Exception excp) 
			{
				Logger.error(this.getClass(), "Exception: " + excp.getMessage() + ", while trying to close input stream");
				retval = false;
			}
			
			try 
			{
				if( _os != null ) _os.close();
			} 
			catch(Exception excp) 
			{
				Logger.error(this.getClass(), "Exception: " + excp.getMessage() + ", while trying to close output stream");
				retval = false;
			}
			
			try 
			{ 
				if( _sc != null ) 
					_sc.close();
			}
			catch(Exception excp) 
			{
				Logger.error(this.getClass(), "Exception: " + excp.getMessage() + ", while trying to close socket sonnection");
				retval = false;
			}
			
			// Leaves the loop after one delivery attempt, successful or not.
			break;
		}
		
		return retval;
	}
	
	/**
	 * Setup order matters: configuration is loaded before the SMS worker registers this receiver,
	 * so _alertUsers is filled before commands can be checked. The loop then runs until
	 * interrupted.
	 */
	public void startApp() throws MIDletStateChangeException
	{
		_time_last_boot = System.currentTimeMillis();

		// Armed first so the watchdog also covers the setup steps below.
		_watchdog.start(WATCHDOG_TIME);

		_swVersion = getAppProperty("MIDlet-Version");
		System.out.println("Midlet-Version: " + _swVersion);

		long free = Runtime.getRuntime().freeMemory();
		long total = Runtime.getRuntime().totalMemory();
		System.out.println("Free memory: " + free + ", total memory: " + total);

		// Startup continues with field defaults when loading fails.
		if(!LoadConfiguration())
		{
			System.out.println("Error while trying to load configuration file!");
		}

		_sms_worker = new SMS_Worker("0706");
		_sms_worker.RegisterSMS_Receiver(this);
		_sms_worker.start();

		_ioController = new InputOutput();
		_ioController.Initialize();

		try
		{
			long tErrorInputSet = 0;
			long tNearlyFullInputSet = 0;
			long tFullInputSet = 0;
			long tOperationInputSet = 0;

			// Start of the input settle period measured against INIT_TIME.
			long tInitTime = System.currentTimeMillis();

			while(true)
			{
				try
				{
					long time = System.currentTimeMillis();

					// Skips all input handling during the first INIT_TIME seconds.
					if(time - tInitTime < INIT_TIME * 1000) continue;

					// An input that reads false counts as active. The first detection stamps the
					// time and alerts once; later passes do nothing until it re-arms.
					if(!InputOutput.GetInput(INPUT_ERROR))
					{
						if(tErrorInputSet == 0)
						{
							Logger.info(this.getClass(), "Error input set detected");
							// The stamp blocks repeat alerts. It is cleared only when the input
							// reads true more than INIT_TIME seconds after detection, which is
							// measured from detection, not from release.
							tErrorInputSet = time;

							_actualMsgId = 1;
							doAlerting();
						}
					}
					else if((time - tErrorInputSet) > (INIT_TIME * 1000) && tErrorInputSet != 0)
					{
						Logger.info(this.getClass(), "Error input has gone for sure");
						tErrorInputSet = 0;
					}

					if(!InputOutput.GetInput(INPUT_NEARLY_FULL))
					{
						if(tNearlyFullInputSet == 0)
						{
							Logger.info(this.getClass(), "Nearly full input set detected");
							tNearlyFullInputSet = time;

							_actualMsgId = 2;
							doAlerting();
						}
					}
					else if((time - tNearlyFullInputSet) > (INIT_TIME * 1000) && tNearlyFullInputSet != 0)
					{
						Logger.info(this.getClass(), "Nearly full input has gone for sure");
						tNearlyFullInputSet = 0;
					}

					if(!InputOutput.GetInput(INPUT_FULL))
					{
						if(tFullInputSet == 0)
						{
							Logger.info(this.getClass(), "Full input set detected");
							tFullInputSet = time;

							_actualMsgId = 3;
							doAlerting();
						}
					}
					else if((time - tFullInputSet) > (INIT_TIME * 1000) && tFullInputSet != 0)
					{
						Logger.info(this.getClass(), "Full input has gone for sure");
						tFullInputSet = 0;
					}

					// The operation input is timed instead of alerted. Seconds are added when it
					// reads true again.
					if(!InputOutput.GetInput(INPUT_OPERATION))
					{
						if(tOperationInputSet == 0)
						{
							Logger.info(this.getClass(), "Operating input set detected");
							tOperationInputSet = time;
						}
					}
					else if(tOperationInputSet != 0)
					{
						// Whole seconds only. For example, 125400 ms adds 125 and drops the 400
						// ms.
						long operationSeconds = (time - tOperationInputSet) / 1000;
						_secondsOfOperation += operationSeconds;

						SaveConfiguration();

						tOperationInputSet = 0;
					}
				}
				catch(Exception ex)
				{
					Logger.info(this.getClass(), "Input: " + ex.getMessage());
					ex.printStackTrace();
				}

				try
				{
					// Kicked on every pass; doAlerting also kicks between retries because it
					// blocks this loop.
					_watchdog.kick();
					Thread.sleep(50);
				}
				catch(InterruptedException e)
				{
					Logger.info(this.getClass(), "Interrupted in mainthread: " + e.getMessage());
					// Ends the loop and tells destroyApp to leave the watchdog running.
					_bBreak = true;
				}

				if(_bBreak) break;
			}

			Logger.info(this.getClass(), "Mainthread: Workerthread stopped!");
		}
		catch(Exception e)
		{
			Logger.info(this.getClass(), "Exception occured in mainthread: " + e.getMessage());
			e.printStackTrace();
		}
	}

	public void pauseApp()
	{
		System.out.println("pauseApp()");
	}

	/**
	 * Stops the SMS worker and waits for it to finish, releases the I/O controller, and reports
	 * destruction to the platform. Members never created are skipped.
	 */
	public void destroyApp(boolean cond)
	{
		if(!_bBreak)
		{
			Logger.info(this.getClass(), "Deactivate Watchdog");
			// start(0) is logged as deactivating the watchdog, done only when the loop was not
			// interrupted.
			_watchdog.start(0);
		}
		
		Logger.info(this.getClass(), "Destroy app: " + cond);
		
		if (_sms_worker != null)
		{
			// The join below waits until the worker thread has ended.
			_sms_worker.stopWorker();
			
			try
			{
				_sms_worker.join();	
			}
			catch (InterruptedException e)
			{
				Logger.info(this.getClass(), e.getMessage());
			}
		}
		
		if (_ioController != null)
		{
			_ioController.DeInitialize();
		}
		
		long free = Runtime.getRuntime().freeMemory();
		long total = Runtime.getRuntime().totalMemory();
		Logger.info(this.getClass(), "Free memory: " + free + ", total memory: " + total);
		
		// Tells the platform the MIDlet has finished its cleanup.
		notifyDestroyed();
	}
}
