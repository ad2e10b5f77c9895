/*
 * Runs the program twice in separate JVMs on one temporary device folder, writing console lines to
 * the process's standard input and collecting its standard output in a shared list. The first run
 * resets the operation time by SMS and is then killed; the second run must start from the
 * app.config the first one saved. Startup counts as done once the output shows channel 1's ADC
 * start command.
 */
package Modem;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Starts the program twice, each time in a JVM of its own as start.sh does, on one device file system. */
public class StartTest {
	/**
	 * Filled by the reader thread and searched by awaitLine, so both lock on the list.
	 */
	private final List<String> output = new ArrayList<String>();
	private Process program;

	private void start(File home) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
				"org.microemu.app.Headless"));
		command.addAll(Arrays.asList(Midlet.ARGS));
		// Error output is merged so every line the program prints reaches the list.
		program = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader lines = new BufferedReader(new InputStreamReader(program.getInputStream()));
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = lines.readLine()) != null;) {
					synchronized (output) {
						output.add(line);
					}
				}
			} catch (Exception e) {
				// the program ended
			}
		});
		reader.setDaemon(true);
		reader.start();
		awaitLine("modem <- AT^SRADC=1,1,1000");
	}

	private void console(String line) throws Exception {
		// The writer is flushed but not closed, so the program's standard input stays open for
		// later lines.
		Writer console = new OutputStreamWriter(program.getOutputStream());
		console.write(line + "\n");
		console.flush();
	}

	private void awaitLine(String line) throws Exception {
		Midlet.await(() -> {
			synchronized (output) {
				return output.contains(line);
			}
		});
	}

	@Test
	public void restartLoadsTheConfigurationTheProgramSaved() throws Exception {
		File home = Files.createTempDirectory("modem").toFile();
		File files = Midlet.deviceFiles(home, Midlet.read("src/main/config/app.config"));
		try {
			start(home);
			console("sms +4917000001 resetoperationtime");
			awaitLine("SMS to +4917000001: Operation time counter reseted.");
			// waitFor after destroy makes sure the file is read only after the process has ended.
			program.destroy();
			program.waitFor();
			String saved = Midlet.read(new File(files, "app.config").getPath());
			// The keys after secondsofoperation keep their order, so the save rewrites the whole
			// file as loaded.
			assertTrue(saved, saved.contains("\r\nsecondsofoperation: 0\r\ndesthost: 127.0.0.1\r\ndestport: 6200\r\nalertuser: +4917000001\r\n"));

			// Cleared so that awaitLine matches only lines of the second run.
			output.clear();
			start(home);
			console("sms +4917000001 info");
			awaitLine("SMS to +4917000001: Info:");
			// The second alert user of the saved file is still listed after the restart.
			awaitLine("1# AlertNr: +4917000002");
		} finally {
			// Kills whichever run is current, also when an assert fails.
			program.destroy();
		}
	}
}
