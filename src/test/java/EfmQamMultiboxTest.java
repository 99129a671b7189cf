/*
 * Runs three ordered tests against one running program. connect maps the five port files to serial
 * ports in the order given, starts the program and opens the EFM port. Later tests move to another
 * unit through switchTo and wait on a layout condition. Each test then works the panel's controls,
 * waits with Program.settled, and checks the bytes held in the unit's entries for a group and
 * command.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The EFM, the QAM modulators (ESC-100, ESC-200, ETC-100) and the Multibox Pro. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class EfmQamMultiboxTest {

	static String efm, esc100, esc200, etc, multibox;

	@BeforeAll
	static void connect() throws Exception {
		// The returned array follows the order of the file names, which is why the indexes below
		// match efm, esc100, esc200, etc and multibox.
		String[] ports = Program.serialPorts("efm.txt", "esc100.txt", "esc200.txt", "etc.txt", "multibox.txt");
		efm = ports[0];
		esc100 = ports[1];
		esc200 = ports[2];
		etc = ports[3];
		multibox = ports[4];
		Program.start();
		Program.pickPort(efm);
		Program.ok();
	}



	/**
	 * laidOut is the condition Program.switchPort is given for the new port's layout; () -> true
	 * is used when reloading the same unit.
	 */
	static void switchTo(String port, java.util.function.BooleanSupplier laidOut) {
		Program.switchPort(Program.panel(LightSystemIO.class), port, laidOut);
	}

	static JFrame frame() {
		return JFrame.getInstance();
	}

	@Test
	@Order(1)
	public void efmSettingsAndItsRangeChecks() {
		EFM panel = Program.panel(EFM.class);
		DeviceStandIn.Unit unit = Program.unit(efm);
		JTextField rds = Gui.field(panel, "RDSjTextField");
		assertEquals("RADIO 1", rds.getText().trim());
		// Thirteen characters are refused with an error dialog, and the unit keeps its old name.
		Gui.edt(() -> rds.setText("TOO LONG NAME"));
		Gui.click(panel, "Program RDS");
		Gui.answer("Error!", "OK");
		Gui.edt(() -> rds.setText("NEWS"));
		Gui.click(panel, "Program RDS");
		Program.settled();
		// The stored RDS name is padded with spaces to eight characters.
		assertEquals("NEWS    ", Program.text(unit.value(0x0D, 0x33)));

		JTextField tuner = Gui.field(panel, "tunerFreqjTextField");
		// 110 is refused, and the next assertion shows that the unit still holds its earlier four
		// bytes.
		Gui.edt(() -> tuner.setText("110"));
		Gui.press(panel, "tunerProgFreqjButton");
		Gui.answer("Error", "OK");
		Program.settled();
		assertArrayEquals(Program.bytes(0x01, 0x01, 0x80, 0xC4), unit.value(2, 7));
		// The comma is taken as the decimal separator, and the value the unit then holds differs
		// from the refused attempt's.
		Gui.edt(() -> tuner.setText("101,5"));
		Gui.press(panel, "tunerProgFreqjButton");
		Program.settled();
		assertArrayEquals(Program.bytes(0x01, 0x01, 0x8C, 0x7C), unit.value(2, 7));

		Gui.choose(Gui.field(panel, "videoModejComboBox"), "Black");
		Gui.press(panel, "ampOnOffjCheckBox");
		Program.settled();
		assertArrayEquals(Program.bytes(0x40), unit.value(5, 0x14));
		assertArrayEquals(Program.bytes(0), unit.value(0x0D, 0x02));
		// No dialog may be left open after these writes.
		assertEquals("", Program.dialogs());

		// A level reply too short to read leaves the list enabled for another try.
		JComboBox<?> level = Gui.field(panel, "outputLeveljComboBox");
		// The unit's entry is replaced under the unit's lock, and a one-byte value makes the level
		// reply too short.
		synchronized (unit) {
			unit.entries.get(0x0D05).get(0).value = new byte[1];
		}
		Gui.choose(level, "-5");
		Gui.answer("Communication Error!", "OK");
		Program.settled();
		assertTrue(level.isEnabled());
		synchronized (unit) {
			// The two-byte value is put back so that later reads of the level work again.
			unit.entries.get(0x0D05).get(0).value = Program.bytes(0, 0x0A);
		}

		// An attenuation code with its top bit set still means the modulator is on.
		unit.value(0x0D, 0x07)[0] = (byte) 0x80;
		// Switching to the same port reloads the EFM panel, so the new attenuation byte is read
		// afresh.
		switchTo(efm, () -> true);
		EFM again = Program.panel(EFM.class);
		assertTrue(((JCheckBox) Gui.field(again, "modulatorOnOffjCheckBox")).isSelected());
		// The top-bit attenuation code is shown as -6 in the list.
		assertEquals("-6", ((JComboBox<?>) Gui.field(again, "outputAttjComboBox")).getSelectedItem());
	}

	@Test
	@Order(2)
	public void qamModulatorsShowTheirOutputBaudRateAndTakeSettings() {
		// This waits until the frame reports an ESC-100 and its QAM modulator panel is showing.
		switchTo(esc100, () -> frame().escVersion == 100 && frame().qamModulator.isShowing());
		QAMModulator qam = Program.panel(QAMModulator.class);
		JTextField baud = Gui.field(qam, "baudRatejTextField");
		// The baud field is filled in after the panel appears, so it is polled for up to ten
		// seconds.
		Gui.waitFor("ESC-100 output baud rate", 10000, () -> baud.getText().equals("6875"));
		Gui.choose(Gui.field(qam, "modulationjComboBox"), "256-QAM");
		Gui.choose(Gui.field(qam, "outputLeveljComboBox"), "-7");
		Program.settled();
		// E22 is 474000 + 8000 × (22 − 21) = 482000 kHz. Ten times that is 4820000, whose packed
		// BCD digits 04 82 00 00 are checked below.
		Gui.choose(Gui.field(qam.frequencyPanel, "channeljComboBox"), "E22");
		Gui.click(qam.frequencyPanel, "Program");
		Program.settled();
		byte[] descriptor = Program.unit(esc100).value(0x0D, 0x17);
		assertEquals(5, descriptor[8]);
		assertArrayEquals(Program.bytes(0x04, 0x82, 0x00, 0x00), Arrays.copyOfRange(descriptor, 2, 6));
		// The chosen level -7 is stored as the single byte 7.
		assertArrayEquals(Program.bytes(7), Program.unit(esc100).value(0x0D, 0x05));

		switchTo(esc200, () -> frame().escVersion == 200 && frame().qamModulator.isShowing());
		QAMModulator esc = Program.panel(QAMModulator.class);
		// For the ESC-200 only the baud readout is checked.
		Gui.waitFor("ESC-200 output baud rate", 10000, () -> ((JTextField) Gui.field(esc, "baudRatejTextField")).getText().equals("4917"));

		// The ETC panel counts as laid out only once the terrestrial receiver is enabled as well.
		switchTo(etc, () -> frame().etcVersion == 100 && frame().enableTerReceiver && frame().qamModulator.isShowing());
		QAMModulator etcPanel = Program.panel(QAMModulator.class);
		JTextField etcBaud = Gui.field(etcPanel, "baudRatejTextField");
		Gui.waitFor("ETC output baud rate", 10000, () -> etcBaud.getText().equals("1636"));
		Gui.press(etcPanel, "CBRjCheckBox");
		Program.settled();
		// Ticking the CBR box stores 1 in entry 0x0D/0x14.
		assertArrayEquals(Program.bytes(1), Program.unit(etc).value(0x0D, 0x14));
		Gui.edt(() -> etcBaud.setText("6900"));
		// Set writes the typed baud rate into the stored delivery descriptor.
		Gui.click(etcPanel, "Set");
		Program.settled();
		// The baud digits, and the low nibble kept from the descriptor's last byte.
		assertArrayEquals(Program.bytes(0x00, 0x69, 0x00, 0x0F), Arrays.copyOfRange(Program.unit(etc).value(0x0D, 0x17), 9, 13));

		// A failed read of the modulator settings still leaves the controls enabled.
		synchronized (Program.unit(etc)) {
			Program.unit(etc).entries.get(0x0D17).get(0).value = new byte[1];
		}
		// The reload reads the one-byte descriptor, which brings up the communication error
		// answered on the next line.
		switchTo(etc, () -> true);
		Gui.answer("Communication Error!", "OK");
		Program.settled();
		assertEquals("", Program.dialogs());
		assertTrue(((JComboBox<?>) Gui.field(Program.panel(QAMModulator.class), "outputLeveljComboBox")).isEnabled());
	}

	@Test
	@Order(3)
	@SuppressWarnings("unchecked")
	public void multiboxChannelsTunersSearchAndSettings() {
		switchTo(multibox, () -> frame().enableMultiboxPro && frame().multiboxPro.isShowing());
		MultiboxPro panel = Program.panel(MultiboxPro.class);
		DeviceStandIn.Unit unit = Program.unit(multibox);
		// The tuner readouts are loaded after the panel shows, so the test waits until the
		// channel, the level and the error-rate labels all appear.
		Gui.waitFor("tuner readouts", 10000, () -> Gui.labels(panel).contains("E23") && Gui.labels(panel).contains("24.5")
				&& Gui.labels(panel).contains("2.5E-4"));

		MultiboxProChannel channel1 = Gui.field(panel, "multiboxProChannel1");
		Gui.choose(Gui.field(channel1, "serviceComboBox"), "SVT2");
		Program.settled();
		// The third argument selects the entry for channel 1 of the Multibox Pro.
		assertEquals("SVT2", Program.text(unit.value(0x13, 0x06, (byte) 1)));
		Gui.choose(Gui.field(channel1, "outputComboBox"), "E22");
		Gui.click(channel1, "Program frequency");
		Program.settled();
		assertArrayEquals(Program.bytes(0x07, 0x50, 0x12), unit.value(0x0D, 0x07, (byte) 1));
		JTextField frequency = Gui.field(channel1, "frequencyTextField");
		Gui.edt(() -> frequency.setText("900"));
		Gui.click(channel1, "Program frequency");
		Gui.answer("Error", "OK");
		Program.settled();
		// 900 MHz is refused, so channel 1's frequency bytes are still those written for E22.
		assertArrayEquals(Program.bytes(0x07, 0x50, 0x12), unit.value(0x0D, 0x07, (byte) 1));

		// A search that ends below status 3 is stopped and reported; status 3 ends it quietly.
		unit.value(0x13, 0x02)[0] = 1;
		Gui.click(panel, "Start channel search");
		Gui.answer("Channel search", "OK");
		Program.settled();
		// The byte sequence 01 3A 13 03 in the log is the stop request this test looks for.
		assertTrue(DeviceStandIn.log.toString().contains("01 3A 13 03"));
		unit.value(0x13, 0x02)[0] = 3;
		Gui.click(panel, "Start channel search");
		Program.settled();
		assertEquals("", Program.dialogs());
		// A running search stops on CANCEL.
		unit.value(0x13, 0x02)[0] = 0;
		int logged = DeviceStandIn.log.size();
		Gui.click(panel, "Start channel search");
		// CANCEL stops the running search, and the OK answers the report that follows.
		Gui.answer("Channel search", "CANCEL");
		Gui.answer("Channel search", "OK");
		Program.settled();
		// Only log lines added since this search began are searched, so the stop from the earlier
		// search cannot satisfy the check.
		assertTrue(DeviceStandIn.log.subList(logged, DeviceStandIn.log.size()).toString().contains("01 3A 13 03"));
		unit.value(0x13, 0x02)[0] = 3;

		Gui.click(panel, "Advanced");
		Window advanced = Gui.window("Advanced Settings");
		// The combo boxes are found by their component names, because this window has several
		// lists.
		JComboBox<?> aspect = Gui.find(advanced, JComboBox.class, c -> "Aspect ratio".equals(c.getName()));
		Gui.choose(aspect, "16:9");
		Program.settled();
		assertArrayEquals(Program.bytes(0, 1), unit.value(0x14, 0x14));
		// Each settings window is closed with a closing event on the event thread, so that later
		// window lookups do not find it.
		Gui.edt(() -> advanced.dispatchEvent(new WindowEvent(advanced, WindowEvent.WINDOW_CLOSING)));
		Gui.click(panel, "National");
		Window national = Gui.window("National Settings");
		JComboBox<?> language = Gui.find(national, JComboBox.class, c -> "Audio language".equals(c.getName()));
		Gui.choose(language, "English");
		Program.settled();
		assertArrayEquals(Program.bytes(0, 1), unit.value(0x14, 0x0A));
		Gui.edt(() -> national.dispatchEvent(new WindowEvent(national, WindowEvent.WINDOW_CLOSING)));
	}
}
