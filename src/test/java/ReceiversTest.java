import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The terrestrial and cable receivers and the TX-100's message panel. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ReceiversTest {

	/**
	 * Port names of the three units, in the order given to serialPorts; set once in connect and
	 * shared by all tests.
	 */
	static String ter, cable, tx;

	@BeforeAll
	static void connect() throws Exception {
		String[] ports = Program.serialPorts("ter.txt", "cable.txt", "tx100.txt");
		ter = ports[0];
		cable = ports[1];
		tx = ports[2];
		// A bandwidth code the panel does not know: no bandwidth is chosen.
		Program.units.get(ter).value(2, 0x17)[6] = 0x60;
		// The byte is changed before start, so the value the program reads on connecting already
		// holds the unknown code.
		Program.start();
		Program.pickPort(ter);
		Program.ok();
	}


	/**
	 * Switches through the SystemIO panel's own port box; laidOut tells when the window has been
	 * rebuilt for the new unit, since each unit type gets its own panels.
	 */
	static void switchTo(String port, java.util.function.BooleanSupplier laidOut) {
		Program.switchPort(Program.panel(SystemIO.class), port, laidOut);
	}

	/**
	 * All label text of the main window's content pane, where the panels' error messages show.
	 */
	static String errorLine() {
		return Gui.labels(JFrame.getInstance().getContentPane());
	}

	@Test
	@Order(1)
	public void terrestrialReceiverNeedsABandwidthThenIsProgrammed() {
		TerReceiver receiver = Program.panel(TerReceiver.class);
		JTextField frequency = Gui.field(receiver.frequencyPanel, "frequencyjTextField");
		assertEquals("506.0", frequency.getText());
		byte[] before = Program.unit(ter).value(2, 0x17).clone();
		// With no bandwidth chosen the program must refuse before writing anything, so the copy
		// taken above must still match afterwards.
		Gui.click(receiver, "Program receiver");
		Program.settled();
		assertTrue(errorLine().contains("No bandwidth chosen."), errorLine());
		assertArrayEquals(before, Program.unit(ter).value(2, 0x17));

		Gui.click(receiver, "7 MHz");
		Gui.edt(() -> frequency.setText("474"));
		Gui.click(receiver, "Program receiver");
		Program.settled();
		byte[] descriptor = Program.unit(ter).value(2, 0x17);
		// 474 typed in the field is expected as 47400000 in the four bytes from offset 2, and
		// choosing 7 MHz replaces the unknown 0x60 in byte 6 with 0x20.
		assertEquals(47400000, Util.decode(descriptor, 2, 4));
		assertEquals(0x20, descriptor[6]);
		assertEquals("", Program.dialogs());
	}

	@Test
	@Order(2)
	public void cableReceiverIsProgrammedAndASymbolRateOutOfRangeRefused() {
		// The cable layout is ready once the program sets enableCabReceiver.
		switchTo(cable, () -> JFrame.getInstance().enableCabReceiver);
		CabReceiver receiver = Program.panel(CabReceiver.class);
		JTextField symbolRate = Gui.field(receiver, "symbFreqjTextField");
		assertEquals("6875", symbolRate.getText());
		Gui.choose(Gui.field(receiver, "modulationjComboBox"), "256-QAM");
		Gui.edt(() -> {
			((JTextField) Gui.field(receiver.frequencyPanel, "frequencyjTextField")).setText("330");
			symbolRate.setText("6900");
		});
		Gui.click(receiver, "Program receiver");
		Program.settled();
		byte[] descriptor = Program.unit(cable).value(2, 0x17);
		// Bytes 2 to 12 of the descriptor: 330 shows up as 03 30 00 00 in bytes 2 to 5, 256-QAM as
		// 05 in byte 8, and 6900 as 00 69 00 in bytes 9 to 11.
		assertArrayEquals(Program.bytes(0x03, 0x30, 0x00, 0x00, 0x00, 0x02, 0x05, 0x00, 0x69, 0x00, 0x0F),
				Arrays.copyOfRange(descriptor, 2, 13));

		Gui.edt(() -> symbolRate.setText("8000"));
		Gui.click(receiver, "Program receiver");
		Program.settled();
		assertTrue(errorLine().contains("Symbol frequency is out of range"), errorLine());
		// 8000 is refused with the message, and the descriptor is byte for byte the one written
		// before.
		assertArrayEquals(descriptor, Program.unit(cable).value(2, 0x17));

		// After a failed read the blank constellation is still listed; the chosen one's code goes.
		synchronized (Program.unit(cable)) {
			// The first value under 0x0217 becomes a single zero byte, so the next read gets a
			// short answer; the change is made while holding the unit's monitor.
			Program.unit(cable).entries.get(0x0217).get(0).value = new byte[1];
		}
		// Reselecting the same port makes the program read the unit again, and the short value
		// brings the Communication Error pane answered on the next line; the wait needs only the
		// port name, so laidOut is just true.
		switchTo(cable, () -> true);
		Gui.answer("Communication Error!", "OK");
		Program.settled();
		Gui.choose(Gui.field(receiver, "modulationjComboBox"), "64-QAM");
		Gui.edt(() -> symbolRate.setText("6900"));
		Gui.click(receiver, "Program receiver");
		Program.settled();
		// 64-QAM is still offered after the failed read, and its code, 3, lands in byte 8.
		assertEquals(3, Program.unit(cable).value(2, 0x17)[8]);
	}

	@Test
	@Order(3)
	public void messageIsReadAndSent() {
		// The TX-100 counts as laid out once the hardware version 0xE000 is set.
		switchTo(tx, () -> JFrame.getInstance().hardwareVersion == 0xE000);
		MessagePanel message = Program.panel(MessagePanel.class);
		JTextField text = Gui.find(message, JTextField.class, f -> true);
		// The field starts with the text read from the unit and keeps the sent text afterwards;
		// the unit holds it under 1/0x1F as ISO-8859-1 bytes.
		assertEquals("Hello", text.getText());
		Gui.edt(() -> text.setText("News at six"));
		Gui.click(message, "Send");
		Program.settled();
		assertEquals("News at six", Program.text(Program.unit(tx).value(1, 0x1F)));
		assertEquals("News at six", text.getText());
	}

	/** A new-format file is checked against the unit's product code, then sent; so is an old-format one. */
	@Test
	@Order(4)
	public void newFormatFirmwareNeedsTheUnitsProduct() throws Exception {
		Gui.click(Program.panel(SystemIO.class), "Firmware");
		// Product 0x003 does not match this unit, so the file is refused; 0x002 on the next
		// attempt is accepted.
		SerialJobsTest.choose(SerialJobsTest.write(SerialJobsTest.newFormat(0x003, 700)));
		Gui.answer("Wrong file chosen", "OK");
		Program.settled();
		Gui.click(Program.panel(SystemIO.class), "Firmware");
		SerialJobsTest.choose(SerialJobsTest.write(SerialJobsTest.newFormat(0x002, 700)));
		Gui.answer("Start firmware loading", "OK");
		Gui.answer("Firmware successfully loaded", "OK");
		Program.settled();
		// The size went to the loader, and the last chunk held what was left after 612 bytes.
		assertEquals(700, Util.decode(Program.unit(tx).value(0x0F, 0x1D), 0, 4));
		// 700 bytes in chunks of 612 leave 88 for the last chunk, which with 4 more bytes is 92
		// long.
		assertEquals(4 + 700 - 612, Program.unit(tx).value(0x0F, 0x1E).length);

		// An old-format file of the unit's family, 0xE0, is sent too.
		byte[] oldFormat = java.nio.file.Files.readAllBytes(SerialJobsTest.rom(300, true).toPath());
		// Byte 2 of the old-format header holds the family; rom writes 05 there, overwritten here
		// to match this unit.
		oldFormat[2] = (byte) 0xE0;
		Gui.click(Program.panel(SystemIO.class), "Firmware");
		SerialJobsTest.choose(SerialJobsTest.write(oldFormat));
		Gui.answer("Start firmware loading", "OK");
		Gui.answer("Firmware successfully loaded", "OK");
		Program.settled();
		// The loader now gets the old file's payload size, 300.
		assertEquals(300, Util.decode(Program.unit(tx).value(0x0F, 0x1D), 0, 4));
	}
}
