package Modem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.file.FileConnection;

/***
 * A  simple class to do logging.
 * It is build on "streams".
 */
public class Logger {
	
	//////////////////////////////////////////////////////////
	// Logging mode
	//////////////////////////////////////////////////////////
	public static final byte UNKNOWN = 0;
	/**
	 * Levels rise with severity, and log() filters by comparing these numbers, so their order
	 * matters.
	 */
	public static final byte TRACE = 1;
	public static final byte DEBUG = 2;
	public static final byte INFO = 3;
	public static final byte WARNING = 4;
	public static final byte ERROR = 5;
	public static final byte FATAL = 6;
	public static final byte OFF = 0;
	
	//////////////////////////////////////////////////////////
	// The different modes for the log subsystem
	//////////////////////////////////////////////////////////
	public static final byte MODE_STDOUT = 1;
	/**
	 * setStream picks this mode for any non-null stream.
	 */
	public static final byte MODE_STREAM = 2;
	
	//////////////////////////////////////////////////////////
	// The current mode in which the log subsystem is 
	// operating.
	//////////////////////////////////////////////////////////
	private static byte _mode = MODE_STDOUT;
	
	//////////////////////////////////////////////////////////
	// Loglevel, defaulting to INFO.
	//////////////////////////////////////////////////////////
	private static byte _logLevel = INFO;
	
	//////////////////////////////////////////////////////////
	// The prefix pattern.
	/////////////////////////////////////////////////////////
	private static String _prefix = "";
	
	//////////////////////////////////////////////////////////
	// The postfix pattern.
	/////////////////////////////////////////////////////////
	private static String _postfix = "";
	
	/*****
	 * An instance of the SocketConnection object
	 * to use for debugging the application.
	 */
	private static SocketConnection _sc = null;
	
	/*****
	 * An instance of the FileConnection object
	 * to use for debugging the application.
	 */
	private static FileConnection _fconn = null;
	
	/*****
	 * The InputStream for the connection.
	 */
	private static InputStream _inStream = null;
	
	/*****
	 * The OutputStream on which to write the data.
	 */
	private static OutputStream _outStream = null;
	
	/*****
	 * Set the {@link java.io.OutputStream} which is to be 
	 * used for output.
	 * @param stream the <code>OutputStream</code> object.
	 */
	public static void setStream (OutputStream stream) {
		// A null stream switches back to standard output, so the mode always matches whether a
		// stream is present.
		_outStream = stream;
		if (stream != null) {
			_mode = MODE_STREAM;
		} else {
			_mode = MODE_STDOUT;
		}
	}
	
	/*****
	 * Creates the debug configuration file if it
	 * does not exist yet.
	 * @param apn the - possibly qualified - access 
	 * point name to use
	 * @param username the username used for that 
	 * particular access point name
	 * @param password the password to use together 
	 * with the username in order to properly 
	 * authenticate on the GPRS APN.
	 * @param serverAddress the address on which to 
	 * open a connection in order to store debug 
	 * information.
	 * @param serverPort the port to use when opening
	 * the connection on the server.
	 */
	private static void saveSettings
	(String apn, String username, String password, String serverAddress, int serverPort) {
		try {
			FileConnection fconn = (FileConnection)Connector.open("a:/debug.conf", Connector.READ_WRITE);
			if (!fconn.exists()) {
				log(INFO, "Logger", "Create debug configuration file");
				fconn.create();
			}
			fconn.close();
		} catch (IOException excp) {
			log(ERROR, "Logger", "Exception while trying to set persistence: " + excp.getMessage());
		}
	}
	
	/*****
	 * Initializes the logger.
	 * @return always <code>true</code>.
	 */
	public static boolean init() {
		return true;
	}
	
