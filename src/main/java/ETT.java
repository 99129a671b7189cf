/*
 * Builds a Swing panel for one device, with an input section (signal type radio buttons, input
 * level bar, input FrequencyPanel) and an output section (attenuation combo box, output
 * FrequencyPanel). All device traffic goes through mainGUI.send_data via readData and writeData. A
 * reply counts as valid only at an expected length: 13 bytes for setting replies and 15 for
 * frequency reads. getSettings reads every setting while the controls are disabled and then
 * enables them, and later user changes are written straight to the device by the action handlers.
 * Each handler ignores events from a disabled control, so code can change selections without
 * writing, while a blank combo item and a hidden radio button stand for unknown values.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class ETT extends javax.swing.JPanel {

	/**
	 * Index i of this list holds "-i", so the selected index (with any blank item removed) is the
	 * attenuation step written to the device and read back in getSettings; the 32 entries match
	 * the 0 to 31 range checked there.
	 */
	private String[] outputLevelChoices = {
		"0", "-1", "-2", "-3", "-4", "-5", "-6", "-7", 
		"-8","-9", "-10", "-11", "-12", "-13", "-14", 
		"-15", "-16", "-17", "-18", "-19","-20", "-21", 
		"-22", "-23", "-24", "-25", "-26", "-27", "-28", 
		"-29", "-30", "-31" };
	/**
	 * Sent as the single payload byte when programming the signal type and compared with byte 8 of
	 * the read reply; 0 gives freqType 0 on both frequency panels and the other two give 1.
	 */
	static final byte ANALOG = 0, DVBC = 1, DVBT = 2;
	/**
	 * Last signal type the device accepted or reported; it starts as 0, equal to ANALOG, and is
	 * used to put the radio selection back after a failed write.
	 */
	byte currentSignalType;
	/**
	 * Created in the constructor after initComponents, because they are added to inputjPanel and
	 * outputjPanel, which exist only once initComponents has run.
	 */
	FrequencyPanel inFrequencyPanel, outFrequencyPanel;

	/**
	 * Owner of send_data; every read and write made by this panel goes through it.
	 */
	JFrame mainGUI;
	private javax.swing.JRadioButton signalDummyjRadioButton;
	public javax.swing.JLabel inputLeveljLabel;
	private javax.swing.JPanel inputLeveljPanel;
	public javax.swing.JProgressBar inputLeveljProgressBar;
	private javax.swing.JPanel inputjPanel;
	private javax.swing.JLabel outputLevelExtensionjLabel;
	/**
	 * Holds the 32 attenuation choices plus, while no value is known, a blank item at index 0 that
	 * shifts every other index up by one.
	 */
	private javax.swing.JComboBox outputLeveljComboBox;
	private javax.swing.JLabel outputLeveljLabel;
	private javax.swing.JPanel outputLeveljPanel;
	private javax.swing.JPanel outputjPanel;
	private javax.swing.JRadioButton signalAnalogjRadioButton;
	private javax.swing.ButtonGroup signalButtonGroup;
	private javax.swing.JRadioButton signalDVBCjRadioButton;
	private javax.swing.JRadioButton signalDVBTjRadioButton;
	private javax.swing.JPanel signaljPanel;

	/** Constructor
	 * @param mainGUI main window used for device communication */
	public ETT(final JFrame mainGUI) {
		// Stored before anything else, since both frequency panels are built from it as well.
		this.mainGUI = mainGUI;
		initComponents(); // Creates components
		// hidden button, selected when no signal type is known
		signalDummyjRadioButton = new javax.swing.JRadioButton();
		// Added only to the group and never to a container, so selecting it clears the three
		// visible buttons without anything appearing on screen.
		signalButtonGroup.add(signalDummyjRadioButton);
		inFrequencyPanel = new FrequencyPanel(mainGUI, "ETT_in");
		outFrequencyPanel = new FrequencyPanel(mainGUI, "ETT_out");
		inputjPanel.add(inFrequencyPanel);
		outputjPanel.add(outFrequencyPanel);
	}

	@SuppressWarnings("unchecked")
	private void initComponents() {
		signalButtonGroup = new javax.swing.ButtonGroup();
		outputjPanel = new javax.swing.JPanel();
		outputLeveljPanel = new javax.swing.JPanel();
		outputLeveljComboBox = new javax.swing.JComboBox();
		outputLevelExtensionjLabel = new javax.swing.JLabel();
		outputLeveljLabel = new javax.swing.JLabel();
		inputjPanel = new javax.swing.JPanel();
		signaljPanel = new javax.swing.JPanel();
		signalAnalogjRadioButton = new javax.swing.JRadioButton();
		signalDVBCjRadioButton = new javax.swing.JRadioButton();
		signalDVBTjRadioButton = new javax.swing.JRadioButton();
		inputLeveljPanel = new javax.swing.JPanel();
		inputLeveljLabel = new javax.swing.JLabel();
		inputLeveljProgressBar = new javax.swing.JProgressBar();
		setLayout(new java.awt.GridBagLayout());
		setMinimumSize(new java.awt.Dimension(380, 335));
		setPreferredSize(new java.awt.Dimension(380, 335));
		outputjPanel.setLayout(new java.awt.GridBagLayout());
		outputjPanel.setBorder(new TitledBorder(new LineBorder(new Color(100,
				100, 100)), "Output", TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, new Font(
						"Dialog", Font.BOLD, 14), new Color(1, 1, 1)));
		outputjPanel.setMaximumSize(new java.awt.Dimension(185, 330));
		outputjPanel.setMinimumSize(new java.awt.Dimension(185, 330));
		outputjPanel.setPreferredSize(new java.awt.Dimension(185, 330));
		outputLeveljPanel.setLayout(new java.awt.GridBagLayout());
		outputLeveljPanel.setBorder(new TitledBorder(new LineBorder(new Color(
				150, 150, 150)), "Output Level",
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, new Font(
						"Dialog", Font.PLAIN, 12), new Color(1, 1, 1)));
		outputLeveljPanel.setMaximumSize(new java.awt.Dimension(175, 100));
		outputLeveljPanel.setMinimumSize(new java.awt.Dimension(175, 100));
		outputLeveljPanel.setPreferredSize(new java.awt.Dimension(175, 100));
		outputLeveljComboBox.setFont(new java.awt.Font("Dialog", 0, 11));
		outputLeveljComboBox.setForeground(new java.awt.Color(1, 1, 1));
		// Every control starts disabled and is enabled only by enableGUI, after getSettings has
		// talked to the device.
		outputLeveljComboBox.setEnabled(false);
		outputLeveljComboBox
				.setMaximumSize(new java.awt.Dimension(50, 20));
		outputLeveljComboBox
				.setMinimumSize(new java.awt.Dimension(50, 20));
		outputLeveljComboBox
				.setPreferredSize(new java.awt.Dimension(50, 20));
		for (int i = 0; i < outputLevelChoices.length; i++)
			outputLeveljComboBox.addItem(outputLevelChoices[i]);
		// Fires for setSelectedIndex calls made by code too; the isEnabled check in the handler is
		// what keeps those calls from writing to the device.
		outputLeveljComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				outputLeveljComboBoxActionPerformed(evt);
			}
		});
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		outputLeveljPanel.add(outputLeveljComboBox, gridBagConstraints);
		outputLevelExtensionjLabel.setFont(new java.awt.Font("Dialog", 0,
				11));
		outputLevelExtensionjLabel.setForeground(new java.awt.Color(1, 1,
				1));
		outputLevelExtensionjLabel.setText("dB");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
		outputLeveljPanel.add(outputLevelExtensionjLabel, gridBagConstraints);
		outputLeveljLabel
				.setFont(new java.awt.Font("Dialog", 0, 11));
		outputLeveljLabel
				.setForeground(new java.awt.Color(1, 1, 1));
		outputLeveljLabel.setText("Attenuation:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.ipadx = 5;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
		outputLeveljPanel.add(outputLeveljLabel, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		outputjPanel.add(outputLeveljPanel, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 0);
		add(outputjPanel, gridBagConstraints);
		inputjPanel.setLayout(new java.awt.GridBagLayout());
		inputjPanel.setBorder(new TitledBorder(new LineBorder(new Color(
				100, 100, 100)), "Input",
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION,
				new Font("Dialog", Font.BOLD, 14), new Color(
						1, 1, 1)));
		inputjPanel.setMaximumSize(new java.awt.Dimension(185, 330));
		inputjPanel.setMinimumSize(new java.awt.Dimension(185, 330));
		inputjPanel.setPreferredSize(new java.awt.Dimension(185, 330));
		signaljPanel.setLayout(new java.awt.GridBagLayout());
		signaljPanel.setBorder(new TitledBorder(new LineBorder(new Color(
				150, 150, 150)), "Signal",
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, new Font(
						"Dialog", Font.PLAIN, 12), new Color(1, 1, 1)));
		signaljPanel.setMaximumSize(new java.awt.Dimension(175, 100));
		signaljPanel.setMinimumSize(new java.awt.Dimension(175, 100));
		signaljPanel.setPreferredSize(new java.awt.Dimension(175, 100));
		signalButtonGroup.add(signalAnalogjRadioButton);
		signalAnalogjRadioButton.setFont(new java.awt.Font("Dialog", 0,
				11));
		signalAnalogjRadioButton.setForeground(new java.awt.Color(1, 1, 1));
		signalAnalogjRadioButton.setText("Analog");
		signalAnalogjRadioButton.setEnabled(false);
		signalAnalogjRadioButton
				.addActionListener(new ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						signalAnalogjRadioButtonActionPerformed(evt);
					}
				});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 30, 0, 0);
		signaljPanel.add(signalAnalogjRadioButton, gridBagConstraints);
		signalButtonGroup.add(signalDVBCjRadioButton);
		signalDVBCjRadioButton.setFont(new java.awt.Font("Dialog", 0, 11));
		signalDVBCjRadioButton.setForeground(new java.awt.Color(1, 1, 1));
		signalDVBCjRadioButton.setText("DVB-C");
		signalDVBCjRadioButton.setEnabled(false);
		signalDVBCjRadioButton.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				signalDVBCjRadioButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 30, 0, 0);
		signaljPanel.add(signalDVBCjRadioButton, gridBagConstraints);
		signalButtonGroup.add(signalDVBTjRadioButton);
		signalDVBTjRadioButton.setFont(new java.awt.Font("Dialog", 0, 11));
		signalDVBTjRadioButton.setForeground(new java.awt.Color(1, 1, 1));
		signalDVBTjRadioButton.setText("DVB-T");
		signalDVBTjRadioButton.setEnabled(false);
		signalDVBTjRadioButton.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				signalDVBTjRadioButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 30, 0, 0);
		signaljPanel.add(signalDVBTjRadioButton, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		inputjPanel.add(signaljPanel, gridBagConstraints);
		inputLeveljPanel.setLayout(new java.awt.GridBagLayout());
		inputLeveljPanel.setBorder(new TitledBorder(new LineBorder(
				new Color(150, 150, 150)), "Input Level (dBm)",
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, new Font(
						"Dialog", Font.PLAIN, 12), new Color(1, 1, 1)));
		inputLeveljPanel.setMaximumSize(new java.awt.Dimension(175, 50));
		inputLeveljPanel.setMinimumSize(new java.awt.Dimension(175, 50));
		inputLeveljPanel.setPreferredSize(new java.awt.Dimension(175, 50));
		inputLeveljLabel.setFont(new java.awt.Font("Dialog", 0, 11));
		inputLeveljLabel
				.setForeground(new java.awt.Color(1, 1, 1));
		inputLeveljLabel.setText("0");
		inputLeveljLabel.setMaximumSize(new java.awt.Dimension(30, 15));
		inputLeveljLabel.setMinimumSize(new java.awt.Dimension(30, 15));
		inputLeveljLabel.setPreferredSize(new java.awt.Dimension(30, 15));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
		inputLeveljPanel.add(inputLeveljLabel, gridBagConstraints);
		inputLeveljProgressBar
				.setFont(new java.awt.Font("Dialog", 0, 11));
		inputLeveljProgressBar.setForeground(new java.awt.Color(153,
				153, 204));
		// The bar spans -55 to -10; the initial -100 is below the minimum and the bar's model
		// clamps it to -55, so the bar starts empty.
		inputLeveljProgressBar.setMaximum(-10);
		inputLeveljProgressBar.setMinimum(-55);
		inputLeveljProgressBar.setValue(-100);
		inputLeveljProgressBar
				.setMaximumSize(new java.awt.Dimension(120, 10));
		inputLeveljProgressBar
				.setMinimumSize(new java.awt.Dimension(120, 10));
		inputLeveljProgressBar
				.setPreferredSize(new java.awt.Dimension(120, 10));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		inputLeveljPanel.add(inputLeveljProgressBar, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		inputjPanel.add(inputLeveljPanel, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		add(inputjPanel, gridBagConstraints);
	}

	private void signalAnalogjRadioButtonActionPerformed(
			java.awt.event.ActionEvent evt) {
		// Selections made by code while the buttons are disabled stop here, so only a click on an
		// enabled button reaches programSignal.
		if (!signalAnalogjRadioButton.isEnabled())
			return;
		programSignal(ANALOG);
	}

	private void signalDVBCjRadioButtonActionPerformed(
			java.awt.event.ActionEvent evt) {
		// Same guard as the Analog handler, passing DVBC instead.
		if (!signalDVBCjRadioButton.isEnabled())
			return;
		programSignal(DVBC);
	}

	private void signalDVBTjRadioButtonActionPerformed(
			java.awt.event.ActionEvent evt) {
		// Same guard again, passing DVBT.
		if (!signalDVBTjRadioButton.isEnabled())
			return;
		programSignal(DVBT);
	}

	private void outputLeveljComboBoxActionPerformed(
			java.awt.event.ActionEvent evt) {
		// Returns when the combo is disabled (getSettings and disableGUI change it then) or when
		// the blank placeholder is chosen, so neither case writes to the device.
		if (!outputLeveljComboBox.isEnabled()
				|| (String) outputLeveljComboBox.getSelectedItem() == "")
			return;
		Object[] okButton = { "OK" };
		// remove blank item
		if ((String) outputLeveljComboBox.getItemAt(0) == "")
			outputLeveljComboBox.removeItemAt(0);
		// The blank item is removed first so the index matches the choice list: with the blank at
		// 0, picking "-5" has index 6, and after removal it becomes 5, so byte 5 is written.
		byte data = (byte) outputLeveljComboBox.getSelectedIndex();
		// Any reply length other than 13 counts as failure; the blank item is put back and
		// selected so the shown value is not taken for the device setting, and that reselection
		// returns early in this handler because the blank is selected.
		if (writeData(mainGUI.grp_modulator, mainGUI.cmd_level, data).length != 13) {
			JOptionPane.showOptionDialog(this,
					"Communication Error occured (ETT ??).\n"
							+ "Press OK and redo the last setting.",
					"Communication Error!", JOptionPane.YES_NO_OPTION,
					JOptionPane.ERROR_MESSAGE, null, okButton,
					okButton[0]);
			outputLeveljComboBox.insertItemAt("", 0);
			outputLeveljComboBox.setSelectedIndex(0);
		}
	}

	/**
	 * Writes the signal type, then either commits it to currentSignalType and the frequency panels
	 * or, on failure, puts the previous radio selection back.
	 */
	private void programSignal(byte signalType) {
		Object[] okButton = { "OK" };
		// Worked check: 474000 + 2000 = 476000, divisible by 4000, so no dialog; 472000 + 2000 =
		// 474000 leaves 2000, so the dialog shows. The dialog only warns, and the write below
		// still happens.
		if (signalType == DVBT
				&& (outFrequencyPanel.currentFrequency + 2000) % 4000 != 0) {
			JOptionPane.showOptionDialog(this,
					"Selected output frequency won't work.\n"
							+ "It has to be set in 4MHz steps.", "Error",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.ERROR_MESSAGE, null, okButton,
					okButton[0]);
		}
		// Same length rule as the output level: only a 13-byte reply is taken as success.
		if (writeData(mainGUI.grp_tuner, mainGUI.cmd_mode, signalType).length != 13) {
			// restore the previous selection without triggering programming
			signalAnalogjRadioButton.setEnabled(false);
			signalDVBCjRadioButton.setEnabled(false);
			signalDVBTjRadioButton.setEnabled(false);
			// The button for the last accepted type is selected again; the default branch selects
			// the hidden button so no visible type appears chosen.
			switch (currentSignalType) {
			case ANALOG:
				signalAnalogjRadioButton.setSelected(true);
				break;
			case DVBC:
				signalDVBCjRadioButton.setSelected(true);
				break;
			case DVBT:
				signalDVBTjRadioButton.setSelected(true);
				break;
			default:
				signalDummyjRadioButton.setSelected(true);
			}
			signalAnalogjRadioButton.setEnabled(true);
			signalDVBCjRadioButton.setEnabled(true);
			signalDVBTjRadioButton.setEnabled(true);
		} else {
			// Only reached after a good reply, so currentSignalType always names a type the device
			// accepted or reported.
			currentSignalType = signalType;
			if (currentSignalType == ANALOG)
				inFrequencyPanel.freqType = outFrequencyPanel.freqType = 0;
			else
				inFrequencyPanel.freqType = outFrequencyPanel.freqType = 1;
			// Called after freqType is set on both panels, so each panel sees the new type when
			// this runs.
			inFrequencyPanel.setChanneljComboBox();
			outFrequencyPanel.setChanneljComboBox();
		}
	}

	/** Gets ETT's current settings, and displays them. */
	public void getSettings() {
		// Reads signal type, output level, input frequency and output frequency in that order;
		// each failed read shows its own dialog and the rest still run.
		Object[] okButton = { "OK" };
		int frequency = 0;
		// Disabling first keeps the setSelected and setSelectedIndex calls below from reaching the
		// device through the handlers, and resets the level display to N/A.
		disableGUI();
		byte[] data;
		// Only values 0 to 2 are taken; a short reply or another value leaves currentSignalType
		// unchanged and the hidden button selected by disableGUI.
		if ((data = readData(mainGUI.grp_tuner, mainGUI.cmd_mode)).length == 13
				&& data[8] >= 0 && data[8] < 3) {
			currentSignalType = data[8];
			switch (data[8]) {
			case ANALOG:
				signalAnalogjRadioButton.setSelected(true);
				inFrequencyPanel.freqType = outFrequencyPanel.freqType = 0;
				break;
			case DVBC:
				signalDVBCjRadioButton.setSelected(true);
				inFrequencyPanel.freqType = outFrequencyPanel.freqType = 1;
				break;
			case DVBT:
				signalDVBTjRadioButton.setSelected(true);
				inFrequencyPanel.freqType = outFrequencyPanel.freqType = 1;
				break;
			default:
				JOptionPane.showOptionDialog(this,
						"Couldn't read the \"Signal\" setting,\n"
								+ "try setting it manually.",
						"Communication Error!",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.ERROR_MESSAGE, null, okButton,
						okButton[0]);
			}
		} else {
			JOptionPane.showOptionDialog(this,
					"Couldn't read the \"Signal\" setting,\n"
							+ "try setting it manually.",
					"Communication Error!", JOptionPane.YES_NO_OPTION,
					JOptionPane.ERROR_MESSAGE, null, okButton,
					okButton[0]);
		}
		// remove blank item
		if ((String) outputLeveljComboBox.getItemAt(0) == "")
			outputLeveljComboBox.removeItemAt(0);
		// data[8] is used as the combo index directly, which works only because the blank item was
		// removed just before; the 0 to 31 check matches the 32 choices.
		if ((data = readData(mainGUI.grp_modulator, mainGUI.cmd_level)).length == 13
				&& data[8] >= 0 && data[8] < 32)
			outputLeveljComboBox.setSelectedIndex(data[8]);
		else {
			// The blank item goes back in and is selected so no attenuation value is shown for a
			// setting that could not be read.
			outputLeveljComboBox.insertItemAt("", 0);
			outputLeveljComboBox.setSelectedIndex(0);
			JOptionPane.showOptionDialog(this,
					"Couldn't read the \"Output Level\" setting,\n"
							+ "try setting it manually.",
					"Communication Error!", JOptionPane.YES_NO_OPTION,
					JOptionPane.ERROR_MESSAGE, null, okButton,
					okButton[0]);
		}
		// frequency is sent as a 24-bit big-endian value
		if ((data = readData(mainGUI.grp_tuner, mainGUI.cmd_frequency)).length == 15)
			frequency = (data[8] << 16) & 0xff0000 | (data[9] << 8)
					& 0xff00 | data[10] & 0xff;
		else
			JOptionPane.showOptionDialog(this,
					"Couldn't read the \"Input Frequency\" setting,\n"
							+ "try setting it manually.",
					"Communication Error!", JOptionPane.YES_NO_OPTION,
					JOptionPane.ERROR_MESSAGE, null, okButton,
					okButton[0]);
		// The masks undo Java's sign extension of bytes: bytes 0x01, 0x86 and 0xA0 give 0x010000 |
		// 0x008600 | 0x0000A0 = 100000, although 0x86 and 0xA0 are negative as bytes. If the read
		// failed, frequency is still 0 here.
		inFrequencyPanel.getSettings(frequency);
		// If this read fails, frequency still holds the input value (or 0) from above, and that
		// value is what the output panel receives.
		if ((data = readData(mainGUI.grp_modulator, mainGUI.cmd_frequency)).length == 15)
			frequency = (data[8] << 16) & 0xff0000 | (data[9] << 8)
					& 0xff00 | data[10] & 0xff;
		else
			JOptionPane.showOptionDialog(this,
					"Couldn't read the \"Output Frequency\" setting,\n"
							+ "try setting it manually.",
					"Communication Error!", JOptionPane.YES_NO_OPTION,
					JOptionPane.ERROR_MESSAGE, null, okButton,
					okButton[0]);
		outFrequencyPanel.getSettings(frequency);
		// Runs even after failed reads, so the user can set values by hand as the dialogs suggest.
		enableGUI();
	}

	/**
	 * Re-enables only the controls this class owns; it does not call into the frequency panels.
	 */
	private void enableGUI() {
		signalAnalogjRadioButton.setEnabled(true);
		signalDVBCjRadioButton.setEnabled(true);
		signalDVBTjRadioButton.setEnabled(true);
		outputLeveljComboBox.setEnabled(true);
	}

	/** Disables the panel and resets some of the GUI items. */
	public void disableGUI() {
		// Disabled first so the setSelectedIndex(0) below does not write to the device through the
		// combo handler.
		outputLeveljComboBox.setEnabled(false);
		// add blank item when not connected or "get" not pressed
		if (outputLeveljComboBox.getItemAt(0) != "")
			outputLeveljComboBox.insertItemAt("", 0);
		// Index 0 is always the blank item at this point, so the combo shows no value.
		outputLeveljComboBox.setSelectedIndex(0);
		signalAnalogjRadioButton.setEnabled(false);
		signalDVBCjRadioButton.setEnabled(false);
		signalDVBTjRadioButton.setEnabled(false);
		// Clears the visible signal selection, since the hidden button shares their group.
		signalDummyjRadioButton.setSelected(true);
		inFrequencyPanel.disableGUI();
		outFrequencyPanel.disableGUI();
		inputLeveljLabel.setText("N/A");
		// -100 is below the bar's minimum of -55, so the model clamps it and the bar shows empty.
		inputLeveljProgressBar.setValue(-100);
	}

	/**
	 * Sends an empty payload with a count of 0 and returns the reply unchanged; callers decide
	 * validity from its length and byte 8 onward.
	 */
	private byte[] readData(byte group, byte command) {
		byte[] temp = new byte[0];
		return mainGUI.send_data(group, command, temp, 0);
	}

	/**
	 * Passes the caller's buffer and byte count on unchanged.
	 */
	private byte[] writeData(byte group, byte command, byte[] data,
			int bytesToWrite) {
		return mainGUI.send_data(group, command, data, bytesToWrite);
	}

	/**
	 * Wraps one byte in a one-element array with a count of 1; the writes in this class all go
	 * through this form.
	 */
	private byte[] writeData(byte group, byte command, byte data) {
		byte[] temp = new byte[1];
		temp[0] = data;
		return mainGUI.send_data(group, command, temp, 1);
	}

}
