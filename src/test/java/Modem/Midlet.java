/*
 * Lets the tests in one JVM start the MIDlet: it builds a temporary user.home whose emulator
 * folder holds app.config and the shipped io.config, runs the headless emulator on a daemon
 * thread, and returns once MainThread has started both ADC channels. await polls a condition for
 * up to 30 seconds, nextSMS walks the shared sent-SMS list in order, and field reads private
 * fields by reflection. All state sits in static fields, so nextSMS counts every SMS sent in the
 * process.
 */
package Modem;

import static org.junit.Assert.assertTrue;

import com.cinterion.io.ATCommand;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts the MIDlet as start.sh does: MicroEmulator headless in a background thread, user.home in a temporary folder. */
class Midlet {
	/**
	 * Emulator arguments: in-memory record store, the system class loader, the file system and
	 * GPRS bearer implementations, the JAD and MainThread as the MIDlet; StartTest reuses them for
	 * its own JVM.
	 */
	static final String[] ARGS = { "--rms", "memory", "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
			"--impl", "gprs.Bearer", "--propertiesjad", "Modem.jad", "Modem.MainThread" };

	/** The device's A: folder. */
	static File files;
	/**
	 * Index of the next sentSMS entry to hand out; it only grows, so nextSMS returns each message
	 * once.
	 */
	private static int smsRead;

	/** Lines of an app.config, CRLF-terminated as the program writes it. */
	static String config(String... lines) {
		return String.join("\r\n", lines) + "\r\n";
	}

	static File deviceFiles(File home, String appConfig) throws Exception {
		File files = new File(home, ".microemulator/filesystem/A:");
		files.mkdirs();
		Files.write(new File(files, "app.config").toPath(), appConfig.getBytes());
		Files.copy(Paths.get("src/main/config/io.config"), new File(files, "io.config").toPath());
		return files;
	}

	static MainThread start(String appConfig) throws Exception {
		File home = Files.createTempDirectory("modem").toFile();
		files = deviceFiles(home, appConfig);
		// user.home is set before the emulator thread starts, because the A: folder built above
		// lies under it.
		System.setProperty("user.home", home.getPath());
		System.setProperty("java.awt.headless", "true");
		Thread host = new Thread(() -> Headless.main(ARGS));
		// A daemon thread does not keep the test JVM alive after the tests end.
		host.setDaemon(true);
		host.start();
		// Channel 1's start command comes after channel 0's, so its arrival marks the startup the
		// tests rely on.
		await(() -> ATCommand.commands.contains("AT^SRADC=1,1,1000"));
		return MainThread.GetInstance();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			// Fails the test once 30000 ms have passed; the condition is checked every 50 ms.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** The next SMS the modem sent, as "number: text". */
	static String nextSMS() throws InterruptedException {
		await(() -> ATCommand.sentSMS.size() > smsRead);
		return ATCommand.sentSMS.get(smsRead++);
	}

	static String appConfig() {
		return read(new File(files, "app.config").getPath());
	}

	static String read(String path) {
		try {
			return new String(Files.readAllBytes(Paths.get(path)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static Object field(Object owner, Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
