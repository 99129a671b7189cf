import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The serial path, in the order a user meets it: start, connect,
 * identify, refresh, switch unit, firmware. One program for the whole class.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class SerialJobsTest {

	/**
	 * Port names in serialPorts order; empty has no unit behind it.
	 */
	static String cable, eva, e200, empty, tx, eva1x0;

	@BeforeAll
	static void start() throws Exception {
		String[] ports = Program.serialPorts("cable.txt", "eva201.txt", "e200.txt", null, "tx100.txt", "eva1x0.txt");
		cable = ports[0];
		eva = ports[1];
		e200 = ports[2];
		empty = ports[3];
		tx = ports[4];
		eva1x0 = ports[5];
		// Started once here; the first test finds the startup dialog the program blocks on.
		Program.start();
	}


	/**
	 * The showing component of the type in the main window.
	 */
	static <T extends java.awt.Component> T in(Class<T> type) {
		return Gui.find(JFrame.getInstance(), type, c -> c.isShowing());
	}

	@SuppressWarnings("unchecked")
	static JComboBox<Object> portBox(java.awt.Container panel) {
		return Gui.find(panel, JComboBox.class, box -> Gui.items(box).contains("EMU"));
	}

	@Test
	@Order(1)
	public void startShowsWindowAndPortsAndOkWithoutPortKeepsDialog() {
		StartupJDialog startup = Program.startup();
		assertTrue(JFrame.getInstance().isShowing());
		// The default branding's title, since start got no argument.
		assertEquals("Vendor A E-series Controller Software", JFrame.getInstance().getTitle());
		JComboBox<?> ports = startup.startupSerialPortjComboBox;
		List<Object> items = Gui.items(ports);
		assertTrue(items.containsAll(Arrays.asList(cable, eva, e200, empty, "EMU")), items.toString());
		Gui.click(startup, "OK");
		// OK with no port picked does nothing: a second later the dialog is still up.
		Gui.sleep(1000);
		assertTrue(startup.isShowing());
	}

	@Test
	@Order(2)
	public void wrongPortIsRefusedThenAnIncompatibleUnitThenTheRightOneConnects() throws Exception {
		StartupJDialog startup = Program.pickPort(empty);
		// The port with no unit never answers, and the dialog reports that in its labels.
		Gui.waitFor("error", Gui.WAIT, () -> Gui.labels(startup).contains("Communication broken or wrong port chosen"));
		Program.pickPort(e200);
		Gui.click(Program.startup(), "OK");
		// The e200 unit is reached but refused on OK as incompatible.
		Gui.answer("Compatibility error", "OK");
		// The startup dialog comes again.
		Gui.waitFor("new startup dialog", Gui.WAIT, () -> Program.showing(StartupJDialog.class) != null && Program.showing(StartupJDialog.class) != startup);
		// The cable unit answers only its loader at first: NOT Connected, and an upload from the
		// startup dialog reconnects once the unit answers its ping again.
		DeviceStandIn.Unit unit = Program.unit(cable);
		// The removed list is kept so it can be put back while the upload runs.
		java.util.List<DeviceStandIn.Entry> ping = unit.entries.remove(0x0001);
		Program.pickPort(cable);
		Gui.waitFor("NOT Connected", Gui.WAIT, () -> Gui.labels(Program.startup()).contains("NOT Connected"));
		Gui.click(Program.startup(), "Firmware");
		choose(rom(1500, true));
		Gui.answer("Start firmware loading", "OK");
		// Putting the ping back between the start and success panes lets the program reconnect at
		// the end of the upload.
		synchronized (unit) {
			unit.entries.put(0x0001, ping);
		}
		Gui.answer("Firmware successfully loaded", "OK");
		JFrame frame = Program.ok();
		assertEquals("", Program.dialogs());
		CabReceiver receiver = in(CabReceiver.class);
		// The cable receiver's frequency field, found by its text 362.0, is enabled once
		// connected.
		assertTrue(Gui.find(receiver, JTextField.class, f -> f.getText().equals("362.0")).isEnabled());
		assertTrue(Gui.labels(in(SystemIO.class)).contains("ECA-100"));
		assertTrue(frame.enableCabReceiver);
	}

	@Test
	@Order(3)
	public void infoButtonShowsTheUnit() {
		SystemIO systemIO = in(SystemIO.class);
		JButton info = Gui.find(systemIO, JButton.class, b -> b.getIcon() != null && b.getText().isEmpty());
		// Posted to the event thread rather than clicked here, so this thread stays free to find
		// the modal About window.
		javax.swing.SwingUtilities.invokeLater(info::doClick);
		java.awt.Window about = Gui.window("About");
		String text = Program.dialogs();
		// These checks read the titles and messages of the showing option panes.
		assertTrue(text.contains("000000000001E240"), text);
		assertTrue(text.contains("5.1.20"), text);
		assertTrue(text.contains("1 days 1 hours 0 min and 0 sec"), text);
		assertTrue(text.contains("AUDIO: 2 channel MPEG-2") && text.contains("sampled at 48 kHz"), text);
		Gui.click(about, "OK");
	}

	@Test
	@Order(4)
	public void backgroundRefreshShowsNewEbNo() {
		CabReceiver receiver = in(CabReceiver.class);
		// Starts from the values the unit gives at first: 10.5 and a level containing -45.
		Gui.waitFor("Eb/No and level", 10000, () -> receiver.ebnojLabel.getText().equals("10.5")
				&& receiver.inputLevelValuejLabel.getText().contains("-45"));
		Program.unit(cable).value(2, 0x19)[0] = 0x30; // 0x3004 = 12292 -> 12.2 dB
		Gui.waitFor("new Eb/No", 10000, () -> receiver.ebnojLabel.getText().equals("12.2"));
	}

	@Test
	@Order(5)
	public void switchingPortRelaysTheWindowForTheNewUnit() {
		// The TX-100 is laid out once its hardware version 0xE000 is set.
		Program.switchPort(in(SystemIO.class), tx, () -> JFrame.getInstance().hardwareVersion == 0xE000);
		Gui.select(portBox(in(SystemIO.class)), eva);
		// The EVA layout replaces SystemIO with LightSystemIO and holds exactly one EVA panel.
		Gui.waitFor("EVA layout", Gui.WAIT, () -> JFrame.getInstance().enableEVA && Gui.all(JFrame.getInstance(), EVA.class).size() == 1);
		Program.settled();
		assertTrue(Gui.labels(in(LightSystemIO.class)).contains("EVA-201"));
		assertTrue(Gui.all(JFrame.getInstance(), SystemIO.class).isEmpty());
		// The TX-100's modulator sat on the content pane; the EVA layout has none.
		assertTrue(!JFrame.getInstance().modulator.isShowing());
		// From an EVA-201 with FM to an EVA-1x0: a fresh layout with the EVA panel alone.
		Program.switchPort(in(LightSystemIO.class), eva1x0, () -> JFrame.getInstance().evaVersion == 100);
		assertTrue(Gui.all(JFrame.getInstance(), FMPanel.class).isEmpty());
		assertEquals("", Program.dialogs());
		Gui.select(portBox(in(LightSystemIO.class)), cable);
		// Back on the cable unit, the SystemIO panel returns.
		Gui.waitFor("cable layout", Gui.WAIT, () -> JFrame.getInstance().enableCabReceiver && !Gui.all(JFrame.getInstance(), SystemIO.class).isEmpty());
		Program.settled();
		assertEquals("", Program.dialogs());
	}

	/** An old-format .rom for family 05: header word, size, CRC of the payload, device CRC. */
	static File rom(int payloadLength, boolean goodCrc) throws Exception {
		// Sixteen header bytes, then the payload, whose byte i is 7i+3 cut to eight bits, e.g. 3,
		// 10, 17.
		byte[] file = new byte[16 + payloadLength];
		for (int i = 0; i < payloadLength; i++)
			file[16 + i] = (byte) (7 * i + 3);
		file[2] = 0x05;
		file[3] = 0x01;
		Util.encode(payloadLength, file, 4, 4);
		// With goodCrc false, 1 is added to the payload's CRC, so the stored value no longer
		// matches it.
		Util.encode(DeviceStandIn.crc32mpeg2(Arrays.copyOfRange(file, 16, file.length), payloadLength) + (goodCrc ? 0 : 1), file, 8, 4);
		Util.encode(0xDEADBEEF, file, 12, 4);
		return write(file);
	}

	/** A new-format .rom: ID A2 B1, product code, module 1, OEM 0, header CRC8, payload size. */
	static byte[] newFormat(int product, int payloadLength) {
		byte[] file = new byte[16 + payloadLength];
		file[0] = (byte) 0xA2;
		file[1] = (byte) 0xB1;
		// The twelve-bit product spans byte 2 and the high half of byte 3, with module 1 in the
		// low half: 0x002 gives 00 21, and 0x003 gives 00 31.
		file[2] = (byte) (product >> 4);
		file[3] = (byte) ((product << 4) | 1);
		Util.encode(payloadLength, file, 8, 4);
		// The CRC8 covers bytes 0 to 6 and is stored in byte 7; bytes 4 to 6 stay zero.
		file[7] = (byte) new CRC8().calc(file, 7);
		return file;
	}

	static File write(byte[] file) throws Exception {
		// Each call makes a new temp file.
		File rom = File.createTempFile("firmware", ".rom");
		try (FileOutputStream out = new FileOutputStream(rom)) {
			out.write(file);
		}
		return rom;
	}

	static void choose(File file) {
		// Waits for the Load window, then sets and approves the file on the event thread, as a
		// user's pick would.
		java.awt.Window chooser = Gui.window("Load");
		JFileChooser fc = Gui.find(chooser, JFileChooser.class, c -> true);
		Gui.edt(() -> {
			fc.setSelectedFile(file);
			fc.approveSelection();
		});
	}

	@Test
	@Order(6)
	public void firmwareUploadSendsTheFileAndABadCrcIsRefused() throws Exception {
		Gui.click(in(SystemIO.class), "Firmware");
		// A payload CRC off by one is refused before any upload.
		choose(rom(1500, false));
		Gui.answer("Bad .rom file", "OK");
		Program.settled();

		// Lines logged before this count belong to earlier steps; only later ones are scanned.
		int logged = DeviceStandIn.log.size();
		File good = rom(1500, true);
		Gui.click(in(SystemIO.class), "Firmware");
		choose(good);
		Gui.answer("Start firmware loading", "OK");
		Gui.answer("Firmware successfully loaded", "OK");
		Program.settled();
		byte[] sent = new byte[0];
		// Joins, in log order, the chunks of every 0F 1E frame the program sent; together they
		// must equal the 1500 payload bytes.
		for (String line : DeviceStandIn.log.subList(logged, DeviceStandIn.log.size()))
			if (line.contains("<- 1B") && line.contains(" 0F 1E "))
				sent = concat(sent, DeviceStandIn.parseHex(line.substring(line.indexOf("<- ") + 3)));
		byte[] expected = Arrays.copyOfRange(java.nio.file.Files.readAllBytes(good.toPath()), 16, 16 + 1500);
		assertArrayEquals(expected, sent);
		// The program is still on the cable layout afterwards.
		assertTrue(JFrame.getInstance().enableCabReceiver);
	}

	/** An upload fails when the unit leaves its last chunk unanswered, and CANCEL stops it. */
	@Test
	@Order(8)
	public void firmwareUploadFailsOnAnUnansweredChunkAndStopsOnCancel() throws Exception {
		DeviceStandIn.Unit unit = Program.unit(cable);
		List<DeviceStandIn.Entry> chunk;
		synchronized (unit) {
			// Without the 0x0F1E entries the unit answers no chunk, which ends the upload with a
			// Communication error.
			chunk = unit.entries.remove(0x0F1E);
		}
		Gui.click(in(SystemIO.class), "Firmware");
		choose(rom(500, true));
		Gui.answer("Start firmware loading", "OK");
		Gui.answer("Communication error", "OK");
		synchronized (unit) {
			unit.entries.put(0x0F1E, chunk);
		}
		// Reselecting the cable port reconnects, and the test waits until Firmware is enabled
		// again.
		Program.switchPort(in(SystemIO.class), cable, () -> Gui.button(in(SystemIO.class), "Firmware").isEnabled());

		int logged = DeviceStandIn.log.size();
		int chunks = 500;
		Gui.click(in(SystemIO.class), "Firmware");
		// 612 * 500 = 306000 payload bytes, which is 500 chunks of 612 each.
		choose(rom(612 * chunks, true));
		Gui.answer("Start firmware loading", "OK");
		Gui.waitFor("upload", Gui.WAIT, () -> chunksSent(logged) > 5);
		// CANCEL on the progress pane stops the upload, which then reports a Communication error;
		// fewer than 500 chunks have gone out.
		Gui.answer("Loading firmware", "CANCEL");
		Gui.answer("Communication error", "OK");
		assertTrue(chunksSent(logged) < chunks);
	}

	static long chunksSent(int logged) {
		List<String> log = new java.util.ArrayList<String>(DeviceStandIn.log);
		return log.subList(logged, log.size()).stream().filter(line -> line.contains("<- 1B") && line.contains(" 0F 1E ")).count();
	}

	/** a followed by a data frame's chunk: after the header and position, before the CRC. */
	static byte[] concat(byte[] a, byte[] frame) {
		// A frame of 628 bytes, for example, yields a chunk of 612.
		byte[] chunk = Arrays.copyOfRange(frame, 12, frame.length - 4);
		byte[] all = Arrays.copyOf(a, a.length + chunk.length);
		System.arraycopy(chunk, 0, all, a.length, chunk.length);
		return all;
	}

	/** The header checks' refusals, each with its message; nothing is sent to the loader. */
	@Test
	@Order(7)
	public void firmwareHeaderRefusals() throws Exception {
		byte[] wrongSize = java.nio.file.Files.readAllBytes(rom(100, true).toPath());
		// The size field says 99 while 100 payload bytes follow.
		Util.encode(99, wrongSize, 4, 4);
		byte[] wrongFamily = java.nio.file.Files.readAllBytes(rom(100, true).toPath());
		// Family byte 09, where the files accepted above carry 05.
		wrongFamily[2] = 0x09;
		byte[] newFormat = newFormat(0x002, 100);
		byte[] badCrc8 = newFormat.clone();
		// Flipping one bit of byte 7 breaks the header CRC8.
		badCrc8[7] ^= 1;
		Object[][] cases = { { wrongSize, "Bad .rom file" }, { wrongFamily, "Wrong file chosen" },
				{ badCrc8, "Bad .rom file" }, { newFormat, "Wrong file chosen" } };
		int logged = DeviceStandIn.log.size();
		for (Object[] c : cases) {
			Gui.click(in(SystemIO.class), "Firmware");
			choose(write((byte[]) c[0]));
			Gui.answer((String) c[1], "OK");
			Program.settled();
		}
		// No log line since the count holds 0F 1A.
		assertTrue(!DeviceStandIn.log.subList(logged, DeviceStandIn.log.size()).toString().contains(" 0F 1A "));
	}
}
