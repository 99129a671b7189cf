/*
 * Swing tab that shows and changes the settings of the device the parent frame talks to:
 * transmission system (B/G/H, I, D/K, L, M/N), sound carrier and picture-to-sound ratio, test
 * pattern, A/V or NICAM switch, output level and white clip, plus a FrequencyPanel for channel and
 * frequency. Every read and write branches on mainGUI.evaVersion: 100 uses single-register
 * read-modify-write through readEVA1x0/writeEVA1x0, and any other value uses group 0x0d command
 * messages through mainGUI.send_data, where a short reply means failure and reply byte 8 carries
 * the value. getSettings drives a refresh: disableGUI, show or hide panels, fill the frequency
 * panel, read each setting, then enableGUI. Each handler returns while its control is disabled, so
 * the code can change selections without sending commands, and after a failed write it restores
 * the control using the "" combo placeholders, the hidden dummy radio buttons, currentSystem and
 * currentPicToSndRatio.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.JOptionPane;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * Every command handler has the same shape: return if its control is disabled, take the register
 * path when mainGUI.evaVersion is 100, otherwise exchange a group/command message. All device
 * access goes through mainGUI, which must supply evaVersion, emu, serialCommunication, send_data,
 * readDataIgnoreErrors, stopTimer and restartTimer.
 */
public class EVA extends javax.swing.JPanel {
    
    // System constants:
    private final byte SYSTEM_BGH = 0;
    private final byte SYSTEM_DK = 1;
    private final byte SYSTEM_I = 2;
    private final byte SYSTEM_L = 3;
    private final byte SYSTEM_MN = 4;
    
    // Table constants:
    private final byte TABLE_1_CCIR = 0;
    private final byte TABLE_2 = 1;
    private final byte TABLE_3 = 2;
    private final byte TABLE_4 = 3;
    private final byte TABLE_5 = 4;
    private final byte TABLE_OTHER = 5;
    
    
    private final byte SOUND_12 = 0;
    private final byte SOUND_16 = 1;
    private final byte SOUND_OFF = 2;
    // Modes ON/OFF:
    private final byte MODE_OFF = 0;
    private final byte MODE_ON = 1;
    // Test pattern:
    private final byte PATTERN_OFF = 0;
    private final byte PATTERN_ON = 1;
    // Stereo/mono:
    private final byte STEREO = 0;
    private final byte MONO = 1;
    
    // Output level choices:
    private String[] outputLevelChoices = { "0", "-1", "-2", "-3", "-4", "-5", "-6", "-7", "-8",
            "-9", "-10", "-11", "-12", "-13", "-14", "-15", "-16", "-17", "-18", "-19", "-20",
            "-21", "-22", "-23", "-24", "-25", "-26", "-27", "-28", "-29", "-30", "-31" };
    
    // State variables:
    private String currentChannelTable;
    /**
     * Holds the last ratio the device confirmed on the message path: 12 or 16, or 0 when the
     * carrier is off or could not be read. The ratio handlers fall back to it when a write fails.
     * Only getSettings and a successful ratio write change it.
     */
    private int currentPicToSndRatio = 0;
    /**
     * Starts at 99, which matches no SYSTEM_ constant. If a system write fails before any
     * successful read, programSystem therefore takes its default branch and clears the visible
     * selection. Only getSettings assigns it, from reply byte 8.
     */
    private byte currentSystem = 99;
    private int currentFrequency;
    private int sweepFrequency = 47000;
    
    /**
     * Created in the constructor and placed in column 0, rows 1 to 3. getSettings fills it, and
     * enableGUI and disableGUI switch it together with this tab's own controls.
     */
    FrequencyPanel frequencyPanel;
    
