import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The rules the EVA, EFM, QAM and Multibox panels rest on: the EVA-1x0's register
 * read-modify-write, the EFM's code tables, the output baud rate per QAM product and the Multibox
 * list parsing. The panels are the program's own, joined to a window object whose link talks to a
 * stand-in unit in memory (see LinkRulesTest).
 */
public class UnitRulesTest {

	static LinkRulesTest.Line line;

	static JFrame frame(String unitFile) throws Exception {
		line = new LinkRulesTest.Line();
		JFrame frame = LinkRulesTest.frame(line);
		line.unit = LinkRulesTest.unit(unitFile);
		// The unit sits in the EMU's first slot.
		frame.serialCommunication.selectedEMUDevice = 1;
		frame.getDeviceInfo();
		return frame;
	}

	static DeviceStandIn.Unit unit(JFrame frame) {
		return line.unit;
	}

	@Test
	public void eva1x0SystemChangesKeepTheOtherBits() throws Exception {
		JFrame frame = frame("eva1x0.txt");
		assertEquals(100, frame.evaVersion);
		EVA eva = new EVA(frame);
		DeviceStandIn.Unit unit = unit(frame);
		unit.registers.put(0x08, 0x48);
		LinkRulesTest.call(eva, "programSystem", (byte) 3); // L
		assertEquals(0x49, unit.register(0x08));
		assertEquals(0x98, unit.register(0x09));
		LinkRulesTest.call(eva, "programSystem", (byte) 2); // I
		assertEquals(0x48, unit.register(0x08));
		assertEquals(0x10, unit.register(0x09));

		// Read back: L wins over the system bits of the second register.
		unit.registers.put(0x08, 0x49);
		Gui.edt(eva::getSettings);
		assertTrue(((AbstractButton) Gui.field(eva, "systemLjRadioButton")).isSelected());
	}

	@Test
	public void efmCodesMapToTheirChoices() throws Exception {
		JFrame frame = frame("efm.txt");
		EFM efm = new EFM(frame);
		DeviceStandIn.Unit unit = unit(frame);
		int[][] videoCodes = { { 0x00, 0 }, { 0x40, 1 }, { 0x71, 2 }, { 0x77, 8 } };
		int[][] levelCodes = { { 1, 0 }, { 0x40, 1 }, { 3, 2 }, { 0x20, 3 } };
		for (int i = 0; i < videoCodes.length; i++) {
			unit.value(5, 0x14)[0] = (byte) videoCodes[i][0];
			unit.value(0x0D, 0x07)[0] = (byte) levelCodes[i][0];
			Gui.edt(efm::getSettings);
			assertEquals(videoCodes[i][1], ((JComboBox<?>) Gui.field(efm, "videoModejComboBox")).getSelectedIndex());
			assertEquals(levelCodes[i][1], ((JComboBox<?>) Gui.field(efm, "outputAttjComboBox")).getSelectedIndex());
		}
		// An unknown video code shows a blank; a level byte of 0 means the modulator is off.
		unit.value(5, 0x14)[0] = 0x55;
		unit.value(0x0D, 0x07)[0] = 0x00;
		Gui.edt(efm::getSettings);
		assertEquals("", ((JComboBox<?>) Gui.field(efm, "videoModejComboBox")).getSelectedItem());
		assertTrue(!((AbstractButton) Gui.field(efm, "modulatorOnOffjCheckBox")).isSelected());
	}

	@Test
	public void outputBaudRateFollowsEachProduct() throws Exception {
		Object[][] cases = { { "esc100.txt", "ESC-100", 0x03, "6875" }, { "esc100.txt", "ESC-100", 0x01, "4583" },
				{ "esc200.txt", "ESC-200", 0x84, "4917" }, { "esc200.txt", "ESC-200", 0x03, "6875" },
				{ "etc.txt", "ETC", 0x10, "1636" } };
		for (Object[] c : cases) {
			JFrame frame = frame((String) c[0]);
			unit(frame).value(2, 0x18)[0] = (byte) (int) (Integer) c[2];
			QAMModulator qam = new QAMModulator(frame, (String) c[1]);
			Gui.edt(qam::getSettings);
			assertEquals(c[3], ((JTextField) Gui.field(qam, "baudRatejTextField")).getText(), c[1] + " " + c[2]);
		}
	}

	@Test
	public void multiboxListsAreCountedUtf8Strings() throws Exception {
		byte[] reply = new byte[8 + 2 + 13];
		reply[9] = 2;
		System.arraycopy("Fran\u00e7ais\0On\0".getBytes("UTF-8"), 0, reply, 10, 13);
		Vector<?> items = (Vector<?>) LinkRulesTest.call(new MultiboxPro(), "getItems", reply, 8);
		assertEquals("[Fran\u00e7ais, On]", items.toString());
	}
}
