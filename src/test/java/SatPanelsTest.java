import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The satellite receiver with modulator and CA, and the panels laid out beside it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class SatPanelsTest {

	static DeviceStandIn.Unit unit;

	@BeforeAll
	static void connect() throws Exception {
		unit = Program.connectSerial("sat.txt");
		// A clean connect leaves no option pane open.
		assertEquals("", Program.dialogs());
	}


	static String errorLine() {
		return Gui.labels(JFrame.getInstance().getContentPane());
	}

	@Test
	@Order(1)
	public void satelliteReceiverIsProgrammedAndAnOutOfRangeFrequencyRefused() {
		SatReceiver sat = Program.panel(SatReceiver.class);
		JTextField frequency = Gui.field(sat, "transpFreqjTextField");
		JTextField symbolRate = Gui.field(sat, "symbFreqjTextField");
		assertEquals("11278", frequency.getText());
		assertEquals("27500", symbolRate.getText());
		Gui.choose(Gui.field(sat, "lnbLOTypejComboBox"), "Fixed");
		// The type change sets off traffic of its own, which is waited out before the LO value is
		// chosen.
		Program.settled();
		Gui.choose(Gui.field(sat, "lnbLOjComboBox"), "9750");
		Gui.choose(Gui.field(sat, "lnbPowerjComboBox"), "13V/DC");
		Gui.choose(Gui.field(sat, "invSpectrumjComboBox"), "Inverted");
		Gui.edt(() -> {
			frequency.setText("10800");
			symbolRate.setText("22000");
		});
		Gui.click(sat, "Program receiver");
		Program.settled();
		// The chosen LO value, 9750, appears as 97 50 in the stored bytes.
		assertArrayEquals(Program.bytes(0x02, 0x00, 0x97, 0x50, 0x00), unit.value(2, 0x13));
		assertArrayEquals(Program.bytes(0x02, 0x01), unit.value(2, 0x15));
		assertArrayEquals(Program.bytes(0x02), unit.value(2, 0x16));
		byte[] descriptor = unit.value(2, 0x17);
		// 10800 becomes 01 08 00 00 in bytes 2 to 5, and 22000 becomes 02 20 00 in bytes 9 to 11.
		assertArrayEquals(Program.bytes(0x01, 0x08, 0x00, 0x00), java.util.Arrays.copyOfRange(descriptor, 2, 6));
		assertArrayEquals(Program.bytes(0x02, 0x20, 0x00), java.util.Arrays.copyOfRange(descriptor, 9, 12));

		Gui.edt(() -> frequency.setText("9000"));
		Gui.click(sat, "Program receiver");
		Program.settled();
		// 9000 is out of range: the message shows and the descriptor stays as written above.
		assertTrue(errorLine().contains("Transponder frequency is out of range."), errorLine());
		assertArrayEquals(descriptor, unit.value(2, 0x17));
	}

	@Test
	@Order(2)
	public void decoderListsServicesAndTakesServiceAndLanguages() {
		Decoder decoder = Program.panel(Decoder.class);
		JComboBox<?> services = Gui.field(decoder, "servicejComboBox");
		// The service list fills after the panel shows, so the test waits for an entry before
		// checking the list.
		Gui.waitFor("services", Gui.WAIT, () -> Gui.items(services).toString().contains("SVT2"));
		assertTrue(Gui.items(services).toString().contains("P1"), Gui.items(services).toString());
		Gui.choose(services, "SVT2");
		Program.settled();
		// Choosing SVT2 stores 01 02 under 3/0xA1 and the name itself under 3/0xA2.
		assertArrayEquals(Program.bytes(0x01, 0x02), unit.value(3, 0xA1));
		assertEquals("SVT2", Program.text(unit.value(3, 0xA2)));

		JComboBox<?> audio = Gui.field(decoder, "audiojComboBox");
		Gui.choose(audio, "Swedish (swe)");
		Program.settled();
		// A language is stored as its three-letter code in ISO-8859-1.
		assertEquals("swe", Program.text(unit.value(4, 0x04)));

		Gui.choose(Gui.field(decoder, "textjComboBox"), "Other...");
		// Other... opens a Language window whose combo box offers further languages.
		Window chooser = Gui.window("Language");
		JComboBox<?> languages = Gui.find(chooser, JComboBox.class, c -> true);
		Gui.choose(languages, "German (ger)");
		Gui.click(chooser, "OK");
		Program.settled();
		assertEquals("ger", Program.text(unit.value(7, 0x04)));

		Gui.choose(Gui.field(decoder, "textTypejComboBox"), "Teletext");
		Gui.choose(Gui.field(decoder, "textDecodingjComboBox"), "Latin 2");
		Program.settled();
		assertArrayEquals(Program.bytes(2), unit.value(7, 0x25));
		// Teletext and Latin 2 are each stored as the single byte 2.
		assertArrayEquals(Program.bytes(2), unit.value(6, 0x04));
	}

	@Test
	@Order(3)
	public void audioVideoSettingsAreWritten() {
		AudioVideo av = Program.panel(AudioVideo.class);
		JComboBox<?> system = Gui.field(av, "videoSystemjComboBox");
		// The video system box shows what the unit reported on connect.
		assertEquals("PAL 625", system.getSelectedItem());
		Gui.choose(Gui.field(av, "videoFormatjComboBox"), "Letterbox");
		Gui.choose(Gui.field(av, "videoWSSjComboBox"), "16:9");
		Gui.choose(Gui.field(av, "subtitleWSSjComboBox"), "In image");
		Gui.choose(Gui.field(av, "stereoModejComboBox"), "Mono");
		Gui.choose(Gui.field(av, "volumejComboBox"), "-3");
		Program.settled();
		assertArrayEquals(Program.bytes(2), unit.value(5, 0x13));
		assertArrayEquals(Program.bytes(4), unit.value(0x11, 0x34));
		assertArrayEquals(Program.bytes(2), unit.value(0x11, 0x35));
		assertArrayEquals(Program.bytes(1), unit.value(4, 0x11));
		// -3 is written as the signed byte 0xFD.
		assertArrayEquals(Program.bytes(-3), unit.value(4, 0x05));
	}

	@Test
	@Order(4)
	public void caMenuSessionAndAWrongLengthAnswer() {
		Encryption encryption = Program.panel(Encryption.class);
		Gui.choose(Gui.field(encryption, "embeddedSystemjComboBox"), "Conax");
		Program.settled();
		// Conax is stored as 0 under 8/0x6B.
		assertArrayEquals(Program.bytes(0), unit.value(8, 0x6B));
		Gui.click(encryption, "CA Module");
		Gui.waitFor("CA dialog", Gui.WAIT, () -> Program.showing(CA.class) != null);
		Window ca = Program.showing(CA.class);
		// The dialog opens before its menu arrives, so the test waits for the menu title among its
		// labels.
		Gui.waitFor("menu", Gui.WAIT, () -> Gui.labels(ca).contains("CA menu"));
		// The menu item's text is matched with its two leading spaces.
		Gui.click(ca, "  Status");
		Window dialog = ca;
		Gui.waitFor("enquiry", Gui.WAIT, () -> Gui.labels(dialog).contains("Enter PIN"));
		Gui.edt(() -> ((CA) dialog).enquiryjTextField.setText("123"));
		Gui.click(ca, "OK");
		// Three digits are refused with an Incorrect input pane, and the dialog stays open for
		// another try.
		Gui.answer("Incorrect input", "OK");
		Gui.edt(() -> ((CA) dialog).enquiryjTextField.setText("1234"));
		Gui.click(ca, "OK");
		// The answer is polled until it is six bytes long: 05 01, then the four PIN characters.
		Gui.waitFor("answer at the unit", Gui.WAIT, () -> unit.value(8, 0x69, Program.bytes(0x9F, 0x88, 0x08)).length == 6);
		assertArrayEquals(Program.bytes(0x05, 0x01, '1', '2', '3', '4'), unit.value(8, 0x69, Program.bytes(0x9F, 0x88, 0x08)));
		// The unit closes the session after the answer, and the dialog closes with it.
		Gui.waitFor("CA dialog closed", Gui.WAIT, () -> !dialog.isShowing());
		Program.settled();
		assertTrue(DeviceStandIn.log.toString().contains("08 6A"));

		// An embedded-system value past the two choices is refused with its message.
		unit.value(8, 0x6B)[0] = 2;
		// Reselecting the current port makes the program read the whole unit again, now with the
		// value 2.
		Program.switchPort(Program.panel(SystemIO.class), JFrame.getInstance().serialCommunication.portName, () -> true);
		Gui.answer("Communication Error!", "OK");
		Program.settled();
		// The box then shows no choice.
		assertEquals("", Gui.<JComboBox<?>>field(encryption, "embeddedSystemjComboBox").getSelectedItem());
	}

	@Test
	@Order(5)
	public void modulatorFrequencyIsProgrammedAndOutOfRangeRefused() {
		FrequencyPanel modulator = JFrame.getInstance().modulator;
		JTextField frequency = Gui.field(modulator, "frequencyjTextField");
		// The starting frequency shown on connect.
		assertEquals("670.0", frequency.getText());
		Gui.choose(Gui.field(modulator, "channeljComboBox"), "E21");
		// Choosing channel E21 fills the field with its frequency, 471.25; the test allows up to
		// five seconds for that.
		Gui.waitFor("channel frequency", 5000, () -> frequency.getText().equals("471.25"));
		Gui.click(modulator, "Program");
		Program.settled();
		// 0x0730D2 is 471250, the field's 471.25 times 1000.
		assertArrayEquals(Program.bytes(0x07, 0x30, 0xD2), unit.value(0x0D, 0x07));

		Gui.edt(() -> frequency.setText("900"));
		Gui.click(modulator, "Program");
		// 900 gives an Error pane, and afterwards both the unit and the field hold 471.25 again.
		Gui.answer("Error", "OK");
		Program.settled();
		assertArrayEquals(Program.bytes(0x07, 0x30, 0xD2), unit.value(0x0D, 0x07));
		assertEquals("471.25", frequency.getText());
	}

	@Test
	@Order(6)
	public void systemSettingsAreWritten() {
		SystemIO systemIO = Program.panel(SystemIO.class);
		assertEquals("Sweden", ((JComboBox<?>) Gui.field(systemIO, "countryjComboBox")).getSelectedItem());
		Gui.choose(Gui.field(systemIO, "countryjComboBox"), "Finland");
		Gui.choose(Gui.field(systemIO, "languagejComboBox"), "German");
		Gui.choose(Gui.field(systemIO, "timezonejComboBox"), "EST");
		Program.settled();
		// Finland is stored as FI, German as deu, and EST as FE D4, which as a signed 16-bit
		// number is -300, minus five hours in minutes.
		assertEquals("FI", Program.text(unit.value(1, 3)));
		assertEquals("deu", Program.text(unit.value(1, 4)));
		assertArrayEquals(Program.bytes(0xFE, 0xD4), unit.value(0x0C, 0x39));
	}
}