    /**
     * The parent frame. It carries the device version, the emulation flag, the serial link and the
     * message calls that every read and write in this class goes through.
     */
    JFrame mainGUI;
    
    
    /**
     * initComponents must run first, because the dummy buttons join groups it creates and the
     * frequency panel is added to the GridBagLayout it installs.
     */
    public EVA(JFrame parent) {
        mainGUI = parent;
        initComponents();
        
        // Hidden buttons, selected to clear the visible selection of each group:
        systemDummyjRadioButton = new javax.swing.JRadioButton();
        // The dummy buttons are added to the groups but never to a panel, so they stay invisible.
        // Selecting one deselects every visible button in its group.
        systembuttonGroup.add(systemDummyjRadioButton);
        picToSndRatioDummyjRadioButton = new javax.swing.JRadioButton();
        picToSndRatiobuttonGroup.add(picToSndRatioDummyjRadioButton);
        
        // The frequency panel spans rows 1 to 3 of column 0. That places it between the system
        // panel in row 0 and the output level panel in row 4.
        frequencyPanel = new FrequencyPanel(parent, "EVA");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridheight = 3;
        add(frequencyPanel, gridBagConstraints);
    }
    

    
    /**
     * Builds every command control disabled; only Read Settings starts enabled. Nothing can send a
     * command until getSettings has read the device and called enableGUI. Each listener only
     * forwards to the matching handler.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        picToSndRatiobuttonGroup = new javax.swing.ButtonGroup();
        systembuttonGroup = new javax.swing.ButtonGroup();
        systemjPanel = new javax.swing.JPanel();
        systemBGHjRadioButton = new javax.swing.JRadioButton();
        systemIjRadioButton = new javax.swing.JRadioButton();
        systemDKjRadioButton = new javax.swing.JRadioButton();
        systemLjRadioButton = new javax.swing.JRadioButton();
        systemMNjRadioButton = new javax.swing.JRadioButton();
        systemBGHDescriptionjLabel = new javax.swing.JLabel();
        systemIDescriptionjLabel = new javax.swing.JLabel();
        systemDKDescriptionjLabel = new javax.swing.JLabel();
        systemLDescriptionjLabel = new javax.swing.JLabel();
        systemMNDescriptionjLabel = new javax.swing.JLabel();
        soundjPanel = new javax.swing.JPanel();
        picToSndRatiojPanel = new javax.swing.JPanel();
        picToSndRatio12dBjRadioButton = new javax.swing.JRadioButton();
        picToSndRatio16dBjRadioButton = new javax.swing.JRadioButton();
        soundCarrierjPanel = new javax.swing.JPanel();
        soundCarrierjCheckBox = new javax.swing.JCheckBox();
        testjPanel = new javax.swing.JPanel();
        testPatternjCheckBox = new javax.swing.JCheckBox();
        nicamjPanel = new javax.swing.JPanel();
        nicamOnOffjCheckBox = new javax.swing.JCheckBox();
        outputLeveljPanel = new javax.swing.JPanel();
        outputLeveljComboBox = new javax.swing.JComboBox();
        outputLevelExtensionjLabel = new javax.swing.JLabel();
        outputLeveljLabel = new javax.swing.JLabel();
        readSettingsjButton = new javax.swing.JButton();
        whiteClipjPanel = new javax.swing.JPanel();
        whiteClipjComboBox = new javax.swing.JComboBox();

        // Grid of the tab. Column 0 holds the system panel (row 0) and output level (row 4).
        // Column 1 holds sound (rows 0 to 1), test pattern (row 2) and A/V or NICAM (row 3). Read
        // Settings and White Clip share the cell at (1, 4), and getSettings only ever shows one of
        // the two.
        setLayout(new java.awt.GridBagLayout());

        systemjPanel.setLayout(new java.awt.GridBagLayout());

        systemjPanel.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.LineBorder(new java.awt.Color(100, 100, 100)), "System", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 1, 14), new java.awt.Color(1, 1, 1)));
        systemjPanel.setMaximumSize(new java.awt.Dimension(200, 145));
        systemjPanel.setMinimumSize(new java.awt.Dimension(200, 145));
        systemjPanel.setPreferredSize(new java.awt.Dimension(200, 145));
        systembuttonGroup.add(systemBGHjRadioButton);
        systemBGHjRadioButton.setFont(new java.awt.Font("Dialog", 0, 11));
        systemBGHjRadioButton.setForeground(new java.awt.Color(1, 1, 1));
        systemBGHjRadioButton.setText("B/G/H");
        systemBGHjRadioButton.setEnabled(false);
        systemBGHjRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                systemBGHjRadioButtonActionPerformed(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints1;
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(0, 10, 0, 0);
        systemjPanel.add(systemBGHjRadioButton, gridBagConstraints1);

        systembuttonGroup.add(systemIjRadioButton);
        systemIjRadioButton.setFont(new java.awt.Font("Dialog", 0, 11));
        systemIjRadioButton.setForeground(new java.awt.Color(1, 1, 1));
        systemIjRadioButton.setText("I");
        systemIjRadioButton.setEnabled(false);
        systemIjRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                systemIjRadioButtonActionPerformed(evt);
            }
        });
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(0, 10, 0, 0);
        systemjPanel.add(systemIjRadioButton, gridBagConstraints1);

        systembuttonGroup.add(systemDKjRadioButton);
        systemDKjRadioButton.setFont(new java.awt.Font("Dialog", 0, 11));
        systemDKjRadioButton.setForeground(new java.awt.Color(1, 1, 1));
        systemDKjRadioButton.setText("D/K");
        systemDKjRadioButton.setEnabled(false);
        systemDKjRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                systemDKjRadioButtonActionPerformed(evt);
            }
        });
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(0, 10, 0, 0);
        systemjPanel.add(systemDKjRadioButton, gridBagConstraints1);

        systembuttonGroup.add(systemLjRadioButton);
        systemLjRadioButton.setFont(new java.awt.Font("Dialog", 0, 11));
        systemLjRadioButton.setForeground(new java.awt.Color(1, 1, 1));
        systemLjRadioButton.setText("L");
        systemLjRadioButton.setEnabled(false);
        systemLjRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                systemLjRadioButtonActionPerformed(evt);
            }
        });
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(0, 10, 0, 0);
        systemjPanel.add(systemLjRadioButton, gridBagConstraints1);

        systembuttonGroup.add(systemMNjRadioButton);
        systemMNjRadioButton.setFont(new java.awt.Font("Dialog", 0, 11));
        systemMNjRadioButton.setForeground(new java.awt.Color(1, 1, 1));
        systemMNjRadioButton.setText("M/N");
        systemMNjRadioButton.setEnabled(false);
        systemMNjRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                systemMNjRadioButtonActionPerformed(evt);
            }
        });
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 4;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(0, 10, 0, 0);
        systemjPanel.add(systemMNjRadioButton, gridBagConstraints1);

        systemBGHDescriptionjLabel.setFont(new java.awt.Font("Dialog", 0, 11));
        systemBGHDescriptionjLabel.setForeground(new java.awt.Color(1, 1, 1));
        systemBGHDescriptionjLabel.setText("(5.5 MHz FM, Negative)");
        systemjPanel.add(systemBGHDescriptionjLabel, new java.awt.GridBagConstraints());

        systemIDescriptionjLabel.setFont(new java.awt.Font("Dialog", 0, 11));
        systemIDescriptionjLabel.setForeground(new java.awt.Color(1, 1, 1));
        systemIDescriptionjLabel.setText("(6.0 MHz FM, Negative)");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        systemjPanel.add(systemIDescriptionjLabel, gridBagConstraints1);

        systemDKDescriptionjLabel.setFont(new java.awt.Font("Dialog", 0, 11));
        systemDKDescriptionjLabel.setForeground(new java.awt.Color(1, 1, 1));
        systemDKDescriptionjLabel.setText("(6.5 MHz FM, Negative)");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 2;
        systemjPanel.add(systemDKDescriptionjLabel, gridBagConstraints1);

        systemLDescriptionjLabel.setFont(new java.awt.Font("Dialog", 0, 11));
        systemLDescriptionjLabel.setForeground(new java.awt.Color(1, 1, 1));
        systemLDescriptionjLabel.setText("(6.5 MHz AM, Positive)");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 3;
        systemjPanel.add(systemLDescriptionjLabel, gridBagConstraints1);

        systemMNDescriptionjLabel.setFont(new java.awt.Font("Dialog", 0, 11));
        systemMNDescriptionjLabel.setForeground(new java.awt.Color(1, 1, 1));
        systemMNDescriptionjLabel.setText("(4.5 MHz FM, Negative)");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 4;
        systemjPanel.add(systemMNDescriptionjLabel, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        add(systemjPanel, gridBagConstraints1);

        soundjPanel.setLayout(new java.awt.GridBagLayout());

        soundjPanel.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.LineBorder(new java.awt.Color(100, 100, 100)), "Sound", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 1, 14), new java.awt.Color(1, 1, 1)));
        soundjPanel.setMaximumSize(new java.awt.Dimension(170, 160));
        soundjPanel.setMinimumSize(new java.awt.Dimension(170, 160));
        soundjPanel.setPreferredSize(new java.awt.Dimension(170, 160));
        picToSndRatiojPanel.setLayout(new java.awt.GridBagLayout());

        picToSndRatiojPanel.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.LineBorder(new java.awt.Color(150, 150, 150)), "Picture To Sound Ratio", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 0, 12), new java.awt.Color(1, 1, 1)));
        picToSndRatiojPanel.setMaximumSize(new java.awt.Dimension(150, 75));
        picToSndRatiojPanel.setMinimumSize(new java.awt.Dimension(150, 75));
        picToSndRatiojPanel.setPreferredSize(new java.awt.Dimension(150, 75));
        // The ratio buttons belong to their own group, separate from the system buttons. enableGUI
        // enables them only while the sound carrier box is checked.
        picToSndRatiobuttonGroup.add(picToSndRatio12dBjRadioButton);
        picToSndRatio12dBjRadioButton.setFont(new java.awt.Font("Dialog", 0, 11));
        picToSndRatio12dBjRadioButton.setForeground(new java.awt.Color(1, 1, 1));
        picToSndRatio12dBjRadioButton.setText("12 dB");
        picToSndRatio12dBjRadioButton.setEnabled(false);
        picToSndRatio12dBjRadioButton.setMaximumSize(new java.awt.Dimension(130, 24));
        picToSndRatio12dBjRadioButton.setMinimumSize(new java.awt.Dimension(130, 24));
        picToSndRatio12dBjRadioButton.setPreferredSize(new java.awt.Dimension(130, 24));
        picToSndRatio12dBjRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                picToSndRatio12dBjRadioButtonActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(0, 10, 0, 0);
        picToSndRatiojPanel.add(picToSndRatio12dBjRadioButton, gridBagConstraints1);

        picToSndRatiobuttonGroup.add(picToSndRatio16dBjRadioButton);
        picToSndRatio16dBjRadioButton.setFont(new java.awt.Font("Dialog", 0, 11));
        picToSndRatio16dBjRadioButton.setForeground(new java.awt.Color(1, 1, 1));
        picToSndRatio16dBjRadioButton.setText("16 dB");
        picToSndRatio16dBjRadioButton.setEnabled(false);
        picToSndRatio16dBjRadioButton.setMaximumSize(new java.awt.Dimension(130, 24));
        picToSndRatio16dBjRadioButton.setMinimumSize(new java.awt.Dimension(130, 24));
        picToSndRatio16dBjRadioButton.setPreferredSize(new java.awt.Dimension(130, 24));
        picToSndRatio16dBjRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                picToSndRatio16dBjRadioButtonActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(0, 10, 0, 0);
        picToSndRatiojPanel.add(picToSndRatio16dBjRadioButton, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        // The ratio panel sits in row 1 of the sound panel, below the sound carrier panel added at
        // row 0.
        soundjPanel.add(picToSndRatiojPanel, gridBagConstraints1);

        soundCarrierjPanel.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.LineBorder(new java.awt.Color(150, 150, 150)), "Sound Carrier", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 0, 12), new java.awt.Color(1, 1, 1)));
        soundCarrierjPanel.setMaximumSize(new java.awt.Dimension(150, 55));
        soundCarrierjPanel.setMinimumSize(new java.awt.Dimension(150, 55));
        soundCarrierjPanel.setPreferredSize(new java.awt.Dimension(150, 55));
        soundCarrierjCheckBox.setFont(new java.awt.Font("Dialog", 0, 11));
        soundCarrierjCheckBox.setForeground(new java.awt.Color(1, 1, 1));
        soundCarrierjCheckBox.setText("On");
        soundCarrierjCheckBox.setEnabled(false);
        soundCarrierjCheckBox.setMaximumSize(new java.awt.Dimension(120, 24));
        soundCarrierjCheckBox.setMinimumSize(new java.awt.Dimension(120, 24));
        soundCarrierjCheckBox.setPreferredSize(new java.awt.Dimension(120, 24));
        soundCarrierjCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                soundCarrierjCheckBoxActionPerformed(evt);
            }
        });

        soundCarrierjPanel.add(soundCarrierjCheckBox);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        soundjPanel.add(soundCarrierjPanel, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.gridheight = 2;
        gridBagConstraints1.insets = new java.awt.Insets(0, 10, 5, 0);
        add(soundjPanel, gridBagConstraints1);

        testjPanel.setLayout(new java.awt.GridBagLayout());

        testjPanel.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.LineBorder(new java.awt.Color(100, 100, 100)), "Test Pattern", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 1, 14), new java.awt.Color(1, 1, 1)));
        testjPanel.setMaximumSize(new java.awt.Dimension(170, 55));
        testjPanel.setMinimumSize(new java.awt.Dimension(170, 55));
        testjPanel.setPreferredSize(new java.awt.Dimension(170, 55));
        testPatternjCheckBox.setFont(new java.awt.Font("Dialog", 0, 11));
        testPatternjCheckBox.setForeground(new java.awt.Color(1, 1, 1));
        testPatternjCheckBox.setText("On");
        testPatternjCheckBox.setEnabled(false);
        testPatternjCheckBox.setMaximumSize(new java.awt.Dimension(120, 24));
        testPatternjCheckBox.setMinimumSize(new java.awt.Dimension(120, 24));
        testPatternjCheckBox.setPreferredSize(new java.awt.Dimension(120, 24));
        testPatternjCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                testPatternjCheckBoxActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(0, 10, 0, 0);
        testjPanel.add(testPatternjCheckBox, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.insets = new java.awt.Insets(0, 10, 5, 0);
        add(testjPanel, gridBagConstraints1);

        nicamjPanel.setLayout(new java.awt.GridBagLayout());

        // The title is set to "A/V Switch" here. getSettings sets it again for version 100, hides
        // the panel for 200, and retitles it "NICAM" for 210.
        nicamjPanel.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.LineBorder(new java.awt.Color(100, 100, 100)), "A/V Switch", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 1, 14), new java.awt.Color(1, 1, 1)));
        nicamjPanel.setMaximumSize(new java.awt.Dimension(170, 55));
        nicamjPanel.setMinimumSize(new java.awt.Dimension(170, 55));
        nicamjPanel.setPreferredSize(new java.awt.Dimension(170, 55));
        nicamOnOffjCheckBox.setFont(new java.awt.Font("Dialog", 0, 11));
        nicamOnOffjCheckBox.setForeground(new java.awt.Color(1, 1, 1));
        nicamOnOffjCheckBox.setText("On");
        nicamOnOffjCheckBox.setEnabled(false);
        nicamOnOffjCheckBox.setMaximumSize(new java.awt.Dimension(120, 24));
        nicamOnOffjCheckBox.setMinimumSize(new java.awt.Dimension(120, 24));
        nicamOnOffjCheckBox.setPreferredSize(new java.awt.Dimension(120, 24));
        nicamOnOffjCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                nicamOnOffjCheckBoxActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(0, 10, 0, 0);
        nicamjPanel.add(nicamOnOffjCheckBox, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.insets = new java.awt.Insets(0, 10, 0, 0);
        add(nicamjPanel, gridBagConstraints1);

        outputLeveljPanel.setLayout(new java.awt.GridBagLayout());

        outputLeveljPanel.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.LineBorder(new java.awt.Color(100, 100, 100)), "Output Level", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 1, 14), new java.awt.Color(1, 1, 1)));
        outputLeveljPanel.setMaximumSize(new java.awt.Dimension(200, 55));
        outputLeveljPanel.setMinimumSize(new java.awt.Dimension(200, 55));
        outputLeveljPanel.setPreferredSize(new java.awt.Dimension(200, 55));
        outputLeveljComboBox.setFont(new java.awt.Font("Dialog", 0, 11));
        outputLeveljComboBox.setForeground(new java.awt.Color(1, 1, 1));
        // The "" item at index 0 means the level is unknown. It shifts every choice up one place,
        // giving 33 items. It is removed when a real value is chosen or read, and disableGUI or a
        // failed exchange puts it back.
        outputLeveljComboBox.addItem("");
        for (int i = 0; i < outputLevelChoices.length; i++) {
            outputLeveljComboBox.addItem(outputLevelChoices[i]);
        }
        outputLeveljComboBox.setEnabled(false);
        outputLeveljComboBox.setMaximumSize(new java.awt.Dimension(50, 20));
        outputLeveljComboBox.setMinimumSize(new java.awt.Dimension(50, 20));
        outputLeveljComboBox.setPreferredSize(new java.awt.Dimension(50, 20));
        outputLeveljComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                outputLeveljComboBoxActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        outputLeveljPanel.add(outputLeveljComboBox, gridBagConstraints1);

        outputLevelExtensionjLabel.setFont(new java.awt.Font("Dialog", 0, 11));
        outputLevelExtensionjLabel.setForeground(new java.awt.Color(1, 1, 1));
        outputLevelExtensionjLabel.setText("dB");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.insets = new java.awt.Insets(0, 5, 0, 0);
        outputLeveljPanel.add(outputLevelExtensionjLabel, gridBagConstraints1);

        outputLeveljLabel.setFont(new java.awt.Font("Dialog", 0, 11));
        outputLeveljLabel.setForeground(new java.awt.Color(1, 1, 1));
        outputLeveljLabel.setText("Attenuation:");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.ipadx = 5;
        gridBagConstraints1.insets = new java.awt.Insets(0, 5, 0, 0);
        outputLeveljPanel.add(outputLeveljLabel, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 4;
        add(outputLeveljPanel, gridBagConstraints1);

        // This is the only control left enabled at construction. getSettings makes it visible only
        // for version 100.
        readSettingsjButton.setText("Read Settings");
        readSettingsjButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                readSettingsjButtonActionPerformed(evt);
            }
        });
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 4;
        gridBagConstraints1.insets = new java.awt.Insets(10, 10, 10, 10);
        add(readSettingsjButton, gridBagConstraints1);
        // White Clip shares grid cell (1, 4) with Read Settings. getSettings makes exactly one of
        // them visible.
        whiteClipjPanel.setLayout(new java.awt.GridBagLayout());

        whiteClipjPanel.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.LineBorder(new java.awt.Color(100, 100, 100)), "White Clip", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 1, 14), new java.awt.Color(1, 1, 1)));
        whiteClipjPanel.setForeground(new java.awt.Color(1, 1, 1));
        whiteClipjPanel.setMaximumSize(new java.awt.Dimension(170, 55));
        whiteClipjPanel.setMinimumSize(new java.awt.Dimension(170, 55));
        whiteClipjPanel.setPreferredSize(new java.awt.Dimension(170, 55));
        whiteClipjComboBox.setFont(new java.awt.Font("Dialog", 0, 11));
        whiteClipjComboBox.setForeground(new java.awt.Color(1, 1, 1));
        // The box starts empty. getSettings rebuilds its items on every refresh, depending on what
        // the device answers.
        whiteClipjComboBox.setMaximumRowCount(15);
        whiteClipjComboBox.setEnabled(false);
        whiteClipjComboBox.setMaximumSize(new java.awt.Dimension(80, 20));
        whiteClipjComboBox.setMinimumSize(new java.awt.Dimension(80, 20));
        whiteClipjComboBox.setPreferredSize(new java.awt.Dimension(80, 20));
        whiteClipjComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                whiteClipjComboBoxActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(5, 0, 5, 0);
        whiteClipjPanel.add(whiteClipjComboBox, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 4;
        gridBagConstraints1.insets = new java.awt.Insets(0, 10, 0, 0);
        add(whiteClipjPanel, gridBagConstraints1);

    }//GEN-END:initComponents

    /**
     * Sends group 0x0d command 0x21 with 1 for "On", 2 for "Off" and 0 for anything else, which is
     * "Auto". getSettings decodes byte 8 with the same mapping. The guard also stops the action
     * events that addItem and setSelectedIndex fire while getSettings rebuilds the box with it
     * disabled.
     */
    private void whiteClipjComboBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_whiteClipjComboBoxActionPerformed
        if (!(whiteClipjComboBox.isEnabled()) || ((String) whiteClipjComboBox.getSelectedItem()) == "") return;
        Object[] okButton = {"OK"};
        byte data;
        
