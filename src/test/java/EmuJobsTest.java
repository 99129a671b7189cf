/*
 * Runs ordered tests through one program session connected over the EMU instead of serial ports,
 * with the EMU set up from cable.txt and eva201.txt. The tests connect after a cancelled host
 * prompt, change the EMU password, load a unit, switch slots, move the EMU to a new address, and
 * retry a connect that fails. The order matters, because the EMU password and host set by earlier
 * tests are used by later ones, and the static fields of DeviceStandIn show what reached the EMU.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.awt.Window;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The EMU path through the EMU stand-in: connect, password change, the EMU unit box, setIP and
 * changePassword, and the EMU link's reconnects.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class EmuJobsTest {

	@BeforeAll
	static void start() throws Exception {
		// Deleting the stored settings lets the first EMU dialog open with an empty host field.
		new File(System.getProperty("user.dir") + "\\settings").delete();
		Program.emu("cable.txt", "eva201.txt");
		Program.serialPorts();
		Program.start();
	}

	@Test
	@Order(1)
	public void cancelledHostLeavesNotConnectedThenTheScanListsTheUnits() {
		StartupJDialog startup = Program.pickPort("EMU");
		Window host = Gui.window("EMU");
		assertEquals("", Gui.find(host, JTextField.class, f -> true).getText());
		Gui.click(host, "Cancel");
		// Cancel leaves the startup dialog showing NOT Connected once the host dialog has closed.
		Gui.waitFor("NOT Connected", Gui.WAIT, () -> Gui.labels(startup).contains("NOT Connected") && !host.isShowing());
		Program.pickEmu("admin");
		// pickEmu goes through the OK path, which saves the host in the settings file.
		assertEquals("127.0.0.1", new Settings().getHOST());
		assertEquals("ECA-100", startup.startupEMUjComboBox.getItemAt(0).toString());
		assertEquals("EVA-201", startup.startupEMUjComboBox.getItemAt(1).toString());
		// Only two units are listed, and the third entry has an empty name.
		assertEquals("", startup.startupEMUjComboBox.getItemAt(2).toString());
		Gui.waitFor("first unit selected", 5000, () -> DeviceStandIn.selected == 0);
	}

	@Test
	@Order(2)
	public void emuPasswordChangeNeedsTwoEqualEntries() {
		StartupJDialog startup = Program.startup();
		Gui.mouseClick(Gui.button(startup, "EMU Password"));
		Gui.type(Gui.window("New password"), 0, "secret");
		Gui.answer("New password", "OK");
		Gui.type(Gui.window("Confirm password"), 0, "other");
		Gui.answer("Confirm password", "OK");
		// Entries that differ bring up an error, and the EMU keeps admin.
		Gui.answer("Entry error", "OK");
		assertEquals("admin", DeviceStandIn.password);

		Gui.mouseClick(Gui.button(startup, "EMU Password"));
		Gui.type(Gui.window("New password"), 0, "secret");
		Gui.answer("New password", "OK");
		Gui.type(Gui.window("Confirm password"), 0, "secret");
		Gui.answer("Confirm password", "OK");
		Gui.answer("Change OK", "OK");
		// The password reaches the EMU asynchronously, so the test polls for up to five seconds.
		Gui.waitFor("new password at the EMU", 5000, () -> DeviceStandIn.password.equals("secret"));
	}

	@Test
	@Order(3)
	public void pickedUnitLoadsAndTheHostIsOfferedAgain() {
		JFrame frame = Program.ok();
		assertTrue(frame.enableCabReceiver);
		assertEquals("", Program.dialogs());
		// EMUDialog is modal and shows itself in its constructor, so it is built on another thread
		// to keep this test free to answer it. The field must show the host saved in the first
		// test.
		Thread again = new Thread(() -> new EMUDialog(frame));
		again.start();
		Window host = Gui.window("EMU");
		assertEquals("127.0.0.1", Gui.find(host, JTextField.class, f -> true).getText());
		Gui.click(host, "Cancel");
	}

	@Test
	@Order(4)
	@SuppressWarnings("unchecked")
	public void emuUnitBoxSwitchesToAnotherSlot() {
		SystemIO systemIO = Gui.find(JFrame.getInstance(), SystemIO.class, c -> c.isShowing());
		JComboBox<Object> units = Gui.find(systemIO, JComboBox.class, box -> Gui.items(box).toString().contains("EVA-201"));
		// Index 1 is the EVA-201 slot, which should make the frame switch to the EVA layout.
		Gui.edt(() -> units.setSelectedIndex(1));
		Gui.waitFor("EVA layout", Gui.WAIT, () -> JFrame.getInstance().enableEVA && Gui.all(JFrame.getInstance(), EVA.class).size() == 1);
		Program.settled();
		assertEquals(1, DeviceStandIn.selected);
		assertTrue(Gui.labels(Gui.find(JFrame.getInstance(), LightSystemIO.class, c -> c.isShowing())).contains("Connected"));
	}

	@Test
	@Order(5)
	public void setIpReachesTheEmuAndTheNextConnectGoesToTheNewAddress() throws Exception {
		JFrame.getInstance().stopTimer();
		EMU emu = EMU.getInstance("127.0.0.1");
		emu.setIP("127.0.0.5");
		assertEquals("127.0.0.5", DeviceStandIn.ipAddress);
		assertTrue(!DeviceStandIn.dhcp);
		// The EMU's log shows that the address change was written, and DHCP is turned off.
		assertTrue(DeviceStandIn.log.toString().contains("\"write\" ok"));

		// The EMU at its new address, which after the reload gets the slot chosen before.
		InetAddress address = InetAddress.getByName("127.0.0.5");
		// Control port 23 and data port 10001 listen on the new address, with five-second accept
		// timeouts so that a missing connection fails the test instead of hanging it.
		try (ServerSocket control = new ServerSocket(23, 1, address); ServerSocket data = new ServerSocket(10001, 1, address)) {
			control.setSoTimeout(5000);
			data.setSoTimeout(5000);
			assertTrue(connect(emu));
			Socket line = control.accept();
			data.accept();
			line.setSoTimeout(5000);
			emu.selectPort(1);
			BufferedReader lines = new BufferedReader(new InputStreamReader(line.getInputStream(), "us-ascii"));
			// selectPort(1) should send "set select 2", so the slot goes out one higher than the
			// index. If the line closes first, readLine returns null and the test ends with an
			// exception.
			while (!lines.readLine().equals("set select 2"))
				;
		}
	}

	@Test
	@Order(6)
	public void connectThatFailsAtTheDataSocketAsksAgain() throws Exception {
		// Only the control port answers at this address.
		try (ServerSocket control = new ServerSocket(23, 2, InetAddress.getByName("127.0.0.6"))) {
			EMU emu = EMU.getInstance("127.0.0.6");
			// With no data port at this address, each attempt returns false and asks for the
			// password again. The backlog of 2 allows for both control connections.
			assertFalse(connect(emu));
			assertFalse(connect(emu));
		}
	}

	/** EMU.connect on a thread of its own, answering its password dialog. */
	private static boolean connect(EMU emu) throws Exception {
		// connect waits for an answer to its password dialog, so it runs in a FutureTask on its
		// own thread. get gives up after 30 seconds with a TimeoutException.
		FutureTask<Boolean> connect = new FutureTask<Boolean>(() -> emu.connect());
		new Thread(connect).start();
		Window password = Gui.window("Enter password");
		Gui.type(password, 0, "secret");
		Gui.click(password, "OK");
		return connect.get(30, TimeUnit.SECONDS);
	}
}
