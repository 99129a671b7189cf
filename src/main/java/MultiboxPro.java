/*
 * Builds the fixed-size control panel for a Multibox Pro device and drives its settings and
 * channel search through send_data requests on the shared JFrame instance. initComponents places
 * three channel panels, two tuner panels, a LightSystemIO panel and two button boxes in a
 * GridBagLayout, and getSettings asks each sub-panel to load before it enables everything. The
 * Advanced and National buttons walk a static table of MBProSetting entries. For each entry they
 * send its list command and then its set command to fill and preselect a combo box, and a later
 * change sends the chosen index back with the set command. The channel search button starts a
 * search and polls its status from a SwingWorker while a modal progress dialog blocks, then
 * reloads all settings once the dialog closes.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 *
 * Swing panel that lets the user configure Multibox Pro.
 *
 */
public class MultiboxPro extends javax.swing.JPanel {

    /**
     * Group and commands used by channelSearchButtonActionPerformed. GRP_CHANNEL is also the group
     * of the "Channel search target" entry in nationalSettings.
     */
    private static byte GRP_CHANNEL = (byte)19;
    private static byte CMD_SEARCH_START = (byte)1;
    private static byte CMD_SEARCH_STATUS = (byte)2;
    private static byte CMD_SEARCH_STOP = (byte)3;
    private static byte CMD_LIST_GET_ALL = (byte)8;

    /**
     * List and set commands of the channel group that the "Channel search target" setting uses.
     */
    private static final byte CMD_SEARCH_PRESETS_LIST = 4;
    private static final byte CMD_SEARCH_PRESET = 5;

    /**
     * Group of every settings entry except the channel search target.
     */
    private static final byte GRP_SETTINGS = 20;

    /**
     * Commands come in pairs. The odd value returns the list of choices and the next even value
     * reads or writes the chosen index, e.g. CMD_SUBTITLE_TYPE_LIST 7 with CMD_SUBTITLE_TYPE 8 for
     * "Subtitling type".
     */
    private static final byte CMD_DEFAULTS_LIST = 1;
    private static final byte CMD_DEFAULTS = 2;
    private static final byte CMD_SUBTITLE_PRIORITY_LIST = 3;
    private static final byte CMD_SUBTITLE_PRIORITY = 4;
    private static final byte CMD_SUBTITLE_LANGUAGE_LIST = 5;
    private static final byte CMD_SUBTITLE_LANGUAGE = 6;
    private static final byte CMD_SUBTITLE_TYPE_LIST = 7;
    private static final byte CMD_SUBTITLE_TYPE = 8;
    private static final byte CMD_AUDIO_LANGUAGE_LIST = 9;
    private static final byte CMD_AUDIO_LANGUAGE = 10;
    private static final byte CMD_SUBTITLE_CHARSET_LIST = 11;
    private static final byte CMD_SUBTITLE_CHARSET = 12;
    private static final byte CMD_UI_LANGUAGE_LIST = 13;
    private static final byte CMD_UI_LANGUAGE = 14;
    private static final byte CMD_SYMBOL_LIST = 15;
    private static final byte CMD_SYMBOL = 16;
    private static final byte CMD_MUX_AUTO_RECOVERY_LIST = 17;
    private static final byte CMD_MUX_AUTO_RECOVERY = 18;
    private static final byte CMD_WIDESCREEN_LIST = 19;
    private static final byte CMD_WIDESCREEN = 20;

    /**
     * Class for storing settings
     */
    static class MBProSetting {
        /** Description of setting displayed in list */
        public String name;

        /** Command group to send command to */
        public byte   grp;

        /** Command set setting, used for applying setting */
        public byte   cmd_set;

        /** Command set 'list settings', used for selecting setting */
        public byte   cmd_list;

        /**
         * The constructor
         * @param name       Description of setting displayed in list
         * @param grp        Command group
         * @param cmdList    Command set 'list settings'
         * @param cmdSet     Command set setting
         */
        public MBProSetting(String name, byte grp, byte cmdList, byte cmdSet) {
            // Parameters arrive as list then set, so callers must pass the list command before the
            // set command, as the static block does.
            this.name = name;
            this.grp = grp;
            this.cmd_set = cmdSet;
            this.cmd_list = cmdList;
        }
    }