        // The placeholder is dropped once a real choice is made, so it cannot be picked again.
        if (((String) whiteClipjComboBox.getItemAt(0)) == "") {
            whiteClipjComboBox.removeItemAt(0);
        }
        if (((String) whiteClipjComboBox.getSelectedItem()) == "On") {
            data = 0x01;
        }
        else if (((String) whiteClipjComboBox.getSelectedItem()) == "Off") {
            data = 0x02;
        }
        else {
            data = 0x00;
        }
        
        if (writeData(mainGUI.grp_modulator, mainGUI.cmd_clip, data).length == 0) {
            JOptionPane.showOptionDialog(this, "Communication Error occured (EVA 01).\nPress OK and "
                    + "redo the last setting.", "Communication Error!", JOptionPane.YES_NO_OPTION,
                    JOptionPane.ERROR_MESSAGE, null, okButton, okButton[0]);
            // An empty reply means failure. The placeholder is put back and selected, which
            // re-enters this handler, but that call stops at the first check because the selected
            // item is then "".
            whiteClipjComboBox.insertItemAt("", 0);
            whiteClipjComboBox.setSelectedIndex(0);
        }
    }//GEN-LAST:event_whiteClipjComboBoxActionPerformed

    /**
     * The guard means a click that arrives while the button is disabled does nothing. On version
     * 100 this button is the only way to refresh the tab.
     */
    private void readSettingsjButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_readSettingsjButtonActionPerformed
        if (!readSettingsjButton.isEnabled()) return;
        getSettings();
    }//GEN-LAST:event_readSettingsjButtonActionPerformed

    /**
     * Not used on version 100, where the output level panel is hidden. The handler reads command
     * 0x05 before writing, because the reply shows whether the device accepts remote level changes
     * and because the reply buffer is reused as the outgoing payload.
     */
    private void outputLeveljComboBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_outputLeveljComboBoxActionPerformed
        if (!(outputLeveljComboBox.isEnabled()) || ((String) outputLeveljComboBox.getSelectedItem()) == "" ||
                mainGUI.evaVersion == 100)
            return;
        // EVA 2.00 and up.
        
        Object[] okButton = {"OK"};
        byte[] data;
        
        // Removing the placeholder shifts the selected choice down one index. Example: "-3" sits
        // at index 4 with the placeholder and index 3 without it, which is the value sent.
        if (((String) outputLeveljComboBox.getItemAt(0)) == "") {
            outputLeveljComboBox.removeItemAt(0); // It has just been selected.
        }
        
        // The read needs at least 14 bytes, since byte 9 holds the level. On failure the
        // placeholder is restored and nothing is written.
        if ((data = readData(mainGUI.grp_modulator, mainGUI.cmd_level)).length < 14) {
            JOptionPane.showOptionDialog(this, "Communication error occured (EVA 02),\n"
                    + "Press OK and redo the last setting.", "Communication Error!",
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, okButton,
                    okButton[0]);
            outputLeveljComboBox.insertItemAt("", 0);
            outputLeveljComboBox.setSelectedIndex(0);
            return;
        }

        // A nonzero byte 8 means the device refuses remote level changes. The box is set back to
        // index data[8] - 1, the same mapping getSettings uses, and nothing is written.
        if (data[8] != 0) {
            JOptionPane.showOptionDialog(this, "Could not set level, make sure\n"
                    + "that the \"level\" switch on the\n"
                    + "EVA is set at \"remote\".", "Error",
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, okButton,
                    okButton[0]);
            outputLeveljComboBox.setSelectedIndex(data[8] - 1); // Cancel user action.
            return;
        }

        // The reply buffer is reused as the payload, and only its first 2 bytes are sent: byte 0
        // is cleared and byte 1 carries the new step.
        data[0] = 0; // Reset.
        // Example: choosing "-6" gives index 6 after the placeholder is gone, so data[1] is 6.
        data[1] = (byte) outputLeveljComboBox.getSelectedIndex();

        // Success here means a reply of exactly 14 bytes, which is stricter than the "at least 14"
        // check on the read.
        if (writeData(mainGUI.grp_modulator, mainGUI.cmd_level, data, 2).length != 14) {
            JOptionPane.showOptionDialog(this, "Communication Error occured (EVA 03).\n"
                    + "Press OK and redo the last setting.", "Communication Error!",
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, okButton,
                    okButton[0]);
            outputLeveljComboBox.insertItemAt("", 0);
            outputLeveljComboBox.setSelectedIndex(0);
        }
    }//GEN-LAST:event_outputLeveljComboBoxActionPerformed

    /**
     * A checked box means ON. Version 100 keeps this switch as bit 0x40 of register 0x08, where a
     * set bit means OFF. Other versions use group 0x0d command 0x11 with 0 for ON and 1 for OFF,
     * the values getSettings decodes.
     */
    private void nicamOnOffjCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_nicamOnOffjCheckBoxActionPerformed
        if (!(nicamOnOffjCheckBox.isEnabled())) return;

        Object[] okButton = {"OK"};
        byte[] buffer = new byte[1];
        byte nicamOnOff;

        // The label is changed before the device is contacted. A failure on the message path sets
        // it back, but a failed register read leaves the new label in place.
        if (nicamOnOffjCheckBox.isSelected()) {
            nicamOnOffjCheckBox.setText(" ON");
            nicamOnOff = 0x00;
        }
        else {
            nicamOnOffjCheckBox.setText(" OFF");
            nicamOnOff = 0x40;
        }

        // The register is read, changed and written back so that the other bits stored in it stay
        // untouched: sound carrier 0x20, ratio 0x08 and system L 0x01.
        if (mainGUI.evaVersion == 100) {
            // EVA100.
            try {
                // readEVA1x0 returns an empty array on failure, so indexing [0] throws. The
                // handler then returns with the box already flipped and relabelled.
                buffer[0] = readEVA1x0(0x08, false)[0];
            }
            catch (ArrayIndexOutOfBoundsException aioobe) {
                return;
            }
            // Example: register 0x29 with OFF chosen gives 0x29 & 0xbf = 0x29, then 0x29 | 0x40 =
            // 0x69. Choosing ON from 0x69 gives 0x29.
            buffer[0] &= 0xbf;
            buffer[0] |= nicamOnOff;
            writeEVA1x0(0x08, buffer[0]);
            return;
        }
        // EVA 2.00 and up.

        nicamOnOffjCheckBox.setEnabled(false);
        
        if (nicamOnOff == 0) {
            if (writeData(mainGUI.grp_modulator, mainGUI.cmd_stereo, STEREO).length == 0) {
                JOptionPane.showOptionDialog(this, "Communication Error occured (EVA 04).\n" +
                        "Press OK and redo the last setting.", "Communication Error!",
                        JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, okButton,
                        okButton[0]);
                // On failure the box is put back to its state before the click.
                nicamOnOffjCheckBox.setText(" OFF");
                nicamOnOffjCheckBox.setSelected(false);
            }
        }
        else if (writeData(mainGUI.grp_modulator, mainGUI.cmd_stereo, MONO).length == 0) {
            JOptionPane.showOptionDialog(this, "Communication Error occured (EVA 05).\n" +
                    "Press OK and redo the last setting.", "Communication Error!",
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, okButton,
                    okButton[0]);
            nicamOnOffjCheckBox.setText(" ON");
            nicamOnOffjCheckBox.setSelected(true);
        }
        nicamOnOffjCheckBox.setEnabled(true);
    }//GEN-LAST:event_nicamOnOffjCheckBoxActionPerformed

    /**
     * The polarity is the reverse of the A/V switch: ON sets bit 0x40, here in register 0x0a.
     * Other versions use group 0x0d command 0x14 with 1 for ON and 0 for OFF.
     */
    private void testPatternjCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_testPatternjCheckBoxActionPerformed
        if (!(testPatternjCheckBox.isEnabled())) return;
        
        Object[] okButton = {"OK"};
        byte[] buffer = new byte[1];
        byte testPattern;

        // The mask value doubles as the branch flag on the message path, where 0x40 means ON.
        if (testPatternjCheckBox.isSelected()) {
            testPatternjCheckBox.setText(" ON");
            testPattern = 0x40;
        }
        else {
            testPatternjCheckBox.setText(" OFF");
            testPattern = 0x00;
        }

        if (mainGUI.evaVersion == 100) {
            // EVA100.
            try {
                buffer[0] = readEVA1x0(0x0a, false)[0];
            }
            catch (ArrayIndexOutOfBoundsException aioobe) {
                return;
            }
            // Example: register 0x05 with ON chosen becomes (0x05 & 0xbf) | 0x40 = 0x45.
            buffer[0] &= 0xbf;
            buffer[0] |= testPattern;
            writeEVA1x0(0x0a, buffer[0]);
            return;
        }
        // EVA 2.00 and up.

        testPatternjCheckBox.setEnabled(false);
        
        // The box is disabled during the exchange, as in the A/V handler. On an empty reply it
        // reverts to the state before the click.
        if (testPattern == 0x40) {
            if (writeData(mainGUI.grp_modulator, mainGUI.cmd_mode, PATTERN_ON).length == 0) {
                JOptionPane.showOptionDialog(this, "Communication Error occured (EVA 06).\n" +
                        "Press OK and redo the last setting.", "Communication Error!",
                        JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, okButton,
                        okButton[0]);
                testPatternjCheckBox.setText(" OFF");
                testPatternjCheckBox.setSelected(false);
            }
        }
        else if (writeData(mainGUI.grp_modulator, mainGUI.cmd_mode, PATTERN_OFF).length == 0) {
            JOptionPane.showOptionDialog(this, "Communication Error occured (EVA 07).\n" +
                    "Press OK and redo the last setting.", "Communication Error!",
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, okButton,
                    okButton[0]);
            testPatternjCheckBox.setText(" ON");
            testPatternjCheckBox.setSelected(true);
        }
        testPatternjCheckBox.setEnabled(true);
    }//GEN-LAST:event_testPatternjCheckBoxActionPerformed

    /**
     * The sound carrier and the ratio share one device setting. On version 100, bit 0x20 of
     * register 0x08 set means the carrier is off and bit 0x08 chooses 16 dB. Other versions use
     * command 0x10 with 2 for off, 0 for on at 12 dB and 1 for on at 16 dB.
     */
    private void soundCarrierjCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_soundCarrierjCheckBoxActionPerformed
        if (!(soundCarrierjCheckBox.isEnabled())) return;

        Object[] okButton = {"OK"};
        byte[] buffer = new byte[1];
        byte soundCarrierOnOff;

		// The ratio buttons are disabled first and enabled again only once the carrier is on, so
		// they are never clickable while it is off.
		picToSndRatio12dBjRadioButton.setEnabled(false);
		picToSndRatio16dBjRadioButton.setEnabled(false);

        if (soundCarrierjCheckBox.isSelected()) {
            soundCarrierjCheckBox.setText(" ON");
            soundCarrierOnOff = 0x00;
        }
        else {
            soundCarrierjCheckBox.setText(" OFF");
			// Selecting the hidden dummy clears both ratio buttons while the carrier is off.
			picToSndRatioDummyjRadioButton.setSelected(true);
            soundCarrierOnOff = 0x20;
        }

        if (mainGUI.evaVersion == 100) {
            // EVA100.
            try {
                buffer[0] = readEVA1x0(0x08, false)[0];
            }
            catch (ArrayIndexOutOfBoundsException aioobe) {
                // If the read fails, the handler returns with the ratio buttons still disabled,
                // even when the box now shows ON.
                return;
            }
            // The mask 0xdf clears bit 0x20, and OFF sets it again. Example: 0x29 with OFF chosen
            // becomes 0x09 | 0x20 = 0x29, and with ON chosen it becomes 0x09.
            buffer[0] &= 0xdf;
            buffer[0] |= soundCarrierOnOff;
			
			// When the carrier is turned on, the visible ratio is taken from bit 0x08 of the same
			// register: a set bit selects 16 dB and a clear bit selects 12 dB.
			if (soundCarrierOnOff == 0x00) {
				if ((buffer[0] & 0x08) == 0x08) picToSndRatio16dBjRadioButton.setSelected(true);
				else picToSndRatio12dBjRadioButton.setSelected(true);
			}

            writeEVA1x0(0x08, buffer[0]);

			// The ratio buttons are enabled only after the write is sent.
			if (soundCarrierOnOff == 0x00) {
				// Is enabled.
				picToSndRatio12dBjRadioButton.setEnabled(true);
				picToSndRatio16dBjRadioButton.setEnabled(true);
			}
            return;
        }
        // EVA 2.00 and up.

        soundCarrierjCheckBox.setEnabled(false);
        
        // Turning the carrier on sends 0, which getSettings reads back as on at 12 dB. This
        // handler does not select a ratio button for it.
        if (soundCarrierOnOff == 0x20) {
            if (writeData(mainGUI.grp_modulator, mainGUI.cmd_mono, SOUND_OFF).length == 0) {
                JOptionPane.showOptionDialog(this, "Communication Error occured (EVA 08).\n" +
                        "Press OK and redo the last setting.", "Communication Error!",
                        JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, okButton,
                        okButton[0]);
                soundCarrierjCheckBox.setText(" ON");
                soundCarrierjCheckBox.setSelected(true);
				picToSndRatioDummyjRadioButton.setSelected(true);
            }
        }
        else if (writeData(mainGUI.grp_modulator, mainGUI.cmd_mono, SOUND_12).length == 0) {
            JOptionPane.showOptionDialog(this, "Communication Error occured (EVA 09).\n" +
                    "Press OK and redo the last setting.", "Communication Error!",
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, okButton,
                    okButton[0]);
            soundCarrierjCheckBox.setText(" OFF");
            soundCarrierjCheckBox.setSelected(false);
			picToSndRatioDummyjRadioButton.setSelected(true);
            // Forcing 0x20 after a failed attempt to turn the carrier on keeps the block at the
            // end from enabling the ratio buttons.
            soundCarrierOnOff = 0x20;
        }
        soundCarrierjCheckBox.setEnabled(true);

		if (soundCarrierOnOff == 0x00) {
			// Is enabled.
			picToSndRatio12dBjRadioButton.setEnabled(true);
			picToSndRatio16dBjRadioButton.setEnabled(true);
		}
    }//GEN-LAST:event_soundCarrierjCheckBoxActionPerformed

    /**
     * On version 100 this sets bit 0x08 of register 0x08 and leaves currentPicToSndRatio
     * unchanged. Other versions send command 0x10 with 1, which getSettings reads as on at 16 dB,
     * and record 16 in currentPicToSndRatio when the reply is not empty.
     */
    private void picToSndRatio16dBjRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_picToSndRatio16dBjRadioButtonActionPerformed
        if (!(picToSndRatio16dBjRadioButton.isEnabled())) return;
        byte[] buffer = new byte[1];
        
        if (mainGUI.evaVersion == 100) {
            // EVA100.
            try {
                buffer[0] = readEVA1x0(0x08, false)[0]; // Also contains the sound carrier and A/V.
            }
            catch (ArrayIndexOutOfBoundsException aioobe) {
				return;
            }
            // Example: 0x21 | 0x08 = 0x29. The carrier and A/V bits read back from the register
            // are kept.
            buffer[0] |= 0x08;
            writeEVA1x0(0x08, buffer[0]);
            return;
        }
        // EVA 2.00 and up.

        if (writeData(mainGUI.grp_modulator, mainGUI.cmd_mono, SOUND_16).length == 0) {
            // On failure the buttons are disabled while the last confirmed ratio is restored. A
            // value of 0 selects the dummy and clears both buttons. The buttons are then enabled
            // again.
            picToSndRatio12dBjRadioButton.setEnabled(false);
            picToSndRatio16dBjRadioButton.setEnabled(false);
			picToSndRatioDummyjRadioButton.setEnabled(false);
            if (currentPicToSndRatio == 12) {
                picToSndRatio12dBjRadioButton.setSelected(true);
            }
			else if (currentPicToSndRatio == 16) {
                picToSndRatio16dBjRadioButton.setSelected(true);
			}
			else {
				picToSndRatioDummyjRadioButton.setSelected(true);
			}
			picToSndRatio12dBjRadioButton.setEnabled(true);
            picToSndRatio16dBjRadioButton.setEnabled(true);
			picToSndRatioDummyjRadioButton.setEnabled(true);
        }
		else {
			// currentPicToSndRatio changes only after the device accepts the write, so a later
			// failure restores this value.
			currentPicToSndRatio = 16;
		}
    }//GEN-LAST:event_picToSndRatio16dBjRadioButtonActionPerformed

    /**
     * The reverse of the 16 dB handler. It clears bit 0x08 on version 100; on other versions it
     * sends command 0x10 with 0, which is on at 12 dB, and records 12.
     */
    private void picToSndRatio12dBjRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_picToSndRatio12dBjRadioButtonActionPerformed
        if (!(picToSndRatio12dBjRadioButton.isEnabled())) return;
        byte[] buffer = new byte[1];
        
        if (mainGUI.evaVersion == 100) {
            // EVA100.
            try {
                buffer[0] = readEVA1x0(0x08, false)[0]; // Also contains the sound carrier and A/V.
            }
            catch (ArrayIndexOutOfBoundsException aioobe) {
                return;
            }
            // Example: 0x29 & 0xf7 = 0x21. Only the ratio bit is cleared.
            buffer[0] &= 0xf7;
            writeEVA1x0(0x08, buffer[0]);
            return;
        }
        // EVA 2.00 and up.

		if (writeData(mainGUI.grp_modulator, mainGUI.cmd_mono, SOUND_12).length == 0) {
            // On failure the buttons are disabled during the restore and enabled afterwards,
            // exactly as in the 16 dB handler.
            picToSndRatio12dBjRadioButton.setEnabled(false);
            picToSndRatio16dBjRadioButton.setEnabled(false);
			picToSndRatioDummyjRadioButton.setEnabled(false);
            if (currentPicToSndRatio == 12) {
                picToSndRatio12dBjRadioButton.setSelected(true);
            }
			else if (currentPicToSndRatio == 16) {
                picToSndRatio16dBjRadioButton.setSelected(true);
			}
			else {
				picToSndRatioDummyjRadioButton.setSelected(true);
			}
			picToSndRatio12dBjRadioButton.setEnabled(true);
            picToSndRatio16dBjRadioButton.setEnabled(true);
			picToSndRatioDummyjRadioButton.setEnabled(true);
        }
		else {
			currentPicToSndRatio = 12;
		}
    }//GEN-LAST:event_picToSndRatio12dBjRadioButtonActionPerformed

    /**
     * The button group has already moved the selection when this runs. The handler only passes its
     * constant to programSystem, and the guard drops events while the buttons are disabled.
     */
    private void systemMNjRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_systemMNjRadioButtonActionPerformed
        if (!(systemMNjRadioButton.isEnabled())) return;
        programSystem(SYSTEM_MN);
    }//GEN-LAST:event_systemMNjRadioButtonActionPerformed

    private void systemLjRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_systemLjRadioButtonActionPerformed
        if (!(systemLjRadioButton.isEnabled())) return;
        programSystem(SYSTEM_L);
    }//GEN-LAST:event_systemLjRadioButtonActionPerformed

    private void systemDKjRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_systemDKjRadioButtonActionPerformed
        if (!(systemDKjRadioButton.isEnabled())) return;
        programSystem(SYSTEM_DK);
    }//GEN-LAST:event_systemDKjRadioButtonActionPerformed

    private void systemIjRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_systemIjRadioButtonActionPerformed
        if (!(systemIjRadioButton.isEnabled())) return;
        programSystem(SYSTEM_I);
    }//GEN-LAST:event_systemIjRadioButtonActionPerformed

    private void systemBGHjRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_systemBGHjRadioButtonActionPerformed
        if (!(systemBGHjRadioButton.isEnabled())) return;
        programSystem(SYSTEM_BGH);
    }//GEN-LAST:event_systemBGHjRadioButtonActionPerformed
    
    
    /*************************************************
     * Frequency/channel stuff
     *************************************************
     */
    int[] getFreqAndChannel() {
        // A failed read returns all three entries as 0, including the version marker.
        int[] freqChan = {0, 0, 0}; /* freqChan[0] => channel
                                       freqChan[1] => frequency
                                       freqChan[2] => 100 for EVA100, 200 for EVA 2.00 and up */
        byte[] buffer = new byte[3];
        Object[] okButton = {"OK"};
        
        // Reads registers 0x10, 0x11 and 0x12. The first holds the channel shifted left by one
        // bit; the next two form a big-endian 16-bit divider.
        if (mainGUI.evaVersion == 100) { // EVA100
            try {
                for (int i = 0; i < 3; i++)
                    buffer[i] = readEVA1x0(0x10 + i, false)[0];
            }
            catch (ArrayIndexOutOfBoundsException aioobe) {
                // The message says to press "Read Settings" afterwards, because that button is
                // shown only for version 100.
                JOptionPane.showOptionDialog(this, "Communication Error occured (EVA 10).\n"
                        + "Press OK and then \"Read Settings\".", "Communication Error!",
                        JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, okButton,
                        okButton[0]);
                return freqChan;
            }
            // Masking each byte with 0xff stops sign extension. Example: bytes 0x9C and 0x40 give
            // divider 0x9C40 = 40000 rather than a negative number.
            int divider = ((0xff & buffer[1]) << 8) | (0xff & buffer[2]);
            // Example: divider 40000 gives 40000 * 125 - 1220500 = 3779500.
            int frequency = (divider * 125) - 1220500;
            
            // The channel sits in the upper seven bits, so 0x0A becomes 5. The byte is masked
            // like the divider's, so 0x86 gives channel 67.
            freqChan[0] = (0xff & buffer[0]) >> 1;
            freqChan[1] = frequency;
            freqChan[2] = 100;
        }
        else { // EVA 2.00 and up.
            byte[] data;
            // The command 0x07 reply must have at least 16 bytes: byte 8 is the channel and bytes
            // 9 to 11 are a 24-bit big-endian frequency.
            if ((data = readData(mainGUI.grp_modulator, mainGUI.cmd_frequency)).length < 16) {
                JOptionPane.showOptionDialog(this, "Communication error occured (EVA 11),\n"
                        + "please restart the application.", "Communication Error!", 
                        JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
                        okButton, okButton[0]);
                return freqChan;
            }

            // Shifts bind tighter than & and & binds tighter than |, so each byte is masked into
            // place. Example: 0x01, 0x86, 0xA0 gives 0x0186A0 = 100000.
            int frequency = (data[9] << 16) & 0xff0000 | (data[10] << 8) & 0xff00 | data[11] & 0xff;

            freqChan[0] = data[8];
            freqChan[1] = frequency;
            freqChan[2] = 200;
        }
        
        return freqChan;
    }
    
    /**
     * Called after the button group already shows the new choice. On version 100 it reads
     * registers 0x08 and 0x09, changes them, and writes both back in one two-byte call. Other
     * versions send the constant as command 0x03, and a reply shorter than 13 bytes restores the
     * selection from currentSystem.
     */
    private void programSystem(byte system) {
        byte[] buffer = new byte[2];
        
        // If either register read fails, the handler returns without writing, and the new button
        // stays selected.
        if (mainGUI.evaVersion == 100) {
            // EVA100:
            try {
                for (int i = 0; i < 2; i++)
                    buffer[i] = readEVA1x0(0x08 + i, false)[0];
            }
            catch (ArrayIndexOutOfBoundsException aioobe) {
                return;
            }
            // For L, bit 0x01 is set in the first register and 0x98 is ORed into the second, which
            // sets both 0x18 bits too. getSettings tests bit 0x01 first, so L is not read back as
            // D/K.
            if (system == SYSTEM_L) {
                buffer[0] |= 0x01;
                buffer[1] |= 0x98;
                writeEVA1x0(0x08, buffer[0], buffer[1]);
                return;
            }

            // For the other systems the second register is replaced rather than masked, using the
            // codes getSettings decodes from bits 0x18: M/N 0x00, B/G/H 0x08, I 0x10, D/K 0x18.
            if (system == SYSTEM_MN) buffer[1] = 0x00;
            else if (system == SYSTEM_DK) buffer[1] = 0x18;
            else if (system == SYSTEM_I) buffer[1] = 0x10;
            else if (system == SYSTEM_BGH) buffer[1] = 0x08;

            // Clearing bit 0x01 of the first register leaves L. Without this, getSettings would
            // still report L.
            buffer[0] &= 0xfe;
            writeEVA1x0(0x08, buffer[0], buffer[1]);
            return;
        }
        
        // EVA 2.00 and up:
        if (writeData(mainGUI.grp_modulator, mainGUI.cmd_system, system).length < 13) {
            // Writing failed, restore the previous selection.
            systemBGHjRadioButton.setEnabled(false);
            // The buttons are disabled during the restore, so any event they raise stops at the
            // isEnabled guard and cannot start another write.
            systemIjRadioButton.setEnabled(false);
            systemDKjRadioButton.setEnabled(false);
            systemLjRadioButton.setEnabled(false);
            systemMNjRadioButton.setEnabled(false);
            // currentSystem holds the last value getSettings read, so the selection returns to
            // what the device last reported.
            switch (currentSystem) {
            case SYSTEM_BGH:
                systemBGHjRadioButton.setSelected(true);
                break;
            case SYSTEM_DK:
                systemDKjRadioButton.setSelected(true);
                break;
            case SYSTEM_I:
                systemIjRadioButton.setSelected(true);
                break;
            case SYSTEM_L:
                systemLjRadioButton.setSelected(true);
                break;
            case SYSTEM_MN:
                systemMNjRadioButton.setSelected(true);
                break;
			// Reached when currentSystem is still 99 or holds a code with no button. The dummy
			// clears the visible selection.
			default:
				systemDummyjRadioButton.setSelected(true);
				break;
            }
            systemBGHjRadioButton.setEnabled(true);
            systemIjRadioButton.setEnabled(true);
            systemDKjRadioButton.setEnabled(true);
            systemLjRadioButton.setEnabled(true);
            systemMNjRadioButton.setEnabled(true);
        }
    }
    
    /**
     * The order matters. disableGUI runs first, so every selection change below meets disabled
     * guards and sends nothing. Then panels are shown for the version, the frequency panel is
     * filled, each setting is read into its control, and enableGUI runs last.
     */
    public void getSettings() {
        byte[] buffer = new byte[3];
        Object[] okButton = {"OK"};
        
        disableGUI(); // Disable all command controls in this tab.
        
        // Version 100 shows A/V Switch and Read Settings and hides output level and white clip.
        // Version 200 hides the NICAM panel, and 210 shows it titled NICAM. Any other value leaves
        // panel visibility as it was.
        if (mainGUI.evaVersion == 100) {
            // EVA100:
            outputLeveljPanel.setVisible(false);
            nicamjPanel.setVisible(true);
            nicamjPanel.setBorder(new TitledBorder(new LineBorder(new Color(102, 102, 102)),
                                                   "A/V Switch", TitledBorder.DEFAULT_JUSTIFICATION,
                                                   TitledBorder.DEFAULT_POSITION,
                                                   new Font("Dialog", Font.BOLD, 14),
                                                   new Color(0, 0, 0)));
            whiteClipjPanel.setVisible(false);
            readSettingsjButton.setVisible(true);
        }
        else if (mainGUI.evaVersion == 200 || mainGUI.evaVersion == 210) {
            outputLeveljPanel.setVisible(true);
            whiteClipjPanel.setVisible(true);
            readSettingsjButton.setVisible(false);
            if (mainGUI.evaVersion == 200) {
                nicamjPanel.setVisible(false);
            }
            else if (mainGUI.evaVersion == 210) {
                nicamjPanel.setVisible(true);
                nicamjPanel.setBorder(new TitledBorder(new LineBorder(new Color(102, 102, 102)),
                                                       "NICAM", TitledBorder.DEFAULT_JUSTIFICATION,
                                                       TitledBorder.DEFAULT_POSITION,
                                                       new Font("Dialog", Font.BOLD, 14),
                                                       new Color(0, 0, 0)));
            }
        }
        
        // The frequency panel receives the channel, frequency and version marker. After a failed
        // read all three are 0.
        frequencyPanel.getEVASettings(getFreqAndChannel());
         
        
        // The parent's timer is stopped for the register reads. It is restarted on both the
        // failure exit and the success exit.
        if (mainGUI.evaVersion == 100) {
            // EVA100:
            mainGUI.stopTimer();
            int i = 0;
            try {
                // Fills buffer[0], buffer[1] and buffer[2] from registers 0x08, 0x09 and 0x0a. Any
                // failed read aborts the refresh with the controls still disabled.
                for (; i < 3; i++)
                    buffer[i] = readEVA1x0(0x08 + i, false)[0];
            }
            catch (ArrayIndexOutOfBoundsException aioobe) {
                JOptionPane.showOptionDialog(this, "Communication Error occured (EVA 12).\n"
                        + "Press OK and then \"Read Settings\".", "Communication Error!",
                        JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, okButton,
                        okButton[0]);
                mainGUI.restartTimer();
                return;
            }
            // nicamOnOffjCheckBox: 0x40 high -> "OFF", low -> "ON"
            if ((buffer[0] & 0x40) == 0x40) {
                nicamOnOffjCheckBox.setText(" OFF");
                nicamOnOffjCheckBox.setSelected(false);
            }
            else {
                nicamOnOffjCheckBox.setText(" ON");
                nicamOnOffjCheckBox.setSelected(true);
            }
            
            // Bit 0x20 set means the carrier is off: the dummy clears the ratio buttons and they
            // are disabled. Otherwise bit 0x08 chooses 16 dB over 12 dB. currentPicToSndRatio is
            // not updated on this path.
            if ((buffer[0] & 0x20) != 0) {
                soundCarrierjCheckBox.setText(" OFF");
                soundCarrierjCheckBox.setSelected(false);
				picToSndRatioDummyjRadioButton.setSelected(true);
				picToSndRatio12dBjRadioButton.setEnabled(false);
				picToSndRatio16dBjRadioButton.setEnabled(false);
            }
            else {
                soundCarrierjCheckBox.setText(" ON");
                soundCarrierjCheckBox.setSelected(true);
				if ((buffer[0] & 0x08) != 0) picToSndRatio16dBjRadioButton.setSelected(true);
				else picToSndRatio12dBjRadioButton.setSelected(true);
				picToSndRatio12dBjRadioButton.setEnabled(true);
				picToSndRatio16dBjRadioButton.setEnabled(true);
            }
            
            if ((buffer[0] & 0x01) != 0) systemLjRadioButton.setSelected(true);
            else if ((buffer[1] & 0x18) == 0x00) systemMNjRadioButton.setSelected(true);
            else if ((buffer[1] & 0x18) == 0x08) systemBGHjRadioButton.setSelected(true);
            else if ((buffer[1] & 0x18) == 0x10) systemIjRadioButton.setSelected(true);
            else systemDKjRadioButton.setSelected(true);
            
            // Test pattern is bit 0x40 of the third register, and a set bit means ON. This is the
            // opposite polarity to the A/V bit in the first register.
            if ((buffer[2] & 0x40) == 0x40) {
                testPatternjCheckBox.setText(" ON");
                testPatternjCheckBox.setSelected(true);
            }
            else {
                testPatternjCheckBox.setText(" OFF");
                testPatternjCheckBox.setSelected(false);
            }
            
            mainGUI.restartTimer();
            enableGUI();
            return;
        }
        
        // EVA 2.00 and up:
        byte[] data;
        // Each read below stands alone: a reply shorter than 13 bytes shows a message and marks
        // only that control as unknown. Byte 8 holds the value. An unexpected value leaves the
        // control in the cleared state disableGUI set.
        if ((data = readData(mainGUI.grp_modulator, mainGUI.cmd_stereo)).length < 13) {
            JOptionPane.showMessageDialog(null, "Failed reading NICAM setting.", "Communication error",JOptionPane.ERROR_MESSAGE);
            nicamOnOffjCheckBox.setText(" ???");
            nicamOnOffjCheckBox.setSelected(false);
        }
        else if (data[8] == STEREO) { // 0x00 -> ON.
            nicamOnOffjCheckBox.setText(" ON");
            nicamOnOffjCheckBox.setSelected(true);
        }
        else if (data[8] == MONO) { // 0x01 -> OFF.
            nicamOnOffjCheckBox.setText(" OFF");
            nicamOnOffjCheckBox.setSelected(false);
        }

        // currentPicToSndRatio is set from this reply, so a later failed ratio write can be
        // undone. Codes: 0 is on at 12 dB, 1 is on at 16 dB, 2 is off.
        if ((data = readData(mainGUI.grp_modulator, mainGUI.cmd_mono)).length < 13) {
            JOptionPane.showMessageDialog(null, "Failed reading sound carrier settings.", "Communication error",JOptionPane.ERROR_MESSAGE);
            soundCarrierjCheckBox.setText(" ???");
            soundCarrierjCheckBox.setSelected(false);
			picToSndRatioDummyjRadioButton.setSelected(true);
			currentPicToSndRatio = 0;
        }
        else if (data[8] == SOUND_12) { // 0x00 -> ON and 12 db.
            soundCarrierjCheckBox.setText(" ON");
            soundCarrierjCheckBox.setSelected(true);
			picToSndRatio12dBjRadioButton.setSelected(true);
			currentPicToSndRatio = 12;
        }
        else if (data[8] == SOUND_16) { // 0x01 -> ON and 16 db.
            soundCarrierjCheckBox.setText(" ON");
            soundCarrierjCheckBox.setSelected(true);
			picToSndRatio16dBjRadioButton.setSelected(true);
			currentPicToSndRatio = 16;
        }
        else if (data[8] == SOUND_OFF) { // 0x02 -> OFF.
            soundCarrierjCheckBox.setText(" OFF");
            soundCarrierjCheckBox.setSelected(false);
			picToSndRatioDummyjRadioButton.setSelected(true);
			currentPicToSndRatio = 0;
        }
        
        // System codes are the SYSTEM_ constants themselves. A failed read selects the dummy, so
        // no system appears chosen.
        if ((data = readData(mainGUI.grp_modulator, mainGUI.cmd_system)).length < 13) {
            JOptionPane.showMessageDialog(null, "Failed reading system settings.", "Communication error",JOptionPane.ERROR_MESSAGE);
            systemDummyjRadioButton.setSelected(true);
        }
        else {
            // currentSystem takes byte 8 even when no case matches. The dummy selected by
            // disableGUI then stays selected, and a later failed write also restores to nothing.
            currentSystem = data[8];
            switch (data[8]) {
            case SYSTEM_BGH:
                systemBGHjRadioButton.setSelected(true);
                break;
            case SYSTEM_DK:
                systemDKjRadioButton.setSelected(true);
                break;
            case SYSTEM_I:
                systemIjRadioButton.setSelected(true);
                break;
            case SYSTEM_L:
                systemLjRadioButton.setSelected(true);
                break;
            case SYSTEM_MN:
                systemMNjRadioButton.setSelected(true);
                break;
            }
        }

        // Codes: 0 is OFF and 1 is ON. A failed read shows " ???" and leaves the box unchecked.
        if ((data = readData(mainGUI.grp_modulator, mainGUI.cmd_mode)).length < 13) {
            JOptionPane.showMessageDialog(null, "Failed reading test pattern setting.", "Communication error",JOptionPane.ERROR_MESSAGE);
            testPatternjCheckBox.setText(" ???");
            testPatternjCheckBox.setSelected(false);
        }
        else if (data[8] == PATTERN_OFF) { // 0x00 -> OFF.
            testPatternjCheckBox.setText(" OFF");
            testPatternjCheckBox.setSelected(false);
        }
        else if (data[8] == PATTERN_ON) { // 0x01 -> ON.
            testPatternjCheckBox.setText(" ON");
            testPatternjCheckBox.setSelected(true);
        }
        
        // The placeholder is removed before the read, so the device's step is the combo index
        // directly. Example: data[9] = 4 selects "-4".
        if (((String) outputLeveljComboBox.getItemAt(0)) == "") {
            outputLeveljComboBox.removeItemAt(0);
        }
        // The output level needs 14 bytes, one more than the other reads, because byte 9 holds the
        // level. On failure the placeholder is put back and selected.
        if ((data = readData(mainGUI.grp_modulator, mainGUI.cmd_level)).length < 14) {
            JOptionPane.showMessageDialog(null, "Failed reading output level setting.", "Communication error",JOptionPane.ERROR_MESSAGE);
            outputLeveljComboBox.insertItemAt("", 0);
            outputLeveljComboBox.setSelectedIndex(0);
        }
        else if (data[8] != 0) { // Level is not under remote control.
            // Byte 8 nonzero: the box is disabled and set to index data[8] - 1. The output level
            // handler uses the same mapping when it rejects a change.
            outputLeveljComboBox.setEnabled(false);
            outputLeveljComboBox.setSelectedIndex(data[8] - 1);
        }
        else { // Normal mode.
            // In normal mode, byte 9 is the attenuation step. Example: 12 selects "-12".
            outputLeveljComboBox.setSelectedIndex(data[9]);
        }

        // The box is rebuilt on every refresh: "" and "Auto" always, "On" and "Off" only when
        // command 0x21 answers with exactly 13 bytes. The box is still disabled here, so the
        // action events from addItem and setSelectedIndex stop at the handler's guard.
        whiteClipjComboBox.removeAllItems();
        whiteClipjComboBox.addItem("");
        whiteClipjComboBox.addItem("Auto");
        // Byte 8: 0 is Auto (index 1), 1 is On (index 2) and 2 is Off (index 3). Any other value
        // keeps the "" placeholder at index 0.
        if ((data = readDataIgnoreErrors(mainGUI.grp_modulator, mainGUI.cmd_clip)).length == 13) {
            whiteClipjComboBox.addItem("On");
            whiteClipjComboBox.addItem("Off");
            if (data[8] == 0) whiteClipjComboBox.setSelectedIndex(1);
            else if (data[8] == 1) whiteClipjComboBox.setSelectedIndex(2);
            else if (data[8] == 2) whiteClipjComboBox.setSelectedIndex(3);
            else whiteClipjComboBox.setSelectedIndex(0);
            // The box is enabled only after its selection is set, so setting the selection does
            // not trigger a write.
            whiteClipjComboBox.setEnabled(true);
        }
        else {
            // Reading failed: show "Auto" and leave the white clip control disabled.
            whiteClipjComboBox.setSelectedIndex(1);
        }

        // The placeholder is kept only when the device sent an unknown white-clip code. Otherwise
        // it is removed so it cannot be chosen.
        if (whiteClipjComboBox.getSelectedItem().toString() != "")
            whiteClipjComboBox.removeItemAt(0);

        // This runs even when some reads above failed. Controls marked " ???" or "" become usable,
        // so the user can set them again.
        enableGUI();
    }
    
    /**
     * Re-enables the command controls after a refresh, including the frequency panel. White clip
     * is not enabled here; only getSettings enables it, after a successful read.
     */
    private void enableGUI() {
        systemBGHjRadioButton.setEnabled(true);
        systemIjRadioButton.setEnabled(true);
        systemDKjRadioButton.setEnabled(true);
        systemLjRadioButton.setEnabled(true);
        systemMNjRadioButton.setEnabled(true);
		// The ratio buttons follow the sound carrier box, so they stay disabled while it is
		// unchecked or unknown.
		if (soundCarrierjCheckBox.isSelected()) {
			picToSndRatio12dBjRadioButton.setEnabled(true);
			picToSndRatio16dBjRadioButton.setEnabled(true);
		}
		else {
			picToSndRatio12dBjRadioButton.setEnabled(false);
			picToSndRatio16dBjRadioButton.setEnabled(false);
		}
        soundCarrierjCheckBox.setEnabled(true);
        testPatternjCheckBox.setEnabled(true);
        nicamOnOffjCheckBox.setEnabled(true);
        // The output level box is enabled here unconditionally, even after getSettings disabled it
        // for a non-remote level.
        outputLeveljComboBox.setEnabled(true);
        frequencyPanel.enableGUI();
    }
    
    /**
     * Puts every control into the disabled, unknown state. Each combo box is disabled before its
     * placeholder is inserted and selected, so its handler ignores the events this causes. The
     * placeholder is inserted only when it is not already first, so repeated calls never add two.
     */
    public void disableGUI() {
        outputLeveljComboBox.setEnabled(false);
        // If index 0 already holds the placeholder, it is reused rather than inserted again.
        if (((String) outputLeveljComboBox.getItemAt(0)) != "") {
            outputLeveljComboBox.insertItemAt("", 0);
        }
        outputLeveljComboBox.setSelectedIndex(0);
        whiteClipjComboBox.setEnabled(false);
        if (((String) whiteClipjComboBox.getItemAt(0)) != "") {
            whiteClipjComboBox.insertItemAt("", 0);
        }
        whiteClipjComboBox.setSelectedIndex(0);
        systemBGHjRadioButton.setEnabled(false);
        systemIjRadioButton.setEnabled(false);
        systemDKjRadioButton.setEnabled(false);
        systemLjRadioButton.setEnabled(false);
        systemMNjRadioButton.setEnabled(false);
		picToSndRatio12dBjRadioButton.setEnabled(false);
		picToSndRatio16dBjRadioButton.setEnabled(false);
        soundCarrierjCheckBox.setEnabled(false);
        testPatternjCheckBox.setEnabled(false);
        nicamOnOffjCheckBox.setEnabled(false);
		// The dummies clear both radio groups and the check boxes are unchecked. Because every
		// control is disabled first, none of these changes reaches the device.
		systemDummyjRadioButton.setSelected(true);
		picToSndRatioDummyjRadioButton.setSelected(true);
		soundCarrierjCheckBox.setSelected(false);
		testPatternjCheckBox.setSelected(false);
		nicamOnOffjCheckBox.setSelected(false);
        frequencyPanel.disableGUI();
    }
    
    
    /**************************************************************************************
     **************************   EVA100 specific functions: ******************************
     **************************************************************************************
     */
	
	/****************************************************************
	 * readEVA1x0:                                                  *
	 *   This function reads various settings from the EVA.         *
	 ****************************************************************/
	private byte[] readEVA1x0(int address, boolean ignoreErrors) {
		// Reads one register. Any failure returns an empty array, which callers detect by catching
		// ArrayIndexOutOfBoundsException on [0].
		byte[] answer = new byte[9];
		byte[] error = new byte[0];
		boolean success = true;

		// Unless emu is set, the link is switched to protocol (0, 0) for the register access.
		if (!mainGUI.emu) {
			if (!mainGUI.serialCommunication.setDeviceProtocol(0, 0)) {
				success = false;
			}
		}
		if (success) {
			answer = mainGUI.serialCommunication.readEVA1x0(address, ignoreErrors);
		}
		// The switch back to (0, 1) is attempted even when the first switch failed. If it fails,
		// the read result is discarded even when the read itself worked.
		if (!mainGUI.emu) {
			if (!mainGUI.serialCommunication.setDeviceProtocol(0, 1)) {
				success = false;
			}
		}

		// The empty array signals failure. The 9-byte initial value is replaced whenever success
		// is still true at this point.
		if (success) {
			return answer;
		} else {
			return error;
		}
	}

	/**
	 * Writes one register with the same protocol switching as readEVA1x0. It returns false if
	 * either switch or the write fails.
	 */
	boolean writeEVA1x0(int address, byte data) {
		boolean success = true;

		if (!mainGUI.emu) {
			if (!mainGUI.serialCommunication.setDeviceProtocol(0, 0)) {
				success = false;
			}
		}
		if (success) {
			success = mainGUI.serialCommunication.writeEVA1x0(address, data);
		}
		if (!mainGUI.emu) {
			if (!mainGUI.serialCommunication.setDeviceProtocol(0, 1)) {
				success = false;
			}
		}
		return success;
	}

	/**
	 * Two-byte variant with the same protocol switching. programSystem uses it to write back the
	 * pair it read from 0x08 and 0x09.
	 */
	boolean writeEVA1x0(int address, byte data1, byte data2)
	{
		boolean success = true;

		if (!mainGUI.emu)
		{
			if (!mainGUI.serialCommunication.setDeviceProtocol(0, 0))
			{
				success = false;
			}
		}
		if (success)
		{
			// This runs only when the protocol switch succeeded or emulation is on.
			success = mainGUI.serialCommunication.writeEVA1x0MultiByte(address, data1, data2);
		}
		if (!mainGUI.emu)
		{
			if (!mainGUI.serialCommunication.setDeviceProtocol(0, 1))
			{
				success = false;
			}
		}
		return success;
	}
	
	/**
	 * A read is a send_data exchange with an empty payload and length 0. Callers judge success
	 * only by the reply length, usually at least 13 bytes with the value at index 8.
	 */
	private byte[] readData(byte group, byte command)
	{
		byte[] temp = new byte[0];
		return mainGUI.send_data(group, command, temp , 0);
	}

	/**
	 * Delegates to the parent. It is used only for the white clip read, where the reply length
	 * alone decides whether "On" and "Off" are offered.
	 */
	public byte[] readDataIgnoreErrors(byte group, byte command)
	{
		return mainGUI.readDataIgnoreErrors(group, command);
	}
	
	/**
	 * bytesToWrite limits how much of data is sent. The output level handler passes its 14-byte
	 * reply buffer with 2.
	 */
	private byte[] writeData(byte group, byte command, byte[] data, int bytesToWrite)
	{
		return mainGUI.send_data(group, command, data, bytesToWrite);
	}
	
	/**
	 * Wraps one value in a 1-byte payload. All single-setting writes in this class go through it.
	 */
	private byte[] writeData(byte group, byte command, byte data)
	{
		byte[] temp = new byte[1];
		temp[0] = data;
		return mainGUI.send_data(group, command, temp, 1);
	}

    private javax.swing.JRadioButton picToSndRatio12dBjRadioButton;
    private javax.swing.JRadioButton picToSndRatio16dBjRadioButton;
    private javax.swing.JPanel nicamjPanel;
    private javax.swing.JButton readSettingsjButton;
    /**
     * Index 0 is the "" placeholder whenever the level is unknown; otherwise index n is "-n" dB.
     */
    private javax.swing.JComboBox outputLeveljComboBox;
    private javax.swing.JLabel outputLeveljLabel;
    private javax.swing.JLabel outputLevelExtensionjLabel;
    private javax.swing.JLabel systemBGHDescriptionjLabel;
    private javax.swing.JPanel whiteClipjPanel;
    private javax.swing.JCheckBox testPatternjCheckBox;
    private javax.swing.JPanel outputLeveljPanel;
    private javax.swing.JRadioButton systemBGHjRadioButton;
    private javax.swing.JPanel picToSndRatiojPanel;
    private javax.swing.JCheckBox soundCarrierjCheckBox;
    private javax.swing.JLabel systemIDescriptionjLabel;
    private javax.swing.ButtonGroup systembuttonGroup;
    private javax.swing.JLabel systemLDescriptionjLabel;
    private javax.swing.JPanel soundCarrierjPanel;
    private javax.swing.JLabel systemMNDescriptionjLabel;
    private javax.swing.JRadioButton systemLjRadioButton;
    private javax.swing.JCheckBox nicamOnOffjCheckBox;
    private javax.swing.JPanel systemjPanel;
    private javax.swing.ButtonGroup picToSndRatiobuttonGroup;
    private javax.swing.JRadioButton systemIjRadioButton;
    private javax.swing.JPanel soundjPanel;
    private javax.swing.JPanel testjPanel;
    private javax.swing.JRadioButton systemMNjRadioButton;
    /**
     * Items change with each refresh: "Auto" always, "On" and "Off" only when the device answered
     * the white-clip read.
     */
    private javax.swing.JComboBox whiteClipjComboBox;
    private javax.swing.JLabel systemDKDescriptionjLabel;
    private javax.swing.JRadioButton systemDKjRadioButton;
    // My specials:
    private javax.swing.JRadioButton systemDummyjRadioButton;
    /**
     * Member of picToSndRatiobuttonGroup only. It is selected whenever the carrier is off or
     * unknown, leaving both ratio buttons clear.
     */
    private javax.swing.JRadioButton picToSndRatioDummyjRadioButton;
}
