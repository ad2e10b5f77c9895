/*
 * Drives the started MIDlet's InputOutput through the shared AT command class: console lines
 * inject ADC readings, and the recorded command list shows what InputOutput sent to the modem. The
 * tests run in name order, so the stop test runs last and the earlier tests still find the driver
 * and its ports open. The BeforeClass method takes InputOutput out of MainThread's private field
 * by reflection.
 */
package Modem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cinterion.io.ATCommand;

import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The started MIDlet's InputOutput, as Initialize() set it up from the shipped io.config, and the stop. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InputOutputTest {
	private static MainThread midlet;
	private static InputOutput io;

	@BeforeClass
	public static void start() throws Exception {
		midlet = Midlet.start(Midlet.read("src/main/config/app.config"));
		io = (InputOutput) Midlet.field(midlet, MainThread.class, "_ioController");
	}

	/**
	 * Feeds one reading on ADC channel 0, then polls until InputOutput reports it, so the asserts
	 * that follow never see an older value.
	 */
	private static void adc(int value) throws Exception {
		ATCommand.console("adc 0 " + value);
		Midlet.await(() -> io.GetAnalogInput(0) == value);
	}

	@Test
	public void analogInputsGiveMillivoltsAndScaledValues() throws Exception {
		adc(2000);
		assertEquals(2000, io.GetAnalogInput(0));
		// The flag changes the mapping: the same 2000 mV reading yields 25 instead of 40, and the
		// low readings 900 and 700 end at 0 and -1.
		assertEquals(40, io.GetScaledAnalogInput(0, 100, false));
		assertEquals(25, io.GetScaledAnalogInput(0, 100, true));
		adc(900);
		assertEquals(0, io.GetScaledAnalogInput(0, 100, true));
		adc(700);
		assertEquals(-1, io.GetScaledAnalogInput(0, 100, true));
		// Both ADC channels must have been started with the 1000 ms period; the start of channel 1
		// is also what Midlet.start waits for.
		assertTrue(ATCommand.commands.containsAll(Arrays.asList("AT^SRADC=0,1,1000", "AT^SRADC=1,1,1000")));
	}

	@Test
	public void digitalOutputsSendTheWholeMask() throws Exception {
		io.SetOutput(0);
		assertTrue(io.GetOutput(0));
		// The command carries the whole output mask of port 101, not one pin: setting output 0
		// gives mask 1, then setting 1 and clearing 0 gives mask 2.
		assertEquals("AT^SSIO=101,1", ATCommand.commands.get(ATCommand.commands.size() - 1));
		io.SetOutput(1);
		io.ClearOutput(0);
		assertFalse(io.GetOutput(0));
		assertTrue(io.GetOutput(1));
		assertEquals("AT^SSIO=101,2", ATCommand.commands.get(ATCommand.commands.size() - 1));
	}

	@Test
	public void stopReleasesTheWorkerThePortsAndTheDriver() throws Exception {
		// The count is taken first, so only the commands the stop issued are compared.
		int before = ATCommand.commands.size();
		midlet.destroyApp(true);
		SMS_Worker worker = (SMS_Worker) Midlet.field(midlet, MainThread.class, "_sms_worker");
		assertFalse(worker.isAlive() || worker.get_Active());
		// The order is checked exactly: ADC channels off, input port 100 released and its four
		// pins closed, then output port 101 and its pin, then AT^SPIO=0.
		assertEquals(Arrays.asList("AT^SRADC=0,0", "AT^SRADC=1,0", "AT^SDPORT=100", "AT^SCPIN=0,5,0", "AT^SCPIN=0,6,0",
				"AT^SCPIN=0,7,0", "AT^SCPIN=0,10,0", "AT^SDPORT=101", "AT^SCPIN=0,4,0", "AT^SPIO=0"),
				ATCommand.commands.subList(before, ATCommand.commands.size()));
		// The framework's private destroyed flag, read by reflection, shows the MIDlet really
		// ended.
		assertTrue((Boolean) Midlet.field(midlet, MIDlet.class, "destroyed"));
	}
}
