/*
 * Builds a Swing panel for setting a cable receiver: constellation, symbol rate and, through an
 * embedded FrequencyPanel, the frequency. It also shows Eb/No and input-level readouts. Pressing
 * the program button encodes the frequency and symbol rate as packed BCD into a 13-byte descriptor
 * and writes it through mainGUI.send_data. It then sends three further fixed commands and asks the
 * decoder to refresh. getSettings goes the other way: it reads a 25-byte reply, decodes the same
 * fields from fixed offsets and fills the controls. disableGUI and enableGUI bracket every read
 * and keep a blank placeholder entry at the head of the constellation list.
 */
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class CabReceiver extends javax.swing.JPanel
{
	/**
	 * Symbol rate in kBaud/s, parsed from the text field on each programming attempt. It is stored
	 * before the range check, so it can briefly hold a rejected value.
	 */
	private int chosenBaudRate;

	/**
	 * The order of this array is part of the protocol. Index i is sent as modulation code i+1, and
	 * getSettings maps a received code n back to index n-1.
	 */
	private String[] constellationChoices = {"16-QAM", "32-QAM", "64-QAM", "128-QAM", "256-QAM"};

	/**
	 * All receiver I/O goes through this frame's send_data. Error messages and the hex formatting
	 * used by packedBCDToInt also come from it.
	 */
	JFrame mainGUI;

	Decoder decoder;

	/**
	 * Its currentFrequency field is read and written directly here, both to encode the descriptor
	 * and to roll back after a failed write.
	 */
	FrequencyPanel frequencyPanel;

	/** Creates new form CabReceiver */
	public CabReceiver(JFrame mainGUI, Decoder decoder) 
    {
		this.mainGUI = mainGUI;
		this.decoder = decoder;

		// This must run first: it installs the GridBagLayout that the constraints below rely on.
		initComponents();

		// Add the Frequency Panel.
		frequencyPanel = new FrequencyPanel(mainGUI, "ECA");
		// initComponents leaves grid row 0 empty, so the frequency panel spans both columns above
		// the constellation and Eb/No panels.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 2;

		add(frequencyPanel, gridBagConstraints);
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
    private void initComponents()//GEN-BEGIN:initComponents
    {
        bandwidthButtonGroup = new javax.swing.ButtonGroup();
        bandwidthjPanel = new javax.swing.JPanel();
        modulationjComboBox = new javax.swing.JComboBox();
        ebnojPanel = new javax.swing.JPanel();
        ebnojProgressBar = new javax.swing.JProgressBar();
        ebnojLabel = new javax.swing.JLabel();
        programReceiverjButton = new javax.swing.JButton();
        inputLeveljPanel = new javax.swing.JPanel();
        inputLeveljProgressBar = new javax.swing.JProgressBar();
        inputLevelValuejLabel = new javax.swing.JLabel();
        symbFreqjPanel = new javax.swing.JPanel();
        symbFreqjTextField = new javax.swing.JTextField();
        symbFreqjLabel = new javax.swing.JLabel();

        // Grid of this panel: row 1 holds the constellation panel in column 0 and Eb/No in column
        // 1, which spans rows 1-3. Row 2 holds the symbol frequency, row 3 the input level, and
        // row 4 the program button across both columns.
        setLayout(new java.awt.GridBagLayout());

        setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(100, 100, 100)), "Receiver", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 1, 14), new java.awt.Color(1, 1, 1)));
        setMaximumSize(new java.awt.Dimension(210, 330));
        setMinimumSize(new java.awt.Dimension(210, 330));
        setPreferredSize(new java.awt.Dimension(210, 330));
        bandwidthjPanel.setLayout(new java.awt.GridBagLayout());

        bandwidthjPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(150, 150, 150)), "Constellation", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 0, 12), new java.awt.Color(1, 1, 1)));
        bandwidthjPanel.setMaximumSize(new java.awt.Dimension(150, 50));
        bandwidthjPanel.setMinimumSize(new java.awt.Dimension(150, 50));
        bandwidthjPanel.setPreferredSize(new java.awt.Dimension(150, 50));
        modulationjComboBox.setFont(new java.awt.Font("Dialog", 0, 11));
        modulationjComboBox.setForeground(new java.awt.Color(1, 1, 1));
        // The list is filled straight from constellationChoices, so combo indices match array
        // indices until disableGUI inserts its blank entry at index 0.
        for (int i=0; i<constellationChoices.length; i++)
            modulationjComboBox.addItem(constellationChoices[i]);

        // The input controls start disabled; only enableGUI turns them on, normally after
        // getSettings has run.
        modulationjComboBox.setEnabled(false);
        modulationjComboBox.setMaximumSize(new java.awt.Dimension(80, 20));
        modulationjComboBox.setMinimumSize(new java.awt.Dimension(80, 20));
        modulationjComboBox.setPreferredSize(new java.awt.Dimension(80, 20));
        java.awt.GridBagConstraints gridBagConstraints1;
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(0, 0, 5, 45);
        bandwidthjPanel.add(modulationjComboBox, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.NORTH;
        add(bandwidthjPanel, gridBagConstraints1);

        ebnojPanel.setLayout(new java.awt.GridBagLayout());

        ebnojPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(150, 150, 150)), "Eb/No", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 0, 12), new java.awt.Color(1, 1, 1)));
        ebnojPanel.setMaximumSize(new java.awt.Dimension(50, 140));
        ebnojPanel.setMinimumSize(new java.awt.Dimension(50, 140));
        ebnojPanel.setPreferredSize(new java.awt.Dimension(50, 140));
        ebnojProgressBar.setOrientation(javax.swing.SwingConstants.VERTICAL);
        ebnojProgressBar.setMaximum(400);
        ebnojProgressBar.setFont(new java.awt.Font("Dialog", 0, 11));
        ebnojProgressBar.setPreferredSize(new java.awt.Dimension(10, 100));
        ebnojProgressBar.setName("Viff");
        ebnojProgressBar.setMinimumSize(new java.awt.Dimension(10, 100));
        ebnojProgressBar.setMaximumSize(new java.awt.Dimension(10, 100));
        ebnojPanel.add(ebnojProgressBar, new java.awt.GridBagConstraints());

        ebnojLabel.setFont(new java.awt.Font("Dialog", 0, 11));
        ebnojLabel.setForeground(new java.awt.Color(1, 1, 1));
        ebnojLabel.setText("0.0");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        ebnojPanel.add(ebnojLabel, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.gridheight = 3;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.NORTH;
        add(ebnojPanel, gridBagConstraints1);

        programReceiverjButton.setFont(new java.awt.Font("Dialog", 0, 11));
        programReceiverjButton.setForeground(new java.awt.Color(1, 1, 1));
        programReceiverjButton.setText("Program receiver");
        programReceiverjButton.setEnabled(false);
        programReceiverjButton.setMaximumSize(new java.awt.Dimension(180, 25));
        programReceiverjButton.setMinimumSize(new java.awt.Dimension(180, 25));
        programReceiverjButton.setPreferredSize(new java.awt.Dimension(180, 25));
        // The listener only forwards the event, so the programming sequence lives in
        // programReceiverjButtonActionPerformed.
        programReceiverjButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                programReceiverjButtonActionPerformed(evt);
            }
        }
        );

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 4;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints1.insets = new java.awt.Insets(5, 0, 0, 0);
        add(programReceiverjButton, gridBagConstraints1);

        inputLeveljPanel.setLayout(new java.awt.GridBagLayout());

        inputLeveljPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(150, 150, 150)), "Input Level (dBm)", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 0, 12), new java.awt.Color(1, 1, 1)));
        inputLeveljPanel.setMaximumSize(new java.awt.Dimension(150, 40));
        inputLeveljPanel.setMinimumSize(new java.awt.Dimension(150, 40));
        inputLeveljPanel.setPreferredSize(new java.awt.Dimension(150, 40));
        inputLeveljProgressBar.setFont(new java.awt.Font("Dialog", 0, 11));
        inputLeveljProgressBar.setForeground(new java.awt.Color(153, 153, 204));
        // The maximum is set before the minimum. The model first clamps the minimum to -20, then
        // setMinimum widens the range to -74..-20. A value of -74 shows an empty bar.
        inputLeveljProgressBar.setMaximum(-20);
        inputLeveljProgressBar.setMinimum(-74);
        inputLeveljProgressBar.setValue(-74);
        inputLeveljProgressBar.setMaximumSize(new java.awt.Dimension(90, 10));
        inputLeveljProgressBar.setMinimumSize(new java.awt.Dimension(90, 10));
        inputLeveljProgressBar.setPreferredSize(new java.awt.Dimension(90, 10));
        inputLeveljPanel.add(inputLeveljProgressBar, new java.awt.GridBagConstraints());

        inputLevelValuejLabel.setFont(new java.awt.Font("Dialog", 0, 11));
        inputLevelValuejLabel.setForeground(new java.awt.Color(1, 1, 1));
        inputLevelValuejLabel.setText("0");
        inputLevelValuejLabel.setMaximumSize(new java.awt.Dimension(30, 15));
        inputLevelValuejLabel.setMinimumSize(new java.awt.Dimension(30, 15));
        inputLevelValuejLabel.setPreferredSize(new java.awt.Dimension(30, 15));
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.insets = new java.awt.Insets(0, 5, 2, 0);
        inputLeveljPanel.add(inputLevelValuejLabel, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 3;
        add(inputLeveljPanel, gridBagConstraints1);

        symbFreqjPanel.setLayout(new java.awt.GridBagLayout());

        symbFreqjPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(150, 150, 150)), "Symbol Frequency", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 0, 12), new java.awt.Color(1, 1, 1)));
        symbFreqjPanel.setMaximumSize(new java.awt.Dimension(150, 50));
        symbFreqjPanel.setMinimumSize(new java.awt.Dimension(150, 50));
        symbFreqjPanel.setPreferredSize(new java.awt.Dimension(150, 50));
        symbFreqjTextField.setFont(new java.awt.Font("Dialog", 0, 11));
        symbFreqjTextField.setForeground(new java.awt.Color(1, 1, 1));
        symbFreqjTextField.setEnabled(false);
        symbFreqjTextField.setMaximumSize(new java.awt.Dimension(70, 20));
        symbFreqjTextField.setMinimumSize(new java.awt.Dimension(70, 20));
        symbFreqjTextField.setPreferredSize(new java.awt.Dimension(70, 20));
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.NORTHWEST;
        symbFreqjPanel.add(symbFreqjTextField, gridBagConstraints1);

        symbFreqjLabel.setFont(new java.awt.Font("Dialog", 0, 11));
        symbFreqjLabel.setForeground(new java.awt.Color(1, 1, 1));
        symbFreqjLabel.setText(" kBaud/s");
        symbFreqjLabel.setMaximumSize(new java.awt.Dimension(55, 15));
        symbFreqjLabel.setMinimumSize(new java.awt.Dimension(55, 15));
        symbFreqjLabel.setPreferredSize(new java.awt.Dimension(55, 15));
        symbFreqjPanel.add(symbFreqjLabel, new java.awt.GridBagConstraints());

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        add(symbFreqjPanel, gridBagConstraints1);

    }//GEN-END:initComponents

	/**
	 * Runs the full programming sequence in order: check the constellation, write the descriptor,
	 * send three fixed setup commands, then have the decoder refresh. Any failure before the
	 * descriptor write succeeds stops the sequence, so no setup commands are sent.
	 */
	private void programReceiverjButtonActionPerformed(ActionEvent evt)
	{
		mainGUI.setErrorMessage("", 10);

		// Get the Modulation setting.
		if ( ((String)modulationjComboBox.getSelectedItem()) == "")
		{
			mainGUI.setErrorMessage("You need to choose Constellation setting.", 10);
			return;
		}

		// Returns false both for bad symbol-rate input and for a rejected write. In either case
		// the error has already been reported inside the method.
		if (!writeCableDeliverySystemDescriptor())
			return;

		// Disable the Hardware PID filter.
		writeData(mainGUI.grp_table, mainGUI.cmd_service, new byte[] {0x00, 0x00}, 2);

		// Set the PiP Frame-grabber PID.
        writeData(mainGUI.grp_subtitle, mainGUI.cmd_language, new byte[] {0x78,0x78,0x78}, 3);
        // Set the Audio Frame-grabber PID.
        writeData(mainGUI.grp_audio, mainGUI.cmd_language, new byte[] {0x78,0x78,0x78}, 3);

		// Lets the decoder reload its own view once the receiver has been reprogrammed; the
		// argument is passed through unchanged.
		decoder.getSettings(20);
	}

	/**
	 * Assembles the descriptor in a fixed byte layout and sends it with group 0x02, command 0x17.
	 * Returns true only when the reply is exactly 25 bytes long.
	 */
	private boolean writeCableDeliverySystemDescriptor()
	{
		byte[] data = new byte[13];
		byte[] temp = new byte[4];
		Object[] okButton = { "OK" };
		// Set return default value to false.
		boolean returnValue = false;

		// The old frequency is kept so it can be pushed back to the panel if the receiver rejects
		// the new settings.
		int currentFrequency = frequencyPanel.currentFrequency;
		// currentFrequency is read again after this call, so whatever value clickProgramjButton
		// leaves there is what gets encoded.
		frequencyPanel.clickProgramjButton();

		// Get frequency as an integer * 10 to get the resolution to 100's of Hertz.
		int frequency = frequencyPanel.currentFrequency * 10;
		// Example: currentFrequency 1234567 becomes 12345670, then "12345670", then bytes 0x12
		// 0x34 0x56 0x70. The value may hold at most 8 decimal digits here.
		temp = intToPackedBCD( frequency, 4 );
		data[0] = (byte)0x44;					//descriptor tag
		data[1] = (byte)0x0B;					//descriptor length
		data[2] = temp[0];						//frequency
		data[3] = temp[1];
		data[4] = temp[2];
		data[5] = temp[3];
		data[6] = (byte)0x00;					//reserved
		data[7] = (byte)0x02;					//modulation system
		// The chosen constellation's place in constellationChoices gives code 1..5, the inverse of
		// the data[16]-1 mapping in getSettings, whether or not the blank entry is still listed.
		data[8] = (byte)(java.util.Arrays.asList(constellationChoices).indexOf(modulationjComboBox.getSelectedItem())+1);			//modulation

		try
		{
			// Non-numeric text, including an empty field, lands in the catch block.
			chosenBaudRate = Integer.parseInt(symbFreqjTextField.getText());
		}
		catch (NumberFormatException e)
		{
			mainGUI.setErrorMessage("Faulty symbol frequency chosen.", 15);
			symbFreqjTextField.setText("0");
			return false;
		}

		// Both failure paths reset the field to "0", so the user sees the rejected input replaced.
		if (chosenBaudRate < 2000 || chosenBaudRate > 7300)
		{
			mainGUI.setErrorMessage("Symbol frequency is out of range. Possible values: 2000-7300kBaud/s", 15);
			symbFreqjTextField.setText("0");
			return false;
		}

		// Example: 6875 kBaud/s becomes 687500, then "00687500", then bytes 0x00 0x68 0x75 0x00.
		// Four bytes give eight digits, so the largest accepted rate, 7300 (730000), fits.
		temp = intToPackedBCD( chosenBaudRate * 100, 4 );
		data[9] = temp[0];						//symbol rate
		data[10] = temp[1];						//symbol rate
		data[11] = temp[2];						//symbol rate
		// The low nibble of the last symbol-rate byte is forced to 0xF. getSettings clears this
		// nibble again before decoding, so it never leaks into the rate digits.
		data[12] = (byte)(temp[3] | 0x0F);	//symbol rate & FEC

		// The reply length is the only success test. Any other length, including an empty reply,
		// is treated as a communication failure.
		if((writeData(mainGUI.grp_tuner, mainGUI.cmd_delivery, data, 13)).length == 25)
		{
			returnValue = true;
		}
		else
		{
			JOptionPane.showOptionDialog(this,
				"Couldn't set the Receiver settings,\ntry setting it again.",
				"Communication Error!",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.ERROR_MESSAGE, null, okButton, okButton[0]);

			// Restore the current frequency to what it was before all this.
			frequencyPanel.currentFrequency = currentFrequency;
			// Re-applying the saved value keeps the frequency panel in step with what the receiver
			// still holds.
			frequencyPanel.clickProgramjButton();

			returnValue = false;
		}

		return returnValue;
	}

	/**
	 * Puts the panel into its waiting state: controls disabled, readouts zeroed, input level
	 * hidden, and a blank constellation entry selected. getSettings relies on that blank entry
	 * sitting at index 0.
	 */
	public void disableGUI()
	{
		modulationjComboBox.setEnabled(false);
		// The guard stops repeated calls from stacking up several blank entries at the head of the
		// list.
		if ((String)modulationjComboBox.getItemAt(0) != "")
			modulationjComboBox.insertItemAt("", 0);
		modulationjComboBox.setSelectedIndex(0);
		symbFreqjTextField.setEnabled(false);
		programReceiverjButton.setEnabled(false);
		ebnojLabel.setText("0");
		ebnojProgressBar.setValue(0);
		inputLeveljPanel.setVisible(false);

		// Disable the Frequency GUI in this panel.
		frequencyPanel.disableGUI();
	}

	/**
	 * Does not remove the blank constellation entry; only getSettings does that, after a valid
	 * modulation code is read.
	 */
	private void enableGUI()
	{
		modulationjComboBox.setEnabled(true);
		symbFreqjTextField.setEnabled(true);
		programReceiverjButton.setEnabled(true);
		ebnojLabel.setText("0");
		ebnojProgressBar.setValue(0);
		inputLeveljPanel.setVisible(true);

		// Enable the Frequency GUI in this panel.
		frequencyPanel.enableGUI();
	}

	/**
	 * Always starts with disableGUI, so the combo is known to hold a blank entry at index 0 before
	 * any index arithmetic. Every exit path ends in enableGUI.
	 */
	public void getSettings()
	{
		Object[] okButton = { "OK" };
		disableGUI();

		// Try to read the Settings.
		byte[] data;
		// Uses the same group and command as the write, with an empty payload. Only a 25-byte
		// reply is decoded; the fields are read from fixed offsets 4, 16 and 17.
		if((data = readData(mainGUI.grp_tuner, mainGUI.cmd_delivery)).length != 25)
		{
			JOptionPane.showOptionDialog(this,
				"Couldn't read the Receiver Settings,\ntry setting them manually.",
				"Communication Error!",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.ERROR_MESSAGE, null, okButton, okButton[0]);

			enableGUI();
			return;
		}

		// Read the frequency setting.
		frequencyPanel.getSettings( packedBCDToInt(data, 4, 10) / 10 );

		// Read the "Modulation" setting.
		if(data[16] > 0 && data[16] <= constellationChoices.length)
		{
			// Removing the blank first shifts the five choices back to indices 0..4, so code n
			// selects index n-1. For example, code 3 selects "64-QAM".
			modulationjComboBox.removeItemAt(0);
			modulationjComboBox.setSelectedIndex(data[16]-1);
		}
		else
		{
			// A code outside 1..5 leaves the blank placeholder selected, so pressing the program
			// button hits the constellation check.
			modulationjComboBox.setSelectedIndex(0);
			programReceiverjButton.setEnabled(false);
			JOptionPane.showOptionDialog(this,
				"Couldn't read the \"Constellation\" setting,\ntry setting it manually.",
				"Communication Error!",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.ERROR_MESSAGE, null, okButton, okButton[0]);
		}

		// Set unknown bits to zero.
		data[20] = (byte) (data[20] & 0xF0);

		// Bytes 17..20 hold the symbol rate, with byte 20 already masked. Example, if toHex gives
		// two digits per byte: 0x00 0x68 0x75 0x0F becomes 0x00 0x68 0x75 0x00, then "00687500",
		// then 687500, then 6875 kBaud/s after dividing by 100.
		symbFreqjTextField.setText(Integer.toString(packedBCDToInt(data,4,17)/100));

		enableGUI();
	}

	private byte[] writeData(byte group, byte command, byte[] data, int bytesToWrite)
	{
		// The casts do nothing. The reply array is returned as is, and callers judge success by
		// its length.
		return mainGUI.send_data(group, command, data, bytesToWrite);
	}

	private byte[] readData(byte group, byte command)
	{
		// An empty payload with length 0 turns the shared send_data call into a pure query.
		byte[] temp = {};
		return mainGUI.send_data(group, command, temp, 0);
	}

	/**
	 * Convert @indata from packed BCD bytes format to Integer (string format conversion).
	 * @param indata input byte array.
	 * @param indata_length input byte array length.
	 * @param offset in input string in the input byte array.
	 * @return outdata output integer number.
	 */
	private int packedBCDToInt(byte[] indata, int indata_length, int offset)
	{   int i=0;
		// The digits are built by joining toHex of each byte and parsing the result as decimal.
		// Example, with two-digit output: 0x12 0x34 0x56 0x70 gives "12345670", which parses to
		// 12345670.
		String outdata_string = "";
		int outdata;
		for (i=0; i<indata_length; i++)
			outdata_string = outdata_string.concat(mainGUI.toHex(indata[offset+i]));
		// Any non-decimal character, such as a hex nibble A-F, makes parseInt fail, and the result
		// falls back to 0 instead of throwing.
		try {
			 outdata = Integer.parseInt(outdata_string);
		} catch(NumberFormatException nfe) {
			outdata = 0;
		}
		return outdata;
	}

	/**
	 * Convert @indata from Integer (string format conversion) to packed BCD bytes format.
	 * @param indata   input integer number.
	 * @param outputDataLength   output string length.
	 * @return outdata   output packed BCD bytes.
	 */
	private byte[] intToPackedBCD(int indata, int outputDataLength)
	{
		// Every output byte starts at zero, and each pair of decimal digits fills one byte, high
		// digit in the upper nibble.
		byte[] outdata = new byte[outputDataLength];
		String indataString = Integer.toString(indata);

		//pad with leading zeros up to two digits per output byte
		for (int i=indataString.length(); i<outputDataLength*2; i++)
			indataString = "0".concat(indataString);

		// Precondition: indata must be non-negative with at most outputDataLength*2 digits. A '-'
		// sign makes Byte.valueOf throw, and extra digits index past the array.
		for (int i=0; i<indataString.length(); i+=2)
		{
			// Example: the pair "7","3" gives (7<<4)|3 = 0x73.
			outdata[i/2] = (byte)((Byte.valueOf(String.valueOf(indataString.charAt(i)))).byteValue()<<4
				| (Byte.valueOf(String.valueOf(indataString.charAt(i+1)))).byteValue());
		}
		return outdata;
	}


	// Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup bandwidthButtonGroup;
    private javax.swing.JPanel bandwidthjPanel;
    /**
     * The Eb/No and input-level readouts are public, unlike the input controls; nothing in this
     * class updates them beyond resetting them to zero.
     */
    public javax.swing.JLabel ebnojLabel;
    private javax.swing.JPanel ebnojPanel;
    public javax.swing.JProgressBar ebnojProgressBar;
    public javax.swing.JLabel inputLevelValuejLabel;
    private javax.swing.JPanel inputLeveljPanel;
    public javax.swing.JProgressBar inputLeveljProgressBar;
    private javax.swing.JComboBox modulationjComboBox;
    private javax.swing.JButton programReceiverjButton;
    private javax.swing.JLabel symbFreqjLabel;
    private javax.swing.JPanel symbFreqjPanel;
    private javax.swing.JTextField symbFreqjTextField;
    // End of variables declaration//GEN-END:variables

}
