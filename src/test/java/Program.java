/*
 * Test helper: the program started by JFrame.main against the device stand-in, on a socat
 * pseudo-terminal pair (serial) or on the stand-in's EMU, driven through the startup dialog.
 */
import java.awt.Window;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class Program {

	public static final String UNITS = System.getProperty("units", "../../stubs/units/");

	/**
	 * Starts a socat pair for each unit file (null: a port with no unit behind it), the stand-in
	 * on one end, and names the other ends in serial.ports; returns those port names.
	 */
	public static String[] serialPorts(String... unitFiles) throws Exception {
		String[] ports = new String[unitFiles.length];
		for (int i = 0; i < unitFiles.length; i++) {
			File dir = new File(System.getProperty("java.io.tmpdir"), "pty" + ProcessHandle.current().pid() + "-" + i);
			dir.mkdirs();
			String a = dir + "/A";
			ports[i] = dir + "/B";
			Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + ports[i]).start();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> socat.destroy()));
			String b = ports[i];
			Gui.waitFor("socat", 5000, () -> new File(a).exists() && new File(b).exists());
			if (unitFiles[i] != null)
				units.put(ports[i], DeviceStandIn.startSerial(a, UNITS + unitFiles[i]));
		}
		System.setProperty("serial.ports", String.join(",", ports));
		return ports;
	}

	/** The stand-in unit behind each serial port. */
	public static final java.util.Map<String, DeviceStandIn.Unit> units = new java.util.HashMap<String, DeviceStandIn.Unit>();

	/** The EMU stand-in with the unit files in slots 1..; "-" leaves a slot empty. */
	public static void emu(String... unitFiles) throws Exception {
		String[] files = unitFiles.clone();
		for (int i = 0; i < files.length; i++)
			if (!files[i].equals("-"))
				files[i] = UNITS + files[i];
		DeviceStandIn.startEmu(files);
	}

	private static Thread main;

	/** JFrame.main on a thread of its own: it blocks in the modal startup dialog. */
	public static void start(String... args) {
		main = new Thread(() -> JFrame.main(args), "program");
		main.setDaemon(true);
		main.start();
	}

	/**
	 * The startup dialog, once the program thread waits in its modal loop. The dialog shows a
	 * moment before that loop starts on the event thread; a pick made in that moment opens the EMU
	 * host dialog first, the startup loop then runs inside the host dialog's, and after Cancel the
	 * pick's handler never returns.
	 */
	public static StartupJDialog startup() {
		Gui.waitFor("startup dialog", Gui.WAIT, () -> {
			StackTraceElement[] stack = main.getStackTrace();
			return showing(StartupJDialog.class) != null && main.getState() == Thread.State.WAITING && stack.length > 0
					&& stack[0].getMethodName().startsWith("wait");
		});
		return (StartupJDialog) showing(StartupJDialog.class);
	}

	public static Window showing(Class<?> type) {
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				return w;
		return null;
	}

	/** Picks the port in the startup dialog and waits for its status. */
	public static StartupJDialog pickPort(String port) {
		StartupJDialog startup = startup();
		Gui.select(startup.startupSerialPortjComboBox, port);
		return startup;
	}

	/** Picks "EMU", gives the host and password, and waits for the scan to end. */
	public static StartupJDialog pickEmu(String password) {
		StartupJDialog startup = pickPort("EMU");
		Window emuDialog = Gui.window("EMU");
		Gui.type(emuDialog, 0, "127.0.0.1");
		Gui.click(emuDialog, "OK");
		Window passwordDialog = Gui.window("Enter password");
		Gui.type(passwordDialog, 0, password);
		Gui.click(passwordDialog, "OK");
		Gui.waitFor("EMU scan", 120000, () -> startup.startupEMUjComboBox.isShowing() && !Gui.showing("Scanning EMU"));
		// The unit box shows before the handler fills it; the handler ends within the same event.
		Gui.edt(() -> {
		});
		return startup;
	}

	/** Connected: presses OK in the startup dialog and waits until the window is laid out. */
	public static JFrame ok() {
		StartupJDialog startup = startup();
		Gui.waitFor("connection", Gui.WAIT, () -> Gui.labels(startup).contains("Connected\n") && !Gui.labels(startup).contains("NOT Connected"));
		Gui.click(startup, "OK");
		Gui.waitFor("startup dialog closed", Gui.WAIT, () -> !startup.isShowing());
		return settled();
	}

	/** Waits until the stand-in has had no traffic for a second and no dialog is open. */
	public static JFrame settled() {
		int[] size = { -1 };
		Gui.waitFor("quiet line", 120000, () -> {
			int now = DeviceStandIn.log.size();
			boolean quiet = now == size[0];
			size[0] = now;
			Gui.sleep(1000);
			return quiet;
		});
		return JFrame.getInstance();
	}

	/** Starts the program on one serial unit, connects and waits until the window is laid out. */
	public static DeviceStandIn.Unit connectSerial(String unitFile, String... args) throws Exception {
		String port = serialPorts(unitFile)[0];
		start(args);
		pickPort(port);
		ok();
		return units.get(port);
	}

	/** Picks the port in the panel's own port box and waits until the new unit is laid out. */
	@SuppressWarnings("unchecked")
	public static void switchPort(java.awt.Container ioPanel, String port, java.util.function.BooleanSupplier laidOut) {
		JComboBox<Object> ports = Gui.find(ioPanel, JComboBox.class, box -> Gui.items(box).contains("EMU"));
		Gui.select(ports, port);
		Gui.waitFor("new unit", Gui.WAIT, () -> port.equals(JFrame.getInstance().serialCommunication.portName) && laidOut.getAsBoolean());
		settled();
	}

	/** The showing panel of the type in the main window. */
	public static <T extends java.awt.Component> T panel(Class<T> type) {
		return Gui.find(JFrame.getInstance(), type, c -> c.isShowing());
	}

	/** The stand-in unit behind a serial port. */
	public static DeviceStandIn.Unit unit(String port) {
		return units.get(port);
	}

	public static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	/** The unit's value as text. */
	public static String text(byte[] value) {
		return new String(value, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	/** Titles and messages of the option panes now showing. */
	public static String dialogs() {
		StringBuilder sb = new StringBuilder();
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing())
				for (JOptionPane pane : Gui.all(w, JOptionPane.class))
					sb.append(((JDialog) w).getTitle()).append(": ").append(pane.getMessage()).append('\n');
		return sb.toString();
	}
}
