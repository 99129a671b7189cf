/*
 * Checks the link and window-object rules without starting the program, through a Line whose two
 * streams take the place of the serial port. Each byte array written is handed to the Line's unit,
 * and the unit's reply is appended to the bytes the link will read next. Reads consume those bytes
 * and time out once none are left. Each test makes its own Line and window object, and frame
 * stores that object in the static mainGUI field, so the most recent one is what getInstance
 * returns. Private fields and methods are reached by reflection through set, get and call.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/**
 * The rules the connection jobs rest on: SerialCommunication's frame checks, detectDevice's names,
 * getDeviceInfo's flags, setErrorMessage's priorities and the settings file's HOST line. The
 * window object is made without JFrame.main and its link talks to a stand-in unit in memory.
 */
public class LinkRulesTest {

	/** Bytes the link will read, and the unit that answers what it writes. */
	static class Line {
		/**
		 * Grows with every reply and is never cleared, so unread bytes from one exchange stay in
		 * front of the next.
		 */
		final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
		int readPos = 0;
		DeviceStandIn.Unit unit;

		final InputStream in = new InputStream() {
			public int read() throws IOException {
				// Copies the whole buffer on each read, so bytes appended after the stream was
				// made are still seen.
				byte[] bytes = incoming.toByteArray();
				// When the bytes run out, the read throws a timeout instead of returning -1, so a
				// missing reply shows up as an exception.
				if (readPos >= bytes.length)
					throw new SocketTimeoutException("timed out");
				return bytes[readPos++] & 0xFF;
			}
		};
		final OutputStream out = new OutputStream() {
			public void write(int b) throws IOException {
				// Single-byte writes reach the unit as one-byte arrays.
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				// With no unit, writes are dropped and the next read times out, which is how the
				// tests model a silent device.
				if (unit != null)
					incoming.write(unit.receive(Arrays.copyOfRange(b, off, off + len), len, "test"));
			}
		};
	}

