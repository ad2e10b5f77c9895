package Modem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cinterion.io.ATCommand;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.AlarmServer;

/** Container alarms from the inputs of the started MIDlet to a server on this machine, and the server's answers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AlarmTest {
	private static ServerSocket server;

	@BeforeClass
	public static void start() throws Exception {
		server = new ServerSocket(0);
		Midlet.start(Midlet.config("apn: internet", "username: gprs", "password: gprs", "gsmnumber: +4917000000",
				"stationid: Station1", "secondsofoperation: 100", "desthost: 127.0.0.1", "destport: " + server.getLocalPort(),
				"alertuser: +4917000001", "alertuser: +4917000002"));
	}

	/** Sets the input low and refuses the first connections, waking the MIDlet from its minute's pause after each. */
	private static void refuse(String input, int refused) throws Exception {
		int port = server.getLocalPort();
		if (refused > 0) {
			server.close();
		}
		ATCommand.console("in " + input + " 0");
		for (int i = 1; i <= refused; i++) {
			Thread midlet = pausedAfterARefusal();
			if (i == refused) {
				server = new ServerSocket(port);
			}
			midlet.interrupt();
			Midlet.await(() -> !midlet.isInterrupted());
		}
	}

	private static Thread pausedAfterARefusal() throws Exception {
		Thread[] paused = new Thread[1];
		Midlet.await(() -> {
			for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
				StackTraceElement[] stack = thread.getKey().getState() == Thread.State.TIMED_WAITING ? thread.getValue() : new StackTraceElement[0];
				for (int i = 1; i < stack.length; i++) {
					if (stack[i].getMethodName().equals("doAlerting") && stack[i - 1].getMethodName().equals("sleep")) {
						paused[0] = thread.getKey();
					}
				}
			}
			return paused[0] != null;
		});
		return paused[0];
	}

	/** Takes one alarm after the refused connections, answers it with the frame (none for null) and gives its text. */
	private static String alarm(String input, int refused, byte[] answer) throws Exception {
		refuse(input, refused);
		server.setSoTimeout(40000);
		try (Socket client = server.accept()) {
			byte[] frame = AlarmServer.readFrame(client.getInputStream());
			if (answer != null) {
				client.getOutputStream().write(answer);
			}
			client.getInputStream().read();
			assertEquals(0x43, frame[1]);
			return new String(frame, 4, frame.length - 6);
		}
	}

	/** Lets the MIDlet take the input's alarm again: it stays high for longer than the 10 s the MIDlet waits for. */
	private static void rearm(String input) throws Exception {
		ATCommand.console("in " + input + " 1");
		Thread.sleep(10500);
	}

	/** Takes the alarm SMS that each alert user set by the server's answer, +4917000003 and +4917000004, gets next. */
	private static void recipientsGet(String message) throws Exception {
		assertEquals("+4917000003: Station7: " + message, Midlet.nextSMS());
		assertEquals("+4917000004: Station7: " + message, Midlet.nextSMS());
	}

	@Test
	public void alarmAnswerSetsStationMessageRecipientsAndClock() throws Exception {
		String text = alarm("7", 0, AlarmServer.frame(0x41, "#ALR=05032027,142530,Station7,Overflow,+4917000003;+4917000004;,"));
		assertTrue(text, text.startsWith("%ALR=" + ATCommand.SIM_ID + ",3,100,1.0.0, 17,chann rs dBm"));
		recipientsGet("Overflow");
		assertTrue(ATCommand.commands.contains("AT+CCLK=\"27/03/05,14:25:30\""));
		String saved = Midlet.appConfig();
		assertTrue(saved, saved.contains("stationid: Station7\r\n") && saved.endsWith("alertuser: +4917000003\r\nalertuser: +4917000004\r\n"));
	}

	@Test
	public void operationTimeIsAddedAndSaved() throws Exception {
		ATCommand.console("in 10 0");
		Thread.sleep(2500);
		ATCommand.console("in 10 1");
		Midlet.await(() -> Midlet.appConfig().contains("secondsofoperation: 102\r\n"));
	}

	@Test
	public void quitFrameSendsTheAlarmToTheStoredUsers() throws Exception {
		assertTrue(alarm("6", 0, AlarmServer.frame(0x40, "")).startsWith("%ALR=" + ATCommand.SIM_ID + ",2,"));
		recipientsGet("Container nearly full");
	}

	@Test
	public void refusedConnectionsAreTriedAgainUpToTheSeventh() throws Exception {
		rearm("7");
		assertTrue(alarm("7", 6, AlarmServer.frame(0x40, "")).startsWith("%ALR=" + ATCommand.SIM_ID + ",3,"));
		recipientsGet("Overflow");
	}

	@Test
	public void serverNeverReachedSendsTheAlarmToTheStoredUsers() throws Exception {
		rearm("6");
		refuse("6", 7);
		recipientsGet("Container nearly full");
	}

	@Test
	public void silenceSendsTheAlarmToTheStoredUsers() throws Exception {
		assertTrue(alarm("5", 0, null).startsWith("%ALR=" + ATCommand.SIM_ID + ",1,"));
		recipientsGet("Container error");
	}
}
