/*
 * Uploads a firmware .rom file to a connected device while a modal progress dialog is shown. The
 * constructor first runs initFirmware. That method checks the serial connection and the hardware
 * version, lets the user pick a file and has checkFirmwareHeader validate it. It then flushes the
 * link and announces the payload size and CRC to the device. Next, sendFirmware streams the
 * payload on a worker thread. The fields fis, file, romFileSize, romCRC and hardwareVersion carry
 * state between these steps. checkFirmwareHeader must therefore run before the size is announced
 * and before sendFirmware starts.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.CRC32;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class Firmware extends JDialog {
	
	/**
	 * Opened in initFirmware and partly consumed by checkFirmwareHeader, then reopened so that
	 * sendFirmware can read the whole payload; sendFirmware closes it after a complete send.
	 */
	private FileInputStream fis = null;
	/**
	 * Payload length in bytes, not counting the 16-byte header; it is set by checkFirmwareHeader,
	 * becomes the progress bar maximum and must equal the number of bytes sendFirmware reads.
	 */
	private long romFileSize = 0;
	private long romCRC = 0;
	/**
	 * Start directory for the file chooser; after a selection it holds the chosen file, so the
	 * next chooser opens at that location.
	 */
	private File file = new File("\\");
	JProgressBar progressBar;
	JDialog progressBarDialog;
	JOptionPane optionPane;
	
	private final int OLD_PROTOCOL = 0, NEW_PROTOCOL = 1;
	/**
	 * Zero when the board-info reply is not 14 bytes long; otherwise the high byte selects a
	 * device family in initFirmware.
	 */
	private int hardwareVersion = 0;
	/**
	 * Result of initFirmware: -1 to -12 mean nothing was announced to the device, -13 means the
	 * link stopped answering during the flush, and 0 means ready to send.
	 */
	int initStatus = 0;
	/**
	 * -1 while sending, 0 on success, a negative code from sendFirmware, or -5 if the user pressed
	 * CANCEL.
	 */
	int sendStatus = 0;
	
	JFrame mainGUI;
	/**
	 * Runs the whole upload and does not return until the progress dialog has been closed by the
	 * worker or by CANCEL.
	 */
	public Firmware(JFrame mainGUIs) { // Main constructor
		mainGUI = mainGUIs;
		// Create progress bar
		progressBar = new JProgressBar();
		// Components of the progressBarDialog
		Object[] okButton = {"OK"};
		Object[] cancelButton = {"CANCEL"};
		// The pane's only button is CANCEL; pressing it sets the pane value, which is checked
		// after show returns.
		optionPane = new JOptionPane(progressBar,JOptionPane.PLAIN_MESSAGE,JOptionPane.DEFAULT_OPTION,null,cancelButton);
		progressBarDialog = optionPane.createDialog(this,"Loading firmware");
		// The window close box does nothing, so only CANCEL or the worker's finished callback can
		// end the modal show.
		progressBarDialog.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		
		initStatus = initFirmware(); // start firmware loading
		System.out.println("initStatus: "+initStatus);
		
		// Codes -1 to -12 have already been reported to the user by initFirmware, or the user
		// chose to abort, so the constructor just returns.
		if(initStatus < 0 && initStatus >= -12) return; // Not initialized, just exits if it errors < 0
		else if(initStatus < -12) { // An error occured after start loading
			JOptionPane.showConfirmDialog(
				    this,
				    "An error occured during firmware loading.\nReload the firmware to solve the problem.",
				    "Communication error",
				    JOptionPane.OK_CANCEL_OPTION,
				    JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// Start sending
		
		sendStatus = -1;
		progressBar.setMinimum(0);
		// The progress value is the running count of payload bytes read, so it reaches this
		// maximum when the whole file has been sent.
		progressBar.setMaximum((int)romFileSize);
        final SwingWorker firmwareWorker = new SwingWorker(){
            public Object construct(){
            	// The whole transfer happens here; its code is left in sendStatus for finished to
            	// inspect.
            	sendStatus = sendFirmware();
                return null;
            }
            
            //Runs on the event-dispatching thread.
            public void finished(){
            	// Hiding the dialog makes the blocking show call in the constructor return.
            	progressBarDialog.setVisible(false);
            	progressBarDialog.dispose();
            	if(sendStatus == 0) {
	            	JOptionPane.showOptionDialog(null,
	            		    "Firmware successfully loaded.\nPress \"OK\" and wait a few seconds.",
	            		    "Firmware successfully loaded",
	            		    JOptionPane.OK_OPTION,
	            		    JOptionPane.INFORMATION_MESSAGE,
	            		    null,
	            		    okButton,
	            		    okButton[0]);
	            	
					// Wait until the device answers a ping again
					for(int i = 0; readDataIgnoreErrors((byte) 0, mainGUI.grp_global, mainGUI.cmd_ping).length != 0x0C && i != 59; i++) {
						try {
							Thread.sleep(1000);
						} catch (Exception e) {}
					}
            	}
            	else {
	            	JOptionPane.showConfirmDialog(
						    null,
						    "An error occured during firmware loading.\nReload the firmware to solve the problem.",
						    "Communication error",
						    JOptionPane.OK_CANCEL_OPTION,
						    JOptionPane.ERROR_MESSAGE);
            	}
            }
        };
        // The worker must be started before the modal show, because show blocks this thread until
        // the dialog is hidden.
        firmwareWorker.start();
        progressBarDialog.show();
        // The value stays UNINITIALIZED_VALUE when finished hid the dialog; any button press
        // replaces it.
        Object selectedValue = optionPane.getValue();
        if(selectedValue != JOptionPane.UNINITIALIZED_VALUE){ // User aborted firmware loading
        	sendStatus = -5;
        	firmwareWorker.interrupt();
        }
    }
	
	/**
	 * Returns 0 when the device has been told what to expect, or a negative code; every failure
	 * except -5 and -12 shows its own message first.
	 */
	private int initFirmware() {
		// Check the connection and the connected hardware, let the user choose a .rom file,
		// validate it and tell the device how much data and which CRC to expect.
		Object[] okButton = {"OK"};
		
		try {
			mainGUI.stopTimer();
		} catch (NullPointerException npe) {
			// Do nothing, timer is already null
		}
		// With no port chosen, the method returns -1 before any traffic reaches the device.
		if(mainGUI.serialCommunication.connectionError == "No port chosen") {// No port chosen
			JOptionPane.showOptionDialog(this,
				    "No COM port chosen. You need to select\n"+
				    "correct COM port before loading firmware.",
				    "Communication error",
				    JOptionPane.OK_OPTION,
				    JOptionPane.ERROR_MESSAGE,
				    null,
				    okButton,
				    okButton[0]);
				return -1;
		}
		else if(mainGUI.serialCommunication.connectionError != "Communication broken or wrong port chosen" && 
				!mainGUI.serialCommunication.connectionOK) { // Can't talk on COM
			JOptionPane.showOptionDialog(this,
				    "It seems that you have selected the wrong COM port.\n"+
				    "You need to select correct COM port before loading firmware.",
				    "Communication error",
				    JOptionPane.OK_OPTION,
				    JOptionPane.ERROR_MESSAGE,
				    null,
				    okButton,
				    okButton[0]);
			return -2;
		}

		// Stored in the field because checkFirmwareHeader compares it against the rom header.
		hardwareVersion = getHardwareVersion();
		if(hardwareVersion == 0x0000 && mainGUI.pingEVA1x0()) { //EVA 100 or 110
			JOptionPane.showOptionDialog(this,
				    "You are connected to an EVA-100/110.\n"+
  					"It can't be upgraded with new firmware.",
				    "Error",
				    JOptionPane.OK_OPTION,
				    JOptionPane.ERROR_MESSAGE,
				    null,
				    okButton,
				    okButton[0]);
			return -3;
		}
		// Only the high byte is compared; for example, 0x3105 & 0xFF00 gives 0x3100, so that
		// family is rejected with -4.
		if((hardwareVersion & 0xFF00) == 0x3100) { //EVA 200 or 210
			JOptionPane.showOptionDialog(this,
				    "You are connected to an EVA-200/210.\n"+
  					"It can't be upgraded with new firmware.",
				    "Error",
				    JOptionPane.OK_OPTION,
				    JOptionPane.ERROR_MESSAGE,
				    null,
				    okButton,
				    okButton[0]);
			return -4;
		}
		if((hardwareVersion & 0xFF00) == 0x3900) { //ESC 100 or 200
			JOptionPane.showOptionDialog(this,
				    "You are connected to an ESC-100/200.\n"+
					"It can't be upgraded with new firmware.",
					"Error",
					JOptionPane.OK_OPTION,
				    JOptionPane.ERROR_MESSAGE,
				    null,
				    okButton,
				    okButton[0]);
			return -4;
		}
		if((hardwareVersion & 0xFF00) == 0x3500) { //ETT 100
			JOptionPane.showOptionDialog(this,
				    "You are connected to an ETT-100.\n"+
					"It can't be upgraded with new firmware.",
					"Error",
					JOptionPane.OK_OPTION,
				    JOptionPane.ERROR_MESSAGE,
				    null,
				    okButton,
				    okButton[0]);
			return -4;
		}
		if((hardwareVersion & 0xFF00) == 0x2900) { //EFM 100
			JOptionPane.showOptionDialog(this,
				    "You are connected to an EFM-100.\n"+
					"It can't be upgraded with new firmware.",
					"Error",
					JOptionPane.OK_OPTION,
				    JOptionPane.ERROR_MESSAGE,
				    null,
				    okButton,
				    okButton[0]);
			return -4;
		}

		JFileChooser fc = new JFileChooser(file);
		//Add a custom file filter.
		ExampleFileFilter fileFilter = new ExampleFileFilter("rom","ROM files");
		fc.addChoosableFileFilter(fileFilter);
		// A cancelled or closed chooser returns -5 without a message.
		int returnVal = fc.showDialog(null, "Load");
		if(returnVal != JFileChooser.APPROVE_OPTION)
			return -5;
		file = fc.getSelectedFile();
		
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException fnfe) {
			JOptionPane.showOptionDialog(this,
				    "Couldn't open the file (File not found).",
				    "File not found",
				    JOptionPane.OK_OPTION,
				    JOptionPane.ERROR_MESSAGE,
				    null,
				    okButton,
				    okButton[0]);
			return -6;
		}
		
		// Check chosen file
		int protocol = checkFirmwareHeader();
		System.out.println("protocol: "+protocol);
		if(protocol == OLD_PROTOCOL || protocol == NEW_PROTOCOL) 
			; // Alls good		
		else {
			// Report why the file was rejected
			if(protocol == -1 || protocol == -2) {
				JOptionPane.showOptionDialog(this,
					    "Couldn't read from the file.",
					    "Read error",
					    JOptionPane.OK_OPTION,
					    JOptionPane.ERROR_MESSAGE,
					    null,
					    okButton,
					    okButton[0]);
			}
			if(protocol == -3 || protocol == -4 || protocol == -5 || protocol == -6 ) {
				JOptionPane.showOptionDialog(this,
					    "It seems that you are trying to load a file that\n" +
					    "isn't meant for the device you are connected to.",
					    "Wrong file chosen",
					    JOptionPane.OK_OPTION,
					    JOptionPane.ERROR_MESSAGE,
					    null,
					    okButton,
					    okButton[0]);
			}
			if(protocol == -7 || protocol == -8 ) {
				JOptionPane.showOptionDialog(this,
					    "The .rom file that you are trying to load\n" +
					    "seems to be incorrect or corrupt.",
					    "Bad .rom file",
					    JOptionPane.OK_OPTION,
					    JOptionPane.ERROR_MESSAGE,
					    null,
					    okButton,
					    okButton[0]);
			}
			return -7;
		}
		// The header check has moved the stream forward, so it is reopened at the start;
		// sendFirmware skips the 16-byte header itself.
		try {// reopen
			fis.close();
			fis = new FileInputStream(file);
		} catch (FileNotFoundException fnfe) {
			JOptionPane.showOptionDialog(this,
				    "Couldn't open the file (File not found).",
				    "File not found",
				    JOptionPane.OK_OPTION,
				    JOptionPane.ERROR_MESSAGE,
				    null,
				    okButton,
				    okButton[0]);
			return -9;
		} catch (IOException ioe) {
		 	JOptionPane.showOptionDialog(this,
				    "Couldn't read from the file.",
				    "Read error",
				    JOptionPane.OK_OPTION,
				    JOptionPane.ERROR_MESSAGE,
				    null,
				    okButton,
				    okButton[0]);
			return -10;
		}
		
		// Final question if user want continue with firmware upgrade 
		// (last possibility to abort).
		if(JOptionPane.showConfirmDialog(
			    this,
			    "Press OK to start loading the firmware or CANCEL to abort.\n"+
			    "Once started, don't use the computer to avoid corrupt loading.",
			    "Start firmware loading",
			    JOptionPane.OK_CANCEL_OPTION,
			    JOptionPane.INFORMATION_MESSAGE) != JOptionPane.OK_OPTION)
			return -12;
		
		// Up to 3 requests with group 1 and command 26, 100 ms apart; the reply content is
		// ignored.
		for(int i = 0; i < 3; i++) { // Flush initial buffer, try 3 times, don't care about answers
			byte[] tempB = readDataIgnoreErrors(mainGUI.grp_system, mainGUI.cmd_reset);
			if (tempB.length != 0) // Got an answer
				break;
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
			}
		}

		// Up to 50 requests with group 15, about 5 seconds in total; no reply on the last try
		// returns -13, which the constructor reports as a communication error.
		for(int i = 0; i < 50; i++) { // Flush initial buffer, give up after 50 tries
			byte[] tempB = readDataIgnoreErrors(mainGUI.grp_loader, mainGUI.cmd_start);
			if (tempB.length != 0) // Got an answer
				break;
			if(i == 49) {
				JOptionPane.showOptionDialog(this,
					    "It seems that you have chosen an incorrect\n"+
					    "COM port or that the connection is broken.\n",
					    "Communication error",
					    JOptionPane.OK_OPTION,
					    JOptionPane.ERROR_MESSAGE,
					    null,
					    okButton,
					    okButton[0]);
				return -13;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
			}
		}
		
		// File size and CRC, big endian
		byte[] data = new byte[8];
		data[0] = (byte)(romFileSize >> 24);
		data[1] = (byte)(romFileSize >> 16);
		data[2] = (byte)(romFileSize >> 8);
		data[3] = (byte)romFileSize;
		data[4] = (byte)(romCRC >> 24);
		data[5] = (byte)(romCRC >> 16);
		data[6] = (byte)(romCRC >> 8);
		data[7] = (byte)romCRC;
		// Group 15, command 29 announces size and CRC; the reply is not examined, and the
		// constructor starts sendFirmware next.
		writeDataIgnoreErrors(mainGUI.grp_loader, mainGUI.cmd_firmware, data, data.length);

		return 0;
	}
	
	/**
	 * Returns 0 on success, -2 when the acknowledged byte count differs from romFileSize (a chunk
	 * left unanswered, or CANCEL), -3 on an I/O error and -4 on an array index error.
	 */
	private int sendFirmware() {
		int readBytes = 0;
		// A 612-byte chunk plus the 4-byte prefix gives at most 616 bytes, which fits in the
		// 1028-byte send buffer.
		final int BUFSIZE = 612;
		byte[] buf = new byte[BUFSIZE];
		// Starts zeroed, so the first chunk is prefixed with four zero bytes.
		byte[] position = new byte[12];
		byte[] sendBuffer = new byte[1024+4];
		try {
			// skip first 8+8 bytes of rom header
			fis.skip(16);
			int length;
			// CANCEL interrupts this worker, which then stops sending.
			while (!Thread.currentThread().isInterrupted() && (length = fis.read(buf)) != -1) {
				// Last 4 bytes of the previous answer go in front of the data
				System.arraycopy(position, 8, sendBuffer, 0, 4); // Skip First 8 bytes (pos 0-7)
				System.arraycopy(buf, 0, sendBuffer, 4, length);
				
				int maxRetry = 25;
				for(int j = 0; j < maxRetry; j++) {
					// Only length+4 bytes are sent, so a short last chunk carries no stale buffer
					// bytes.
					position = writeDataIgnoreErrors(mainGUI.grp_loader, mainGUI.cmd_data, sendBuffer, length+4);
					if(position.length > 0) {
						break;
					}
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						Thread.currentThread().interrupt();
						break;
					}
				}
				// Counts only the bytes the device acknowledged, so an unanswered last chunk fails
				// the size check below.
				if (position.length > 0)
					readBytes += length;
				progressBar.setValue(readBytes);
			}
			// Validate fileSize here
			if(readBytes != romFileSize) { // missed some data, but better than corrupted
				return -2;
			}
					
			// close stream
			fis.close();    
		} 
		catch (IOException ioe) {
			return -3;
		}
		catch (ArrayIndexOutOfBoundsException aioobe) {
			return -4;
		}

		return 0;
	}
	
	/**
	 * Parses the 16-byte header and sets romFileSize and romCRC; returns NEW_PROTOCOL or
	 * OLD_PROTOCOL, or a negative code that initFirmware groups into its messages.
	 */
	private int checkFirmwareHeader() {
		final CRC32 checksum = new CRC32();
		int reversedCRC = 0;
				
		final int BUFSIZE = 1024;
		byte[] buf = new byte[BUFSIZE];
		byte reversedData = 0;
		long romHeader = 0, romPCCRC = 0;
		final long fileSize = file.length();
		try {
			// Only the first 16 bytes are read here; the old-format branch goes on reading the
			// rest of the stream below.
			fis.read(buf,0,16);
		}
		catch (IOException ioe) {
			return -1;
		}
	
		// New layout: bytes 0-1 ID, 12-bit product code from byte 2 and the high nibble of byte 3,
		// module in the low nibble, OEM in byte 4, version in bytes 5-6 and CRC8 in byte 7; for
		// example, byte 2 = 0x00 and byte 3 = 0x21 give product 0x002 and module 1.
		int headerSoftwareID = (((buf[0] << 8) | (buf[1] & 0xFF))) & 0xFFFF;
		int headerProductCode = (((buf[2] << 4) | ((buf[3] >> 4) & 0xF))) & 0x0FFF;
		int headerModule = buf[3] & 0xF;
		int headerOEM = buf[4] & 0xFF;
		int headerCRC8 = buf[7] & 0xFF;
		
		romFileSize = (long)(((buf[8] << 24) | ((buf[9] << 16) & 0x00FF0000) | ((buf[10] << 8) & 0x0000FF00) | (buf[11] & 0x000000FF))) & 0xFFFFFFFF;
		romCRC = (long)(((buf[12] << 24) | ((buf[13] << 16) & 0x00FF0000) | ((buf[14] << 8) & 0x0000FF00) | (buf[15] & 0x000000FF))) & 0xFFFFFFFF;
		
		// Any mismatch switches to the old layout: bytes 0-3 header word, 4-7 size, 8-11 the CRC
		// checked on this side, and 12-15 the CRC for the device.
		if (headerSoftwareID != 0xA2B1 || headerModule != 1 || headerOEM != 0) {
			romHeader = (long)(((buf[0] << 24) | ((buf[1] << 16) & 0x00FF0000) | ((buf[2] << 8) & 0x0000FF00) | (buf[3] & 0x000000FF))) & 0xFFFFFFFF;
			romFileSize = (long)(((buf[4] << 24) | ((buf[5] << 16) & 0x00FF0000) | ((buf[6] << 8) & 0x0000FF00) | (buf[7] & 0x000000FF))) & 0xFFFFFFFF;
			romPCCRC = (long)(((buf[8] << 24) | ((buf[9] << 16) & 0x00FF0000) | ((buf[10] << 8) & 0x0000FF00) | (buf[11] & 0x000000FF))) & 0xFFFFFFFF;
			romCRC = (long)(((buf[12] << 24) | ((buf[13] << 16) & 0x00FF0000) | ((buf[14] << 8) & 0x0000FF00) | (buf[15] & 0x000000FF))) & 0xFFFFFFFF;

		}
		else {
			CRC8 headerChecksum = new CRC8();
			// The CRC8 covers the first 7 header bytes and must equal byte 7.
			if((headerChecksum.calc(buf, 7) & 0xFF) != headerCRC8)
				return -8;			
			if(fileSize - 16 != romFileSize) // header size
				return -8;
			// A 20-byte reply to this request carries the connected device's product code in bytes
			// 10 and 11.
			byte[] swid = readDataIgnoreErrors((byte) 0, mainGUI.grp_global, mainGUI.cmd_swid);
			if(swid.length == 20) {
				if((((swid[10] << 4) & 0xF0) | ((swid[11] >> 4) & 0xF)) != headerProductCode){
					return -3;
				}
				return NEW_PROTOCOL;
			}
			else { // EVA(s) not responding
				// Without that reply, a connected device is accepted only if its version has high
				// byte 0x01, is at least 0x0110, and the file's product code is 2.
				if(mainGUI.serialCommunication.connectionOK) {
					if((hardwareVersion & 0xFF00) == 0x0100 && hardwareVersion >= 0x0110 && headerProductCode == 0x0002)
						return NEW_PROTOCOL;
					return -4;
				}
				else { // Force choose corresponding device
					if(headerSoftwareID == 0xA2B1) {
						mainGUI.destination = 1;
						return NEW_PROTOCOL;
					}
					return -5;
				}
				
			}
		}

		try {
			int len;
			while ((len = fis.read(buf)) != -1) {
				// Reverse each 8 bit word of the len bytes just read and calculate the firmware crc
				for(int i = 0; i < len; i++) {
					// Mirrors the bits of each byte: the mask picks bit j-1 of the byte held in
					// temp's upper half, and the shift moves it to bit 8-j; for example, 0x01
					// becomes 0x80 and 0x03 becomes 0xC0.
					for(int j = 1; j < 9; j++) {
						// buf[i] has to be stored in a short otherwise probems with
						// numbers larger than 7Fh.
						short temp = (short)(buf[i] << 8);
						
						// Mask each bit of the byte (held in the upper half of temp) and move it
						// to the mirrored bit of the reversed byte.
						reversedData |= (byte)((temp & (0x02 << (j + 6))) >> (2*j - 1));
					}
					// CRC32.update(int) uses only the low 8 bits, so the reversed byte is fed in
					// as a single byte.
					checksum.update(reversedData);
					reversedData = 0;
				}
			}
			
		}
		catch (IOException ioe) {
			return -2;
		}
		
		// While connected, bits 8-15 of the header word must equal mainGUI.destination, taken unsigned.
		if(mainGUI.serialCommunication.connectionOK && (romHeader & 0xFF00) >> 8 != (mainGUI.destination & 0xFF)) { 
			return -6;//force matching hwv and swv for a specific hardware
		}
		if((hardwareVersion & 0xFF) >= 0x11) {
			return -6;
		}
		// With no board info, the destination is taken from the header for later traffic.
		if(hardwareVersion == 0x0000) { // Take the destination from the rom header
			mainGUI.destination = (byte)((romHeader & 0xFF00) >> 8);
		}
		
		// Reverse the bit order of the CRC32
		int temp = (int)checksum.getValue();
		for (int i = 0 ; i < 32 ; i++) {
		   reversedCRC = reversedCRC << 1;
		   if ((temp & 1) == 1)
			  reversedCRC = reversedCRC | 1;
		   temp = temp >> 1;
		}
		long romHeaderVersion = romHeader & 0x00FF;
		if(romHeaderVersion != 1) // 1 is the only supported version
			return -7;
		if(fileSize - 16 != romFileSize) // 16 byte header
			return -7;
		// The header stores the bitwise complement of the reversed CRC.
		if(~reversedCRC != romPCCRC) {
			return -7;
		}
		return OLD_PROTOCOL;
    }
	
	/**
	 * Returns the version big-endian from bytes 8 and 9 of a 14-byte board-info reply, or 0 when
	 * the reply has any other length; for example, bytes 0x31 and 0x05 give 0x3105.
	 */
	private int getHardwareVersion() 
	{
		// Get HW Version (using get board info)
		byte[] data;
		if((data = mainGUI.readDataIgnoreErrors((byte) 0, mainGUI.grp_global, mainGUI.cmd_hardware)).length != 14)
				return 0; // OLD product
		
		return (((0xFF & data[8]) << 8)  | (0x00FF & data[9]));	// Get HW Version.

	}

	private byte[] readDataIgnoreErrors(byte group, byte command) {
		return mainGUI.readDataIgnoreErrors(group, command);
	}
	
	private byte[] readDataIgnoreErrors(byte destination, byte group, byte command) {
		return mainGUI.readDataIgnoreErrors(destination, group, command);		
	}

	/**
	 * The returned reply is treated as empty when the device did not answer, which the retry loops
	 * rely on.
	 */
	private byte[] writeDataIgnoreErrors(byte group, byte command, byte[] data, int bytesToWrite) {
		return mainGUI.sendDataIgnoreErrors(group, command, data, bytesToWrite);
	}	
		
}
