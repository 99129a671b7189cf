import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The second branding: its window, and its unit reached through the EMU. */
public class TriaxTest {

	@Test
	public void secondBrandingStartsAndTakesItsUnit() throws Exception {
		Program.emu("triax.txt");
		Program.serialPorts();
		Program.start("triax");
		StartupJDialog startup = Program.startup();
		assertEquals("Vendor B Controller Software", JFrame.getInstance().getTitle());
		assertTrue(Gui.items(startup.startupSerialPortjComboBox).contains("EMU"));
		Program.pickEmu("admin");
		// The unit has no name in the scan: detectDevice knows no 41xx family.
		assertEquals("", startup.startupEMUjComboBox.getItemAt(0).toString());
		JFrame frame = Program.ok();
		assertEquals("", Program.dialogs());
		assertTrue(frame.enableSatReceiver);
		SatReceiver receiver = Gui.find(frame, SatReceiver.class, c -> c.isShowing());
		assertTrue(Gui.find(receiver, javax.swing.JTextField.class, f -> f.getText().equals("11278")).isEnabled());
		assertEquals(0x410A, frame.hardwareVersion);
	}
}
