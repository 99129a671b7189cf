/*
 * Connects the application to devices either through a local serial port or through an EMU object,
 * then exchanges two kinds of frames over whichever input and output streams are current.
 * initCommunication picks the path, opens the streams, sets the line speed and calls detectDevice.
 * detectDevice tries the short XOR-checked frames of the EVA1x0 methods and the longer CRC-framed
 * commands built by sendData and parsed by read_data. The streams, serialPort, emu and
 * connectionOK are shared state that every send and read depends on, so initCommunication must
 * succeed before anything is sent. sendData waits while another thread holds lock(), then
 * serialises each write-and-read pair on this object's monitor.
 */
import com.sun.comm.Win32Driver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.logging.Logger;
import java.util.zip.CRC32;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
 * Controls serial port and ethernet connections.
 * 
 */
public class SerialCommunication {
	private static Logger logger = Logger.getLogger(SerialCommunication.class
			.getName());

	/**
	 * Holds up to 16 names filled by getSerialPorts; after sorting, the real names come first,
	 * then "EMU", then the "ZZZZZ" filler in the unused slots.
	 */
	public String[] serialPorts = new String[16];
	public String portName;
	public String connectionError;

	public boolean connectionOK = false;
	/**
	 * Number of real port names plus one for the "EMU" entry; it is zero when the native comm
	 * library cannot be loaded.
	 */
	public int portCount = 0;
	/**
	 * One-based EMU port last chosen by selectEMUPort; the EMU itself receives the zero-based
	 * index.
	 */
	public int selectedEMUDevice = 0; // EMUDevice
	private String emuAddress;
	private int emuPort = 10001;
	private final int emuTimeout = 1000;
	/**
	 * Number of EMU ports the scan in initCommunication visits, copied from the length of
	 * mainGUI.emuDevices.
	 */
	private int EMU_PORTS;
	EMU emu;

	private Enumeration portList;
	private CommPortIdentifier portId;
	private SerialPort serialPort;
	private InputStream inputStream;
	private OutputStream outputStream;
	private Socket emuSocket;
	private InetAddress address;

	private final int fastSerialIOSpeed = 115200;
	private final int slowSerialIOSpeed = 9600;
	/**
	 * Receive timeout in ms that is applied to the serial port; clearIOBuffers restores it after
	 * draining, and setSerialPortTimeout replaces it.
	 */
	private int serialPortTimeoutTmp = 250;
	/**
	 * Value setSerialPortTimeout falls back to when it is passed zero.
	 */
	private int serialPortTimeout = 250;

	JFrame mainGUI;

	/**
	 * Thread that called lock(); while it is set, sendData in every other thread waits, and null
	 * means unlocked.
	 */
	private Thread lockedBy = null;

	// The calling JFrame passes a reference to itself (JFrame (which
	// has the serial communication functions) for which this object
	// does the actual serial communication)
	public SerialCommunication(JFrame mainGUI) {
		this.mainGUI = mainGUI;
		// The length of mainGUI.emuDevices is read once here, so that array must already exist and
		// must have its final size.
		EMU_PORTS = mainGUI.emuDevices.length;
	}

	/**
	 * Reads a message from the input stream. Bytes are skipped until the start
	 * byte 0x1b is received, then the rest of the 8 byte header, the payload
	 * (length field minus 8 bytes) and the 4 byte CRC are read. The CRC is
	 * checked to detect communication errors.
	 * 
	 * @return the whole message, or an empty array on error
	 */
	public synchronized byte[] read_data() {
		// Accepts a reply to any command; the byte overload accepts only frames whose command byte
		// equals cmd.
		return read_data(false, (byte)0);
	}

	public synchronized byte[] read_data(byte cmd) {
		return read_data(true, cmd);
	}

