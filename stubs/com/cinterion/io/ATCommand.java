// Stand-in for the module's AT command interpreter (com.cinterion.io), a device: one modem with its SIM, SMS store,
// GPIO and ADC, shared by every instance. It prints each command as it arrives. The outside world reaches it through
// a console on standard input: "sms <number> <text>", "in <pin> <0|1>", "adc <channel> <value>".
package com.cinterion.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ATCommand {
	public static final String OWN_NUMBER = "+4917000000";
	public static final String SIM_ID = "8949000000000000001";
	private static final String OK = "\r\nOK\r\n";
	private static final String ERROR = "\r\nERROR\r\n";
	private static final String OPERATORS = "(2,\"Operator A\",\"OPA\",\"26201\"),(3,\"Operator B\",\"OPB\",\"26202\"),,(0-4),(0-2)";
	/** The serving-cell table, with the header line and trailer that the module puts around it. */
	private static final String SERVING_CELL = "\r\n^SMONC: 1 cell\r\n"
			+ "chann rs dBm PLMN  LAC  cell NCC BCC\r\n"
			+ "   62 -  -65 26201 3009 5C6E   3   5\r\n"
			+ "no neighbours." + "\r\n" + OK;

	private static final Object modem = new Object();
	private static final List<ATCommandListener> listeners = new ArrayList<ATCommandListener>();
	/** slot -> status, number, date, text in GSM code */
	private static final Map<Integer, String[]> store = new TreeMap<Integer, String[]>();
	/** port id -> its pins, as given to AT^SCPORT */
	private static final Map<Integer, String> ports = new HashMap<Integer, String>();
	/** the pins and ports that AT^SCPOL polls */
	private static final Set<Integer> polled = new HashSet<Integer>();
	/** bit n is the level of pin n; inputs are idle high */
	private static int levels = 0xFFFF;
	private static int nextSlot = 1;
	private static int nextPort = 100;
	private static int nextReference = 1;
	private static Thread console;

	/** Every command the modem got, and every SMS it sent as "number: text", for the tests to read. */
	public static final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
	public static final List<String> sentSMS = Collections.synchronizedList(new ArrayList<String>());

	/** The number of an at+cmgs on this channel, waiting for its text. */
	private String smsTo;

	public ATCommand(boolean csdSupport) throws ATCommandFailedException {
		synchronized (modem) {
			if (console == null) {
				console = new Thread() {
					public void run() {
						BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
						try {
							String line;
							while ((line = in.readLine()) != null) {
								console(line);
							}
						} catch (IOException e) {
							// the console is gone; the modem goes on without it
						}
					}
				};
				console.setDaemon(true);
				console.start();
			}
		}
	}

	public void addListener(ATCommandListener listener) {
		synchronized (modem) {
			listeners.add(listener);
		}
	}

	public String send(String command) throws ATCommandFailedException {
		synchronized (modem) {
			if (smsTo != null) {
				int end = command.indexOf(26);
				String text = ATStringConverter.GSM2Java(end == -1 ? command : command.substring(0, end));
				System.out.println("SMS to " + smsTo + ": " + text);
				sentSMS.add(smsTo + ": " + text);
				smsTo = null;
				return "\r\n+CMGS: " + nextReference++ + "\r\n" + OK;
			}
			command = command.trim();
			System.out.println("modem <- " + command);
			commands.add(command);
			return answer(command);
		}
	}

	private String answer(String command) {
		String upper = command.toUpperCase();
		int equals = command.indexOf('=');
		String param = equals == -1 ? "" : command.substring(equals + 1).trim();
		try {
			if (upper.equals("AT+CPIN?")) {
				return ok("+CPIN: READY");
			} else if (upper.equals("AT+CNUM")) {
				return ok("+CNUM: ,\"" + OWN_NUMBER + "\",145");
			} else if (upper.equals("AT^SCID")) {
				return ok("^SCID: " + SIM_ID);
			} else if (upper.equals("AT+CSQ")) {
				return ok("+CSQ: 17,99");
			} else if (upper.equals("ATI")) {
				return ok("GSM module stand-in\r\nREVISION 01.000");
			} else if (upper.equals("AT^SMONC")) {
				return SERVING_CELL;
			} else if (upper.equals("AT^SCFG=\"USERWARE/WATCHDOG\"")) {
				return ok("^SCFG: \"Userware/Watchdog\",\"1\"");
			} else if (upper.equals("AT^SJOTAP?")) {
				return ok("^SJOTAP: \"***\",,,,,,\"on\",");
			} else if (upper.equals("AT+COPS=?")) {
				return ok("+COPS: " + OPERATORS);
			} else if (upper.startsWith("AT+COPS=4,2,")) {
				return OPERATORS.indexOf(",\"" + unquote(param.substring(4)) + "\")") != -1 ? OK : ERROR;
			} else if (upper.startsWith("AT+CCLK=")) {
				System.out.println("Clock set to " + unquote(param));
			} else if (upper.startsWith("AT+CMGL=")) {
				return ok(list(unquote(param)));
			} else if (upper.startsWith("AT+CMGR=")) {
				String[] sms = store.get(Integer.valueOf(param));
				if (sms == null) {
					return ERROR;
				}
				String status = sms[0];
				sms[0] = "REC READ";
				return ok("+CMGR: \"" + status + "\",\"" + sms[1] + "\",,\"" + sms[2] + "\"\r\n" + sms[3]);
			} else if (upper.startsWith("AT+CMGD=")) {
				store.remove(Integer.valueOf(param));
			} else if (upper.startsWith("AT+CMGS=")) {
				smsTo = unquote(param);
				return "\r\n> ";
			} else if (upper.startsWith("AT^SCPORT=")) {
				ports.put(Integer.valueOf(nextPort), param);
				return ok("^SCPORT: " + nextPort++);
			} else if (upper.startsWith("AT^SDPORT=")) {
				return ports.remove(Integer.valueOf(param)) != null ? OK : ERROR;
			} else if (upper.startsWith("AT^SCPOL=1,")) {
				polled.add(Integer.valueOf(param.substring(2).trim()));
			} else if (upper.startsWith("AT^SGIO=")) {
				return ok("^SGIO: " + read(Integer.parseInt(param)));
			} else if (upper.startsWith("AT^SSIO=")) {
				int comma = param.indexOf(',');
				if (!ports.containsKey(Integer.valueOf(param.substring(0, comma).trim()))) {
					return ERROR;
				}
				System.out.println("Output port " + param.substring(0, comma).trim() + " = " + param.substring(comma + 1).trim());
			}
		} catch (RuntimeException e) {
			return ERROR;
		}
		return OK;
	}

	private static String ok(String body) {
		return "\r\n" + body + "\r\n" + OK;
	}

	private static String unquote(String value) {
		value = value.trim();
		return value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
	}

	/** The +CMGL lines of every message with the status; listed unread messages become read. */
	private static String list(String status) {
		StringBuffer lines = new StringBuffer();
		for (Map.Entry<Integer, String[]> entry : store.entrySet()) {
			String[] sms = entry.getValue();
			if (sms[0].equals(status)) {
				lines.append("+CMGL: " + entry.getKey() + ",\"" + status + "\",\"" + sms[1] + "\",,\"" + sms[2] + "\"\r\n" + sms[3] + "\r\n");
				sms[0] = "REC READ";
			}
		}
		return lines.toString().trim();
	}

	/** A port id gives the mask of its high pins, bit n for pin n; a pin gives its level. */
	private static int read(int id) {
		String pins = ports.get(Integer.valueOf(id));
		if (pins == null) {
			return (levels >> id) & 1;
		}
		int mask = 0;
		for (String pin : pins.split(",")) {
			mask |= levels & (1 << Integer.parseInt(pin.trim()));
		}
		return mask;
	}

	/** One console line: an SMS arriving, an input pin changing, or an ADC reading; each ends in its URC. */
	public static void console(String line) {
		String[] part = line.trim().split("\\s+", 3);
		String text = part.length == 3 ? ATStringConverter.Java2GSM(part[2]) : null;
		String urc;
		List<ATCommandListener> receivers;
		synchronized (modem) {
			try {
				if (part[0].equals("sms") && text != null) {
					String date = new SimpleDateFormat("yy/MM/dd,HH:mm:ss").format(new Date()) + "+00";
					store.put(Integer.valueOf(nextSlot), new String[] { "REC UNREAD", part[1], date, text });
					urc = "+CMTI: \"MT\"," + nextSlot++;
				} else if (part[0].equals("in") && part.length == 3) {
					int pin = Integer.parseInt(part[1]);
					int level = Integer.parseInt(part[2]) == 0 ? 0 : 1;
					levels = level == 0 ? levels & ~(1 << pin) : levels | (1 << pin);
					urc = "^SCPOL: " + pin + "," + level;
					// a polled port that holds the pin reports the value of the whole port
					for (Integer port : polled) {
						if (ports.containsKey(port) && ("," + ports.get(port).replace(" ", "") + ",").indexOf("," + pin + ",") != -1) {
							urc = "^SCPOL: " + port + "," + read(port.intValue());
						}
					}
				} else if (part[0].equals("adc") && part.length == 3) {
					urc = "^SRADC: " + Integer.parseInt(part[1]) + ",1," + Integer.parseInt(part[2]);
				} else {
					urc = null;
				}
			} catch (NumberFormatException e) {
				urc = null;
			}
			receivers = new ArrayList<ATCommandListener>(listeners);
		}
		if (urc == null) {
			System.out.println("console: sms <number> <text> | in <pin> <0|1> | adc <channel> <value>");
			return;
		}
		for (ATCommandListener listener : receivers) {
			listener.ATEvent(urc + "\r\n");
		}
	}
}
