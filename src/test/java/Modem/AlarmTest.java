package Modem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cinterion.io.ATCommand;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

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

	/** Takes one alarm, answers it with the frame (none for null) and gives the alarm's text. */
	private static String alarm(String input, byte[] answer) throws Exception {
		CompletableFuture<String> text = CompletableFuture.supplyAsync(() -> {
			try (Socket client = server.accept()) {
				byte[] frame = AlarmServer.readFrame(client.getInputStream());
				if (answer != null) {
					client.getOutputStream().write(answer);
				}
				client.getInputStream().read();
				assertEquals(0x43, frame[1]);
				return new String(frame, 4, frame.length - 6);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		ATCommand.console("in " + input + " 0");
		return text.get(40, TimeUnit.SECONDS);
	}

	@Test
	public void alarmAnswerSetsStationMessageRecipientsAndClock() throws Exception {
		String text = alarm("7", AlarmServer.frame(0x41, "#ALR=05032027,142530,Station7,Overflow,+4917000003;+4917000004;,"));
		assertTrue(text, text.startsWith("%ALR=" + ATCommand.SIM_ID + ",3,100,1.0.0, 17,chann rs dBm"));
		assertEquals("+4917000003: Station7: Overflow", Midlet.nextSMS());
		assertEquals("+4917000004: Station7: Overflow", Midlet.nextSMS());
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
		assertTrue(alarm("6", AlarmServer.frame(0x40, "")).startsWith("%ALR=" + ATCommand.SIM_ID + ",2,"));
		assertEquals("+4917000003: Station7: Container nearly full", Midlet.nextSMS());
		assertEquals("+4917000004: Station7: Container nearly full", Midlet.nextSMS());
	}

	@Test
	public void silenceSendsTheAlarmToTheStoredUsers() throws Exception {
		assertTrue(alarm("5", null).startsWith("%ALR=" + ATCommand.SIM_ID + ",1,"));
		assertEquals("+4917000003: Station7: Container error", Midlet.nextSMS());
		assertEquals("+4917000004: Station7: Container error", Midlet.nextSMS());
	}
}
