/*
 * Builds a settings panel that opens a link to a device, either through a serial port or through
 * an "EMU" entry that asks for a host and offers several device slots. It reads the device's
 * country, language and time zone into combo boxes and writes a new value back whenever the user
 * picks one. Every combo box handler returns at once while its box is disabled, so code that
 * changes selections itself disables the boxes first. All device traffic goes through readData and
 * writeData to the main window's send_data, addressed by a group and command byte pair. Replies
 * carry their payload from index 8, followed by four trailing bytes. The port and device handlers
 * stop the main window's timer while they reconfigure the link and restart it once settings are
 * reloaded.
 */
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A Swing panel that owns no connection state of its own; it reads and changes the link, timer and
 * device fields held by the mainGUI object passed to its constructor.
 */
public class SystemIO extends JPanel {
	/**
	 * Pairs of display name and hour value, with names at even indexes and hours at odd ones.
	 * Hours above 12 stand for negative offsets once converted, so "19" becomes -300 minutes when
	 * written.
	 */
	private String[] timezones = {"PST", "16", "MST", "17", "CST", "18", "EST", "19", "GMT", "00", "CET", "01", "EET", "02", "MSK", "03"};
	/**
	 * Pairs of display name and the three-letter code sent to the device. The combo box lists only
	 * the even entries, and the handler and getSettings translate between the two columns.
	 */
	private String[] languages = {"Danish", "dan", "Dutch", "dut", "English", "eng", "Estonian", "est", "Finnish", "fin", "French ", "fra", "German", "deu", "Hungarian", "hun", "Icelandic", "ice", "Italian", "ita", "Latvian", "lav", "Norwegian", "nor", "Russian", "rus", "Spanish ", "spa", "Swedish ", "swe"};
	/**
	 * Pairs of display name and the two-letter code the device stores. The layout matches the
	 * language table: the name at i and the code at i+1.
	 */
	private String[] countries = {"Austria", "AT", "Belgium", "BE", "Denmark", "DK", "Estonia", "EE", "Finland", "FI", "France", "FR", "Germany", "DE", "Hungary", "HU", "Iceland", "IS", "Ireland", "IE", "Italy", "IT", "Latvia", "LV", "Netherlands", "NL", "Norway", "NO", "Russia", "RU", "Spain", "ES", "Sweden", "SE", "United Kingdom", "GB", "United States", "US"};
	JFrame mainGUI;
	/**
	 * Index of the last device slot that answered detection. The device handler falls back to it
	 * when a newly chosen empty slot finds nothing, and selectEMUPort takes it plus one.
	 */
	private int emujComboBoxLastSelectedIndex;
	private JComboBox countryjComboBox;
	private JLabel countryjLabel;
	private JComboBox emujComboBox;
	private JButton firmwarejButton;
	private JButton infojButton;
	private JComboBox languagejComboBox;
	private JLabel languagejLabel;
	private JLabel serialPortStatusjLabel;
	private JComboBox serialPortjComboBox;
	private JLabel serialPortjLabel;
	private JPanel systemIOjPanel;
	private JComboBox timezonejComboBox;
	private JLabel timezonejLabel;
	private JLabel unitTypejLabel;
	
	/**
	 * Stores the main window before building the widgets, since every handler wired up in
	 * initComponents reaches the link and timer through it.
	 */
	public SystemIO(JFrame mainGUI) {
		this.mainGUI = mainGUI;
		initComponents();
	}

