/*
 * Builds the FM radio panel and keeps it in step with one device setting, group 2 command 7. The
 * setting is one flag byte holding audio, video sync, graphics, position and a 3-bit symbol index,
 * followed by a 24-bit frequency. getSettings decodes the reply into the controls, and the set
 * button encodes the controls the same way, sends them and reads them back. The checkboxes form a
 * dependency chain: graphics can be enabled only while video sync is checked, and the position
 * buttons only while graphics is checked.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * This class is the GUI for FM Radio setup.
 */
public class FMPanel extends JPanel {

    /**
     * Provides send_data, the only path to the device used by this panel.
     */
    private JFrame mainGUI;
    private JCheckBox audioCheckBox;
    private ButtonGroup positionButtonGroup;
    private JTextField freqTextField;
    private JCheckBox graphicsCheckBox;
    private JCheckBox jCheckBox4;
    private JLabel positionLabel;
    private JLabel symbolLabel;
    private JLabel freqLabel;
    private JLabel mhzLabel;
    private JRadioButton leftRadioButton;
    private JPanel positionPanel;
    private JRadioButton rightRadioButton;
    private JButton setButton;
    /**
     * Index 0 is blank and indices 1 to 7 are P1 to P7. The selected index is the value stored in
     * the low three bits of the flag byte.
     */
    private JComboBox symbolComboBox;
    private JCheckBox videoSyncCheckBox;