    /**
     * Entries are kept in the order their rows appear in the Advanced and National dialogs.
     * settingActionPerformed also searches both tables to map a changed combo box back to its
     * commands.
     */
    private static final Vector advancedSettings = new Vector();
    private static final Vector nationalSettings = new Vector();

    static {
        advancedSettings.add(new MBProSetting("Mux auto recovery", GRP_SETTINGS, CMD_MUX_AUTO_RECOVERY_LIST, CMD_MUX_AUTO_RECOVERY));
        advancedSettings.add(new MBProSetting("Aspect ratio", GRP_SETTINGS, CMD_WIDESCREEN_LIST, CMD_WIDESCREEN));
        advancedSettings.add(new MBProSetting("Channel indicator", GRP_SETTINGS, CMD_SYMBOL_LIST, CMD_SYMBOL));

        nationalSettings.add(new MBProSetting("Subtitling type", GRP_SETTINGS, CMD_SUBTITLE_TYPE_LIST, CMD_SUBTITLE_TYPE));
        nationalSettings.add(new MBProSetting("Subtitling language", GRP_SETTINGS, CMD_SUBTITLE_LANGUAGE_LIST, CMD_SUBTITLE_LANGUAGE));
        nationalSettings.add(new MBProSetting("Subtitling priority", GRP_SETTINGS, CMD_SUBTITLE_PRIORITY_LIST, CMD_SUBTITLE_PRIORITY));
        nationalSettings.add(new MBProSetting("Subtitling charset", GRP_SETTINGS, CMD_SUBTITLE_CHARSET_LIST, CMD_SUBTITLE_CHARSET));
        nationalSettings.add(new MBProSetting("Audio language", GRP_SETTINGS, CMD_AUDIO_LANGUAGE_LIST, CMD_AUDIO_LANGUAGE));
        // The only entry outside GRP_SETTINGS; it uses CMD_SEARCH_PRESETS_LIST and
        // CMD_SEARCH_PRESET of the channel group.
        nationalSettings.add(new MBProSetting("Channel search target", GRP_CHANNEL, CMD_SEARCH_PRESETS_LIST, CMD_SEARCH_PRESET));
    }

    private JPanel SettingsPanel;
    private JButton channelSearchButton;
    private JButton advancedButton;
    private JButton nationalButton;
    private JPanel channelSearchPanel;
    private LightSystemIO lightSystemIO1;
    private MultiboxProChannel multiboxProChannel1;
    private MultiboxProChannel multiboxProChannel2;
    private MultiboxProChannel multiboxProChannel3;
    private MultiboxProTuner multiboxProTuner1;
    private MultiboxProTuner multiboxProTuner2;