	/**
	 * getDeclaredField looks only at the object's own class, not at its superclasses.
	 */
	static void set(Object target, String field, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	static Object get(Object target, String field) throws Exception {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(target);
	}

	/** Calls a private method of the program, for the rules that no public member shows alone. */
	static Object call(Object target, String method, Object... args) throws Exception {
		// Takes the first declared method with the name and parameter count, without checking
		// argument types; exceptions thrown inside arrive wrapped in InvocationTargetException.
		for (java.lang.reflect.Method m : target.getClass().getDeclaredMethods())
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		throw new NoSuchMethodException(method);
	}

	/** The window object with a link to the line, as init would make them. */
	static JFrame frame(Line line) throws Exception {
		Constructor<JFrame> constructor = JFrame.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		JFrame frame = constructor.newInstance();
		// The single instance that getInstance hands out, as main sets it.
		Field instance = JFrame.class.getDeclaredField("mainGUI");
		instance.setAccessible(true);
		instance.set(null, frame);
		// Twenty empty emulator device names, with emulation switched on.
		frame.emuDevices = new String[20];
		Arrays.fill(frame.emuDevices, "");
		frame.emu = true;
		// The link is built first and its streams are swapped for the Line's afterwards.
		frame.serialCommunication = new SerialCommunication(frame);
		set(frame.serialCommunication, "inputStream", line.in);
		set(frame.serialCommunication, "outputStream", line.out);
		return frame;
	}

	static DeviceStandIn.Unit unit(String file) throws IOException {
		return new DeviceStandIn.Unit(Program.UNITS + file);
	}

	/**
	 * Lays out a frame as 0x1B, a length of 8 plus the payload in bytes 1 to 3, the command in
	 * byte 7, the payload from byte 8 on, and a CRC-32/MPEG-2 over everything but the last four
	 * bytes, stored in those four. A two-byte payload gives a 14-byte frame with length 10.
	 */
	static byte[] frame(int command, byte... payload) {
		byte[] frame = new byte[12 + payload.length];
		frame[0] = 0x1B;
		Util.encode(8 + payload.length, frame, 1, 3);
		frame[7] = (byte) command;
		System.arraycopy(payload, 0, frame, 8, payload.length);
		Util.encode(DeviceStandIn.crc32mpeg2(frame, frame.length - 4), frame, frame.length - 4, 4);
		return frame;
	}

	@Test
	public void replyFramesAreCheckedAndOtherCommandsSkipped() throws Exception {
		Line line = new Line();
		SerialCommunication link = frame(line).serialCommunication;
		byte[] good = frame(2, (byte) 5, (byte) 5);
		byte[] bad = good.clone();
		// Flipping one payload bit breaks the CRC, so the read yields an empty array.
		bad[9] ^= 1;
		line.incoming.write(bad);
		assertEquals(0, link.read_data().length);

		// Junk bytes and a frame with another command come before the good frame; read_data(2)
		// must pass over both and return the good frame.
		line.incoming.write(new byte[] { 0x00, 0x7F });
		line.incoming.write(frame(3, (byte) 0x05, (byte) 2));
		line.incoming.write(good);
		assertArrayEquals(good, link.read_data((byte) 2));

		// A header with no body, after which the line runs dry.
		line.incoming.write(new byte[] { 0x1B, 0, 0, 5, 0, 0, 0, 2 });
		assertEquals(0, link.read_data().length);

		// A line that ends mid-frame.
		set(link, "inputStream", new ByteArrayInputStream(Arrays.copyOf(good, 10)));
		assertEquals(0, link.read_data().length);
	}

	@Test
	public void detectDeviceNamesEachFamily() throws Exception {
		Line line = new Line();
		JFrame frame = frame(line);
		line.unit = unit("e200.txt");
		// The loop writes each hardware version into this array and expects detectDevice to report
		// it by name.
		byte[] hw = line.unit.value(0, 2);
		Object[][] names = { { 0x0105, "ESA-100" }, { 0x0115, "ESA-110" }, { 0x0125, "ESA-111" }, { 0x0130, "ECA-100" },
				{ 0x0505, "ECA-100" }, { 0x0905, "ETA-100" }, { 0x1105, "EFTA1-T" }, { 0x1115, "EFTA1-T2" },
				{ 0x1125, "E-200" }, { 0x2100, "E-200" }, { 0x2905, "EFM-100" }, { 0x3102, "EVA-200" },
				{ 0x3104, "EVA-201" }, { 0x3108, "EVA-210" }, { 0x310C, "EVA-211" }, { 0x3505, "ETT-100" },
				{ 0x3700, "ETC-100" }, { 0x3905, "ESC-100" }, { 0x3925, "ESC-200" }, { 0x3930, "TX-100" },
				{ 0xE000, "TX-100" }, { 0x3A00, "Multibox Professional" }, { 0x410A, "" } };
		for (Object[] name : names) {
			Util.encode((Integer) name[0], hw, 0, 2);
			// Set again for each case, since a failed detection clears it.
			frame.serialCommunication.connectionOK = true;
			assertEquals(name[1], frame.serialCommunication.detectDevice(1, false), Integer.toHexString((Integer) name[0]));
			assertEquals(hw[0], frame.destination);
		}
		line.unit = null;
		frame.serialCommunication.connectionOK = true;
		// With no unit, the name comes back empty and the connection is marked as down.
		assertEquals("", frame.serialCommunication.detectDevice(1, false));
		assertFalse(frame.serialCommunication.connectionOK);
	}

	@Test
	public void deviceInfoSetsTheFlagsOfEachFamily() throws Exception {
		Line line = new Line();
		JFrame frame = frame(line);
		line.unit = unit("sat.txt");
		// With the same unit, the first call returns 2 and sets the flags, and a repeated call
		// returns 0.
		assertEquals(2, frame.getDeviceInfo());
		assertTrue(frame.enableSatReceiver && (Boolean) get(frame, "enableCA") && (Boolean) get(frame, "enableModulator"));
		assertEquals(0, frame.getDeviceInfo());
		assertEquals(0x0115, frame.hardwareVersion);
		assertEquals(0x1400, frame.firmwareVersion);
		assertEquals("123456", frame.serialNumber.toString());

		// A serial number starting "022" means no modulator.
		line.unit.value(1, 2)[0] = 0x02;
		line.unit.value(1, 2)[1] = 0x2F;
		assertEquals(2, frame.getDeviceInfo());
		assertFalse((Boolean) get(frame, "enableModulator"));

		line.unit = unit("esc200.txt");
		frame.getDeviceInfo();
		assertTrue(frame.enableSatReceiver && frame.enableQAMModulator && frame.enableLightSystemIO);
		assertFalse((Boolean) get(frame, "enableCA"));
		assertEquals(200, frame.escVersion);

		line.unit = unit("eva210.txt");
		frame.getDeviceInfo();
		assertTrue(frame.enableEVA && !(Boolean) get(frame, "enableFM") && !frame.enableSatReceiver);
		assertEquals(210, frame.evaVersion);

		line.unit = unit("tx100.txt");
		frame.getDeviceInfo();
		assertTrue((Boolean) get(frame, "enableMessage") && (Boolean) get(frame, "disableDecoder") && (Boolean) get(frame, "enableModulator"));
		// Cast to byte because 0xE0 is out of the signed byte range.
		assertEquals((byte) 0xE0, frame.destination);

		line.unit = unit("eva1x0.txt");
		// The EVA-1x0 unit gives 3 on the first call and 4 on the next.
		assertEquals(3, frame.getDeviceInfo());
		assertEquals(100, frame.evaVersion);
		assertEquals(4, frame.getDeviceInfo());

		line.unit = null;
		frame.enableEVA = false;
		assertEquals(1, frame.getDeviceInfo());
	}

	@Test
	public void aTickDuringASlowPollLeavesItRunningSoStopTimerWaitsForIt() throws Exception {
		JFrame frame = frame(new Line());
		frame.serialCommunication.connectionOK = true;
		BackgroundThread background = BackgroundThread.getInstance();
		set(background, "stopped", false);
		// The timer's listener is called directly from the test thread, not by the timer.
		java.awt.event.ActionListener tick = background.getTimer().getActionListeners()[0];
		Thread stop = new Thread(background::stopTimer);
		// The poll waits for the link, as it does on slow serial reads, while the next tick comes.
		synchronized (frame.serialCommunication) {
			tick.actionPerformed(null);
			Gui.sleep(500);
			tick.actionPerformed(null);
			Gui.sleep(500);
			stop.start();
			stop.join(500);
			assertTrue(stop.isAlive());
		}
		// Once the lock is released, the polls and then the stop finish within ten seconds.
		stop.join(10000);
		assertFalse(stop.isAlive());
	}

	@Test
	public void errorMessagesKeepTheMostUrgent() throws Exception {
		JFrame frame = frame(new Line());
		JLabel label = new JLabel();
		set(frame, "errorMessagesjLabel", label);
		// A lower number is more urgent: 81 cannot replace 21, but 15 can.
		frame.setErrorMessage("first", 21);
		assertEquals("first", label.getText());
		frame.setErrorMessage("less urgent", 81);
		assertEquals("first", label.getText());
		frame.setErrorMessage("more urgent", 15);
		assertEquals("more urgent", label.getText());
		// A multiple of ten just above clears the label and frees it.
		frame.setErrorMessage("", 10);
		assertEquals("", label.getText());
		frame.setErrorMessage("any", 81);
		assertEquals("any", label.getText());
		// A multiple of ten further away does not clear it.
		frame.setErrorMessage("", 20);
		assertEquals("any", label.getText());
	}

	@Test
	public void settingsFileKeepsOneHostLine() throws Exception {
		File dir = Files.createTempDirectory("settings").toFile();
		String userDir = System.getProperty("user.dir");
		// Settings is pointed at a temporary directory, and the old user.dir is restored in
		// finally even if an assertion fails.
		System.setProperty("user.dir", dir.getPath());
		try {
			File file = new File(dir.getPath() + "\\settings");
			Settings settings = new Settings();
			// With no file yet, the host is empty, and a host that is set can still be read back.
			assertEquals("", settings.getHOST());
			settings.setHOST("emu-one");
			assertEquals("emu-one", settings.getHOST());
			// Only the HOST line is rewritten; the lines around it stay as they were.
			Files.write(file.toPath(), "header\nHOST: emu-one\nOTHER: x\n".getBytes("us-ascii"));
			settings.setHOST("10.0.0.9");
			assertEquals("header\nHOST: 10.0.0.9\nOTHER: x\n", new String(Files.readAllBytes(file.toPath()), "us-ascii"));
			// A 101-character host is refused and the previous value is kept.
			settings.setHOST("a".repeat(101));
			assertEquals("10.0.0.9", settings.getHOST());
		} finally {
			System.setProperty("user.dir", userDir);
		}
	}
}
