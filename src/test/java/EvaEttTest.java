import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** EVA-201 with FM, EVA-210, EVA-1x0 on the serial line, and the ETT. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class EvaEttTest {

	/**
	 * Filled in the order the unit files are passed to serialPorts, so each index matches one
	 * file.
	 */
	static String eva201, eva210, eva1x0, ett;

	@BeforeAll
	static void connect() throws Exception {
		String[] ports = Program.serialPorts("eva201.txt", "eva210.txt", "eva1x0.txt", "ett.txt");
		eva201 = ports[0];
		eva210 = ports[1];
		eva1x0 = ports[2];
		ett = ports[3];
		// The first two tests assume the EVA-201 port is picked and confirmed here.
		Program.start();
		Program.pickPort(eva201);
		Program.ok();
	}



	/**
	 * Both the pick and the click are queued on the event thread, in that order, so the channel is
	 * selected before Program runs; settled is what holds the checks back until the writes end.
	 */
	static void programChannel(FrequencyPanel panel, String channel) {
		Gui.choose(Gui.field(panel, "channeljComboBox"), channel);
		Gui.click(panel, "Program");
		Program.settled();
	}

	@Test
	@Order(1)
	public void eva2x0SettingsAndChannelAreWritten() {
		EVA eva = Program.panel(EVA.class);
		assertEquals("471.25", ((JTextField) Gui.field(eva.frequencyPanel, "frequencyjTextField")).getText());
		Gui.press(eva, "systemIjRadioButton");
		Gui.press(eva, "picToSndRatio16dBjRadioButton");
		Gui.press(eva, "testPatternjCheckBox");
		Gui.choose(Gui.field(eva, "outputLeveljComboBox"), "-10");
		Gui.choose(Gui.field(eva, "whiteClipjComboBox"), "On");
		// Lets the settings writes finish before the channel is programmed, so the two do not
		// interleave.
		Program.settled();
		programChannel(eva.frequencyPanel, "E22");
		DeviceStandIn.Unit unit = Program.unit(eva201);
		assertArrayEquals(Program.bytes(2), unit.value(0x0D, 0x03));
		assertArrayEquals(Program.bytes(1), unit.value(0x0D, 0x10));
		assertArrayEquals(Program.bytes(1), unit.value(0x0D, 0x14));
		assertArrayEquals(Program.bytes(0, 10), unit.value(0x0D, 0x05));
		assertArrayEquals(Program.bytes(1), unit.value(0x0D, 0x21));
		// The three bytes after the channel number read as 0x075012 = 479250, the E22 value the
		// EVA-1x0 test also uses.
		assertArrayEquals(Program.bytes(22, 0x07, 0x50, 0x12), unit.value(0x0D, 0x07));
		// An empty result means no dialog came up during the clicks.
		assertEquals("", Program.dialogs());
	}

	@Test
	@Order(2)
	public void fmRadioParametersAreSet() {
		FMPanel fm = Program.panel(FMPanel.class);
		JTextField frequency = Gui.field(fm, "freqTextField");
		assertEquals("98.5", frequency.getText());
		// A comma is typed as the decimal separator.
		Gui.edt(() -> frequency.setText("101,5"));
		Gui.press(fm, "videoSyncCheckBox");
		Gui.click(fm, "Set radio parameters");
		Program.settled();
		assertArrayEquals(Program.bytes(0x93 | 0x40, 0x01, 0x8C, 0x7C), Program.unit(eva201).value(2, 7));
	}

	@Test
	@Order(3)
	public void eva210NicamIsSwitched() {
		// The switch is handed a condition that holds only once the window object reports version
		// 210.
		Program.switchPort(Program.panel(LightSystemIO.class), eva210, () -> JFrame.getInstance().evaVersion == 210);
		assertEquals(210, JFrame.getInstance().evaVersion);
		EVA eva = Program.panel(EVA.class);
		assertTrue(((AbstractButton) Gui.field(eva, "nicamOnOffjCheckBox")).isSelected());
		Gui.press(eva, "nicamOnOffjCheckBox");
		Program.settled();
		assertArrayEquals(Program.bytes(1), Program.unit(eva210).value(0x0D, 0x11));
	}

	@Test
	@Order(4)
	public void eva1x0RegistersAreReadAndWritten() {
		Program.switchPort(Program.panel(LightSystemIO.class), eva1x0, () -> JFrame.getInstance().evaVersion == 100);
		assertEquals(100, JFrame.getInstance().evaVersion);
		EVA eva = Program.panel(EVA.class);
		assertTrue(((AbstractButton) Gui.field(eva, "systemBGHjRadioButton")).isSelected());
		assertEquals("471.25", ((JTextField) Gui.field(eva.frequencyPanel, "frequencyjTextField")).getText());
		// This unit is checked through single registers rather than through command values.
		DeviceStandIn.Unit unit = Program.unit(eva1x0);
		Gui.press(eva, "systemIjRadioButton");
		Program.settled();
		assertEquals(0x10, unit.register(0x09));
		Gui.press(eva, "testPatternjCheckBox");
		Program.settled();
		assertEquals(0x40, unit.register(0x0A));
		programChannel(eva.frequencyPanel, "E22");
		// Channel 22 shifted left one place gives 44.
		assertEquals(22 << 1, unit.register(0x10));
		// (479250 + 1220500) / 125 = 13598 = 0x351E, so register 0x11 must hold 0x35 and register
		// 0x12 must hold 0x1E.
		assertEquals((479250 + 1220500) / 125, unit.register(0x11) << 8 | unit.register(0x12));

		// Clearing the register in the unit itself, then reading, shows that Read Settings takes
		// the checkbox state from the unit.
		unit.registers.put(0x0A, 0x00);
		Gui.click(eva, "Read Settings");
		Program.settled();
		assertTrue(!((AbstractButton) Gui.field(eva, "testPatternjCheckBox")).isSelected());
	}

	@Test
	@Order(5)
	public void ettSettingsAndAnOffRasterDvbtWarning() {
		// For the ETT the condition waits until the ETT is enabled and its panel is showing.
		Program.switchPort(Program.panel(LightSystemIO.class), ett, () -> JFrame.getInstance().enableETT && JFrame.getInstance().ett.isShowing());
		ETT panel = Program.panel(ETT.class);
		assertEquals("330.0", ((JTextField) Gui.field(panel.inFrequencyPanel, "frequencyjTextField")).getText());
		// The input level arrives some time after the switch, so this waits up to ten seconds for
		// the label.
		Gui.waitFor("input level", 10000, () -> Gui.labels(panel).contains("-30"));
		Gui.choose(Gui.field(panel, "outputLeveljComboBox"), "-5");
		// The text is set on the event thread before the Program click is queued.
		Gui.edt(() -> ((JTextField) Gui.field(panel.outFrequencyPanel, "frequencyjTextField")).setText("472"));
		Gui.click(panel.outFrequencyPanel, "Program");
		Program.settled();
		DeviceStandIn.Unit unit = Program.unit(ett);
		assertArrayEquals(Program.bytes(5), unit.value(0x0D, 0x05));
		// 0x0733C0 = 472000, the typed 472 times 1000.
		assertArrayEquals(Program.bytes(0x07, 0x33, 0xC0), unit.value(0x0D, 0x07));

		Gui.click(panel, "DVB-C");
		Program.settled();
		assertArrayEquals(Program.bytes(1), unit.value(2, 0x14));
		Gui.click(panel, "DVB-T");
		// Choosing DVB-T raises an Error dialog, which must be answered before the write is
		// checked.
		Gui.answer("Error", "OK");
		Program.settled();
		assertArrayEquals(Program.bytes(2), unit.value(2, 0x14));
	}
}