	/**
	 * Every failure returns the empty array instead of throwing, so callers test the length. When
	 * cmdFlag is set, only the header of a frame for another command is consumed, and the search
	 * for the next 0x1b then runs through that frame's payload and CRC byte by byte.
	 */
	public synchronized byte[] read_data(boolean cmdFlag, byte cmd) {
		logger.fine("ENTRY");
		byte[] error = new byte[0];
		byte[] crcbuffer = new byte[4];
		byte[] headerbuffer = new byte[8];
		try {
			while (true) {
				logger.finer("Reading header.");

				// A read of zero or fewer bytes ends the search with the error array instead of
				// looping.
				if (inputStream.read(headerbuffer, 0, 1) <= 0) {
					logger.severe("inputStream.read(headerbuffer, 0, 1) <= 0");
					logger.fine("EXIT {" + error + "}");
					return error;
				}
				if (headerbuffer[0] == 0x1b) {
					// The other seven header bytes are read in full by inputStreamRead, which
					// repeats short reads.
					inputStreamRead(headerbuffer, 1, 7);

					// when a command is expected, skip responses to other commands
					if ((cmdFlag == false) || (headerbuffer[7] == cmd))
						break;
					logger.finer("Incorrect command, skipping...");
				}

				logger.finest("Skipped byte "
						+ Integer.toHexString(headerbuffer[0] & 0xFF));
			}
		} catch (IOException e) {
			logger.severe("IOException on inputStream.read - header");
			logger.finer(Util.getStackTrace(e));
			logger.fine("EXIT {" + error + "}");
			return error;
		}

		// Convert the three bytes to an integer (removing signedness)
		int bytesToRead = ((headerbuffer[1] << 16) & 0x00FF0000)
				+ ((headerbuffer[2] << 8) & 0x0000FF00)
				+ ((headerbuffer[3]) & 0x000000FF) - 8; // mask out the sign bit extension

		// A length field below 8 cannot cover the header; for example, 00 00 05 gives -3 and the
		// frame is rejected.
		if (bytesToRead < 0) {
			logger.severe("Invalid message length in header");
			logger.fine("EXIT {" + error + "}");
			return error;
		}

		byte[] databuffer = new byte[bytesToRead];

		try {
			logger.finer("Reading command data.");
			inputStreamRead(databuffer, 0, bytesToRead);
		} catch (IOException ioe) {
			logger.severe("IOException on inputStream.read - data");
			logger.finer(Util.getStackTrace(ioe));
			logger.fine("EXIT {" + error + "}");
			return error;
		}
		try {
			logger.finer("Reading crc.");
			inputStreamRead(crcbuffer, 0, 4);
		} catch (IOException e) {
			logger.severe("IOException on inputStream.read - CRC");
			logger.finer(Util.getStackTrace(e));
			logger.fine("EXIT {" + error + "}");
			return error;
		}

		// Header, payload and CRC are joined again so that the CRC can be computed over exactly
		// the bytes the sender covered.
		byte[] indata = new byte[headerbuffer.length + databuffer.length
				+ crcbuffer.length];
		System.arraycopy(headerbuffer, 0, indata, 0, headerbuffer.length);
		System.arraycopy(databuffer, 0, indata, headerbuffer.length,
				databuffer.length);
		System.arraycopy(crcbuffer, 0, indata, headerbuffer.length
				+ databuffer.length, crcbuffer.length);

		// Calculate CRC
		int checksum = calcCRC32(indata, indata.length - 4); // subtract 4 bytes from the len, they contain the CRC

		// The received CRC is most significant byte first, the same order in which sendData
		// appends it.
		int incomingCRC = (crcbuffer[0] << 24) & 0xFF000000
				| (crcbuffer[1] << 16) & 0x00FF0000
				| (crcbuffer[2] << 8) & 0x0000FF00
				| (crcbuffer[3]) & 0x000000FF; // mask out the sign bit extensions

		// Compare the CRCs
		if (incomingCRC == checksum) {
			logger.fine("EXIT {" + Util.toHexString(indata) + "}");
			return indata;
		} 
		logger.severe("Bad CRC");
		logger.fine("EXIT {" + error + "}");
		return error;
	}

	/**
	 * @param destination
	 * @param group
	 * @param command
	 * @param indata
	 *            data to be sent
	 * @param bytesToWrite
	 *            size of indata data
	 * @return data that is read from the device
	 */
	public byte[] sendDataIgnoreErrors(byte destination, byte group, byte command,
			byte[] indata, int bytesToWrite) {
		// Makes a single attempt with no retry and no dialog; callers such as detectDevice check
		// the returned length themselves.
		return sendData(destination, group, command, indata, bytesToWrite);
	}

	/**
	 * @param destination
	 * @param group
	 * @param command
	 * @param indata
	 *            data to be sent
	 * @param bytesToWrite
	 *            size of indata data
	 * @return data that is read from the device
	 */
	public byte[] send_data(byte destination, byte group, byte command,
			byte[] indata, int bytesToWrite) {
		byte[] error = new byte[0];
		byte[] returnedData = new byte[0];
		Object[] okButton = { "OK" };
		int i = 0;
		// Any reply of 11 bytes or fewer counts as a failure, since a valid frame has at least the
		// 8-byte header and the 4-byte CRC. The first two failures are each followed by a 2 s
		// pause and a new attempt; the third shows the dialog and returns the empty array, so at
		// most three frames are sent.
		while ((returnedData = sendData(destination, group, command, indata,
				bytesToWrite)).length <= 11) {

			if (i == 2) {
				JOptionPane
						.showOptionDialog(
								mainGUI,
								"Communication Error occured (36).\nPress OK and redo the last setting.",
								"Communication Error!", JOptionPane.YES_OPTION,
								JOptionPane.ERROR_MESSAGE, null, okButton,
								okButton[0]);
				return error;
			}

			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
			}
			i++;
		}

