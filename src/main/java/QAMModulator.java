/*
 * Builds a Swing panel that reads and sets a modulator's QAM mode, output attenuation and output
 * baud rate, talking to the device only through mainGUI.send_data with a group byte and a command
 * byte. getSettings disables the controls, reads the device, fills the combo boxes and baud field,
 * passes the frequency to the embedded FrequencyPanel, and then re-enables the controls. After
 * that, the action handlers send the user's changes back. A blank placeholder item at index 0 of
 * each combo box stands for "no value" while a read or write is pending, and it is removed once
 * the device answers. Any code that maps a selected index to a device value therefore depends on
 * whether that placeholder is present. Replies are judged only by their length, with the fields of
 * interest starting at byte 8, and showOutputBaudRate derives the output symbol rate from the
 * modulator mode plus the receiver's tuning and lock data.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.SwingConstants;

public class QAMModulator extends JPanel {
	private static Logger logger = Logger.getLogger(QAMModulator.class
			.getName());
	// Constants
	private String qamModeChoices[] = { "CW", "16-QAM", "32-QAM", "64-QAM", "128-QAM", "256-QAM" };
	/**
	 * The index of each entry equals the attenuation magnitude, so once the placeholder is gone
	 * the selected index can be sent to the device as is.
	 */
	private String outputLevelChoices[] = { "0", "-1", "-2", "-3", "-4", "-5",
			"-6", "-7", "-8", "-9", "-10", "-11", "-12", "-13", "-14", "-15",
			"-16", "-17", "-18", "-19", "-20", "-21", "-22", "-23", "-24",
			"-25", "-26", "-27", "-28", "-29", "-30", "-31" };

	public int sweepFrequency = 50000;
	/**
	 * Sits in grid row 1, between the modulation panel (row 0) and the output level panel (row 2),
	 * and receives the frequency that getSettings reads.
	 */
	FrequencyPanel frequencyPanel;
	JFrame mainGUI;
	/**
	 * Compared with fixed product strings in showOutputBaudRate to choose how the receiver's lock
	 * data is decoded into an output baud rate.
	 */
	private String product;
	/**
	 * True only when the low 16 bits of the hardware version are 0x3700 and the firmware version
	 * is at least 0x1100; only then are constant baud rate mode and the Set button offered.
	 */
	private boolean isETC_v11p;
	
	/**
	 * mainGUI must already hold its hardware and firmware versions, because the constructor reads
	 * them once to set isETC_v11p.
	 */
	public QAMModulator(JFrame mainGUI, String product) {
		 
		this.mainGUI = mainGUI;
		initComponents();
		frequencyPanel = new FrequencyPanel(mainGUI, product);
		this.product = product;
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
	    gridBagConstraints.gridx = 0;
	    gridBagConstraints.gridy = 1;
	    add(frequencyPanel, gridBagConstraints);
	    isETC_v11p = (mainGUI.hardwareVersion & 0xffff) == 0x3700 && mainGUI.firmwareVersion >= 0x1100;
	}

	/**
	 * Lays out the modulation, output level and baud rate sub-panels in grid rows 0, 2 and 3,
	 * leaving row 1 for the frequency panel that the constructor adds.
	 */
	private void initComponents() {// GEN-BEGIN:initComponents
		GridBagConstraints gridBagConstraints;

		outputLeveljPanel = new JPanel();
		outputLeveljComboBox = new JComboBox();
		outputLevelExtensionjLabel = new JLabel();
		outputLeveljLabel = new JLabel();
		modulationjPanel = new JPanel();
		modulationjComboBox = new JComboBox();
		modulationjLabel = new JLabel();
		baudRatejPanel = new JPanel();
		baudRatejLabel = new JLabel();
		baudRatejTextField = new JTextField();
		CBRjCheckBox = new JCheckBox();
		baudRateSetjButton = new JButton();

		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createLineBorder(new java.awt.Color(100, 100, 100)),
				"Modulator", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 1, 14),
				new java.awt.Color(1, 1, 1)));
		setMaximumSize(new java.awt.Dimension(190, 350));
		setMinimumSize(new java.awt.Dimension(190, 350));
		setPreferredSize(new java.awt.Dimension(190, 350));

		outputLeveljPanel.setLayout(new GridBagLayout());
		outputLeveljPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createLineBorder(new java.awt.Color(150, 150,
						150)), "Output Level", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font(
						"Dialog", 0, 12), new java.awt.Color(1, 1, 1)));
		outputLeveljPanel.setMaximumSize(new java.awt.Dimension(180, 55));
		outputLeveljPanel.setMinimumSize(new java.awt.Dimension(180, 55));
		outputLeveljPanel.setPreferredSize(new java.awt.Dimension(180, 55));

		outputLeveljComboBox
				.setFont(new java.awt.Font("Dialog", 0, 11));
		outputLeveljComboBox
				.setForeground(new java.awt.Color(1, 1, 1));
		for (int i = 0; i < outputLevelChoices.length; i++) {
			outputLeveljComboBox.addItem(outputLevelChoices[i]);
		}
		// Stays disabled until getSettings has loaded real values, so the listener below ignores
		// the selection changes made while filling the box.
		outputLeveljComboBox.setEnabled(false);
		outputLeveljComboBox.setMaximumSize(new java.awt.Dimension(50, 20));
		outputLeveljComboBox.setMinimumSize(new java.awt.Dimension(50, 20));
		outputLeveljComboBox.setPreferredSize(new java.awt.Dimension(50, 20));
		outputLeveljComboBox
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						outputLeveljComboBoxActionPerformed(evt);
					}
				});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		outputLeveljPanel.add(outputLeveljComboBox, gridBagConstraints);

		outputLevelExtensionjLabel
				.setFont(new java.awt.Font("Dialog", 0, 11));
		outputLevelExtensionjLabel.setForeground(new java.awt.Color(1, 1, 1));
		outputLevelExtensionjLabel.setText("dB");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
		outputLeveljPanel.add(outputLevelExtensionjLabel, gridBagConstraints);

		outputLeveljLabel.setFont(new java.awt.Font("Dialog", 0, 11));
		outputLeveljLabel.setForeground(new java.awt.Color(1, 1, 1));
		outputLeveljLabel.setText("Attenuation:");
		outputLeveljLabel
				.setMaximumSize(new java.awt.Dimension(68, 15));
		outputLeveljLabel
				.setMinimumSize(new java.awt.Dimension(68, 15));
		outputLeveljLabel
				.setPreferredSize(new java.awt.Dimension(68, 15));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.ipadx = 5;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
		outputLeveljPanel.add(outputLeveljLabel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		add(outputLeveljPanel, gridBagConstraints);

		modulationjPanel.setLayout(new GridBagLayout());
		modulationjPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createLineBorder(new java.awt.Color(150, 150,
						150)), "Modulation", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font(
						"Dialog", 0, 12), new java.awt.Color(1, 1, 1)));
		modulationjPanel.setMaximumSize(new java.awt.Dimension(180, 55));
		modulationjPanel.setMinimumSize(new java.awt.Dimension(180, 55));
		modulationjPanel.setPreferredSize(new java.awt.Dimension(180, 55));

		modulationjComboBox.setFont(new java.awt.Font("Dialog", 0, 11));
		modulationjComboBox
				.setForeground(new java.awt.Color(1, 1, 1));
		for (int i = 0; i < qamModeChoices.length; i++) {
			modulationjComboBox.addItem(qamModeChoices[i]);
		}
		modulationjComboBox.setEnabled(false);
		modulationjComboBox
				.setMaximumSize(new java.awt.Dimension(80, 20));
		modulationjComboBox
				.setMinimumSize(new java.awt.Dimension(80, 20));
		modulationjComboBox
				.setPreferredSize(new java.awt.Dimension(80, 20));
		modulationjComboBox
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						modulationjComboBoxActionPerformed(evt);
					}
				});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
		modulationjPanel.add(modulationjComboBox, gridBagConstraints);

		modulationjLabel.setFont(new java.awt.Font("Dialog", 0, 11));
		modulationjLabel.setForeground(new java.awt.Color(1, 1, 1));
		modulationjLabel.setText("QAM Mode:");
		modulationjLabel.setMaximumSize(new java.awt.Dimension(80, 15));
		modulationjLabel.setMinimumSize(new java.awt.Dimension(80, 15));
		modulationjLabel.setPreferredSize(new java.awt.Dimension(80, 15));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
		modulationjPanel.add(modulationjLabel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		add(modulationjPanel, gridBagConstraints);

		baudRatejPanel.setLayout(new GridBagLayout());
		baudRatejPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createLineBorder(new java.awt.Color(150, 150,
						150)), "Output Baud Rate", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
				new java.awt.Font("Dialog", 0, 12), new java.awt.Color(1, 1,
						1)));
		baudRatejPanel.setMaximumSize(new java.awt.Dimension(180, 80));
		baudRatejPanel.setMinimumSize(new java.awt.Dimension(180, 80));
		baudRatejPanel.setPreferredSize(new java.awt.Dimension(180, 80));

		baudRatejLabel.setFont(new java.awt.Font("Dialog", 0, 11));
		baudRatejLabel.setForeground(new java.awt.Color(1, 1, 1));
		baudRatejLabel.setText("kBaud/s");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
		baudRatejPanel.add(baudRatejLabel, gridBagConstraints);

		// Editable only while constant baud rate is on, so the user can type a rate for the Set
		// button.
		baudRatejTextField.setEditable(false);
		baudRatejTextField
				.setFont(new java.awt.Font("Dialog", 0, 11));
		baudRatejTextField.setForeground(new java.awt.Color(1, 1, 1));
		baudRatejTextField.setHorizontalAlignment(SwingConstants.TRAILING);
		baudRatejTextField.setBorder(null);
		baudRatejTextField
				.setMaximumSize(new java.awt.Dimension(40, 20));
		baudRatejTextField
				.setMinimumSize(new java.awt.Dimension(40, 20));
		baudRatejTextField
				.setPreferredSize(new java.awt.Dimension(40, 20));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		baudRatejPanel.add(baudRatejTextField, gridBagConstraints);

		CBRjCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		CBRjCheckBox.setLabel("Constant Baud Rate");
		CBRjCheckBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
		CBRjCheckBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				CBRjCheckBoxActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 3;
		baudRatejPanel.add(CBRjCheckBox, gridBagConstraints);

		baudRateSetjButton.setEnabled(false);
		baudRateSetjButton.setLabel("Set");
		baudRateSetjButton
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						baudRateSetjButtonActionPerformed(evt);
					}
				});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		baudRatejPanel.add(baudRateSetjButton, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		add(baudRatejPanel, gridBagConstraints);
	}// GEN-END:initComponents

	/**
	 * Reads the current 13 settings bytes, replaces the baud rate digits with the typed value, and
	 * writes them back with the same command.
	 */
	private void baudRateSetjButtonActionPerformed(ActionEvent evt) { 
		byte data[] = new byte[13];
		byte temp[], packed[] = new byte[4];
		// Gives up silently unless the reply is exactly 25 bytes long, since bytes 8 to 20 of it
		// are reused as the write payload.
		if ((temp = readData(mainGUI.grp_modulator, mainGUI.cmd_delivery)).length != 0x19) { return; }
		// The field holds whole kBaud, and the device stores the value times 100 as eight BCD
		// digits; for example, 6875 becomes 687500 and packs to 0x00 0x68 0x75 0x00.
		intToPackedBCD(Integer.parseInt(baudRatejTextField.getText()) * 100, packed, 4, 0);
		System.arraycopy(temp, 0x8, data, 0x0, 0xd);
		data[9] = packed[0];
		data[10] = packed[1];
		data[11] = packed[2];
		// Only the high nibble of the last packed byte carries a digit; the low nibble keeps the
		// low nibble of reply byte 20, the descriptor's last byte.
		data[12] = (byte)((packed[3]&0xf0) | ((temp[20])&0x0f));
		
		writeData(mainGUI.grp_modulator, mainGUI.cmd_delivery, data);
	}

	/**
	 * Switching constant baud rate on writes mode 1, but only when a QAM mode (not CW) is
	 * selected. Switching it off writes mode 2 for QAM or mode 3 for CW, and then recomputes the
	 * displayed rate.
	 */
	private void CBRjCheckBoxActionPerformed(ActionEvent evt) { 
		// getSelectedObjects returns null when the box is unchecked, so this is the checked state.
		boolean cOn = (CBRjCheckBox.getSelectedObjects() != null);
		baudRatejTextField.setEditable(cOn);
		baudRateSetjButton.setEnabled(cOn);
		if(cOn) {
			byte mode[] = {1};
			if (modulationjComboBox.getSelectedIndex() != 0) {
				writeData(mainGUI.grp_modulator, mainGUI.cmd_mode, mode);
			}
			// Shows the rate stored in the modulator settings, in kBaud, as the starting value for
			// editing.
			baudRatejTextField.setText(getCableDeliverySystemDescriptor()[2]);
		} 
		else {
			byte mode[] = {2};
			// Mode 2 is used for QAM and mode 3 for CW, matching the values that
			// modulationjComboBoxActionPerformed writes.
			if (modulationjComboBox.getSelectedIndex() != 0)
				mode[0] = 2;
			else
				mode[0] = 3;
			writeData(mainGUI.grp_modulator, mainGUI.cmd_mode, mode);
			baudRatejTextField.setText(getCableDeliverySystemDescriptor()[2]);
			showOutputBaudRate();
			
		}
	}

	/**
	 * Handles a user's choice of QAM mode by rewriting the modulator settings block and the mode
	 * command.
	 */
	private void modulationjComboBoxActionPerformed(ActionEvent evt) { 
		// Selection changes made while the box is disabled come from getSettings or disableGUI and
		// must not be sent to the device.
		if (!modulationjComboBox.isEnabled())
			return;
		byte data[] = new byte[13];
		byte[] mode = new byte[1];
		byte temp[];
		Object[] okButton = { "OK" };
		// Inserting the placeholder during the read marks the choice as pending; it comes out
		// again once the read succeeds, which restores the index-to-choice mapping.
		if (modulationjComboBox.getItemAt(0) != "")
			modulationjComboBox.insertItemAt("", 0);

		if ((temp = readData(mainGUI.grp_modulator, mainGUI.cmd_delivery)).length == 0x19) {
			// With the placeholder removed, index 0 is CW and indexes 1 to 5 are 16-QAM to
			// 256-QAM.
			modulationjComboBox.removeItemAt(0);
			System.arraycopy(temp, 0x8, data, 0x0, 0xd);
			// Any index outside 0 to 5 puts the placeholder back, selects it and sends nothing.
			switch (modulationjComboBox.getSelectedIndex()) {
			case 0:	// CW
				mode[0] = 3;
				writeData(mainGUI.grp_modulator, mainGUI.cmd_mode, mode);
				baudRatejTextField.setEditable(false);
				baudRateSetjButton.setEnabled(false);
				CBRjCheckBox.setEnabled(false);
				showOutputBaudRate();
				return;
			case 1: // 16QAM
				data[8] = 1;
				break;
			case 2: // 32QAM
				data[8] = 2;
				break;
			case 3: // 64QAM
				data[8] = 3;
				break;
			case 4: // 128QAM
				data[8] = 4;
				break;
			case 5: // 256QAM
				data[8] = 5;
				break;
			default:
				modulationjComboBox.insertItemAt("", 0);
				modulationjComboBox.setSelectedIndex(0);
				return;
			}
			// The first two bytes and bytes 6 and 7 are set to fixed values before the block is
			// written, whatever the device returned in them.
			data[0] = 0x44;
			data[1] = 0x0b;
			data[6] = 0x00;
			data[7] = 0x02;
			// Forces the low nibble of the last byte to 0xf while keeping its high nibble.
			data[12] = (byte)((data[12]&0xf0) | (0xf));
			// Mode 2 is the default for QAM; mode 1 replaces it only when isETC_v11p holds and
			// constant baud rate is checked.
			mode[0] = 2;
			if (isETC_v11p) {
				if (CBRjCheckBox.getSelectedObjects() != null) {
					mode[0] = 1;
					baudRatejTextField.setText(getCableDeliverySystemDescriptor()[2]);
					baudRatejTextField.setEditable(true);
				} else {
					baudRatejTextField.setEditable(false);
				}
				baudRateSetjButton.setEnabled(true);
				CBRjCheckBox.setEnabled(true);
			} else {
				baudRatejTextField.setEditable(false);
				baudRateSetjButton.setEnabled(false);
				CBRjCheckBox.setEnabled(false);
			}
			
			// The settings block is written before the mode, so that showOutputBaudRate reads both
			// new values afterwards.
			writeData(mainGUI.grp_modulator, mainGUI.cmd_delivery, data);
			writeData(mainGUI.grp_modulator, mainGUI.cmd_mode, mode);
			showOutputBaudRate();
			
		} else {
			// On a failed read, index 0 is the placeholder, so this shows the mode as unknown.
			modulationjComboBox.setSelectedIndex(0);
			JOptionPane
					.showOptionDialog(
							this,
							"Couldn't read the Modulation setting,\ntry setting it manually.",
							"Communication Error!",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.ERROR_MESSAGE, null, okButton,
							okButton[0]);
		}
	}

	/**
	 * Sends the selected attenuation and keeps the placeholder until the device acknowledges it
	 * with a 13-byte reply.
	 */
	private void outputLeveljComboBoxActionPerformed(ActionEvent evt) {
		// the empty placeholder item means "no value"
		if (!outputLeveljComboBox.isEnabled()
				|| outputLeveljComboBox.getSelectedItem() == "")
			return;
		byte data[] = new byte[1];
		Object[] okButton = { "OK" };
		// Disabled during the exchange, so the removeItemAt and setSelectedIndex calls below fire
		// events that this handler ignores.
		outputLeveljComboBox.setEnabled(false);
		if (outputLeveljComboBox.getItemAt(0) != "")
			outputLeveljComboBox.insertItemAt("", 0);

		// The placeholder is still at index 0 here, so index 6 ("-5") sends 5.
		data[0] = (byte) (outputLeveljComboBox.getSelectedIndex() - 1);
		
		// A reply of any length other than 13 counts as failure, which selects the placeholder and
		// reports an error.
		if (writeData(mainGUI.grp_modulator, mainGUI.cmd_level, data).length == 13) {
			outputLeveljComboBox.removeItemAt(0);
		} else {
			outputLeveljComboBox.setSelectedIndex(0);
			JOptionPane
					.showOptionDialog(
							this,
							"Couldn't set the \"Output Level\" setting,\ntry setting it again.",
							"Communication Error!",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.ERROR_MESSAGE, null, okButton,
							okButton[0]);
		}
		// Re-enabled on both paths, so the user can try again after a failure.
		outputLeveljComboBox.setEnabled(true);
		return;
	}

	/**
	 * Call order matters here: the controls are disabled and blanked first, so that selecting
	 * values while loading sends nothing, and they are re-enabled only at the end, after every
	 * read has been tried.
	 */
	public void getSettings() {
		byte data[];
		Object[] okButton = { "OK" };

		disableGUI();

		String[] settings = getCableDeliverySystemDescriptor();
		// Only modes 1, 2 and 3 are accepted, and the reply must be exactly 13 bytes long.
		if ((data = readData(mainGUI.grp_modulator, mainGUI.cmd_mode)).length == 0x0d
				&& (data[8] == 3 || data[8] == 2 || data[8] == 1)) {
			try {
				settings[0].equals(""); // settings[0] is null when the descriptor could not be read
			} catch (Exception e) {
				// Zeroing the mode means neither branch below selects a QAM mode, so the
				// placeholder stays shown.
				data[8] = 0;
			}

			// Mode 1 is treated as a QAM mode with a user-set rate, but only on isETC_v11p
			// hardware.
			boolean mode_1_ETC = data[8] == 1 && isETC_v11p;
			
			// Mode 3 is CW. Removing the placeholder first makes index 0 the CW entry.
			if (data[8] == 3) {
				modulationjComboBox.removeItemAt(0);
				modulationjComboBox.setSelectedIndex(0);
			} else if (data[8] == 2 || mode_1_ETC) {
				for (int i = 0; i < modulationjComboBox.getItemCount(); i++) {
					// The == comparison matches because both the descriptor names and the combo
					// items are identical string literals, which Java interns. Selecting before
					// removing the placeholder leaves the selection on the same item.
					if (settings[1] == modulationjComboBox.getItemAt(i)) {
						modulationjComboBox.setSelectedIndex(i);
						modulationjComboBox.removeItemAt(0);
						break;
					}
				}
			}
			
			CBRjCheckBox.setEnabled(isETC_v11p);
			if (mode_1_ETC) {
				baudRatejTextField.setText(getCableDeliverySystemDescriptor()[2]);
			}
			
			CBRjCheckBox.setEnabled(isETC_v11p);
			CBRjCheckBox.setSelected(mode_1_ETC);
			baudRatejTextField.setEditable(mode_1_ETC);
			baudRateSetjButton.setEnabled(mode_1_ETC);
			
			
		} else {
			JOptionPane
					.showOptionDialog(
							this,
							"Couldn't read the \"QAM Mode\" setting,\ntry setting it manually.",
							"Communication Error!",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.ERROR_MESSAGE, null, okButton,
							okButton[0]);
		}

		// Runs even after a failed mode read; it returns early in CW mode and in constant baud
		// rate mode, so the field then keeps its text.
		showOutputBaudRate();

		// Passes the frequency value from getCableDeliverySystemDescriptor, which is the BCD value
		// divided by 10; there is none when that read failed.
		if (settings[0] != null)
			frequencyPanel.getSettings(Integer.parseInt(settings[0]));

		
		// Accepts only 0 to 31, which are exactly the indexes of outputLevelChoices once the
		// placeholder is removed.
		if ((data = readData(mainGUI.grp_modulator, mainGUI.cmd_level)).length == 0x0d
				&& data[8] >= 0 && data[8] <= 31) {
			outputLeveljComboBox.removeItemAt(0);
			outputLeveljComboBox.setSelectedIndex(data[8]);
		} else {
			JOptionPane
					.showOptionDialog(
							this,
							"Couldn't read the \"Output Level\" setting,\ntry setting it manually.",
							"Communication Error!",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.ERROR_MESSAGE, null, okButton,
							okButton[0]);
		}
		enableGUI();
	}

	/**
	 * Re-enables only the two combo boxes; the baud rate controls are managed by the mode
	 * handlers.
	 */
	private void enableGUI() {
		modulationjComboBox.setEnabled(true);
		outputLeveljComboBox.setEnabled(true);
	}

	/**
	 * Controls are disabled before the placeholder is selected, so the resulting action events
	 * return without writing.
	 */
	public void disableGUI() {
		modulationjComboBox.setEnabled(false);
		if (modulationjComboBox.getItemAt(0) != "")
			modulationjComboBox.insertItemAt("", 0);
		modulationjComboBox.setSelectedIndex(0);

		outputLeveljComboBox.setEnabled(false);
		if (outputLeveljComboBox.getItemAt(0) != "")
			outputLeveljComboBox.insertItemAt("", 0);
		outputLeveljComboBox.setSelectedIndex(0);

		// include the frequency sub panel
		frequencyPanel.disableGUI();

	}

	/**
	 * Computes the output symbol rate in kBaud from the modulator's QAM order and the receiver's
	 * symbol rate and code rate. It writes the result to the baud field, or "N/A" when the result
	 * is 0, on every return from inside the try block.
	 */
	public void showOutputBaudRate() {
		logger.fine("ENTRY");
		int qamMode = 0;
		int outputBaudRate = 0;
		byte tmp[], locked[];
		tmp = readData(mainGUI.grp_modulator, mainGUI.cmd_delivery);
		if (tmp.length == 0x19 && tmp[0x10] > 0 && tmp[0x10] < 6) {
			// Turns the settings code into bits per symbol: 1 (16-QAM) gives 4, and 5 (256-QAM)
			// gives 8.
			qamMode = tmp[0x10] + 3;
			logger.fine("qamMode = " + qamMode);
			tmp = readData(mainGUI.grp_modulator, mainGUI.cmd_mode);
			// CW (mode 3) has no symbol rate, so the field is left untouched.
			if(tmp.length != 0xd || tmp[8] == 3) {
				logger.fine("modulator/mode incorrect response");
				return;
			}
			byte mode = tmp[0x8];
			// In constant baud rate mode the user sets the rate, so nothing is derived.
			if(isETC_v11p && mode == 1) {
				logger.fine("isETC_vllp && mode == 1");
				return;
			}
			
			try {
				tmp = readData(mainGUI.grp_tuner, mainGUI.cmd_delivery);
				if(tmp.length != 0x19) {logger.fine("tuner/delivery response length not 25");return;}
				locked = readData(mainGUI.grp_tuner, mainGUI.cmd_lock);
				// Needs a status reply longer than 12 bytes; for the first product string, a zero
				// in byte 8 also stops the calculation.
				if(locked.length <= 0xc || (locked[8] == 0 && product.equals("ESC-100"))) {
					logger.fine("locked.length<=12 || (locked[8] && product.equals(ESC-100)");
					logger.fine("locked = {" + Util.toHexString(locked)+"}");
					return;
				}
				{
					if(product.equals("ESC-100") || product.equals("ESC-200")) {
						logger.fine("product.equals: " + product);
						// Clears the low nibble of byte 20 so that only the seven BCD digits of
						// the receiver rate are parsed, then divides by 100 to get kBaud.
						tmp[20] &= ~0xf;
						int receiverBaudRate = packedBCDToInt(tmp, 4, 17)/ 100;
						if(product.equals("ESC-100") || (product.equals("ESC-200") && (locked[0x8] & 0x80) == 0)) {
							logger.fine("DVB-S");
							logger.fine("locked =  {" + Util.toHexString(locked) +"}");
							// Both code below and the log lines call the path where bit 7 of byte
							// 8 is clear DVB-S; there, byte 8 holds a code rate index from 1 to 5,
							// and any other value returns with the field set to "N/A".
							float FECRate; switch(locked[0x8]) {
							case 1: FECRate = 1f/2f; break;
							case 2: FECRate = 2f/3f; break;
							case 3: FECRate = 3f/4f; break;
							case 4: FECRate = 5f/6f; break;
							case 5: FECRate = 7f/8f; break;
							default: return;
							}
							// Each QPSK symbol carries 2 bits, scaled by the code rate and divided
							// by the output bits per symbol: 27500 kBaud at 3/4 into 64-QAM gives
							// 27500*2*0.75/6 = 6875.
							outputBaudRate = (int)(receiverBaudRate*2*FECRate/qamMode);
						} else if(product.equals("ESC-200") && (locked[0x8] & 0x80) == 0x80) {
							logger.fine("DVB-S2");
							logger.fine("product.equals: " + product);
							logger.fine("locked = {" + Util.toHexString(locked) + "}");
							// When bit 7 is set, bits 6 and 5 select the frame type and bits 4 to
							// 0 the MODCODE; only normal frames (P = 0) and short frames with 36
							// pilot symbols per block are handled.
							int TYPE = locked[8] & 0x60;
							int MODCODE = locked[8] & 0x1f;
							logger.fine("TYPE = " + TYPE);
							logger.fine("MODCODE = " + MODCODE);
							int P; switch(TYPE) {
							case 0x00: P = 0; break;	//normal frame
							case 0x20: P = 36; break;	//short frame
							default: return;
							}
							logger.fine("P = " + P);
							float LDPC=0; int BPS=0, BCH = 0, S=0;
							// Only MODCODEs 4 to 17 are decoded, giving the LDPC rate and the BCH
							// parity bits to subtract; any other value leaves the rate at 0.
							switch (MODCODE) {
							case 4: LDPC=1/2f;      BCH=192; break;
							case 5: LDPC=3/5f;      BCH=192; break;
							case 6: LDPC=2/3f;      BCH=160; break;
							case 7: LDPC=3/4f;      BCH=192; break;
							case 8: LDPC=4/5f;      BCH=192; break;
							case 9: LDPC=5/6f;      BCH=160; break;
							case 10: LDPC=8/9f;      BCH=128; break;
							case 11: LDPC=9/10f;     BCH=128; break;
							case 12: LDPC=3/5f;      BCH=192; break;
							case 13: LDPC=2/3f;      BCH=160; break;
							case 14: LDPC=3/4f;      BCH=192; break;
							case 15: LDPC=5/6f;      BCH=160; break;
							case 16: LDPC=8/9f;      BCH=128; break;
							case 17: LDPC=9/10f;     BCH=128; break;
							default: return;
							}
							logger.fine("LDPC = " + LDPC);
							logger.fine("BCH = " + BCH);
							
							// MODCODEs 4 to 11 are taken as 2 bits per symbol and 360 slots, and
							// 12 to 17 as 3 bits per symbol and 240 slots.
							switch (MODCODE) {
							case 4: case 5: case 6: case 7: case 8: case 9: case 10: case 11:
								BPS=2; S=360; break;
							case 12: case 13: case 14: case 15: case 16: case 17:
								BPS=3; S=240; break;
							default: return;
							}
							logger.fine("BPS = " + BPS);
							logger.fine("S = " + S);
							logger.fine("receiverBaudRate = " + receiverBaudRate);
							
							// Useful bits per 64800-bit frame, minus BCH parity and 80 header
							// bits, are scaled by the ratio of data symbols to total symbols,
							// including one header slot and any pilot blocks. (S-1)/16 is integer
							// division. For example, MODCODE 4 at 27500 kBaud with no pilots gives
							// about 27193.6.
							double receiverBitRate =
								receiverBaudRate*BPS*(64800*LDPC - BCH - 80)/64800f*90f*S /
								(90*(S+1) + P*Math.floor((S-1)/16));
							logger.fine("receiverBitRate = " + receiverBitRate);
							// The cast applies to receiverBitRate alone, and integer arithmetic
							// follows. Adding 204/188 for packet overhead and dividing by qamMode
							// 6 turns 27193 into 29507 and then 4917.
							outputBaudRate =
								(int)receiverBitRate*204/188/qamMode;
							logger.fine("outputBaudRate = " + outputBaudRate);
						}
						return;
					}
					if(product.equals("ETC") ) {
						
						int NOS;
						// Bits 7 to 5 of tuner byte 14 pick 8, 7 or 6 bits per symbol; the other
						// codes return with the field set to "N/A".
						switch((tmp[14]>>5)&0x07) {
						case 0: NOS = 8; break;// 256QAM
						case 1: NOS = 7; break;// 128QAM
						case 2: NOS = 6; break;// 64 QAM
						default: return;
						}
						
						
						float CR;
						// Byte 8 of the lock reply packs CR in bits 5 to 3, SRC in bits 7 to 6 and
						// RRC in bits 2 to 1.
						switch ((locked[8] & 0x38)>>3) {
						case 0: CR = 0.5f; break; // 1/2
						case 1: CR = 2/3f; break; // 2/3
						case 2: CR = 0.75f; break; // 3/4
						case 3: CR = 5/6f; break; // 5/6
						case 4: CR = 0.875f; break; // 7/8
						default: return;
						}
						
						int SRC;
						switch ((locked[8] & 0xC0)>>6) {
						case 0: SRC = 2; break; // 1
						case 1: SRC = 4; break; // 2
						case 2: SRC = 6; break; // 3
						default: return;
						}
						
						float RRC; 
						{
							switch ((locked[8] & 0x06)>>1) {
								case 0: RRC = 0x1/32f; break; // 0.03125
								case 1: RRC = 0x1/16f; break; // 0.06250
								case 2: RRC = 0x1/8f; break; // 0.125
								case 3: RRC = 0x1/4f; break; // 0.25
								default: return;
							}
						}
						
						// Starts from 27000000/32 = 843750. For example, NOS 8, CR 0.75, SRC 2,
						// RRC 1/32 and qamMode 8 give 10125000/8250, which rounds to 1227.
						outputBaudRate = Math.round((float)27000000/32 * NOS * CR * SRC / ((1+RRC) * qamMode * 1000f));
					}
					return;
				}
			} finally {
				// Runs on every return inside the try block, so a return from an unmatched case
				// shows "N/A", because outputBaudRate is still 0.
				baudRatejTextField.setText(outputBaudRate == 0 ? "N/A" : Integer.toString(outputBaudRate));
				logger.fine("EXIT (" + outputBaudRate + ")");
			}
		} else {
			logger.fine("modulator/delivery incorrect response");
			return;
		}
	}

	/**
	 * Returns the frequency, the QAM name and the symbol rate in kBaud, decoded from the 25-byte
	 * modulator settings reply. On a failed read all three entries stay null after the error
	 * dialog is shown.
	 */
	private String[] getCableDeliverySystemDescriptor() {
		String outString[] = new String[3];
		byte data[];

		Object[] okButton = { "OK" };

		if ((data = readData(mainGUI.grp_modulator, mainGUI.cmd_delivery)).length != 0x19) {
			JOptionPane
					.showOptionDialog(
							this,
							"Couldn't read the Modulator settings,\ntry setting them manually.",
							"Communication Error!",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.ERROR_MESSAGE, null, okButton,
							okButton[0]);
		} else {
			// Bytes 10 to 13 are parsed as eight BCD digits and divided by 10.
			outString[0] = Integer.toString(packedBCDToInt(data, 4, 10) / 10); // frequency
			// Byte 16 uses the same codes 1 to 5 that modulationjComboBoxActionPerformed writes;
			// any other value gives an empty name.
			switch (data[0x10]) {
			case 1:
				outString[1] = "16-QAM";
				break;

			case 2:
				outString[1] = "32-QAM";
				break;

			case 3:
				outString[1] = "64-QAM";
				break;

			case 4:
				outString[1] = "128-QAM";
				break;

			case 5:
				outString[1] = "256-QAM";
				break;

			default:
				outString[1] = "";
				break;
			}
			// The low nibble of byte 20 is not part of the rate, so it is cleared before the
			// digits are parsed.
			data[20] &= ~0xf;
			outString[2] = Integer.toString(packedBCDToInt(data, 4, 17) / 100);
		}

		return outString;
	}

	/**
	 * Function to translate Pack BCD representation into binary.
	 * 
	 * @param indata
	 *            Pack BCD bytes to be translated.
	 * @param indataLength
	 *            Number of bytes to convert.
	 * @param offset
	 *            The starting offset within the indata array to convert.
	 * 
	 * @return The binary value of the Packed BCD value of the given offset
	 *         within indata, or 0 if it is not valid BCD.
	 */
	private int packedBCDToInt(byte[] indata, int indataLength, int offset) {
		String outdataString = "";

		// Joins the toHex text of each byte and parses it as a decimal number, so any byte that
		// renders with a digit above 9 makes the parse fail and the result 0.
		for (int i = 0; i < indataLength; i++) {
			outdataString = outdataString.concat(mainGUI.toHex(indata[offset
					+ i]));
		}
		
		try {
			return Integer.parseInt(outdataString);
		}
		catch(NumberFormatException nfe) {
			return 0;
		}
	}

	/**
	 * Function to translate into Packed BCD representation from binary.
	 */
	static void intToPackedBCD(int value, byte[] outdata, int outdataLength,
			int offset) {
		byte b;
		// Fills outdata from its last byte backwards, two decimal digits per byte. Each pair is
		// read back as hex, so 75 becomes 0x75, and digits beyond 2*outdataLength are dropped.
		int maxidx = offset + outdataLength - 1;
		for (int i = 0; i < outdataLength; i++) {
			b = (byte) Integer.parseInt(Integer.toString(value % 100), 16);
			outdata[maxidx - i] = b;
			value /= 100;
		}
	}

	/**
	 * Sends data.length payload bytes and returns the raw reply, which callers check by length.
	 */
	private byte[] writeData(byte group, byte command, byte[] data) {
		return mainGUI.send_data(group, command, data, data.length);
	}
	
	/**
	 * A read is a send with an empty payload and a length of 0.
	 */
	private byte[] readData(byte group, byte command) {
		byte[] temp = new byte[0];
		return mainGUI.send_data(group, command, temp, 0);
	}

			// Variables declaration - do not modify GEN-BEGIN:variables
			private javax.swing.JCheckBox CBRjCheckBox;

			private javax.swing.JButton baudRateSetjButton;

			private javax.swing.JLabel baudRatejLabel;

			private javax.swing.JPanel baudRatejPanel;

			private javax.swing.JTextField baudRatejTextField;

			private javax.swing.JComboBox modulationjComboBox;

			private javax.swing.JLabel modulationjLabel;

			private javax.swing.JPanel modulationjPanel;

			private javax.swing.JLabel outputLevelExtensionjLabel;

			private javax.swing.JComboBox outputLeveljComboBox;

			private javax.swing.JLabel outputLeveljLabel;

			private javax.swing.JPanel outputLeveljPanel;

			// End of variables declaration//GEN-END:variables

}