    /**
     * Creates new FMPanel
     * @param mainGUI A reference to the main window
     */
    public FMPanel(JFrame mainGUI) {
        this.mainGUI = mainGUI;
        initComponents();
    }

    
    /**
     * Ask the device for the current FM radio settings
     */
    public void getSettings() {
        
  
        // The reply holds the flag byte at index 8 and the frequency at indices 9 to 11, the same
        // layout setButtonActionPerformed writes at indices 0 to 3. Indices 8 to 11 are read
        // directly, so the reply must be at least 12 bytes long.
        byte[] data = mainGUI.send_data(mainGUI.grp_tuner, mainGUI.cmd_frequency, new byte[0], 0);
        // Bit 7 is audio, bit 6 video sync and bit 5 graphics. For example, a flag byte of 0x93
        // (147) sets audio, leaves video sync and graphics off, selects Right and picks P3.
        audioCheckBox.setSelected((data[8] & 128) != 0);
        videoSyncCheckBox.setSelected((data[8] & 64) != 0);
        graphicsCheckBox.setSelected((data[8] & 32) != 0);
        // Graphics is enabled only when video sync is set. The direct call below brings the
        // position buttons in line with graphics, because setSelected does not fire action
        // listeners.
        graphicsCheckBox.setEnabled(videoSyncCheckBox.isSelected());
        graphicsCheckBoxActionPerformed(null);
        // A clear bit 4 selects left and a set bit 4 selects right, so one button of the group is
        // always selected after this step.
        if ((data[8] & 16) == 0) {
            leftRadioButton.setSelected(true);
        } else {
            rightRadioButton.setSelected(true);
        }
        // The low three bits give 0 to 7, exactly matching the combo's eight entries, so any byte
        // selects a valid index; 0 selects the blank entry.
        symbolComboBox.setSelectedIndex(data[8] & 7);
        // Frequency is sent as a 24-bit big-endian value in kHz
        int freq = ((data[9] & 0xFF) << 16) + ((data[10] & 0xFF) << 8) + (data[11] & 0xFF);
        // Dividing by 1000 shows MHz, so a stored 98500 appears as "98.5".
        freqTextField.setText(String.valueOf(freq / 1000.0f));
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // Lays out a fixed 180x220 grid. Audio, video sync and graphics occupy rows 0 to 2, the
        // position panel row 3, frequency with its MHz label row 4, symbol row 5, and the set
        // button spans row 6.
        positionButtonGroup = new ButtonGroup();
        jCheckBox4 = new JCheckBox();
        audioCheckBox = new JCheckBox();
        videoSyncCheckBox = new JCheckBox();
        graphicsCheckBox = new JCheckBox();
        symbolLabel = new JLabel();
        symbolComboBox = new JComboBox();
        freqLabel = new JLabel();
        freqTextField = new JTextField();
        mhzLabel = new JLabel();
        setButton = new JButton();
        positionPanel = new JPanel();
        positionLabel = new JLabel();
        rightRadioButton = new JRadioButton();
        leftRadioButton = new JRadioButton();

        jCheckBox4.setText("jCheckBox4");
        jCheckBox4.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jCheckBox4.setMargin(new Insets(0, 0, 0, 0));

        setLayout(new GridBagLayout());

        setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(new Color(100, 100, 100)), "FM Radio",
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
                new Font("Dialog", 1, 14), new Color(1, 1, 1)));
        setFont(new Font("Dialog", 0, 11));
        setMaximumSize(new Dimension(180, 220));
        setMinimumSize(new Dimension(180, 220));
        setPreferredSize(new Dimension(180, 220));

        audioCheckBox.setFont(new Font("Dialog", 0, 11));
        audioCheckBox.setText("Audio");
        audioCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        audioCheckBox.setMargin(new Insets(0, 0, 0, 0));
        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(audioCheckBox, gridBagConstraints);

        videoSyncCheckBox.setFont(new Font("Dialog", 0, 11));
        videoSyncCheckBox.setText("Video sync");
        videoSyncCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        videoSyncCheckBox.setMargin(new Insets(0, 0, 0, 0));
        videoSyncCheckBox.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                videoSyncCheckBoxActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(4, 0, 4, 0);
        add(videoSyncCheckBox, gridBagConstraints);

        graphicsCheckBox.setFont(new Font("Dialog", 0, 11));
        graphicsCheckBox.setText("Graphics");
        graphicsCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        graphicsCheckBox.setMargin(new Insets(0, 0, 0, 0));
        graphicsCheckBox.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                graphicsCheckBoxActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(4, 0, 4, 0);
        add(graphicsCheckBox, gridBagConstraints);

        symbolLabel.setFont(new Font("Dialog", 0, 11));
        symbolLabel.setText("Symbol:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(symbolLabel, gridBagConstraints);

        symbolComboBox.setFont(new Font("Dialog", 0, 11));
        symbolComboBox.setModel(new DefaultComboBoxModel(new String[]{"", "P1", "P2", "P3", "P4", "P5", "P6", "P7"}));
        symbolComboBox.setMaximumSize(new Dimension(45, 20));
        symbolComboBox.setMinimumSize(new Dimension(45, 20));
        symbolComboBox.setPreferredSize(new Dimension(45, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.insets = new Insets(4, 0, 4, 0);
        add(symbolComboBox, gridBagConstraints);

        freqLabel.setFont(new Font("Dialog", 0, 11));
        freqLabel.setText("Frequency:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 5);
        add(freqLabel, gridBagConstraints);
        
        freqTextField.setFont(new Font("Dialog", 0, 11));
        freqTextField.setMaximumSize(new Dimension(45, 20));
        freqTextField.setMinimumSize(new Dimension(45, 20));
        freqTextField.setPreferredSize(new Dimension(45, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.insets = new Insets(4, 0, 4, 0);
        add(freqTextField, gridBagConstraints);
        

        mhzLabel.setFont(new Font("Dialog", 0, 11));
        mhzLabel.setText("MHz");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
        add(mhzLabel, gridBagConstraints);

        setButton.setFont(new Font("Dialog", 0, 11));
        setButton.setText("Set radio parameters");
        setButton.setMaximumSize(new Dimension(140, 25));
        setButton.setMinimumSize(new Dimension(140, 25));
        setButton.setPreferredSize(new Dimension(140, 25));
        setButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.insets = new Insets(2, 0, 0, 0);
        add(setButton, gridBagConstraints);

        // The nested panel keeps the label and both position buttons together in a single cell of
        // the outer grid.
        positionPanel.setLayout(new GridBagLayout());

        positionLabel.setFont(new Font("Dialog", 0, 11));
        positionLabel.setLabelFor(leftRadioButton);
        positionLabel.setText("Position: ");
        positionPanel.add(positionLabel, new GridBagConstraints());

        // Both radio buttons share positionButtonGroup, so selecting one clears the other.
        positionButtonGroup.add(rightRadioButton);
        rightRadioButton.setFont(new Font("Dialog", 0, 11));
        rightRadioButton.setText("Right");
        rightRadioButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        rightRadioButton.setMargin(new Insets(0, 0, 0, 0));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(4, 0, 0, 0);
        positionPanel.add(rightRadioButton, gridBagConstraints);

        positionButtonGroup.add(leftRadioButton);
        leftRadioButton.setFont(new Font("Dialog", 0, 11));
        leftRadioButton.setText("left");
        leftRadioButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        leftRadioButton.setMargin(new Insets(0, 0, 0, 0));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        positionPanel.add(leftRadioButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new Insets(4, 15, 8, 0);
        add(positionPanel, gridBagConstraints);

    }

    /**
     * Unchecking video sync first clicks graphics off if it is checked. doClick fires
     * graphicsCheckBoxActionPerformed, which disables the position buttons, before graphics itself
     * is disabled.
     */
    private void videoSyncCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
        if (graphicsCheckBox.isSelected() && !videoSyncCheckBox.isSelected()) {
            graphicsCheckBox.doClick();
        }
        graphicsCheckBox.setEnabled(videoSyncCheckBox.isSelected());
    }

    /**
     * Packs the controls into four bytes and writes them with group 2, command 7. For example,
     * audio and Right checked with P3 gives 128 + 16 + 3 = 147 (0x93) in data[0]. The text "98,5"
     * becomes 98.5 once the comma is replaced, then 98500, which is sent as 0x01, 0x80, 0xC4.
     * Reading the settings back afterwards makes the panel show what the device reports.
     */
    private void setButtonActionPerformed(java.awt.event.ActionEvent evt) {
        byte[] data = new byte[4];
        data[0] |= audioCheckBox.isSelected() ? 128 : 0;
        data[0] |= videoSyncCheckBox.isSelected() ? 64 : 0;
        data[0] |= graphicsCheckBox.isSelected() ? 32 : 0;
        data[0] |= rightRadioButton.isSelected() ? 16 : 0;
        data[0] |= symbolComboBox.getSelectedIndex();
        // Float.parseFloat throws NumberFormatException on text that is not a number, and in that
        // case nothing is sent. The int cast truncates toward zero, so fractions of a kHz are
        // dropped.
        int freq = (int) (1000.0f * Float.parseFloat(freqTextField.getText().replace(',', '.')));
        // Bits of freq above the low 24 are discarded by the shifts and masks, so values over
        // 16777215 wrap.
        data[1] = (byte) ((freq >> 16) & 0xFF);
        data[2] = (byte) ((freq >> 8) & 0xFF);
        data[3] = (byte) ((freq) & 0xFF);
        mainGUI.send_data(mainGUI.grp_tuner, mainGUI.cmd_frequency, data, 4);
        getSettings();
    }

    /**
     * Enables the position buttons exactly when graphics is checked. The event argument is never
     * read, which is why getSettings can pass null.
     */
    private void graphicsCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
        if (graphicsCheckBox.isSelected()) {
            leftRadioButton.setEnabled(true);
            rightRadioButton.setEnabled(true);
        } else {
            leftRadioButton.setEnabled(false);
            rightRadioButton.setEnabled(false);
        }
    }
}
