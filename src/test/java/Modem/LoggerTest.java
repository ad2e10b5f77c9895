/*
 * Exercises Logger's three sinks, a stream set through setStream, a file in the device's A: folder
 * and a TCP connection over the GPRS bearer, plus Configuration lookup, change and save, inside a
 * MIDlet started once from the shipped app.config. The After method puts the stream back to null
 * after each test, so a test's buffer stops receiving what later tests log.
 */
package Modem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Logger and Configuration in the started MIDlet, on its file system and GPRS bearer. */
public class LoggerTest {
	@BeforeClass
	public static void start() throws Exception {
		Midlet.start(Midlet.read("src/main/config/app.config"));
	}

	/**
	 * Without this reset, a ByteArrayOutputStream from one test would keep collecting every later
	 * entry.
	 */
	@After
	public void backToStandardOutput() {
		Logger.setStream(null);
	}

	@Test
	public void levelsBelowInfoAreDropped() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The test reads the byte buffer without flushing the BufferedOutputStream, so Logger has
		// to flush it after each entry.
		Logger.setStream(new BufferedOutputStream(out));
		Logger.trace(LoggerTest.class, "t");
		Logger.debug(LoggerTest.class, "d");
		Logger.log(Logger.DEBUG, "Test", "d");
		Logger.info(LoggerTest.class, "i");
		Logger.warning(LoggerTest.class, "w");
		Logger.error(LoggerTest.class, "e");
		Logger.fatal(LoggerTest.class, "f");
		Logger.log(Logger.WARNING, "Test", "w");
		// Only INFO and above appear, each as a time, a level letter and the class name with no
		// separator between entries; fatal prints "!", and log() with a string source uses that
		// string as the name.
		assertTrue(out.toString(), out.toString().matches("\\d+  I  Modem.LoggerTest : i\\d+  W  Modem.LoggerTest : w\\d+  E  Modem.LoggerTest : e"
				+ "\\d+  !  Modem.LoggerTest : f\\d+  W  Test : w"));
	}

	@Test
	public void logToFile() throws Exception {
		// The A:/ path lands in the emulator's A: folder, which is Midlet.files; logging is
		// stopped before the file is read so the entry is complete.
		assertTrue(Logger.startLog2File("A:/modem.log"));
		Logger.warning(LoggerTest.class, "to the file");
		assertTrue(Logger.stopLog2File());
		String log = Midlet.read(new File(Midlet.files, "modem.log").getPath());
		assertTrue(log, log.matches("\\d+  W  Modem.LoggerTest : to the file\n"));
	}

	@Test
	public void logToNet() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			assertTrue(Logger.startLog2Net("internet", "gprs", "gprs", "127.0.0.1", server.getLocalPort(), false));
			Logger.error(LoggerTest.class, "over GPRS");
			try (Socket client = server.accept()) {
				BufferedReader lines = new BufferedReader(new InputStreamReader(client.getInputStream()));
				// The first line is Logger's own connection notice; the second is skipped unread,
				// and only the third carries the test's error entry.
				assertTrue(lines.readLine().endsWith("I  Logger : Host: /127.0.0.1 connected to: /127.0.0.1"));
				lines.readLine();
				assertTrue(lines.readLine().endsWith("E  Modem.LoggerTest : over GPRS"));
				assertTrue(Logger.stopLog2Net());
			}
		}
	}

	@Test
	public void configurationGetSetAndSave() throws Exception {
		// Lookup ignores the key's case, so "StationID" finds stationid; a missing key gives an
		// empty string, and setValue returns false for a key not in the file.
		assertEquals("Station1", Configuration.getValue("StationID"));
		assertEquals("", Configuration.getValue("missing"));
		assertTrue(Configuration.setValue("stationid", "Station2"));
		assertEquals(false, Configuration.setValue("missing", "x"));
		assertTrue(Configuration.save());
		String saved = Midlet.appConfig();
		assertTrue(saved, saved.contains("\r\nstationid: Station2\r\n"));
	}
}