    /** Creates new form MultiboxPro */
    public MultiboxPro() {
        initComponents();

        // Any action on channel 1 makes channel 2 reload its settings and then reapply its
        // service; the border titles show both channels on Tuner 1.
        multiboxProChannel1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
                multiboxProChannel1ServiceComboBoxActionPerformed();
            }
        });

        multiboxProChannel1.addDefaultActionListener();
        multiboxProChannel2.addDefaultActionListener();
        multiboxProChannel3.addDefaultActionListener();
    }

    private void multiboxProChannel1ServiceComboBoxActionPerformed() {
        multiboxProChannel2.getSettings();
        multiboxProChannel2.setService();
    }

    /**
     * Disables all components of this GUI.
     */
    public void disableGUI() {
        // Same as setEnabled(false), so it also disables the direct children.
        setEnabled(false);
    }

    /**
     * Enables or disables all components of this GUI.
     * @param enabled   True for enabled , false for disabled
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Only direct children receive the flag. JPanel.setEnabled does not pass it further down
        // to the buttons inside channelSearchPanel or SettingsPanel.
        for (int i=0; i<getComponentCount(); i++) {
            getComponent(i).setEnabled(enabled);
        }
    }

    /**
     * Start settings retrieval from PVR Pro device
     */
    public void getSettings() {
        // Sub-panels load one after another, and the panel is enabled only after all of them
        // return.
        multiboxProChannel1.getSettings();
        multiboxProChannel2.getSettings();
        multiboxProChannel3.getSettings();
        multiboxProTuner1.getSettings();
        multiboxProTuner2.getSettings();
        lightSystemIO1.getSettings();

        setEnabled(true);
    }

    /**
     * Refreshes the tuner settings
     */
    public void update() {
        // Only the two tuner panels are reloaded; the channel and LightSystemIO values stay as
        // last loaded.
        multiboxProTuner1.getSettings();
        multiboxProTuner2.getSettings();
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
		// Layout grid: row 0 holds channels 1 to 3. Row 1 holds the channel search box and tuners
		// 1 and 2 in columns 0 to 2. Row 2 holds the LightSystemIO panel across columns 0 and 1,
		// with the Settings box in column 2.
		java.awt.GridBagConstraints gridBagConstraints;

		channelSearchPanel = new javax.swing.JPanel();
		channelSearchButton = new javax.swing.JButton();
		multiboxProChannel1 = new MultiboxProChannel();
		// Channel numbers run 1 to 3 while tuner indexes run 0 to 1; the border titles label the
		// tuners Tuner 1 and Tuner 2.
		multiboxProChannel1.setChannel(1);
		multiboxProChannel2 = new MultiboxProChannel();
		multiboxProChannel2.setChannel(2);
		multiboxProChannel3 = new MultiboxProChannel();
		multiboxProChannel3.setChannel(3);
		multiboxProTuner1 = new MultiboxProTuner();
		multiboxProTuner1.setTuner(0);
		multiboxProTuner2 = new MultiboxProTuner();
		multiboxProTuner2.setTuner(1);
		lightSystemIO1 = new LightSystemIO();
		SettingsPanel = new javax.swing.JPanel();
		advancedButton = new javax.swing.JButton();
		nationalButton = new javax.swing.JButton();

        setLayout(new java.awt.GridBagLayout());

		// Equal minimum, maximum and preferred sizes pin the panel at 580 by 460 pixels.
		setMaximumSize(new java.awt.Dimension(580, 460));
		setMinimumSize(new java.awt.Dimension(580, 460));
		setPreferredSize(new java.awt.Dimension(580, 460));
		channelSearchPanel.setLayout(new java.awt.GridBagLayout());

		channelSearchPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(100, 100, 100)), "Channel search", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 1, 14), new java.awt.Color(1, 1, 1)));
		channelSearchPanel.setMaximumSize(new java.awt.Dimension(190, 100));
		channelSearchPanel.setMinimumSize(new java.awt.Dimension(190, 95));
		channelSearchPanel.setPreferredSize(new java.awt.Dimension(190, 95));
		channelSearchButton.setText("Start channel search");
		channelSearchButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				channelSearchButtonActionPerformed(evt);
			}
		});

		channelSearchPanel.add(channelSearchButton, new java.awt.GridBagConstraints());

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
		add(channelSearchPanel, gridBagConstraints);

		multiboxProChannel1.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(100, 100, 100)), "Channel 1", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 1, 14), new java.awt.Color(1, 1, 1)));
		multiboxProChannel1.setMaximumSize(new java.awt.Dimension(190, 200));
		multiboxProChannel1.setMinimumSize(new java.awt.Dimension(190, 200));
		multiboxProChannel1.setPreferredSize(new java.awt.Dimension(190, 200));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
		add(multiboxProChannel1, gridBagConstraints);

		multiboxProChannel2.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(100, 100, 100)), "Channel 2", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 1, 14), new java.awt.Color(1, 1, 1)));
		multiboxProChannel2.setMaximumSize(new java.awt.Dimension(190, 200));
		multiboxProChannel2.setMinimumSize(new java.awt.Dimension(190, 200));
		multiboxProChannel2.setPreferredSize(new java.awt.Dimension(190, 200));
		// Default constraints use RELATIVE for gridx and gridy, so channel 2 lands right after the
		// component added just before it, channel 1. Channel 3 follows channel 2 the same way,
		// which makes the add order part of the layout.
		add(multiboxProChannel2, new java.awt.GridBagConstraints());

		multiboxProChannel3.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(100, 100, 100)), "Channel 3", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 1, 14), new java.awt.Color(1, 1, 1)));
		multiboxProChannel3.setMaximumSize(new java.awt.Dimension(190, 200));
		multiboxProChannel3.setMinimumSize(new java.awt.Dimension(190, 200));
		multiboxProChannel3.setPreferredSize(new java.awt.Dimension(190, 200));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
		add(multiboxProChannel3, gridBagConstraints);

		multiboxProTuner1.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(100, 100, 100)), "Tuner 1 (Ch 1, 2)", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 1, 14), new java.awt.Color(1, 1, 1)));
		multiboxProTuner1.setMaximumSize(new java.awt.Dimension(190, 100));
		multiboxProTuner1.setMinimumSize(new java.awt.Dimension(190, 95));
		multiboxProTuner1.setPreferredSize(new java.awt.Dimension(190, 95));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
		add(multiboxProTuner1, gridBagConstraints);

		multiboxProTuner2.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(100, 100, 100)), "Tuner 2 (Ch 3)", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 1, 14), new java.awt.Color(1, 1, 1)));
		multiboxProTuner2.setMaximumSize(new java.awt.Dimension(190, 100));
		multiboxProTuner2.setMinimumSize(new java.awt.Dimension(190, 95));
		multiboxProTuner2.setPreferredSize(new java.awt.Dimension(190, 95));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
		add(multiboxProTuner2, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
		add(lightSystemIO1, gridBagConstraints);

		SettingsPanel.setLayout(new java.awt.GridBagLayout());

		SettingsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(100, 100, 100)), "Settings", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 1, 14), new java.awt.Color(1, 1, 1)));
		SettingsPanel.setMaximumSize(new java.awt.Dimension(190, 75));
		SettingsPanel.setMinimumSize(new java.awt.Dimension(190, 75));
		SettingsPanel.setPreferredSize(new java.awt.Dimension(190, 75));
		advancedButton.setLabel("Advanced");
		advancedButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				advancedButtonActionPerformed(evt);
			}
		});

		SettingsPanel.add(advancedButton, new java.awt.GridBagConstraints());

		nationalButton.setLabel("National");
		nationalButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				nationalButtonActionPerformed(evt);
			}
		});

		SettingsPanel.add(nationalButton, new java.awt.GridBagConstraints());

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		add(SettingsPanel, gridBagConstraints);

	}

    /**
     * Get string values from answer
     * @param data   Data array from PVR answer
     * @param offset Offset in data to start decoding values
     * @return Vector of String values received
     */
    private Vector getItems(byte[] data, int offset) {
        // From offset, the answer holds a 2-byte count followed by that many UTF-8 strings, each
        // ended by a zero byte. For example, count 2 followed by "On\0Off\0" yields ["On","Off"]
        // and leaves offset just past the second zero. Each string must be zero-terminated inside
        // the array, since the scan stops only at the terminator.
        Vector v = new Vector();

        int num_items = Util.decode(data, offset, 2);
        offset += 2;
        int len=0;

        for (int i=0; i<num_items; i++) {

            while (data[offset+len] != 0)
                len++;

            // UTF-8 is a charset every Java platform must support, so the empty catch only
            // satisfies the checked exception.
            try {v.add(new String(data, offset, len, "UTF-8"));}
            catch (java.io.UnsupportedEncodingException e) {}

            // Skips the string and its terminator, and len resets so the next scan starts at zero
            // length.
            offset += len + 1;
            len = 0;
        }

        return v;
    }

    /**
     * Search PVR for setting
     * @param content Dialog vector to which combo box is added to
     * @param mbps    Setting to check PVR settings and present combo box for
     * @return  Modified vector with added combo box
     */
    private Object[] AddSetting(Object[] content, MBProSetting mbps) {
        String name = mbps.name;
        byte grp = mbps.grp;
        byte cmd_list = mbps.cmd_list;
        byte cmd = mbps.cmd_set;

        // Each row is a horizontal Box holding the label and the combo box. The row is built
        // before any request, so the same row is returned even when the list comes back empty.
        JLabel label = new JLabel(name);
        JComboBox comboBox = new JComboBox();

        Box item = new Box(BoxLayout.LINE_AXIS);
        item.add(label);
        item.add(comboBox);

        comboBox.setAlignmentX(Component.RIGHT_ALIGNMENT);
        comboBox.setMaximumSize(new Dimension(120,20));
        comboBox.setMinimumSize(new Dimension(60,20));
        label.setMinimumSize(new Dimension(100,20));
        label.setMaximumSize(new Dimension(1120,1100));

        // An empty answer counts as failure and yields null, which makes the calling button
        // handler abandon the whole dialog. The string list starts at offset 8 of the answer.
        byte[] data = JFrame.getInstance().send_data(grp, cmd_list, new byte[0], 0);
        if (data.length == 0)
            return null;

        comboBox.setModel(new DefaultComboBoxModel(getItems(data, 8)));

        // With no choices, no read is sent and no listener is attached, but the row still appears
        // with an empty combo box.
        if (comboBox.getItemCount() > 0) {

            // The set command sent with an empty payload reads the current choice; the same
            // command with a 2-byte payload in settingActionPerformed writes it. The index at
            // offset 8 must fall inside the list just loaded.
            data = JFrame.getInstance().send_data(grp, cmd, new byte[0], 0);
            if (data.length == 0)
                return null;

            int selectedItem = Util.decode(data, 8, 2);
            comboBox.setSelectedIndex(selectedItem);

            // The listener is attached only after the initial selection, so preselecting the
            // device's value does not fire a set command straight back. The name is the same
            // String object as mbps.name, which the match in settingActionPerformed relies on.
            comboBox.setName(name);
            comboBox.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    settingActionPerformed(evt);
                }
            });

        }

        // JOptionPane lays out nested Object arrays recursively as a vertical stack, so wrapping
        // the previous array keeps rows in table order. After two settings, content is {{{},
        // {rowA}}, {rowB}}.
        content = new Object[] { content, new Object[] { item } };
        return content;
    }

    /**
     * One of the settings's in the dialog had its value changed
     * @param evt  The action event
     */
    private void settingActionPerformed(java.awt.event.ActionEvent evt) {

        // Both tables are searched with reference equality on the name. This matches because
        // AddSetting set the combo box name from the entry's own String.
        for (int i=0; i<nationalSettings.size(); i++) {
            MBProSetting mbps = (MBProSetting)nationalSettings.get(i);

            if (((JComboBox)evt.getSource()).getName() == mbps.name) {
                short selected = (short)((JComboBox)evt.getSource()).getSelectedIndex();
                // The index travels as two bytes, high byte first: index 3 becomes {0x00, 0x03}
                // and index 300 becomes {0x01, 0x2C}.
                JFrame.getInstance().send_data(mbps.grp, mbps.cmd_set, new byte[] {(byte)(selected>>8), (byte)selected}, 2);
            }
        }

        for (int i=0; i<advancedSettings.size(); i++) {
            MBProSetting mbps = (MBProSetting)advancedSettings.get(i);

            if (((JComboBox)evt.getSource()).getName() == mbps.name) {
                short selected = (short)((JComboBox)evt.getSource()).getSelectedIndex();
                JFrame.getInstance().send_data(mbps.grp, mbps.cmd_set, new byte[] {(byte)(selected>>8), (byte)selected}, 2);
            }
        }
    }

    /**
     * "National" button was pressed
     * @param evt Action event from button
     */
    private void nationalButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Starts from an empty array that AddSetting nests around. Any failed request returns null
        // and ends the handler with no dialog shown.
        Object[] content = new Object[0];

        for (int i=0; i<nationalSettings.size(); i++) {
            if ((content = AddSetting(content, (MBProSetting)nationalSettings.get(i))) == null)
                return;
        }

        // No option buttons are given, so the dialog closes only through its window frame, and
        // show() blocks while the modal dialog is open.
        JOptionPane optionPane = new JOptionPane(content, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[0]);
        JDialog nationalDialog = optionPane.createDialog(null, "National Settings");
        nationalDialog.show();
    }

    /**
     * "Advanced" button was pressed
     * @param evt Action event from button
     */
    private void advancedButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Same flow as the National handler, over advancedSettings; a null from AddSetting ends
        // the handler with no dialog.
        Object[] content = new Object[0];

        for (int i=0; i<advancedSettings.size(); i++) {
            if ((content = AddSetting(content, (MBProSetting)advancedSettings.get(i))) == null)
                return;
         }

        JOptionPane optionPane = new JOptionPane(content, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[0]);
        JDialog advancedDialog = optionPane.createDialog(null, "Advanced Settings");
        advancedDialog.show();
    }

    /**
     * "Start channel search" was pressed
     * @param evt Action event from button
     */
    private void channelSearchButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // The 0 to 100 range takes the status byte at offset 14 directly as the bar value.
        final JProgressBar progressBar = new JProgressBar();
        progressBar.setMinimum(0);
        progressBar.setMaximum(100);
        final JLabel label = new JLabel("Found:");

        // Both tuner panels stay inactive for the whole search, and every exit path of the worker
        // reactivates them.
        multiboxProTuner1.setActive(false);
        multiboxProTuner2.setActive(false);

        Object[] options = { "CANCEL" };

        final JOptionPane optionPane = new JOptionPane(new Object[] { progressBar, label }, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options);
        final JDialog progressBarDialog = optionPane.createDialog(null, "Channel search");
        // Closing the window does nothing, so the dialog stays until CANCEL or the worker
        // disposes it.
        progressBarDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        new SwingWorker() {
            public Object construct() {

                // An empty answer to the start command closes the dialog at once, without any
                // polling.
                if (JFrame.getInstance().send_data(GRP_CHANNEL, CMD_SEARCH_START, new byte[0], 0).length == 0) {
                    progressBarDialog.dispose();
                    multiboxProTuner1.setActive(true);
                    multiboxProTuner2.setActive(true);
                    return null;
                }

                // Stays empty when CANCEL comes before the first status poll.
                byte[] data = new byte[0];
                // With this pause, the first status poll comes no sooner than about 1.2 seconds
                // after the start (1000 plus 200 ms). Interruptions are ignored.
                try { Thread.sleep(1000); }
                catch (Exception e) {}

                // Polls every 200 ms. The loop ends when a status answer is empty or its byte 8 is
                // positive, or when the pane's value is this same "CANCEL" string object.
                while (optionPane.getValue() != "CANCEL") {

                    try { Thread.sleep(200); } catch (Exception e) {}

                    data = JFrame.getInstance().send_data(GRP_CHANNEL, CMD_SEARCH_STATUS, new byte[0], 0);

                    if (data.length == 0 || data[8] > 0) // error or finished search
                        break;

                    // While the search runs, byte 14 gives the bar value and the 2 bytes at offset
                    // 9 give the channel count shown in the label.
                    progressBar.setValue(data[14]);
                    label.setText("Found: " + Util.decode(data, 9, 2) + " channels");
                }

                // Byte 8 of the last answer decides the ending. An empty answer or a value below
                // 3, including 0 when the loop ended without a break, sends the stop command and
                // shows the message; 3 or above closes quietly.
                if (data.length == 0 || (data.length >= 8 && data[8] < 3)) {
                    JFrame.getInstance().send_data(GRP_CHANNEL, CMD_SEARCH_STOP, new byte[0], 0);
                    JOptionPane.showMessageDialog(null, "Did not find all expected channels.", "Channel search", JOptionPane.INFORMATION_MESSAGE);
                }

                progressBarDialog.dispose();
                multiboxProTuner1.setActive(true);
                multiboxProTuner2.setActive(true);
                return null;
            }
        }.start();


        // The worker is started before this call because show() on the modal dialog blocks here
        // until dispose runs. After that, getSettings reloads every sub-panel and re-enables the
        // panel.
        progressBarDialog.show();

        getSettings();
    }
}