    /**
     * Lays out two rows on an inner GridBagLayout panel. The first row holds port, connection
     * status, device or unit type, firmware and info; the second holds country, language and time
     * zone. Every input starts disabled until a connection has been made.
     */
    private void initComponents()
    {
		systemIOjPanel = new javax.swing.JPanel();
        serialPortjComboBox = new javax.swing.JComboBox();
        serialPortjLabel = new javax.swing.JLabel();
        serialPortStatusjLabel = new javax.swing.JLabel();
        infojButton = new javax.swing.JButton();
        firmwarejButton = new javax.swing.JButton();
        countryjComboBox = new javax.swing.JComboBox();
        countryjLabel = new javax.swing.JLabel();
        languagejComboBox = new javax.swing.JComboBox();
        languagejLabel = new javax.swing.JLabel();
        timezonejComboBox = new javax.swing.JComboBox();
        unitTypejLabel = new javax.swing.JLabel();
        timezonejLabel = new javax.swing.JLabel();
        emujComboBox = new javax.swing.JComboBox();

        // Font style 1 is Font.BOLD; the titled line border frames the whole panel.
        setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new java.awt.Color(100, 100, 100)), "System settings", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 1, 14), new java.awt.Color(1, 1, 1))); //NOI18N
        // Fixing minimum, maximum and preferred size to the same 420 by 75 keeps the panel from
        // stretching inside its parent layout.
        setMaximumSize(new java.awt.Dimension(420, 75));
        setMinimumSize(new java.awt.Dimension(420, 75));
        setPreferredSize(new java.awt.Dimension(420, 75));
        setLayout(new java.awt.GridBagLayout());

        systemIOjPanel.setLayout(new java.awt.GridBagLayout());

        serialPortjComboBox.setFont(new java.awt.Font("Dialog", 0, 11));
        serialPortjComboBox.setForeground(new java.awt.Color(1, 1, 1));
        serialPortjComboBox.setEnabled(false);
        serialPortjComboBox.setMaximumSize(new java.awt.Dimension(60, 20));
        serialPortjComboBox.setMinimumSize(new java.awt.Dimension(60, 20));
        serialPortjComboBox.setPreferredSize(new java.awt.Dimension(60, 20));
        serialPortjComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                serialPortjComboBoxActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        // Anchor 17 is GridBagConstraints.WEST and 13 is EAST, so labels hug their field on the
        // right and fields start at the left of their cell.
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 0, 0, 0);
        systemIOjPanel.add(serialPortjComboBox, gridBagConstraints);

        serialPortjLabel.setBackground(new java.awt.Color(204, 204, 204));
        serialPortjLabel.setFont(new java.awt.Font("Dialog", 0, 11));
        serialPortjLabel.setForeground(new java.awt.Color(1, 1, 1));
        serialPortjLabel.setText("Port: ");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        systemIOjPanel.add(serialPortjLabel, gridBagConstraints);

        serialPortStatusjLabel.setFont(new java.awt.Font("Dialog", 0, 11));
        serialPortStatusjLabel.setForeground(new java.awt.Color(1, 1, 1));
        serialPortStatusjLabel.setText("NOT Connected");
        serialPortStatusjLabel.setMaximumSize(new java.awt.Dimension(100, 15));
        serialPortStatusjLabel.setMinimumSize(new java.awt.Dimension(100, 15));
        serialPortStatusjLabel.setPreferredSize(new java.awt.Dimension(100, 15));
        // Replaces the plain text just set with the red not-connected icon and text, so the label
        // starts out looking the same as after a failed connect.
        setConnectStatus(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        systemIOjPanel.add(serialPortStatusjLabel, gridBagConstraints);

        infojButton.setFont(new java.awt.Font("Dialog", 0, 11));
        // The icon is loaded from the root of the classpath, so the resource must ship next to the
        // classes or getResource returns null and the constructor fails.
        infojButton.setIcon(new ImageIcon(getClass().getResource("/info_icon.gif")));
        infojButton.setAlignmentY(0.0F);
        infojButton.setEnabled(false);
        infojButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        infojButton.setMaximumSize(new java.awt.Dimension(23, 23));
        infojButton.setMinimumSize(new java.awt.Dimension(23, 23));
        infojButton.setPreferredSize(new java.awt.Dimension(23, 23));
        infojButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                infojButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 10;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 4);
        systemIOjPanel.add(infojButton, gridBagConstraints);

        firmwarejButton.setFont(new java.awt.Font("Dialog", 0, 11));
        firmwarejButton.setForeground(new java.awt.Color(1, 1, 1));
        firmwarejButton.setText("Firmware");
        firmwarejButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        firmwarejButton.setMaximumSize(new java.awt.Dimension(65, 20));
        firmwarejButton.setMinimumSize(new java.awt.Dimension(65, 20));
        firmwarejButton.setPreferredSize(new java.awt.Dimension(65, 20));
        firmwarejButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                firmwarejButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 7;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(2, 0, 0, 0);
        systemIOjPanel.add(firmwarejButton, gridBagConstraints);

        countryjComboBox.setFont(new java.awt.Font("Dialog", 0, 11));
        countryjComboBox.setForeground(new java.awt.Color(1, 1, 1));
        // A blank first item acts as a "no value" placeholder; the selection handler ignores it
        // and removes it once a real country is chosen.
        countryjComboBox.addItem("");
        // Only even indexes are names, so this adds 20 country names after the blank, giving 21
        // items.
        for (int i = 0; i < countries.length; i+=2)
        	countryjComboBox.addItem(countries[i]);
        countryjComboBox.setEnabled(false);
        countryjComboBox.setMaximumSize(new java.awt.Dimension(105, 20));
        countryjComboBox.setMinimumSize(new java.awt.Dimension(105, 20));
        countryjComboBox.setPreferredSize(new java.awt.Dimension(105, 20));
        countryjComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                countryjComboBoxActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 0, 0, 0);
        systemIOjPanel.add(countryjComboBox, gridBagConstraints);

        countryjLabel.setBackground(new java.awt.Color(204, 204, 204));
        countryjLabel.setFont(new java.awt.Font("Dialog", 0, 11));
        countryjLabel.setForeground(new java.awt.Color(1, 1, 1));
        countryjLabel.setText("Country: ");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        systemIOjPanel.add(countryjLabel, gridBagConstraints);

        languagejComboBox.setFont(new java.awt.Font("Dialog", 0, 11));
        languagejComboBox.setForeground(new java.awt.Color(1, 1, 1));
        languagejComboBox.addItem("");
        // Adds the 15 language names; their codes at odd indexes are looked up again when a choice
        // is written.
        for (int i = 0; i < languages.length; i+=2)
        	languagejComboBox.addItem(languages[i]);
        languagejComboBox.setEnabled(false);
        languagejComboBox.setMaximumSize(new java.awt.Dimension(85, 20));
        languagejComboBox.setMinimumSize(new java.awt.Dimension(85, 20));
        languagejComboBox.setPreferredSize(new java.awt.Dimension(85, 20));
        languagejComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                languagejComboBoxActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 0, 0, 0);
        systemIOjPanel.add(languagejComboBox, gridBagConstraints);

        languagejLabel.setBackground(new java.awt.Color(204, 204, 204));
        languagejLabel.setFont(new java.awt.Font("Dialog", 0, 11));
        languagejLabel.setForeground(new java.awt.Color(1, 1, 1));
        languagejLabel.setText(" Language:");
        languagejLabel.setMaximumSize(new java.awt.Dimension(57, 15));
        languagejLabel.setMinimumSize(new java.awt.Dimension(57, 15));
        languagejLabel.setPreferredSize(new java.awt.Dimension(57, 15));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        systemIOjPanel.add(languagejLabel, gridBagConstraints);

        timezonejComboBox.setFont(new java.awt.Font("Dialog", 0, 11));
        timezonejComboBox.setForeground(new java.awt.Color(1, 1, 1));
        timezonejComboBox.addItem("");
        // Adds the 8 time zone names; the hours stay in the array and are looked up by name in the
        // handler.
        for (int i = 0; i < timezones.length; i+=2)
        	timezonejComboBox.addItem(timezones[i]);
        timezonejComboBox.setEnabled(false);
        timezonejComboBox.setMaximumSize(new java.awt.Dimension(50, 20));
        timezonejComboBox.setMinimumSize(new java.awt.Dimension(50, 20));
        timezonejComboBox.setPreferredSize(new java.awt.Dimension(50, 20));
        timezonejComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                timezonejComboBoxActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 9;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 0, 0, 0);
        systemIOjPanel.add(timezonejComboBox, gridBagConstraints);

        // The unit type label and the device combo box share cell (6,0); initEMUjComboBox removes
        // or re-adds the combo box so only one of them shows, depending on the connection mode.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 6;
        gridBagConstraints.gridy = 0;
        systemIOjPanel.add(unitTypejLabel, gridBagConstraints);

        timezonejLabel.setBackground(new java.awt.Color(204, 204, 204));
        timezonejLabel.setFont(new java.awt.Font("Dialog", 0, 11));
        timezonejLabel.setForeground(new java.awt.Color(1, 1, 1));
        timezonejLabel.setText("Timezone: ");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 8;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        systemIOjPanel.add(timezonejLabel, gridBagConstraints);

        emujComboBox.setFont(new java.awt.Font("Dialog", 0, 11));
        emujComboBox.setForeground(new java.awt.Color(1, 1, 1));
        // Shows up to 11 device slots in the drop-down without scrolling.
        emujComboBox.setMaximumRowCount(11);
        // No items are added here; initEMUjComboBox fills the slots once a connection in EMU mode
        // exists.
        emujComboBox.setEnabled(false);
        emujComboBox.setMaximumSize(new java.awt.Dimension(75, 20));
        emujComboBox.setMinimumSize(new java.awt.Dimension(75, 20));
        emujComboBox.setPreferredSize(new java.awt.Dimension(75, 20));
        emujComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                emujComboBoxActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 6;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 0, 0, 0);
        systemIOjPanel.add(emujComboBox, gridBagConstraints);
        // Default constraints place the inner panel centred within the titled outer panel.
        add(systemIOjPanel, new GridBagConstraints());
	}

    /**
     * Switches the active device slot on the link. The timer is stopped first so background
     * polling does not interleave with the probe. connectionOK is forced true before probing so
     * that detectDevice may talk on the new slot.
     */
    private void emujComboBoxActionPerformed(ActionEvent evt) {
    	if (!emujComboBox.isEnabled())
    		return;
    	mainGUI.stopTimer();
    	mainGUI.serialCommunication.connectionOK = true;
		// An empty slot name is probed first. When nothing answers, the selection and the selected
		// port go back to the last working slot and the timer restarts without touching the main
		// window. Changing the selection here fires this handler again, but the later steps use
		// the same index, so the state they leave matches.
		if (emujComboBox.getSelectedItem().toString() == "") {
			mainGUI.serialCommunication.selectEMUPort(emujComboBox.getSelectedIndex() + 1);
			if (mainGUI.serialCommunication.detectDevice(1, false).equals("")) {
				emujComboBox.setSelectedIndex(emujComboBoxLastSelectedIndex);
		    	mainGUI.serialCommunication.selectEMUPort(emujComboBoxLastSelectedIndex + 1);
				mainGUI.restartTimer();
				return;
			}
		}
		// From here on the main window stays disabled until a device answers and getAllSettings
		// reloads it.
		disableMainGUI();
		// One particular device name selects setDeviceProtocol(1, 0); every other name uses (1,
		// 1). This runs before detection so the probe already uses the right protocol.
		if (emujComboBox.getSelectedItem().toString() == "EVA-1x0")
			mainGUI.serialCommunication.setDeviceProtocol(1, 0);
		else
			mainGUI.serialCommunication.setDeviceProtocol(1, 1);
		// Combo box indexes are zero-based but device slots start at 1, so index 0 selects slot 1.
		mainGUI.serialCommunication.selectEMUPort(emujComboBox.getSelectedIndex() + 1);
		// On failure, only the device box is re-enabled and the timer stays stopped. The user can
		// try another slot, and the failed index is still remembered as the fallback.
		if (mainGUI.serialCommunication.detectDevice(1, false).equals("")) {
			setConnectStatus(false);
			emujComboBox.setEnabled(true);
	    	emujComboBoxLastSelectedIndex = emujComboBox.getSelectedIndex();
	    	return;
		}
		// Settings are reloaded before the index is recorded and the timer restarts, so polling
		// resumes against a device whose values are already shown.
		setConnectStatus(true);
		getAllSettings();
    	emujComboBoxLastSelectedIndex = emujComboBox.getSelectedIndex();
    	mainGUI.restartTimer();
	}

    /**
     * Writes the chosen time zone as a signed 16-bit minute offset under group 12, command 57, the
     * same pair getSettings reads from.
     */
    private void timezonejComboBoxActionPerformed(ActionEvent evt) {
    	if (!timezonejComboBox.isEnabled())
    		return;
    	// The blank placeholder means no choice was made, so nothing is sent.
    	if((String) timezonejComboBox.getSelectedItem() == "")
    		return;
		// After the first real pick, the placeholder is removed so it cannot be chosen again;
		// disableGUI puts it back on the next disconnect.
		if((String) timezonejComboBox.getItemAt(0) == "")
			timezonejComboBox.removeItemAt(0);
		int selectedTimezone = 0;
		// Looks up the hour value paired with the chosen name, for example "CET" gives 1.
		for (int i = 0; i < timezones.length; i+=2)
			if (timezones[i] == (String) timezonejComboBox.getSelectedItem()) {
				selectedTimezone = Integer.parseInt(timezones[i+1]);
				break;
			}
		int i = 0;
    	// The second scan only finds out whether the name was in the table. Running past the end
    	// means the item is a raw hour number that getSettings appended for an unknown offset, so
    	// the text itself is parsed.
    	for (i = 0; i < timezones.length; i+=2)
    		if (timezones[i] == (String) timezonejComboBox.getSelectedItem())
    			break;
    	if (i >= timezones.length)
    		selectedTimezone = Integer.parseInt((String) timezonejComboBox.getSelectedItem());
		// offset in minutes; hours above 12 wrap around to a negative offset
		int offset = 0;
		// Hours are turned into minutes and anything past +720 wraps by a day. For EST, 19 × 60 =
		// 1140, and 1140 − 1440 = −300. Exactly 12 gives +720 and is kept.
		if ((offset = selectedTimezone * 60) > 720)
			offset = offset - 24 * 60;
		byte[] timezone = new byte[2];
		// The offset is sent big-endian in two's complement: −300 is 0xFED4, sent as byte 0xFE
		// then 0xD4. CET gives 0x00 and 0x3C.
		timezone[0] = (byte) (offset >> 8);
		timezone[1] = (byte) (offset & 255);
		writeData(mainGUI.grp_clock, mainGUI.cmd_timezone, timezone, 2);
	}

	/**
	 * Writes the chosen language as its three-letter code under group 1, command 4. For example,
	 * "German" is sent as the bytes of "deu".
	 */
	private void languagejComboBoxActionPerformed(ActionEvent evt) {
		if (!languagejComboBox.isEnabled())
			return;
		if((String) languagejComboBox.getSelectedItem() == "")
			return;
		if((String) languagejComboBox.getItemAt(0) == "")
			languagejComboBox.removeItemAt(0);
		byte[] language = new byte[3];
    	int i = 0;
    	// When the name is not in the table, i ends past the array. That is the case for a raw
    	// code that getSettings appended because the device reported an unknown language; the item
    	// text is then sent as is.
    	for (i = 0; i < languages.length; i+=2)
    		if (languages[i] == (String) languagejComboBox.getSelectedItem()) {
    			try {
					language = languages[i+1].getBytes("ISO-8859-1");
				}
				catch (java.io.UnsupportedEncodingException uee) { }
    			break;
    		}
    	if (i >= languages.length)
			try {
				language = ((String) languagejComboBox.getSelectedItem()).getBytes("ISO-8859-1");
			}
			catch (java.io.UnsupportedEncodingException uee) { }
		// Exactly three bytes are written, matching the three-byte code that getSettings reads
		// back from offset 8.
		writeData(mainGUI.grp_system, mainGUI.cmd_language, language, 3);
    }

    /**
     * Writes the chosen country as its two-letter code under group 1, command 3. For example,
     * "France" is sent as "FR", and an appended unknown code is sent as its own text.
     */
    private void countryjComboBoxActionPerformed(ActionEvent evt) {
    	if(!countryjComboBox.isEnabled())
    		return;
    	if((String) countryjComboBox.getSelectedItem() == "")
    		return;
    	if((String) countryjComboBox.getItemAt(0) == "")
    		countryjComboBox.removeItemAt(0);
    	byte[] country = new byte[2];
    	int i = 0;
    	for (i = 0; i < countries.length; i+=2)
    		if (countries[i] == (String) countryjComboBox.getSelectedItem()) {
    			try {
					country = countries[i+1].getBytes("ISO-8859-1");
				}
				catch (java.io.UnsupportedEncodingException uee) { }
    			break;
    		}
    	if (i >= countries.length)
			try {
				country = ((String) countryjComboBox.getSelectedItem()).getBytes("ISO-8859-1");
			}
			catch (java.io.UnsupportedEncodingException uee) { }
		// Two bytes are written, matching the two-byte field that getSettings reads from offset 8.
		writeData(mainGUI.grp_system, mainGUI.cmd_country, country, 2);
    }

    /**
     * Gathers identity, firmware, stream status, uptime and restart count by a series of reads,
     * then shows them in one HTML message dialog. Which reads happen depends on the firmware and
     * hardware version values held by the main window.
     */
    private void infojButtonActionPerformed(ActionEvent evt) {
    	byte[] data = new byte[0];
    	String hardwareVersion = "";
    	String serialNumber = "";
    	String product = "N/A";
    	String company = "N/A";
    	String uptime = "";
    	String restart = "";
    	String audioStatus = "";
    	String audioInfo = "";
    	String videoStatus = "";
    	String videoInfo = "";
    	// The identity reply must be at least 20 bytes. Anything shorter shows a communication
    	// error and ends the dialog before any other read is made.
    	if ((data = readData(mainGUI.grp_system, mainGUI.cmd_serial)).length < 20) {
    		Object[] okButton = {"OK"};
    		JOptionPane.showOptionDialog(this, "Communication Error occured (40).\nPress OK and try again.", "Communication Error!", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, okButton, okButton[0]);
    		return;
    	}
    	// The serial number is every payload byte from index 8 up to the four trailing bytes, each
    	// turned into hex by the main window. A 20-byte reply gives the 8 bytes at indexes 8 to
    	// 15.
    	for(int i = 8; i < data.length - 4; i++)
    		serialNumber = serialNumber + mainGUI.toHex(data[i]);
    	// Only the low four bits of the hardware version are shown, so 0x0913 appears as "R3".
    	hardwareVersion = "R" + Integer.toString(mainGUI.hardwareVersion & 15);
    	// In EMU mode, the product is the name of the selected device slot; otherwise it is the
    	// unit type text detected at connect time.
    	product = mainGUI.emu ? emujComboBox.getSelectedItem().toString() : unitTypejLabel.getText();
    	// Maps two known product names to fixed maker strings and uses a third string for every
    	// other product.
    	if (product == "E-200")
    		company = "Northwind Networks";
    	else
    		if (product == "TSR01")
    			company = "Contoso Media";
    		else
    			company = "Fabrikam Devices";
    	String firmwareVersionString;
    	data = readData(mainGUI.grp_system, mainGUI.cmd_version);
    	try {
			// The firmware text is the payload between the 8-byte header and the 4 trailing bytes.
			// A reply shorter than 12 bytes gives a negative length, which the
			// IndexOutOfBoundsException handler turns into "N/A".
			firmwareVersionString = new String(data, 8, data.length - 12, "US-ASCII");
    	}
    	catch (java.io.UnsupportedEncodingException uee) {
    		firmwareVersionString = "N/A";
    	}
    	catch (IndexOutOfBoundsException ioobe) {
    		firmwareVersionString = "N/A";
    	}
    	// Stream status is queried only when the firmware number is at least 4976, the low
    	// hardware byte is 16 or more, or the high byte is 0x09 or 0x05. In all other cases both
    	// status strings stay empty.
    	if (mainGUI.firmwareVersion >= 4976 || (mainGUI.hardwareVersion & 255) >= 16 || (mainGUI.hardwareVersion & 0xFF00) == 0x0900 || (mainGUI.hardwareVersion & 0xFF00) == 0x0500) {
    		// A status reply needs more than 12 bytes, which is at least one payload byte after
    		// the header and trailer. Its first payload byte is 0 for OK, 1 for Idle, and anything
    		// else counts as Error.
    		if ((data = readData(mainGUI.grp_audio, mainGUI.cmd_status)).length > 12) {
        		if (data[8] == 0)
        			audioStatus = "OK";
        		else if (data[8] == 1)
        			audioStatus = "Idle";
        		else
        			audioStatus = "Error";
    		}
    		else
    			audioStatus = "N/A";
    		if ((data = readData(mainGUI.grp_video, mainGUI.cmd_status)).length > 12) {
    			if (data[8] == 0)
    				videoStatus = "OK";
    			else if (data[8] == 1)
    				videoStatus = "Idle";
    			else
    				videoStatus = "Error";
    		}
    		else
    			videoStatus = "N/A";
    	}
    	// Uptime, restart count and stream details need a firmware number of at least 4992 or the
    	// same hardware conditions as the status query.
    	if (mainGUI.firmwareVersion >= 4992 || (mainGUI.hardwareVersion & 255) >= 16 || (mainGUI.hardwareVersion & 0xFF00) == 0x0900 || (mainGUI.hardwareVersion & 0xFF00) == 0x0500) {
    		if ((data = readData(mainGUI.grp_clock, mainGUI.cmd_uptime)).length > 15) {
				int uptimeSeconds = 0;
				int days = 0;
				int hours = 0;
				int minutes = 0;
				int seconds = 0;
				// Bytes 8 to 11 form a big-endian 32-bit second count; masking each byte with 255
				// stops sign extension from spreading into the higher bits.
				uptimeSeconds = (data[8] & 255) << 24 | (data[9] & 255) << 16 | (data[10] & 255) << 8 | data[11] & 255;
				// Splits the seconds into days, hours, minutes and seconds by repeated
				// subtraction. For example, 90061 gives 1 day, 1 hour, 1 minute and 1 second, and
				// the largest unit that the count exceeds decides how many parts are printed.
				days = uptimeSeconds / 86400;
				hours = (uptimeSeconds - days * 86400) / 3600;
				minutes = (uptimeSeconds - days * 86400 - hours * 3600) / 60;
				seconds = uptimeSeconds - days * 86400 - hours * 3600 - minutes * 60;
				if (uptimeSeconds > 86400)
					uptime = days + " days " + hours + " hours " + minutes + " min and " + seconds + " sec";
				else if (uptimeSeconds > 3600)
					uptime = hours + " hours " + minutes + " min and " + seconds + " sec";
				else if (uptimeSeconds > 60)
					uptime = minutes + " min and " + seconds + " sec";
				else
					uptime = seconds + " sec";
    		}
			else
				uptime = "N/A";
			if ((data = readData(mainGUI.grp_system, mainGUI.cmd_restart)).length > 15) {
				// The restart count uses the same big-endian 4-byte layout at offset 8 and is
				// shown as a decimal number.
				restart = Integer.toString((data[8] & 255) << 24 | (data[9] & 255) << 16 | (data[10] & 255) << 8 | data[11] & 255);
			}
			else
				restart = "N/A";
    		// Stream details are read only when the matching status query returned OK; otherwise
    		// the line shows "N/A".
    		if (audioStatus.equals("OK")) {
    			if ((data = readData(mainGUI.grp_audio, mainGUI.cmd_info)).length > 14) {
    				// In the audio reply, byte 10 is the channel count, byte 8 selects the MPEG
    				// layer text and byte 9 an index into the sample rates. Unknown codes add
    				// nothing or just a full stop.
    				audioInfo = "AUDIO: " + Byte.toString(data[10]) + " channel ";
    				switch (data[8]) {
    				case 0: audioInfo += ""; break;
    				case 1: audioInfo += "MPEG-1 "; break;
    				case 2: audioInfo += "MPEG-2 "; break;
    				default:audioInfo += ""; break;
    				}
    				switch (data[9]){
    				case 0: audioInfo += "."; break;
    				case 1: audioInfo += " sampled at 16 kHz."; break;
    				case 2: audioInfo += " sampled at 22.05 kHz."; break;
    				case 3: audioInfo += " sampled at 24 kHz."; break;
    				case 4: audioInfo += " sampled at 32 kHz."; break;
    				case 5: audioInfo += " sampled at 44.1 kHz."; break;
    				case 6: audioInfo += " sampled at 48 kHz."; break;
    				case 7: audioInfo += " sampled at 96 kHz."; break;
    				default:audioInfo += "."; break;
    				}
    			}
    			else
    				audioInfo = "AUDIO: N/A";
    		}
			else
				audioInfo = "AUDIO: N/A";
			if (videoStatus.equals("OK")) {
				if ((data = readData(mainGUI.grp_video, mainGUI.cmd_info)).length > 15) {
					// In the video reply, byte 8 is the MPEG version, with 0 adding no prefix.
					// Byte 9 indexes the frame rate and byte 10 the aspect ratio, where 1 means
					// 4:3, 2 means 16:9, and any other value adds nothing.
					if (data[8] != 0)
						videoInfo = "VIDEO: MPEG-" + Byte.toString(data[8]);
	    			switch (data[9]){
	    			case 0: videoInfo += ". "; break;
	    			case 1: videoInfo += " at 23.976 Hz. "; break;
	    			case 2: videoInfo += " at 24 Hz. "; break;
	    			case 3: videoInfo += " at 25 Hz. "; break;
	    			case 4: videoInfo += " at 29.97 Hz. "; break;
	    			case 5: videoInfo += " at 30 Hz. "; break;
	    			case 6: videoInfo += " at 50 Hz. "; break;
	    			case 7: videoInfo += " at 59.94 Hz. "; break;
	    			case 8: videoInfo += " at 60 Hz. "; break;
	    			default:videoInfo += ". "; break;
	    			}
	    			if (data[10] == 1)
	    				videoInfo += "Aspect ratio is 4:3.";
	    			else
	    				if (data[10] == 2)
	    					videoInfo += "Aspect ratio is 16:9.";
				}
				else
					videoInfo = "VIDEO: N/A";
    		}
			else
				videoInfo = "VIDEO: N/A";
    	}
		// The first block is always shown: product and maker, the main window's homepage string,
		// hardware and firmware versions, serial number and a fixed controller version. HTML
		// non-breaking spaces line up the values because the font is monospaced.
		String aboutText = "<html>" +
	    "<font face='Courier New' color='#000000' size='4'>" +
	    "<p>" + product + " by " + company + "</p>" +
		"</font>" +
		"<font face='Courier New' color='#000000' size='3'>" +
		"Homepage:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + mainGUI.a2bURL + "<br>" +
		"Hardware version:&nbsp;&nbsp;&nbsp;" + hardwareVersion + "<br>" +
		"Firmware version:&nbsp;&nbsp;&nbsp;" + firmwareVersionString + "<br>" +
		"Serial number:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + serialNumber + "<br>" +
		"Controller version:&nbsp;" + "v2.8.1" +
	    "</font>";
		// The short audio and video status block is shown only for firmware numbers from 4976 up
		// to but not including 4992 on hardware whose low byte is under 16. Newer units get the
		// detailed block below instead.
		if (mainGUI.firmwareVersion >= 4976 && mainGUI.firmwareVersion < 4992 && (mainGUI.hardwareVersion & 255) < 16) {
		 	aboutText += "<hr>" +
			"<font face='Courier New' color='#000000' size='3'>" +
			"AUDIO: " + audioStatus + "<br>" +
			"VIDEO: " + videoStatus + "<br>" +
			"</font>";
		}
    	if (mainGUI.firmwareVersion >= 4992 || (mainGUI.hardwareVersion & 255) >= 16 || (mainGUI.hardwareVersion & 0xFF00) == 0x0900 || (mainGUI.hardwareVersion & 0xFF00) == 0x0500) {
		 	aboutText += "<hr>" +
			"<font face='Courier New' color='#000000' size='3'>" +
			"Last restarted: " + uptime + " ago<br>" +
			"Number of restarts: " + restart + 
			"</font>" +
			"<hr>" +
			"<font face='Courier New' color='#000000' size='3'>" +
			audioInfo + "<br>" +
			videoInfo + "<br>" +
			"</font>";
    	}
		aboutText += "</html>";
		JOptionPane.showMessageDialog(this, aboutText, "About", JOptionPane.INFORMATION_MESSAGE, new ImageIcon("info_icon.gif"));
    }

    /**
     * Hands the device to the Firmware dialog and then restores the link according to its
     * initStatus and sendStatus results.
     */
    private void firmwarejButtonActionPerformed(ActionEvent evt) {
    	Firmware firmware = new Firmware(mainGUI);
    	// A non-zero initStatus of at least -12 with a clean send only needs the timer restarted.
    	// An initStatus of 0 with a clean send takes the next branch, and any other outcome marks
    	// the link as down.
    	if(firmware.initStatus >= -12 && firmware.initStatus != 0 && firmware.sendStatus == 0)
    		mainGUI.restartTimer();
    	else if(firmware.initStatus >= -12 && firmware.sendStatus == 0) {
    		// Setting the same index still fires the combo box's action event, so
    		// serialPortjComboBoxActionPerformed runs again and rebuilds the connection.
    		serialPortjComboBox.setSelectedIndex(serialPortjComboBox.getSelectedIndex());	// rebinding the serial port to access the mainGUI functions again
    		mainGUI.restartTimer();
    	}
    	else {
    		setConnectStatus(false);
			disableMainGUI();
    	}
    }

    /**
     * Opens the chosen serial port, or the "EMU" entry, and then loads settings or disables the
     * panel. It always ends by updating the status label and the main window's error message.
     */
    private void serialPortjComboBoxActionPerformed(ActionEvent evt) {
    	if (!serialPortjComboBox.isEnabled())
    		return;
		mainGUI.stopTimer();
		// A blank port leaves the timer stopped and records an error on the link object without
		// touching the panel.
		if((String) serialPortjComboBox.getSelectedItem() == "") {
			mainGUI.serialCommunication.connectionOK = false;
			mainGUI.serialCommunication.connectionError = "No port chosen";
			return;
		}
		disableMainGUI();
		// The EMU entry first asks for a host in a dialog. An empty answer marks the link as not
		// connected and returns with the main window still disabled.
		if ((String) serialPortjComboBox.getSelectedItem() == "EMU") {
			EMUDialog emuDialog = new EMUDialog(mainGUI);
			String emuAddress = emuDialog.getHost();
			if (emuAddress == "") {
				setConnectStatus(false);
				return;
			}
			mainGUI.emu = true;
			mainGUI.serialCommunication.setEMUAddress(emuAddress);
		}
		else
			mainGUI.emu = false;
		// A failed initCommunication call clears connectionOK. A success leaves whatever value the
		// link object already holds, so the following check reads the combined result.
		if (!mainGUI.serialCommunication.initCommunication((String) serialPortjComboBox.getSelectedItem()))
			mainGUI.serialCommunication.connectionOK = false;
		if (mainGUI.serialCommunication.connectionOK) {
			if ((String) serialPortjComboBox.getSelectedItem() == "EMU") {
				boolean foundDevice = false;
				int firstFound = 0;
				// Picks the first device slot with a non-empty name, or slot 0 when all are empty,
				// and selects it as port firstFound + 1 before the device box is built.
				for (int i = 0; i < mainGUI.emuDevices.length; i++)
					if (!foundDevice && mainGUI.emuDevices[i] != "") {
						foundDevice = true;
						firstFound = i;
					}
				mainGUI.serialCommunication.selectEMUPort(firstFound + 1);
				// initEMUjComboBox sets the box's selection to the link's selected device, which
				// is why the found slot is selected on the link beforehand.
				initEMUjComboBox();
				emujComboBox.setSelectedIndex(firstFound);
			}
			getAllSettings();
			mainGUI.restartTimer();
		}
		else
			disableGUI();
		setConnectStatus(mainGUI.serialCommunication.connectionOK);
		// A non-empty connection error is passed on at level 1, and an empty one clears the
		// message with level 0.
		if (mainGUI.serialCommunication.connectionError.length() > 0)
			mainGUI.setErrorMessage(mainGUI.serialCommunication.connectionError, 1);
		else
			mainGUI.setErrorMessage("", 0);
    }

	/**
	 * Reverse lookup from a device code to its display name, ignoring case; for example, "DEU"
	 * gives "German". An unknown code is returned unchanged so it can still be matched against
	 * appended items.
	 */
	private String getLongLanguageCode(String inLanguage) {
		for (int i = 0; i < languages.length; i+=2)
			if (inLanguage.equalsIgnoreCase(languages[i+1]))
				return languages[i];
		return inLanguage;		// No match
	}

	/**
	 * Same reverse lookup for countries; "fr" gives "France", and an unknown code comes back as it
	 * was.
	 */
	private String getLongCountryCode(String inCountry) {
		for (int i = 0; i < countries.length; i+=2)
			if (inCountry.equalsIgnoreCase(countries[i+1]))
				return countries[i];
		return inCountry;		// No match
	}

	/**
	 * Finds the name whose hour string parses to the given value, so 19 gives "EST". Otherwise it
	 * returns the number as text, for example "5", which matches the item getSettings appends for
	 * unknown offsets.
	 */
	private String getLongTimezoneCode(int inTimezone) {
		for (int i = 0; i < timezones.length; i+=2)
			if (inTimezone == Integer.parseInt(timezones[i+1]))
				return timezones[i];
		return Integer.toString(inTimezone);
	}

	/**
	 * Refills the whole panel from the device after a connect: it rebuilds the port and device
	 * lists and then reads country, language and time zone in turn. Each box stays disabled while
	 * its selection changes, so no handler writes the value straight back. A short reply shows an
	 * error and leaves the blank placeholder selected for that box.
	 */
	public void getSettings() {
		byte[] data;
		String currentLanguage = "";
		String currentCountry = "";
		int currentTimezone = 0;
		// disableGUI inserts and selects each placeholder while the boxes are disabled; each
		// section below removes its placeholder again before choosing the real value.
		disableGUI();
		initSerialPortjComboBox();
		setConnectStatus(true);
		serialPortjComboBox.setEnabled(true);
		initEMUjComboBox();
		countryjComboBox.setEnabled(false);
		if(countryjComboBox.getItemAt(0) == "")
			countryjComboBox.removeItemAt(0);
		// A country reply needs at least 14 bytes: 8 header, 2 code and 4 trailing.
		if ((data = readData(mainGUI.grp_system, mainGUI.cmd_country)).length < 14) {
			JOptionPane.showMessageDialog(null, "Failed reading the country setting.", "Communication error", JOptionPane.ERROR_MESSAGE);
			countryjComboBox.insertItemAt("", 0);
			countryjComboBox.setSelectedIndex(0);
		}
		else {
			try {
				currentCountry = new String(data, 8, 2, "US-ASCII");
			}
			catch (Exception e) { }
			int i;
			for (i = 0; i < countries.length; i+=2)
				if (countries[i+1].equals(currentCountry))
					break;
			// A known code selects its display name. An unknown code is appended as its own item
			// and selected, and the write handler later sends that text back unchanged.
			if (i < countries.length) {
				for (int j = 0; j < countryjComboBox.getItemCount(); j++)
					if (countryjComboBox.getItemAt(j).toString().equals(getLongCountryCode(currentCountry))) {
						countryjComboBox.setSelectedIndex(j);
						break;
					}
			}
			else {
				countryjComboBox.addItem(currentCountry);
				countryjComboBox.setSelectedIndex(countryjComboBox.getItemCount() - 1);
			}
		}
		languagejComboBox.setEnabled(false);
		if (languagejComboBox.getItemAt(0) == "")
			languagejComboBox.removeItemAt(0);
		// A language reply needs at least 15 bytes: 8 header, 3 code and 4 trailing.
		if ((data = readData(mainGUI.grp_system, mainGUI.cmd_language)).length < 15) {
			JOptionPane.showMessageDialog(null, "Failed reading the language setting.", "Communication error", JOptionPane.ERROR_MESSAGE);
			languagejComboBox.insertItemAt("", 0);
			languagejComboBox.setSelectedIndex(0);
		}
		else {
			try {
				currentLanguage = new String(data, 8, 3, "US-ASCII");
			}
			catch (Exception e) { }
			int i;
			for (i = 0; i < languages.length; i+=2)
				if (languages[i+1].equals(currentLanguage))
					break;
			if (i < languages.length) {
				for (int j = 0; j < languagejComboBox.getItemCount(); j++)
					if (languagejComboBox.getItemAt(j).toString().equals(getLongLanguageCode(currentLanguage))) {
						languagejComboBox.setSelectedIndex(j);
						break;
					}
			}
			else {
				languagejComboBox.addItem(currentLanguage);
				languagejComboBox.setSelectedIndex(languagejComboBox.getItemCount() - 1);
			}
		}
		timezonejComboBox.setEnabled(false);
		if (timezonejComboBox.getItemAt(0) == "")
			timezonejComboBox.removeItemAt(0);
		if ((data = readData(mainGUI.grp_clock, mainGUI.cmd_timezone)).length < 14) {
			JOptionPane.showMessageDialog(null, "Failed reading the time zone setting.", "Communication error", JOptionPane.ERROR_MESSAGE);
			timezonejComboBox.insertItemAt("", 0);
			timezonejComboBox.setSelectedIndex(0);
		}
		else {
			// Rebuilds the signed minute offset from the big-endian pair: byte 8 keeps its sign
			// and byte 9 is masked. For 0xFE, 0xD4 that is −512 + 212 = −300, which becomes −5
			// hours and then 19 after adding 24, so "EST" is selected.
			currentTimezone = data[8] * 256 + (data[9] & 255);
			currentTimezone /= 60;
			if (currentTimezone < 0)
				currentTimezone += 24;
			int i;
			// Hour values sit at odd indexes, so this scan starts at 1.
			for (i = 1; i < timezones.length; i+=2)
				if (Integer.parseInt(timezones[i]) == currentTimezone)
					break;
			if (i < timezones.length) {
				for (int j = 0; j < timezonejComboBox.getItemCount(); j++)
					if (timezonejComboBox.getItemAt(j).toString().equals(getLongTimezoneCode(currentTimezone))) {
						timezonejComboBox.setSelectedIndex(j);
						break;
					}
			}
			else {
				timezonejComboBox.addItem(Integer.toString(currentTimezone));
				timezonejComboBox.setSelectedIndex(timezonejComboBox.getItemCount() - 1);
			}
		}
		// Re-enables every input, including the port box, only after all three boxes hold their
		// device values.
		enableGUI();
	}

    /**
     * Sets the status text and picks a green or red icon. The icons are resolved relative to the
     * JFrame class's package, unlike the info icon, which comes from the classpath root.
     */
    public void setConnectStatus(boolean isConnected) {
		if (isConnected) {
	    	serialPortStatusjLabel.setText("Connected");
	    	serialPortStatusjLabel.setIcon(new ImageIcon(JFrame.class.getResource("green.gif")));
	    }
	    else {
			serialPortStatusjLabel.setText("NOT Connected");
			serialPortStatusjLabel.setIcon(new ImageIcon(JFrame.class.getResource("red.gif")));
		}
	}

	/**
	 * Shows either the device slot box (EMU mode) or the unit type label in the shared cell (6,0).
	 * The box is always removed first so re-adding it in EMU mode does not leave it twice in the
	 * layout.
	 */
	private void initEMUjComboBox() {
		systemIOjPanel.remove(emujComboBox);
		if (mainGUI.emu) {
    		unitTypejLabel.setVisible(false);
			java.awt.GridBagConstraints gridBagConstraints;
			gridBagConstraints = new java.awt.GridBagConstraints();
			gridBagConstraints.gridx = 6;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
			gridBagConstraints.insets = new java.awt.Insets(2, 0, 0, 0);
			systemIOjPanel.add(emujComboBox, gridBagConstraints);
			emujComboBox.removeAllItems();
			// Refreshes the name of the currently selected slot by probing it before the list is
			// rebuilt. selectedEMUDevice starts at 1, so it is reduced by one to index the array.
			mainGUI.emuDevices[mainGUI.serialCommunication.selectedEMUDevice - 1] = mainGUI.serialCommunication.detectDevice(1, false);
			for (int i = 0; i < mainGUI.emuDevices.length; i++)
				emujComboBox.addItem(makeObject(mainGUI.emuDevices[i]));
			emujComboBox.setSelectedIndex(mainGUI.serialCommunication.selectedEMUDevice - 1);
			emujComboBoxLastSelectedIndex = emujComboBox.getSelectedIndex();
    	}
    	else {
			// Outside EMU mode, the detected device name is shown as the unit type, and the info
			// dialog uses this text as its product.
			unitTypejLabel.setText(mainGUI.serialCommunication.detectDevice(0, false));
			unitTypejLabel.setVisible(true);
    	}
	}

    /**
     * Returns a new object whose toString gives the slot name. It keeps Object's identity-based
     * equals, so two wrappers for the same text are never treated as the same item.
     */
    private Object makeObject(final String item) { 
        return new Object() { public String toString() { return item; } }; 
    } 

	/**
	 * Rebuilds the port list from the link's port names and selects the one currently open. The
	 * box is disabled first so the selection events fired while it is refilled are ignored by the
	 * handler.
	 */
	private void initSerialPortjComboBox() {
		serialPortjComboBox.setEnabled(false);
		serialPortjComboBox.removeAllItems();
		if ((String) serialPortjComboBox.getItemAt(0) == "") 
			serialPortjComboBox.removeItemAt(0);
		// Only the first portCount entries of serialPorts are used; selection stops at the first
		// entry that matches the open port name.
		for (int i = 0; i < mainGUI.serialCommunication.portCount; i++)
			serialPortjComboBox.addItem(mainGUI.serialCommunication.serialPorts[i]);
		for (int i = 0; i < mainGUI.serialCommunication.portCount; i++)
			if (serialPortjComboBox.getItemAt(i).toString() == mainGUI.serialCommunication.portName) {
				serialPortjComboBox.setSelectedIndex(i);
				break;
			}
	}

	/**
	 * Sends a payload of bytesToWrite bytes for the given group and command and returns the
	 * device's raw reply from the main window.
	 */
	private byte[] writeData(byte group, byte command, byte[] data, int bytesToWrite) {
		return mainGUI.send_data(group, command, data, bytesToWrite);
	}

	/**
	 * A read is a send with an empty payload and length 0; callers check the reply length before
	 * indexing the payload at offset 8.
	 */
	private byte[] readData(byte group, byte command) {
		byte[] temp = new byte[0];
		return mainGUI.send_data(group, command, temp, 0);
	}

	/**
	 * Turns on every input, including the port box, which disableGUI leaves as it is so the user
	 * can still pick another port.
	 */
	private void enableGUI() {
		countryjComboBox.setEnabled(true);
		languagejComboBox.setEnabled(true);
		timezonejComboBox.setEnabled(true);
		infojButton.setEnabled(true);
		emujComboBox.setEnabled(true);
		firmwarejButton.setEnabled(true);
		serialPortjComboBox.setEnabled(true);
	}

	/**
	 * Clears and locks the setting inputs. Each box is disabled before its blank placeholder is
	 * inserted and selected, so its handler returns early instead of writing the blank to the
	 * device. The port box is left alone.
	 */
	public void disableGUI() {
		countryjComboBox.setEnabled(false);
		if (countryjComboBox.getItemAt(0) != "")
			countryjComboBox.insertItemAt("", 0);
		countryjComboBox.setSelectedIndex(0);
		languagejComboBox.setEnabled(false);
		if (languagejComboBox.getItemAt(0) != "")
			languagejComboBox.insertItemAt("", 0);
		languagejComboBox.setSelectedIndex(0);
		timezonejComboBox.setEnabled(false);
		if (timezonejComboBox.getItemAt(0) != "")
			timezonejComboBox.insertItemAt("", 0);
		timezonejComboBox.setSelectedIndex(0);
		infojButton.setEnabled(false);
		emujComboBox.setEnabled(false);
		firmwarejButton.setEnabled(false);
	}

	/**
	 * Delegates to the main window's getSettings; the device and port handlers call this after a
	 * successful connect.
	 */
	public void getAllSettings() {
		mainGUI.getSettings();
	}

	/**
	 * Locks the main window's controls during reconnects and firmware failures; the panel's own
	 * inputs are handled separately by disableGUI.
	 */
	private void disableMainGUI() {
		mainGUI.disableGUI();
	}
}
