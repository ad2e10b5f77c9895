/*
 * Sends SMS commands through the modem console and reads the MIDlet's answers from the sent-SMS
 * list, each reply checked to go back to the sender. One SMS is stored before the MIDlet starts,
 * so the MIDlet finds it unread at startup; its two reply parts are taken at once so that every
 * later nextSMS call belongs to a test's own command.
 */
package Modem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cinterion.io.ATCommand;

import org.junit.BeforeClass;
import org.junit.Test;

/** SMS commands, each arriving through the modem's console at the started MIDlet. */
public class SmsCommandsTest {
	private static final String USER = "+4917000001";
	private static String[] unreadReplies;

	@BeforeClass
	public static void start() throws Exception {
		// Queued before start, this message lies unread in the modem's store when the MIDlet
		// starts; its sender is the sixth alert user.
		ATCommand.console("sms +4917000006 info");
		Midlet.start(Midlet.config("apn: internet", "username: gprs", "password: gprs", "gsmnumber: +4917000000",
				"stationid: Station1", "secondsofoperation: 90061", "alertuser: +4917000001", "alertuser: +4917000002",
				"alertuser: +4917000003", "alertuser: +4917000004", "alertuser: +4917000005", "alertuser: +4917000006"));
		// Taking both parts here keeps them from being returned as the reply to a test's first
		// command.
		unreadReplies = new String[] { Midlet.nextSMS(), Midlet.nextSMS() };
	}

	private static String reply(String command) throws Exception {
		ATCommand.console("sms " + USER + " " + command);
		String sms = Midlet.nextSMS();
		assertTrue(sms, sms.startsWith(USER + ": "));
		// Strips the "number: " prefix of the recorded entry, leaving the text alone.
		return sms.substring(USER.length() + 2);
	}

	@Test
	public void infoSplitsTheAlertNumbersAndReachesAMessageLeftUnreadBeforeStart() throws Exception {
		String list = "Info:\r\n";
		for (int i = 0; i < 6; i++) {
			// Each line reads "i# AlertNr: number" with CRLF, e.g. i=0 gives "0# AlertNr:
			// +4917000001".
			list += i + "# AlertNr: +491700000" + (i + 1) + "\r\n";
		}
		// The list is longer than one reply, so it is split at 130 characters into two SMS.
		assertEquals("+4917000006: " + list.substring(0, 130), unreadReplies[0]);
		assertEquals("+4917000006: " + list.substring(130), unreadReplies[1]);
		assertEquals(list.substring(0, 130), reply("info"));
		assertEquals(list.substring(130), Midlet.nextSMS().substring(USER.length() + 2));
	}

	@Test
	public void sendSignal() throws Exception {
		String reply = reply("send signal");
		assertTrue(reply, reply.matches("Signalstaerke =  17\r\nWatchdog = 1\r\nOTAP = on\r\nUptime: \\d+\r\nSwVersion: 1.0.0"));
	}

	@Test
	public void configOfAnAlertUserIsSavedAndAMissingSemicolonAnswersTheError() throws Exception {
		// Fields end with ";"; the saved app.config then begins with apn, username, password and
		// gsmnumber in that order.
		ATCommand.console("sms " + USER + " config: apn:web.apn;user:u1;passwd:p1;number:+4917555;");
		Midlet.await(() -> Midlet.appConfig().startsWith("apn: web.apn\r\nusername: u1\r\npassword: p1\r\ngsmnumber: +4917555\r\n"));
		// reply() requires the next SMS to go to USER, so these two commands from a number that is
		// not an alert user must not be answered ahead of it.
		ATCommand.console("sms +4917000009 config: apn:other.apn;");
		ATCommand.console("sms +4917000009 info");
		// Without the trailing semicolon the parse throws; the answer names the class, method and
		// exception, and app.config keeps the earlier apn.
		assertTrue(reply("config: apn:other").startsWith("SKPModem.SMS_ReceivedEventjava.lang.StringIndexOutOfBoundsException"));
		assertTrue(Midlet.appConfig().startsWith("apn: web.apn\r\n"));
	}

	@Test
	public void operationTimeIsToldAndReset() throws Exception {
		// 90061 s is 86400 + 3600 + 60 + 1, so one day, one hour, one minute and one second.
		assertEquals("Operation time counter: 1 day(s), 1 hour(s), 1 minute(s), 1 second(s)", reply("getoperationtime"));
		assertEquals("Operation time counter reseted.", reply("resetoperationtime"));
		assertTrue(Midlet.appConfig().contains("\r\nsecondsofoperation: 0\r\n"));
		assertEquals("Operation time counter: 0 second(s)", reply("getoperationtime"));
	}

	@Test
	public void firmwareNetworkAndOperators() throws Exception {
		assertTrue(reply("firmware").matches("(?s)Firmware = .*REVISION 01.000.*Free Memory: \\d+\r\nTotal Memory: \\d+"));
		// The reply is the serving-cell table from AT^SMONC, starting at its column header.
		assertTrue(reply("network").startsWith("chann rs dBm PLMN  LAC  cell NCC BCC\r\n   62 -  -65 26201"));
		// The AT+COPS=? list ends here without its closing parenthesis.
		assertEquals("Operators: (2,\"Operator A\",\"OPA\",\"26201\"),(3,\"Operator B\",\"OPB\",\"26202\"),,(0-4),(0-2", reply("get operators"));
	}

	@Test
	public void setOperatorId() throws Exception {
		// The trailing semicolon is optional; an id the modem rejects with ERROR, or a quoted id,
		// gives false.
		assertEquals("Status: true", reply("set operatorid: 26201;"));
		assertTrue(ATCommand.commands.contains("AT+COPS=4,2,\"26201\""));
		assertEquals("Status: true", reply("set operatorid: 26202"));
		assertEquals("Status: false", reply("set operatorid: 99999;"));
		assertEquals("Status: false", reply("set operatorid: \"26201\";"));
		// Handed straight to SMS_ReceivedEvent, with no stored message behind it, the same command
		// is answered with "failed" instead of a status.
		MainThread.GetInstance().SMS_ReceivedEvent(USER, "set operatorid: 26201");
		assertEquals(USER + ": failed", Midlet.nextSMS());
	}

	@Test
	public void sendMessageRefusesWhatWouldBreakTheCommand() {
		// A quote or CR in the number is refused, and so is text with a character whose GSM code
		// is Ctrl-Z or that has no code in the default alphabet.
		assertFalse(SMS_Worker.SendMessage("+49\"170", "text"));
		assertFalse(SMS_Worker.SendMessage("+49170\r", "text"));
		assertFalse(SMS_Worker.SendMessage("+49170", "Ctrl-Z is \u039e in GSM code"));
		assertFalse(SMS_Worker.SendMessage("+49170", "no [bracket] in the default alphabet"));
	}
}