		return returnedData;

	}

	private byte[] sendData(byte destination, byte group, byte command,
			byte[] indata, int bytesToWrite) {
		logger.fine("ENTRY ( 0x" + Integer.toHexString(destination) + ", 0x"
				+ Integer.toHexString(group) + ", 0x"
				+ Integer.toHexString(command) + ")");
		byte[] error = new byte[0];

		// bytesToWrite may be smaller than indata, in which case only its leading bytes are sent.
		if (indata.length < bytesToWrite) {
			logger.severe("indata.length < bytesToWrite");
			logger.fine("EXIT {" + error + "}");
			return error;
		}
				
		// Polls every 2 s while another thread holds lock(); the thread that owns the lock passes
		// straight through.
		while (isLocked() == true) {			
			logger.info("LOCKED: " + Thread.currentThread().getName());
			try {Thread.sleep(2000); } catch (Exception npe) {}
		}		

		// The monitor is held from the write through the read so that another thread's read_data
		// cannot take this reply; the nested synchronized read_data call re-enters the same
		// monitor.
		synchronized (this) {
			byte[] buffer = new byte[12 + bytesToWrite];

			// start sequence
			buffer[0] = 0x1b;
			// Length field example: with 4 payload bytes, bytesToWrite + 8 = 12 is written as 00
			// 00 0C.
			buffer[1] = (byte) ((bytesToWrite + 8) >> 16);
			buffer[2] = (byte) ((bytesToWrite + 8) >> 8);
			buffer[3] = (byte) ((bytesToWrite + 8));

			// source
			buffer[4] = 0x01;

			// destination
			buffer[5] = destination;

			// gpi_Id
			buffer[6] = group;

			// Command Number
			buffer[7] = command;

			// Copy the data
			for (int i = 0; i < bytesToWrite; i++)
				buffer[8 + i] = indata[i];

			// Calculate CRC
			int checksum = calcCRC32(buffer, bytesToWrite + 8);
			// The CRC covers the header and payload (bytesToWrite + 8 bytes), is computed by the
			// same calcCRC32 that read_data checks with, and is appended most significant byte
			// first.
			buffer[8 + bytesToWrite] = (byte) (checksum >> 24);
			buffer[9 + bytesToWrite] = (byte) (checksum >> 16);
			buffer[10 + bytesToWrite] = (byte) (checksum >> 8);
			buffer[11 + bytesToWrite] = (byte) (checksum);

			try {
				// A null outputStream, when no connection is open, is caught as a
				// NullPointerException and reported through the empty array, like a write failure.
				outputStream.write(buffer, 0, 12 + bytesToWrite);

			} catch (IOException ioe) {
				logger.severe("IOException on outputStream.write");
				logger.finer(Util.getStackTrace(ioe));
				logger.fine("EXIT {" + error + "}");
				return error;
			} catch (NullPointerException npe) {
				logger.severe("NullPointerException on outputStream.write");
				logger.finer(Util.getStackTrace(npe));
				logger.fine("EXIT {" + error + "}");
				return error;
			}

			try {
				Thread.sleep(15);
			} catch (Exception e) {
				// Kept for the caller: the firmware upload stops when it is interrupted.
				Thread.currentThread().interrupt();
			}
			// Passing command makes read_data skip replies to other commands, so the result
			// answers this request.
			byte[] ret = read_data(command);
			logger.fine("EXIT");
			return ret;
		}
	}

	/**
	 * Opens the chosen serial port and detects the connected device, or
	 * connects to the EMU and scans all of its ports for devices.
	 * 
	 * @return true if the connection succeeded, false if failed
	 */
	public boolean initCommunication(String chosenPort) {
		// connectionOK starts out true and each failing step clears it; connectionError holds the
		// message of the last failure.
		connectionOK = true;
		connectionError = "";
		portName = chosenPort;

		if (chosenPort.equals("EMU")) {
			// Connected via EMU
			try {
				// Any open serial port is closed first; a NullPointerException only means none was
				// open.
				serialPort.close();
			} catch (NullPointerException npe) {
			} // maybe a serial port was already open with an UT-device
			// connected, let's try to close it

			emu = EMU.getInstance(emuAddress);

			if (emu.connect() == false) {
				connectionOK = false;
				connectionError = "Failed connecting to EMU.";
				return false;
			}

			try {
				outputStream = emu.getOutputStream();
				inputStream = emu.getInputStream();
			} catch (Exception e) {
				return false;
			}

			// Every slot is cleared before the scan, so ports left unscanned after a cancel read
			// as empty.
			for (int i = 0; i < mainGUI.emuDevices.length; i++)
				mainGUI.emuDevices[i] = "";

			final JProgressBar progressBar = new JProgressBar();
			progressBar.setMinimum(0);
			progressBar.setMaximum(EMU_PORTS);

			final JLabel label1 = new JLabel("Scanning:");
			final JLabel label2 = new JLabel("Found:");

			final Object[] options = { "CANCEL" };

			final JOptionPane optionPane = new JOptionPane(new Object[] {
					label1, progressBar, label2 }, JOptionPane.PLAIN_MESSAGE,
					JOptionPane.DEFAULT_OPTION, null, options);

			final JDialog progressBarDialog = optionPane.createDialog(null,
					"Scanning EMU");
			// The window's close box does nothing, so the scan ends only with CANCEL or when the
			// worker finishes.
			progressBarDialog
					.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			
			// construct runs off the event thread and shares connectionOK, emu and the streams
			// with this object, so sends made during the scan go to whichever EMU port was last
			// selected.
			SwingWorker emuWorker = new SwingWorker() {
				public Object construct() {
					int progress = 0;

					// setDeviceProtocol(1, 1) puts the EMU's serial side at 115200 before any port
					// is probed.
					if (connectionOK == true)
						connectionOK = setDeviceProtocol(1, 1);

					if (connectionOK == true) {
						for (int i = 1; i <= EMU_PORTS; i++) {

							// The pane's value becomes the CANCEL option once that button is
							// pressed; the loop then stops and later ports stay empty.
							if (optionPane.getValue() == "CANCEL") {
								return new Object();
							}

							// Ports are numbered from 1 here. detectDevice(1, false) skips the
							// pingEVA1x0 check and uses only the CRC-framed commands, and its
							// result, possibly empty, is stored for that port.
							connectionOK = selectEMUPort(i);
							label1.setText("Scanning: port " + i);
							mainGUI.emuDevices[i - 1] = detectDevice(1, false);

							progress++;
							progressBar.setValue(progress);

							label2.setText("Found: " + mainGUI.emuDevices[i - 1]);
						}
					}
					return new Object();
				}

				// Runs on the event-dispatching thread.
				public void finished() {
					// Hiding the dialog lets the blocking show() call below return.
					progressBarDialog.setVisible(false);
					progressBarDialog.dispose();
				}
			};
			
			emuWorker.start();

			// The dialog is modal, so this call blocks until finished hides it.
			progressBarDialog.show();
			

			// Waits until construct has returned a value; construct returns a non-null Object on
			// every path, including a cancel.
			while (emuWorker.getValue() == null) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}

			// The flag is set true after the scan whatever the individual ports returned.
			connectionOK = true;

			// log the devices found
			for (int j = 0; j < EMU_PORTS; j++) {
				// For each port where a device was found, other than the one pingEVA1x0 detects,
				// evaVersion is reset and the EMU is set back to the fast speed.
				if (mainGUI.emuDevices[j] != "") {
					if (mainGUI.emuDevices[j] != "EVA-1x0") {
						mainGUI.evaVersion = 0;
						setDeviceProtocol(1, 1);						
					}
					logger.info("mainGUI.emuDevices[" + (j) + "]: "
							+ mainGUI.emuDevices[j]);
				}
			}
			// mainGUI.emu records which path was taken, for code outside this class.
			mainGUI.emu = true;
		} else {
			mainGUI.emu = false;
			connectionOK = initSerialPort(chosenPort);
			
			// An empty name from detectDevice means no device answered at either speed.
			if (connectionOK && detectDevice(0, true).length() == 0) {
				connectionError = "Communication broken or wrong port chosen";
				connectionOK = false;
			}
		}
		return connectionOK;
	}

	/**
	 * selects machine attached to the emu (not compatible with the normal serial port or A2B)
	 * @param port
	 * @return true
	 */
	public boolean selectEMUPort(int port) {
		logger.fine(" *** selectEMUPort: " + port);

		// The EMU takes a zero-based index; this method always returns true, so the scan's
		// connectionOK is true after each select.
		emu.selectPort(port - 1);
		selectedEMUDevice = port;

		return true;
	}

	/**
	 * Opens the named port, gets both streams, and leaves the line at 9600 baud with the working
	 * receive timeout. Each step runs only if the steps before it succeeded, and connectionError
	 * holds the last failure.
	 */
	private boolean initSerialPort(String portName) {
		connectionOK = true;
		connectionError = "";

		try {
			serialPort.close();
		} catch (NullPointerException npe) {
		} // maybe a serial port was already open with an UT-device connected,
		// let's try to close it

		// get the port indentifier
		try {
			portId = CommPortIdentifier.getPortIdentifier(portName);
		} catch (NoSuchPortException nspe) {
			connectionError = "Couldn't find a port named \"" + portName + "\"";
			connectionOK = false;
		}

		if (connectionOK) {
			try {
				// The owner name depends on mainGUI.a2bOrAurora, and the 500 ms argument lets open
				// wait that long for another owner to release the port.
				if (mainGUI.a2bOrAurora.equals("a2b"))
					serialPort = (SerialPort) portId.open("A2B Controller", 500);
				else if (mainGUI.a2bOrAurora.equals("triax"))
					serialPort = (SerialPort) portId.open("Triax Controller", 500);
			} catch (PortInUseException e) {
				connectionError = portName
						+ " is already in use by another application";
				connectionOK = false;
			}
		}

		// open the streams
		if (connectionOK) {
			// The input stream is still tried when the output stream fails, so connectionError
			// ends up with the later message.
			try {
				outputStream = serialPort.getOutputStream();
			} catch (IOException e) {
				connectionError = "Couldn't open " + portName
						+ " for writing";
				connectionOK = false;
			}

			try {
				logger.fine("serialPort.getInputStream()");
				inputStream = serialPort.getInputStream();
			} catch (IOException e) {
				connectionError = "Couldn't open " + portName + " for reading";
				connectionOK = false;
			}
		}

		try {
			// Switches the line to 115200 and then back to 9600; if the first call fails,
			// short-circuit evaluation skips the second. The receive timeout is applied even when
			// a speed change failed.
			if (connectionOK == true) {
				// set protocol to PC
				if (setDeviceProtocol(0, 1) == false || setDeviceProtocol(0, 0) == false)
					connectionOK = false;

				// in the beginning, use the slower protocol
				// use a lower timeout (ms), just in case - it can
				// always be raised later with function setSerialPortTimeout
				serialPort.enableReceiveTimeout(serialPortTimeoutTmp);

			}
		} catch (UnsupportedCommOperationException e) {
			connectionError = "Couldn't set timeout for " + portName;
			connectionOK = false;
		} catch (NullPointerException npe) {
			connectionError = portName
					+ " isn't initialized (internal error)";
			connectionOK = false;
		}
		return connectionOK;
	}

	/**
	 * Returns a model name, an empty string when nothing matched, or "ERROR ???" when a speed
	 * change failed. pcProtocol 0 means the local serial port and 1 the EMU, matching
	 * setDeviceProtocol. The serial path runs all three phases below in order, while the EMU path
	 * runs either the short-frame ping or the CRC-framed commands, depending on EVA1x0.
	 */
	public String detectDevice(int pcProtocol, boolean EVA1x0) {
		logger.fine("ENTRY (" + pcProtocol + ", " + EVA1x0 + ")");
		final int EMU = 1;
		final int SERIAL_PORT = 0;
		int hardwareVersion = 0;

		// Phase one looks for the short-frame device: one ping at 9600 on a serial port, or twenty
		// pings through the EMU.
		if (pcProtocol == SERIAL_PORT || EVA1x0) {

			// try to detect EVA-1x0
			if (pcProtocol == SERIAL_PORT)
				if (setDeviceProtocol(SERIAL_PORT, 0) == false) // set protocol to A2B in pc-format
					return "ERROR ???";

			int retries;
			if (pcProtocol == SERIAL_PORT)
				retries = 1;
			else
				retries = 20;

			if (pingEVA1x0(retries)) // checks that the device is EVA-1x0
				return "EVA-1x0";
		}

		// Phase two uses the CRC-framed protocol, at 115200 on a serial port.
		if (pcProtocol == SERIAL_PORT
				|| (pcProtocol == EMU && EVA1x0 == false)) {
			if (pcProtocol == SERIAL_PORT)
				if (setDeviceProtocol(SERIAL_PORT, 1) == false) // switch the port to 115200
					return "ERROR ???";

			byte[] temp = new byte[12];
			byte[] data = new byte[0];

			// Command 0x01 must return exactly 12 bytes, a frame with an empty payload. Command
			// 0x02 must return 14 bytes, whose two payload bytes at offsets 8 and 9 are the
			// hardware version.
			if ((temp = sendDataIgnoreErrors((byte) 0x00, mainGUI.grp_global, mainGUI.cmd_ping, temp, 0)).length != 12) {
				connectionOK = false;
				logger.severe("cmd_ping failed");
			} else if ((data = sendDataIgnoreErrors((byte) 0x00, mainGUI.grp_global, mainGUI.cmd_hardware, temp, 0)).length != 14) {
				connectionOK = false;
				logger.severe("cmd_hardware incorrect response length");
			}

			// connectionOK is only cleared above, so this block runs when both replies had the
			// expected lengths and the flag was already true on entry.
			if (connectionOK) {
				// Example: data[8] = 0x01 and data[9] = 0x15 give 0x0115, which selects case
				// 0x0100, where 0x15 passes the second low-byte test.
				hardwareVersion = ((0xFF & data[8]) << 8) | (0xFF & data[9]);
				// The high byte of the version becomes mainGUI.destination.
				mainGUI.destination = data[8];

				// Only the high byte selects the family; several families then test the low byte
				// or low nibble, and values beyond their listed ranges fall through to the next
				// case's name.
				switch (hardwareVersion & 0xFF00) {

					case (0x0100):
						if ((hardwareVersion & 0xFF) < 0x10)
							return "ESA-100";
						if ((hardwareVersion & 0xFF) < 0x20)
							return "ESA-110";
						if ((hardwareVersion & 0xFF) < 0x30)
							return "ESA-111";
						break;

					// Like 0x0100 versions with a low byte of 0x30 or more, this family leaves the
					// switch and takes the name returned after it.
					case (0x0500):
						break;

					case (0x0900):
						return "ETA-100";

					// Example: 0x1125 fails both low-byte tests and falls through to the name of
					// case 0x2100.
					case (0x1100):
						if ((hardwareVersion & 0xFF) < 0x10)
							return "EFTA1-T";
						if ((hardwareVersion & 0xFF) < 0x20)
							return "EFTA1-T2";
						// falls through

					case (0x2100):
						return "E-200";

					case (0x2900):
						return "EFM-100";

					case (0x3100):
						if ((hardwareVersion & 0xf) < 0x4)
							return "EVA-200";
						if ((hardwareVersion & 0xf) < 0x8)
							return "EVA-201";
						if ((hardwareVersion & 0xf) < 0xc)
							return "EVA-210";
						if ((hardwareVersion & 0xf) < 0x10)
							return "EVA-211";
						// falls through

					case (0x3500):
						return "ETT-100";

					case (0x3700):
						return "ETC-100";

					case (0x3900):
						if ((hardwareVersion & 0xFF) < 0x20)
							return "ESC-100";
						if ((hardwareVersion & 0xFF) < 0x30)
							return "ESC-200";
						// falls through

					case (0xe000):
						return "TX-100";

					case (0x3A00):
						return "Multibox Professional";

					// An unknown family returns an empty name without clearing connectionOK.
					default:
						return "";
				}
				// remaining versions of 0x0100 and 0x0500
				return "ECA-100";
			}
		}

		// Phase three, on a serial port only, repeats the short-frame ping at 9600 with twenty
		// tries.
		if (pcProtocol == SERIAL_PORT) {
			// retry the EVA-1x0 detection at the slow speed
			if ((connectionOK = setDeviceProtocol(SERIAL_PORT, 0)) == false)
				return "ERROR ???";
			if (pingEVA1x0(20)) {
				connectionOK = true;
				return "EVA-1x0";
			}
		}
		// Reached when nothing answered, so connectionOK is always false on an empty result here.
		connectionOK = false;
		return "";
	}

	/**
	 * Searches for serial ports. Their names are stored sorted in
	 * serialPorts[], followed by "EMU", and their number +1 (the +1 is for
	 * "EMU") in portCount.
	 * 
	 */
	public void getSerialPorts() {
		// The native Win32 driver is initialised before enumeration; if the library cannot be
		// loaded, the UnsatisfiedLinkError leaves portCount at zero and serialPorts unchanged.
		int i = 0;

		try {
			Win32Driver w32Driver = new Win32Driver();
			w32Driver.initialize();
			portList = CommPortIdentifier.getPortIdentifiers();
		} catch (java.lang.UnsatisfiedLinkError ulee) {
			portCount = 0;
			return;
		}

		// First, Find possible port names
		while (portList.hasMoreElements()) {
			// Only serial-type ports are kept; after 16 are stored, further names are dropped and
			// the index exception is swallowed.
			portId = (CommPortIdentifier) portList.nextElement();
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL)
				try {
					serialPorts[i++] = portId.getName();
				} catch (ArrayIndexOutOfBoundsException aioobe) {
				}
		}

		// Make sure that all elements are initialized
		for (int j = 0; j < serialPorts.length; j++)
			if (serialPorts[j] == null)
				serialPorts[j] = "ZZZZZ";

		// Remove duplicates
		for (int j = 0; j < serialPorts.length; j++)
			for (int k = j + 1; k < serialPorts.length; k++)
				if (serialPorts[j].equals(serialPorts[k]))
					serialPorts[k] = "ZZZZZ";

		// Sort alphabetically
		for (int j = 0; j < serialPorts.length; j++)
			for (int k = j + 1; k < serialPorts.length; k++)
				if (serialPorts[j].compareTo(serialPorts[k]) > 0) {
					// An exchange sort over all 16 slots; the "ZZZZZ" fillers from empty and
					// duplicate slots are sorted as well and counted out below.
					String tmp = serialPorts[j];
					serialPorts[j] = serialPorts[k];
					serialPorts[k] = tmp;
				}

		// Count the real port names
		i = 0;
		for (int j = 0; j < serialPorts.length; j++)
			if (serialPorts[j].equals("ZZZZZ") == false)
				i++;

		try {
			// Example: with COM1 and COM3 found, i is 2 and the array starts COM1, COM3, EMU. If
			// all 16 slots hold real names, "EMU" replaces the last one instead.
			serialPorts[i] = "EMU";
		} // If i = serialPorts.length, this throws an exception, so take care of
		// that
		catch (ArrayIndexOutOfBoundsException aioobe) {
			serialPorts[--i] = "EMU";
		}
		i++;

		// The count includes the "EMU" entry, so in the example above it is 3.
		portCount = i;

	}

	/**
	 * Feeds each byte to java.util.zip.CRC32 with its bits reversed, then reverses the bits of the
	 * 32-bit result and complements it. sendData and read_data both rely on this function, so the
	 * two directions agree.
	 */
	private int calcCRC32(byte[] data, int bytesToCheck) {
		byte reversedData = 0x00;
		short temp = 0;
		int reversedCRC = 0;
		int temp2 = 0;

		CRC32 checksum = new CRC32();

		checksum.reset();

		for (int i = 0; i < bytesToCheck; i++) {
			temp = (short) (data[i] << 8);

			// reverse the bit order of the byte
			for (int j = 1; j < 9; j++) {
				// Bit j-1 of the byte sits at bit j+7 of temp and is shifted down by 2j-1 to bit
				// 8-j; for example, 0x01 becomes 0x80.
				reversedData |= (temp & (2 << (j + 7 - 1))) >> (j * 2 - 1);
			}

			checksum.update(reversedData);
			reversedData = 0;
		}

		temp2 = (int) checksum.getValue();

		// reverse the bit order of the CRC
		for (int i = 0; i < 32; i++) {
			// Shifts the CRC out from its low end into the low end of reversedCRC, so bit 0 ends
			// at bit 31 after 32 rounds.
			reversedCRC <<= 1;
			if ((temp2 & 1) == 1)
				reversedCRC |= 1;
			temp2 >>= 1;

		}

		return ~reversedCRC;
	}

	/**
	 * Discards any pending input so that the next short-frame reply cannot be confused with stale
	 * bytes; every failure is swallowed.
	 */
	private void clearIOBuffers() {

		try {
			// The receive timeout is cut to 10 ms so that the draining loop below does not wait
			// long once the line goes quiet.
			if (serialPort != null)
				serialPort.enableReceiveTimeout(10);
		} catch (Exception e) {
		}

		try {
			// Reads until read returns -1; on the EMU path serialPort may be null, and the
			// exceptions are then ignored.
			while (inputStream.read() != -1)
				;
		} catch (Exception e) {
		}

		try {
			// The working timeout is restored, so later reads wait the normal time again.
			serialPort.enableReceiveTimeout(serialPortTimeoutTmp);
		} catch (Exception e) {
		}

		try {
			outputStream.flush();
		} catch (Exception e) {
		}

	}

	/**
	 * Sends a 10-byte short frame and expects a 3-byte reply starting with 'A' whose bytes XOR to
	 * zero. With ignoreErrors set, a failure returns the empty array silently; otherwise a dialog
	 * is shown first.
	 */
	public synchronized byte[] readEVA1x0(int address,
			boolean ignoreErrors) {
		byte[] error = new byte[0];
		byte[] buffer = new byte[] { 2, 34, 120, 0, 0, 0, 0, 0, 3, 0 };
		byte[] outData = new byte[9];
		boolean failed = false;
		int bytesRead = 0;

		Object[] okButton = { "OK" };

		// The address is spread over bytes 3 and 4, with 0xa0 ORed into the high part; byte 9 is
		// the XOR of the first nine bytes.
		buffer[3] = (byte) (0xa0 | address >> 8);
		buffer[4] = (byte) address;
		buffer[9] = calcXOR(buffer, 9);

		// Leftover input is dropped first so that the reply read below belongs to this request.
		clearIOBuffers();

		try {
			outputStream.write(buffer, 0, 10);
		} catch (IOException ioe) {
			failed = true;
		} catch (NullPointerException npe) {
			failed = true;
		}

		if (!failed)
			try {
				// Up to three reads collect the 3-byte reply; any other total marks the call as
				// failed.
				bytesRead = inputStream.read(buffer);

				if (bytesRead < 3)
					bytesRead += inputStream.read(buffer, bytesRead, 3
							- bytesRead);
				if (bytesRead < 3)
					bytesRead += inputStream.read(buffer, bytesRead, 3
							- bytesRead);
				if (bytesRead != 3)
					failed = true;

			} catch (IOException ioe) {
				failed = true;
			}

		// A 3-byte reply that XORs to zero carries its own check byte, since the XOR of data plus
		// its XOR checksum is always zero.
		if (!failed && (buffer[0] != 'A' || calcXOR(buffer, 3) != 0))
			failed = true;

		if (failed) {
			if (ignoreErrors == false)
				JOptionPane
						.showOptionDialog(
								mainGUI,
								"Communication Error occured (37).\nPress OK and redo the last setting.",
								"Communication Error!", JOptionPane.YES_OPTION,
								JOptionPane.ERROR_MESSAGE, null, okButton,
								okButton[0]);
			return error;
		}

		// Copies the nine bytes that follow the leading 'A' in the buffer.
		System.arraycopy(buffer, 1, outData, 0, 9);

		return outData;
	}

	/**
	 * Writes two consecutive bytes and then resets the EVA-1x0.
	 * 
	 * @param address
	 * @param data1
	 * @param data2
	 * @return true if communication was successful
	 */
	public synchronized boolean writeEVA1x0MultiByte(int address,
			byte data1, byte data2) {
		// Writes address and address + 1, then resets; it stops at the first failure, and each
		// failing step has already shown its dialog.
		if (!writeEVA1x0Internal(address, data1))
			return false;
		if (!writeEVA1x0Internal(address + 1, data2))
			return false;
		if (!resetEVA1x0())
			return false;

		return true;
	}

	/**
	 * 
	 * @param address
	 * @param data
	 * @return true if communication was successful
	 */
	public synchronized boolean writeEVA1x0(int address, byte data) {
		// A single byte write followed by the reset; both steps must succeed for true.
		if (!writeEVA1x0Internal(address, data))
			return false;
		if (!resetEVA1x0())
			return false;

		return true;
	}

	private synchronized boolean writeEVA1x0Internal(int address, byte data) {
		byte[] buffer = new byte[] { 2, 34, 119, 0, 0, 0, 0, 0, 3, 0 };
		boolean failed = false;
		int bytesRead = 0;

		Object[] okButton = { "OK" };

		// Example: address 0x123 gives byte 3 = 0xa0 | 0x01 = 0xa1 and byte 4 = 0x23, with the
		// data in byte 5.
		buffer[3] = (byte) (0xa0 | address >> 8);
		buffer[4] = (byte) address;
		buffer[5] = data;
		buffer[9] = calcXOR(buffer, 9);

		clearIOBuffers();

		try {
			outputStream.write(buffer, 0, 10);
		} catch (IOException ioe) {
			failed = true;
		} catch (NullPointerException npe) {
			failed = true;
		}

		if (!failed) {
			try {
				bytesRead = inputStream.read(buffer);

				if (bytesRead < 3)
					bytesRead += inputStream.read(buffer, bytesRead, 3
							- bytesRead);
				if (bytesRead < 3)
					bytesRead += inputStream.read(buffer, bytesRead, 3
							- bytesRead);
				if (bytesRead != 3)
					failed = true;

			} catch (IOException ioe) {
				failed = true;
			}
		}

		if (!failed && (buffer[0] != 'A' || calcXOR(buffer, 3) != 0))
			failed = true;

		if (failed) {
			// Unlike readEVA1x0, the dialog here is shown on every failure.
			JOptionPane
					.showOptionDialog(
							mainGUI,
							"Communication Error occured (38).\nPress OK and redo the last setting.",
							"Communication Error!", JOptionPane.YES_OPTION,
							JOptionPane.ERROR_MESSAGE, null, okButton,
							okButton[0]);
		}

		return !failed;
	}

	/**
	 * Sends the fixed reset frame and expects exactly one byte, 'A', from a single read.
	 */
	private synchronized boolean resetEVA1x0() {
		byte[] reset = new byte[] { 0x2, 34, 114, 0, 0, 0, 0, 0, 3, 0 };
		boolean failed = false;

		Object[] okButton = { "OK" };

		reset[9] = calcXOR(reset, 9);

		clearIOBuffers();

		try {
			outputStream.write(reset, 0, 10);
		} catch (IOException ioe) {
			failed = true;
		} catch (NullPointerException npe) {
			failed = true;
		}

		try {
			if (!failed && inputStream.read(reset) != 1)
				failed = true;
		} catch (IOException ioe) {
			failed = true;
		}

		if (!failed && reset[0] != 'A')
			failed = true;

		if (failed) {
			JOptionPane
					.showOptionDialog(
							mainGUI,
							"Communication Error occured (39).\nPress OK and redo the last setting.",
							"Communication Error!", JOptionPane.YES_OPTION,
							JOptionPane.ERROR_MESSAGE, null, okButton,
							okButton[0]);
		} else { // give fw time to recover from the reset
			// The 200 ms pause on success runs before the next frame can be sent.
			try {
				Thread.sleep(200);
			} catch (InterruptedException ie) {
			}
		}

		return !failed;
	}

	/**
	 * Sends ping messages the EVA-1x0 and waits for a ping response. Returns
	 * true if a proper response is read, within numberOfPings, not otherwise.
	 * If a device other that EVA-1x0 is connected to the serial port, this
	 * returns always false. If EVA-1x0 is connected, returns true.
	 * 
	 * @param numberOfPings
	 * @return true if EVA-1x0 is connected, false if not
	 */
	public synchronized boolean pingEVA1x0(
			int numberOfPings) {
		// The buffers are cleared once before the loop, not between attempts.
		clearIOBuffers();

		byte[] pingEVA = new byte[] { 2, 34, 120, -96, 0, 0, 0, 0, 3, -5 };
		byte[] buffer = new byte[3];

		// Write and read errors are swallowed, so each attempt only costs one receive timeout;
		// success needs exactly the three bytes 'A', 4, 'E' from a single read.
		for (int i = 0; i < numberOfPings; i++) {
			int bytesRead = 0;

			try {
				outputStream.write(pingEVA);
			} catch (IOException ioe) {
			} catch (NullPointerException npe) {
			}

			try {
				bytesRead = inputStream.read(buffer);

			} catch (IOException ioe) {
			} catch (ArrayIndexOutOfBoundsException aioobe) {
			}

			if (bytesRead == 3 && buffer[0] == 'A' && buffer[1] == 4
					&& buffer[2] == 'E') {
				return true;
			}
		}
		return false;
	}

	private byte calcXOR(byte[] data, int bytesToCheck) {
		byte checkSum = 0;

		// Walks from the last byte down to the first; bytesToCheck 0 returns 0.
		while (bytesToCheck-- != 0)
			checkSum ^= data[bytesToCheck];

		return checkSum;
	}

	/**
	 * Sets the serial port timeout, if timeout == 0 set stored last recorded
	 * timeout.
	 * 
	 * @param timeout
	 *            ms
	 */
	public void setSerialPortTimeout(int timeout) {
		// The new value also becomes the one clearIOBuffers restores; exceptions, such as when no
		// serial port is open on the EMU path, are ignored.
		try {
			if (timeout == 0)
				serialPortTimeoutTmp = serialPortTimeout;
			else
				serialPortTimeoutTmp = timeout;

			serialPort.enableReceiveTimeout(serialPortTimeoutTmp);
		} catch (Exception e) {
		}
	}

	/**
	 * deviceProtocol 0 selects 9600 and 1 selects 115200, applied to the local port when
	 * pcProtocol is 0 or to the EMU when it is 1; any other value returns false.
	 */
	public boolean setDeviceProtocol(int pcProtocol, int deviceProtocol) {
		if (pcProtocol == 0)
			return (setSerialPortSpeed(deviceProtocol));
		else if (pcProtocol == 1) {
			switch (deviceProtocol) {
				case 0: // a2b standard as 9600
					emu.setSerialSpeed(slowSerialIOSpeed);
					break;
				case 1: // aurora standard is 115200
					emu.setSerialSpeed(fastSerialIOSpeed);
					break;
				default:
					return false;
			}
			return true;
		} else
			return false;
	}

	private boolean setSerialPortSpeed(int speed) {
		// set the transfer properties
		try {
			if (speed == 0) {
				// Both speeds use 8 data bits, 1 stop bit and no parity, and connectionError is
				// set on failure.
				serialPort.setSerialPortParams(slowSerialIOSpeed, 8, 1,
						SerialPort.PARITY_NONE);
				return true;
			} else if (speed == 1) {
				serialPort.setSerialPortParams(fastSerialIOSpeed, 8, 1,
						SerialPort.PARITY_NONE);
				return true;
			} else
				return false;

		} catch (UnsupportedCommOperationException e) {
			connectionError = portName
					+ " doesn't support the transfer format";
			return false;
		} catch (NullPointerException npe) {
			connectionError = portName
					+ " isn't initialized (internal error)";
			return false;
		}
	}

	public void setEMUAddress(String host) {
		emuAddress = host;
	}

	public String getEMUAddress() {
		// setEMUAddress must be called first, since new String(null) throws a
		// NullPointerException.
		return new String(emuAddress);
	}

	public void lock() {
		logger.info("LOCK BY " + Thread.currentThread().getName());
		// The lock is not counted: a second lock() by another thread replaces the owner, and
		// release() clears it for everyone.
		lockedBy = Thread.currentThread();

	}

	public boolean isLocked() {
		// Reports true only to threads other than the owner, so the owner's own sends never wait.
		return (lockedBy != null && !Thread.currentThread().equals(lockedBy));
	}

	public void release() {
		lockedBy = null;
	}

	private void inputStreamRead(byte[] buf, int offset, int len)
			throws IOException {
		int bytesLeft = len;

		do {
			// Each read continues where the last one stopped: offset + len - bytesLeft. For
			// example, with offset 1 and len 7, a first read of 3 leaves 4, and the next read
			// starts at 1 + 7 - 4 = 4.
			// A read that gives nothing while bytes are missing, as at the end of the stream, ends
			// the frame with an IOException; an empty payload reads nothing and is complete.
			int bytesRead = inputStream.read(buf, offset + len - bytesLeft,
					bytesLeft);
			if (bytesRead <= 0 && bytesLeft > 0)
				throw new IOException("read returned " + bytesRead);
			bytesLeft -= bytesRead;
			if (bytesLeft > 0)
				logger.finer("bytes remaining: " + bytesLeft);
		} while (bytesLeft > 0);

	}
}
