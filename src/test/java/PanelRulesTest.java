import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The rules the receiver, decoder and CA panels rest on: the SDT and PMT decoding, the language
 * lookups, the BCD and delivery descriptor encodings, the CA dialog's MMI objects, and
 * FrequencyPanel's program and roll-back. The panels are the program's own, joined to a window
 * object whose link talks to a stand-in unit in memory (see LinkRulesTest).
 */
public class PanelRulesTest {

	static byte[] hex(String text) {
		return DeviceStandIn.parseHex(text);
	}

	@Test
	public void sdtAndPmtAreDecodedAndLanguagesLookedUp() throws Exception {
		LinkRulesTest.Line line = new LinkRulesTest.Line();
		JFrame frame = LinkRulesTest.frame(line);
		Decoder decoder = new Decoder(frame);
		DeviceStandIn.Unit unit = LinkRulesTest.unit("sat.txt");
		String[][] services = (String[][]) LinkRulesTest.call(decoder, "decodeSDT", LinkRulesTest.frame(0x42, unit.value(3, 0x42, (byte) 0)));
		assertArrayEquals(new String[] { "257", "Teracom", "SVT1", "Digital Television" }, services[0]);
		assertArrayEquals(new String[] { "258", "Teracom", "SVT2", "Digital Television" }, services[1]);
		services = (String[][]) LinkRulesTest.call(decoder, "decodeSDT", LinkRulesTest.frame(0x42, unit.value(3, 0x42, (byte) 1)));
		assertArrayEquals(new String[] { "513", "SR", "P1", "Digital Radio" }, services[0]);
		// A service without a name gets one space, so it is not taken for "no value".
		services = (String[][]) LinkRulesTest.call(decoder, "decodeSDT", LinkRulesTest.frame(0x42,
				hex("42 F0 18 00 01 C1 00 00 00 01 FF 01 05 FD 80 07 48 05 01 02 53 52 00 00 00 00 00")));
		assertEquals(" ", services[0][2]);

		assertEquals("Swedish (swe)", LinkRulesTest.call(decoder, "getLongLanguageCode", "SWE"));
		assertEquals("ger", LinkRulesTest.call(decoder, "getShortLanguageCode", "German (ger)"));
		assertEquals("xyz", LinkRulesTest.call(decoder, "getLongLanguageCode", "xyz"));

		Gui.edt(() -> {
			try {
				LinkRulesTest.call(decoder, "decodePMT", LinkRulesTest.frame(2, unit.value(3, 2)));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals("[Any, English, Swedish (swe), Other...]", Gui.items(Gui.field(decoder, "audiojComboBox")).toString());
		assertEquals("[None, Finnish, Danish, Other...]", Gui.items(Gui.field(decoder, "textjComboBox")).toString());
	}

	@Test
	public void bcdAndDeliveryDescriptorEncodings() throws Exception {
		LinkRulesTest.Line line = new LinkRulesTest.Line();
		JFrame frame = LinkRulesTest.frame(line);
		Decoder decoder = new Decoder(frame);
		SatReceiver sat = new SatReceiver(frame, decoder);
		CabReceiver cable = new CabReceiver(frame, decoder);
		// Satellite: LO 9750 MHz x 100 after two zero digits; an odd digit count gets a zero nibble.
		assertArrayEquals(hex("00 97 50 00"), (byte[]) LinkRulesTest.call(sat, "intToPackedBCD", 975000, 4, 2));
		assertArrayEquals(hex("02 75 00 00"), (byte[]) LinkRulesTest.call(sat, "intToPackedBCD", 275000, 4, 1));
		assertEquals(11278 * 100, LinkRulesTest.call(sat, "packedBCDToInt", hex("00 01 12 78 00"), 4, 1));
		// Cable: leading zeros to the length; a byte that is not BCD reads as 0.
		assertArrayEquals(hex("00 68 75 00"), (byte[]) LinkRulesTest.call(cable, "intToPackedBCD", 687500, 4));
		assertEquals(0, LinkRulesTest.call(cable, "packedBCDToInt", hex("00 6A 75 00"), 4, 0));
		byte[] packed = new byte[6];
		QAMModulator.intToPackedBCD(4740000, packed, 4, 2);
		assertArrayEquals(hex("00 00 04 74 00 00"), packed);

		// The cable descriptor read back into the panel: frequency, constellation and symbol rate.
		line.unit = LinkRulesTest.unit("cable.txt");
		frame.destination = 5;
		Gui.edt(cable::getSettings);
		assertEquals("362.0", ((JTextField) Gui.field(cable.frequencyPanel, "frequencyjTextField")).getText());
		assertEquals("64-QAM", ((JComboBox<?>) Gui.field(cable, "modulationjComboBox")).getSelectedItem());
		assertEquals("6875", ((JTextField) Gui.field(cable, "symbFreqjTextField")).getText());
	}

	/** The CA dialog's handling of one MMI object, on the event thread. */
	static void parse(CA ca, String object) {
		Gui.edt(() -> {
			try {
				LinkRulesTest.call(ca, "parseReturnedData", LinkRulesTest.frame(0x69, hex(object)));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void caDialogParsesMenusEnquiriesAndLongLengths() throws Exception {
		LinkRulesTest.Line line = new LinkRulesTest.Line();
		JFrame frame = LinkRulesTest.frame(line);
		line.unit = LinkRulesTest.unit("sat.txt");
		// The poll's replies change the dialog on the event thread only.
		List<String> offEventThread = new CopyOnWriteArrayList<String>();
		RepaintManager.setCurrentManager(new RepaintManager() {
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
				if (!SwingUtilities.isEventDispatchThread() && SwingUtilities.getWindowAncestor(c) instanceof CA)
					offEventThread.add(c.getClass().getSimpleName());
				super.addDirtyRegion(c, x, y, w, h);
			}
		});
		// Made on the event thread, as the Encryption panel's button does: the lock it takes
		// belongs to that thread.
		CA[] made = new CA[1];
		Gui.edt(() -> {
			made[0] = new CA(frame, null, false, new Point(0, 0), new byte[] { 0x20 });
			made[0].setVisible(true);
		});
		CA ca = made[0];
		Gui.waitFor("menu", Gui.WAIT, () -> ((JLabel) Gui.field(ca, "caFooterjLabel")).getText().equals("  Select")
				&& Gui.all(Gui.field(ca, "caCenterjPanel"), javax.swing.JButton.class).size() == 2);
		assertEquals("  CA menu", ((JLabel) Gui.field(ca, "caTitlejLabel")).getText());
		assertEquals("  Main", ((JLabel) Gui.field(ca, "caSubtitlejLabel")).getText());
		assertEquals("[]", offEventThread.toString());

		// A length field in the long form (81 nn), and a text with a newline control byte.
		parse(ca, "9F 88 07 81 0C 00 FF 4F 6C 64 8A 50 49 4E 3F 20 20");
		assertEquals(255, ca.answerTextLength);
		assertTrue(Gui.labels(ca).contains("Old"), Gui.labels(ca));

		// A subtitle segment after the start of the text, ended by a newline marker, and a footer
		// segment that runs to the end.
		parse(ca, "9F 88 07 12 00 04 4F 6C 64 8F 43 61 72 64 91 50 49 4E 3F 90 46 74");
		assertEquals("  Card", ((JLabel) Gui.field(ca, "caSubtitlejLabel")).getText());
		assertEquals("  Ft", ((JLabel) Gui.field(ca, "caFooterjLabel")).getText());
		assertTrue(Gui.labels(ca).contains("Old\n") && Gui.labels(ca).contains("PIN?"), Gui.labels(ca));
		Gui.click(ca, "EXIT");
		Gui.waitFor("closed", Gui.WAIT, () -> !ca.isShowing());
	}

	@Test
	public void frequencyPanelProgramsTypedOrRolledBackFrequencies() throws Exception {
		LinkRulesTest.Line line = new LinkRulesTest.Line();
		JFrame frame = LinkRulesTest.frame(line);
		line.unit = LinkRulesTest.unit("sat.txt");
		FrequencyPanel modulator = new FrequencyPanel(frame, "Modulator");
		JTextField field = Gui.field(modulator, "frequencyjTextField");
		Gui.edt(() -> modulator.getSettings(670000));
		assertEquals("670.0", field.getText());

		// A comma is a decimal point.
		Gui.edt(() -> field.setText("474,5"));
		Gui.edt(modulator::clickProgramjButton);
		assertEquals(474500, modulator.currentFrequency);
		assertArrayEquals(hex("07 3D 84"), line.unit.value(0x0D, 0x07));

		// Text that is no number is refused with a dialog and the old value comes back.
		Gui.edt(() -> field.setText("abc"));
		javax.swing.SwingUtilities.invokeLater(modulator::clickProgramjButton);
		Gui.answer("Error", "OK");
		Gui.waitFor("old value", 5000, () -> field.getText().equals("474.5"));
		assertEquals(474500, modulator.currentFrequency);

		// A value set from outside (a receiver's roll-back) is shown and used, whatever was typed.
		Gui.edt(() -> field.setText("600"));
		modulator.currentFrequency = 506000;
		Gui.edt(modulator::clickProgramjButton);
		assertEquals("506.0", field.getText());
		assertArrayEquals(hex("07 B8 90"), line.unit.value(0x0D, 0x07));

		// The receivers' panel sends nothing itself.
		FrequencyPanel receiver = new FrequencyPanel(frame, "ETA");
		int logged = DeviceStandIn.log.size();
		Gui.edt(() -> {
			receiver.getSettings(506000);
			((JTextField) Gui.field(receiver, "frequencyjTextField")).setText("474");
			receiver.clickProgramjButton();
		});
		assertEquals(474000, receiver.currentFrequency);
		assertEquals(logged, DeviceStandIn.log.size());
	}
}