	/*****
	 * Starts sending logging information to a server.
	 * @param apn the APN to use when connecting on the
	 * network.
	 * @param username the username to use in conjunction
	 * with that APN in order to properly authenticate our
	 * access to the network.
	 * @param password the password to use in conjunction
	 * with that APN in order to properly authenticate our
	 * access to the network. 
	 * @param serverAddress the server address to use
	 * as a destination of the logging connection.
	 * @param serverPort the port to use for the connection.
	 * @param bPersist not used.
	 * @return <code>true</code> if the operation completed
	 * successfully, <code>false</code> otherwise.
	 */
	public static boolean startLog2Net
	(String apn, String username, String password, String serverAddress, int serverPort, boolean bPersist) {
		try {
			// Create the string to use in order to
			// open the connection.
			StringBuffer profile = new StringBuffer(60);
			profile.append("socket://" + serverAddress + ":" + serverPort);
			profile.append(";bearer_type=gprs");
			profile.append(";access_point=");
			profile.append(apn);
			profile.append(";username=");
			profile.append(username);
			profile.append(";password=");
			profile.append(password);
			profile.append(";timeout=");
			profile.append(15);
			profile.append(';');
			String openParam = profile.toString();
			// The logged text leaves out the username and password that openParam carries.
			log(INFO, "Logger", "Connector open: socket://" + serverAddress + ":" + serverPort + ";bearer_type=gprs;access_point=" + apn);
			// Open the connection.
			_sc = (SocketConnection)Connector.open(openParam, Connector.READ_WRITE, true);
			// A DELAY of 0 turns off send coalescing, so each log line goes out at once.
			_sc.setSocketOption(SocketConnection.DELAY, 0);
			_inStream = _sc.openInputStream();
			_outStream = _sc.openOutputStream();
			// This is set before setStream, so the first line written to the socket already ends
			// with CRLF; file logging uses a bare LF instead.
			_postfix = "\r\n";
			// Lines logged before this point, including the one above, went to the earlier output;
			// from here on they go to the socket.
			setStream(_outStream);
			log(INFO, "Logger", "Host: " + _sc.getAddress() + " connected to: " + _sc.getLocalAddress());
			log(INFO, "Logger", "ReceiveBufferSize: " + _sc.getSocketOption(SocketConnection.RCVBUF) + "SendBufferSize: " + _sc.getSocketOption(SocketConnection.SNDBUF));
			return true;
		} catch (Exception excp) {
			// The error goes to whatever output was active before this call.
			log(ERROR, "Logger startLog2Net", excp.getMessage());
		}
		return false;
	}
	
	/*****
	 * Stops the logging to the server.
	 * @return <code>true</code> if the operation completed
	 * successfully or <code>false</code> if not.
	 */
	public static boolean stopLog2Net() {
		try {
			if (_sc != null) {
				// The input stream is closed first, then the output stream, then the socket
				// itself.
				if (_inStream != null) {
					_inStream.close();
				}
				if (_outStream != null) {
					_outStream.close();
				}
				if (_sc != null) {
					_sc.close();
				}
				setStream(null);
			}
			return true;
		} catch (Exception excp) {
			log(ERROR, "Logger stopLog2Net", excp.getMessage());
		}
		return false;
	}
	
	/*****
	 * Starts sending logging information to a file.
	 * @param path the file to write the logs
	 * @return <code>true</code> if the operation completed
	 * successfully, <code>false</code> otherwise.
	 */
	public static boolean startLog2File(String path) {
		try {
			// An existing file is deleted and recreated, so each start begins with an empty log.
			_fconn = (FileConnection)Connector.open("file:///" + path, Connector.READ_WRITE);
			if (_fconn.exists()) {
				_fconn.delete();
			}
			_fconn.create();
			_outStream = _fconn.openOutputStream();
			_postfix = "\n";
			setStream(_outStream);
			return true;
		} catch (Exception excp) {
			log(ERROR, "Logger startLog2File", excp.getMessage());
		}
		return false;
	}
	
	/*****
	 * Stops the logging to the file.
	 * @return <code>true</code> if the operation completed
	 * successfully or <code>false</code> if not.
	 */
	public static boolean stopLog2File() {
		try {
			if (_outStream != null) {
				_outStream.close();
			}
			if (_fconn != null) {
				_fconn.close();
			}
			_fconn = null;
			setStream(null);
			return true;
		} catch (Exception excp) {
			log(ERROR, "Logger stopLog2Net", excp.getMessage());
		}
		return false;
	}
	
	/*****
	 * Send the string to the appropriate output.
	 * @param message the string to send out.
	 */
	private static void out(String message) {
		// A mode other than the two constants makes this print nothing.
		switch (_mode) {
			case MODE_STDOUT : {
				System.out.println(message);
				break;
			}
			case MODE_STREAM : {
				if (_outStream != null) {
					try {
						// The line is encoded with the platform default charset. Only the stream
						// mode adds the prefix and postfix.
						_outStream.write((_prefix + message + _postfix).getBytes());
						_outStream.flush();
					} catch (Exception excp) {
						// After a failed write, this line and the output after it go to standard
						// output until setStream is called again. The postfix is cleared because
						// println already ends the line.
						excp.printStackTrace();
						_mode = MODE_STDOUT;
						_postfix = "";
						System.out.println(message);
					}
				}
				break;
			}
		}
	}
	
	/*****
	 * The main log output method.<br/>
	 * Logs a <code>message</code> using the given 
	 * <code>logLevel</code> using the given 
	 * <code>moduleName</code> such that the message 
	 * can be attributed to the correct component
	 * while analyzing the logs.
	 * @param level the level of the message.
	 * @param moduleName the name of the module
	 * to attach to the message. This allows 
	 * to attribute to message to the correct part
	 * of the system at logfile analysis time.
	 * @param message the message to log.
	 */
	public static void log(byte level, String moduleName, String message) {
		// Lower numbers mean less severe, so the default INFO drops TRACE and DEBUG messages.
		if (level < _logLevel) {
			return;
		}
		// Layout example: time 1234, INFO, module "Logger", text "hi" gives "1234  I  Logger :
		// hi".
		String logMessage = System.currentTimeMillis() + " ";
		// A level outside TRACE..FATAL gets no letter, but it is still printed if it passes the
		// filter.
		if (level == TRACE) {
			logMessage = logMessage + " T ";
		} else if (level == DEBUG) {
			logMessage = logMessage + " D ";
		} else if (level == INFO) {
			logMessage = logMessage + " I ";
		} else if (level == WARNING) {
			logMessage = logMessage + " W ";
		} else if (level == ERROR) {
			logMessage = logMessage + " E ";
		} else if (level == FATAL) {
			logMessage = logMessage + " ! ";
		}
		logMessage = logMessage + " " + moduleName + " : " + message;
		out(logMessage);
	}
	
	/*****
	 * Outputs a message with the loglevel
	 * set to <code>TRACE</code>.<br/>
	 * This is the most detailed type of 
	 * output.
	 * @param clazz the class from which
	 * the message is issued. The name 
	 * of the class is used in the message
	 * to describe which component is 
	 * logging.
	 * @param message the message to be
	 * send to the output.
	 */
	public static void trace(Class clazz, String message) {
		// This is the same filter as log() uses, written the other way round. clazz must not be
		// null, because getName() is called on it.
		if (_logLevel > TRACE) {
			return;
		}
		String logMessage = System.currentTimeMillis() + " ";
		logMessage = logMessage + " T ";
		logMessage = logMessage + " " + clazz.getName() + " : " + message;
		out(logMessage);
	}
	
	/*****
	 * Outputs a message with the loglevel
	 * set to <code>DEBUG</code>.
	 * @param clazz the class from which
	 * the message is issued. The name 
	 * of the class is used in the message
	 * to describe which component is 
	 * logging.
	 * @param message the message to be
	 * send to the output.
	 */
	public static void debug(Class clazz, String message) {
		if (_logLevel > DEBUG) {
			return;
		}
		String logMessage = System.currentTimeMillis() + " ";
		logMessage = logMessage + " D ";
		logMessage = logMessage + " " + clazz.getName() + " : " + message;
		out(logMessage);
	}

	/*****
	 * Outputs a message with the loglevel
	 * set to <code>INFO</code>.
	 * @param clazz the class from which
	 * the message is issued. The name 
	 * of the class is used in the message
	 * to describe which component is 
	 * logging.
	 * @param message the message to be
	 * send to the output.
	 */
	public static void info(Class clazz, String message) {
		if (_logLevel > INFO) {
			return;
		}
		String logMessage = System.currentTimeMillis() + " ";
		logMessage = logMessage + " I ";
		logMessage = logMessage + " " + clazz.getName() + " : " + message;
		out(logMessage);
	}
	
	/*****
	 * Outputs a message with the loglevel
	 * set to <code>WARNING</code>.
	 * @param clazz the class from which
	 * the message is issued. The name 
	 * of the class is used in the message
	 * to describe which component is 
	 * logging.
	 * @param message the message to be
	 * send to the output.
	 */
	public static void warning(Class clazz, String message) {
		if (_logLevel > WARNING) {
			return;
		}
		String logMessage = System.currentTimeMillis() + " ";
		logMessage = logMessage + " W ";
		logMessage = logMessage + " " + clazz.getName() + " : " + message;
		out(logMessage);
	}
	
	/*****
	 * Outputs a message with the loglevel
	 * set to <code>ERROR</code>.
	 * @param clazz the class from which
	 * the message is issued. The name 
	 * of the class is used in the message
	 * to describe which component is 
	 * logging.
	 * @param message the message to be
	 * send to the output.
	 */
	public static void error(Class clazz, String message) {
		if (_logLevel > ERROR) {
			return;
		}
		String logMessage = System.currentTimeMillis() + " ";
		logMessage = logMessage + " E ";
		logMessage = logMessage + " " + clazz.getName() + " : " + message;
		out(logMessage);
	}
	
	/*****
	 * Outputs a message with the loglevel
	 * set to <code>FATAL</code>.
	 * @param clazz the class from which
	 * the message is issued. The name 
	 * of the class is used in the message
	 * to describe which component is 
	 * logging.
	 * @param message the message to be
	 * send to the output.
	 */
	public static void fatal(Class clazz, String message) {
		if (_logLevel > FATAL) {
			return;
		}
		String logMessage = System.currentTimeMillis() + " ";
		logMessage = logMessage + " ! ";
		logMessage = logMessage + " " + clazz.getName() + " : " + message;
		out(logMessage);
	}
	
}
