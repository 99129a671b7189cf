/*
 * Builds a fixed-size Swing panel for setting up a satellite receiver: LNB type and LO or
 * polarization, LNB power, inverted spectrum, transponder frequency and symbol rate. It talks to
 * the receiver only through mainGUI.send_data, using group 2 commands. The constructor creates
 * every input disabled. getSettings reads the current settings back, fills the combos and fields,
 * then enables them through enableGUI. The combo handlers rebuild dependent choices and enable the
 * program button only once both an LO choice and a power choice are set. The button handler writes
 * the LNB type, power and spectrum settings, checks the typed frequencies, and writes a packed BCD
 * delivery system descriptor. It then either polls for lock or hands over to the decoder.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * Throughout this class a blank string item in a combo box marks a setting as unset or unreadable.
 * The handlers ignore events while their combo is disabled or shows that blank, so code that
 * changes items disables the combo first. Items are compared with ==, which matches only the same
 * string literals used when the items were added.
 */
public class SatReceiver extends JPanel {

    /**
     * Used only for a finer-level trace on each lock poll in the program handler.
     */
    private static Logger logger = Logger.getLogger(SatReceiver.class.getName());

    /**
     * Captured from the combos when the receiver is programmed.
     * writeSatelliteDeliverySystemDescriptor reads chosenLNBLO to pick the polarization byte, so
     * both fields must be set before it runs.
     */
    private String chosenLNBType = "";
    private String chosenLNBLO = "";
    // GUI class object
    JFrame mainGUI;
    //Decoder class object
    Decoder decoder;

    /**
     * The Eb/No and input level widgets are public, unlike the other widgets; within this class
     * they are only reset to zero or N/A.
     */
    public JLabel ebnojLabel;
    private JPanel ebnojPanel;
    public JProgressBar ebnojProgressBar;
    public JLabel inputLevelValuejLabel;
    private JPanel inputLeveljPanel;
    public JProgressBar inputLeveljProgressBar;
    private JComboBox invSpectrumjComboBox;
    private JLabel invSpectrumjLabel;
    private JComboBox lnbLOTypejComboBox;
    private JLabel lnbLOTypejLabel;
    private JComboBox lnbLOjComboBox;
    private JLabel lnbLOjLabel;
    private JComboBox lnbPowerjComboBox;
    private JLabel lnbPowerjLabel;
    private JPanel lnbSetupjPanel;
    private JButton programReceiverjButton;
    private JLabel symbFreqjLabel;
    private JPanel symbFreqjPanel;
    private JTextField symbFreqjTextField;
    private JLabel transpFreqjLabel;
    private JPanel transpFreqjPanel;
    private JTextField transpFreqjTextField;

    /**
     * The widgets are built disabled, and they stay that way until getSettings runs and calls
     * enableGUI.
     */
    public SatReceiver(JFrame mainGUI, Decoder decoder) {
        this.mainGUI = mainGUI;
        this.decoder = decoder;
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        transpFreqjPanel = new JPanel();
        transpFreqjTextField = new JTextField();
        transpFreqjLabel = new JLabel();
        lnbSetupjPanel = new JPanel();
        lnbLOTypejComboBox = new JComboBox<>();
        lnbLOTypejLabel = new JLabel();
        lnbLOjComboBox = new JComboBox<>();
        lnbLOjLabel = new JLabel();
        lnbPowerjLabel = new JLabel();
        lnbPowerjComboBox = new JComboBox<>();
        invSpectrumjLabel = new JLabel();
        invSpectrumjComboBox = new JComboBox<>();
        symbFreqjPanel = new JPanel();
        symbFreqjTextField = new JTextField();
        symbFreqjLabel = new JLabel();
        ebnojPanel = new JPanel();
        ebnojProgressBar = new JProgressBar();
        ebnojLabel = new JLabel();
        inputLeveljPanel = new JPanel();
        inputLeveljProgressBar = new JProgressBar();
        inputLevelValuejLabel = new JLabel();
        programReceiverjButton = new JButton();

        // Equal minimum, preferred and maximum sizes pin the panel at 210 by 330 pixels; every
        // sub-panel and widget below is pinned the same way.
        setLayout(new GridBagLayout());

        // Font style 1 is bold and style 0 plain. Color(1, 1, 1) is the near-black text colour
        // used for every label and input here.
        setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(100, 100, 100)), "Receiver", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 1, 14), new Color(1, 1, 1)));

        setMaximumSize(new Dimension(210, 330));
        setMinimumSize(new Dimension(210, 330));
        setPreferredSize(new Dimension(210, 330));

        transpFreqjPanel.setLayout(new GridBagLayout());

        transpFreqjPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(150, 150, 150)), "Transponder Frequency", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 0, 12), new Color(1, 1, 1)));

        transpFreqjPanel.setMaximumSize(new Dimension(150, 50));
        transpFreqjPanel.setMinimumSize(new Dimension(150, 50));
        transpFreqjPanel.setPreferredSize(new Dimension(150, 50));

        transpFreqjTextField.setFont(new Font("Dialog", 0, 11));
        transpFreqjTextField.setForeground(new Color(1, 1, 1));
        // Every input is created disabled; only enableGUI turns them on, after the receiver has
        // been read.
        transpFreqjTextField.setEnabled(false);
        transpFreqjTextField.setMaximumSize(new Dimension(70, 20));
        transpFreqjTextField.setMinimumSize(new Dimension(70, 20));
        transpFreqjTextField.setPreferredSize(new Dimension(70, 20));
        // GridBagLayout keeps its own copy of the constraints. A fresh object for each component
        // keeps fields such as gridwidth and insets from carrying over from the previous one.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        transpFreqjPanel.add(transpFreqjTextField, gridBagConstraints);

        transpFreqjLabel.setFont(new Font("Dialog", 0, 11));
        transpFreqjLabel.setForeground(new Color(1, 1, 1));
        transpFreqjLabel.setText(" MHz");
        transpFreqjLabel.setMaximumSize(new Dimension(55, 15));
        transpFreqjLabel.setMinimumSize(new Dimension(55, 15));
        transpFreqjLabel.setPreferredSize(new Dimension(55, 15));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        transpFreqjPanel.add(transpFreqjLabel, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(transpFreqjPanel, gridBagConstraints);

        lnbSetupjPanel.setLayout(new GridBagLayout());

        lnbSetupjPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(150, 150, 150)), "LNB Setup", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 0, 12), new Color(1, 1, 1)));

        lnbSetupjPanel.setMaximumSize(new Dimension(200, 130));
        lnbSetupjPanel.setMinimumSize(new Dimension(200, 130));
        lnbSetupjPanel.setPreferredSize(new Dimension(200, 130));
        lnbLOTypejComboBox.setFont(new Font("Dialog", 0, 11));
        lnbLOTypejComboBox.setForeground(new Color(1, 1, 1));
        // Three visible rows fit the blank plus the two LNB types.
        lnbLOTypejComboBox.setMaximumRowCount(3);
        // The blank added first is selected automatically, because the first item added to an
        // empty combo becomes the selection. So the type starts out unset.
        lnbLOTypejComboBox.addItem("");
        lnbLOTypejComboBox.addItem("Universal");
        lnbLOTypejComboBox.addItem("Fixed");
        lnbLOTypejComboBox.setEnabled(false);
        lnbLOTypejComboBox.setMaximumSize(new Dimension(85, 20));
        lnbLOTypejComboBox.setMinimumSize(new Dimension(85, 20));
        lnbLOTypejComboBox.setPreferredSize(new Dimension(85, 20));
        // Anonymous listeners forward each combo and button event to the matching private handler
        // below.
        lnbLOTypejComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                lnbLOTypejComboBoxActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        lnbSetupjPanel.add(lnbLOTypejComboBox, gridBagConstraints);

        lnbLOTypejLabel.setFont(new Font("Dialog", 0, 11));
        lnbLOTypejLabel.setForeground(new Color(1, 1, 1));
        lnbLOTypejLabel.setText("Universal/Fixed: ");
        lnbLOTypejLabel.setMaximumSize(new Dimension(100, 15));
        lnbLOTypejLabel.setMinimumSize(new Dimension(100, 15));
        lnbLOTypejLabel.setPreferredSize(new Dimension(100, 15));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        lnbSetupjPanel.add(lnbLOTypejLabel, gridBagConstraints);

        lnbLOjComboBox.setFont(new Font("Dialog", 0, 11));
        lnbLOjComboBox.setForeground(new Color(1, 1, 1));
        // The LO combo starts empty. The type handler and getSettings fill it with either
        // polarizations or LO frequencies, and nine rows fit the blank plus eight frequencies.
        lnbLOjComboBox.setMaximumRowCount(9);
        lnbLOjComboBox.setEnabled(false);
        lnbLOjComboBox.setMaximumSize(new Dimension(85, 20));
        lnbLOjComboBox.setMinimumSize(new Dimension(85, 20));
        lnbLOjComboBox.setPreferredSize(new Dimension(85, 20));
        lnbLOjComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                lnbLOjComboBoxActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 0, 5, 0);
        lnbSetupjPanel.add(lnbLOjComboBox, gridBagConstraints);

        lnbLOjLabel.setFont(new Font("Dialog", 0, 11));
        lnbLOjLabel.setForeground(new Color(1, 1, 1));
        lnbLOjLabel.setMaximumSize(new Dimension(100, 15));
        lnbLOjLabel.setMinimumSize(new Dimension(100, 15));
        lnbLOjLabel.setPreferredSize(new Dimension(100, 15));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 0, 5, 0);
        lnbSetupjPanel.add(lnbLOjLabel, gridBagConstraints);

        lnbPowerjLabel.setFont(new Font("Dialog", 0, 11));
        lnbPowerjLabel.setForeground(new Color(1, 1, 1));
        lnbPowerjLabel.setText("LNB Power:");
        lnbPowerjLabel.setMaximumSize(new Dimension(100, 15));
        lnbPowerjLabel.setMinimumSize(new Dimension(100, 15));
        lnbPowerjLabel.setPreferredSize(new Dimension(100, 15));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        lnbSetupjPanel.add(lnbPowerjLabel, gridBagConstraints);

        lnbPowerjComboBox.setFont(new Font("Dialog", 0, 11));
        lnbPowerjComboBox.setForeground(new Color(1, 1, 1));
        // The order of the power items matters: getSettings maps the reply pairs to indices 0 to 5
        // in this same order once the blank is gone.
        lnbPowerjComboBox.addItem("");
        lnbPowerjComboBox.addItem("Auto");
        lnbPowerjComboBox.addItem("OFF");
        lnbPowerjComboBox.addItem("13V/DC");
        lnbPowerjComboBox.addItem("13V/22kHz");
        lnbPowerjComboBox.addItem("18V/DC");
        lnbPowerjComboBox.addItem("18V/22kHz");
        lnbPowerjComboBox.setEnabled(false);
        lnbPowerjComboBox.setMaximumSize(new Dimension(85, 20));
        lnbPowerjComboBox.setMinimumSize(new Dimension(85, 20));
        lnbPowerjComboBox.setPreferredSize(new Dimension(85, 20));
        lnbPowerjComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                lnbPowerjComboBoxActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        lnbSetupjPanel.add(lnbPowerjComboBox, gridBagConstraints);

        invSpectrumjLabel.setFont(new Font("Dialog", 0, 11));
        invSpectrumjLabel.setForeground(new Color(1, 1, 1));
        invSpectrumjLabel.setText("Inverted Spectrum: ");
        invSpectrumjLabel.setMaximumSize(new Dimension(100, 15));
        invSpectrumjLabel.setMinimumSize(new Dimension(100, 15));
        invSpectrumjLabel.setPreferredSize(new Dimension(100, 15));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 0, 0, 0);
        lnbSetupjPanel.add(invSpectrumjLabel, gridBagConstraints);

        invSpectrumjComboBox.setFont(new Font("Dialog", 0, 11));
        invSpectrumjComboBox.setForeground(new Color(1, 1, 1));
        // No items are added here. getSettings fills this combo only when the hardware or firmware
        // version is new enough.
        invSpectrumjComboBox.setEnabled(false);
        invSpectrumjComboBox.setMaximumSize(new Dimension(85, 20));
        invSpectrumjComboBox.setMinimumSize(new Dimension(85, 20));
        invSpectrumjComboBox.setPreferredSize(new Dimension(85, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 0, 0, 0);
        lnbSetupjPanel.add(invSpectrumjComboBox, gridBagConstraints);
        // The top-level grid places LNB setup across both columns of row 0, then transponder,
        // symbol and input level in rows 1 to 3 of column 0. Eb/No spans rows 1 to 3 of column 1,
        // and the button spans row 4.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        add(lnbSetupjPanel, gridBagConstraints);

        symbFreqjPanel.setLayout(new GridBagLayout());

        symbFreqjPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(150, 150, 150)), "Symbol Frequency", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 0, 12), new Color(1, 1, 1)));

        symbFreqjPanel.setMaximumSize(new Dimension(150, 50));
        symbFreqjPanel.setMinimumSize(new Dimension(150, 50));
        symbFreqjPanel.setPreferredSize(new Dimension(150, 50));

        symbFreqjTextField.setFont(new Font("Dialog", 0, 11));
        symbFreqjTextField.setForeground(new Color(1, 1, 1));
        symbFreqjTextField.setEnabled(false);
        symbFreqjTextField.setMaximumSize(new Dimension(70, 20));
        symbFreqjTextField.setMinimumSize(new Dimension(70, 20));
        symbFreqjTextField.setPreferredSize(new Dimension(70, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        symbFreqjPanel.add(symbFreqjTextField, gridBagConstraints);

        symbFreqjLabel.setFont(new Font("Dialog", 0, 11));
        symbFreqjLabel.setForeground(new Color(1, 1, 1));
        symbFreqjLabel.setText(" kBaud/s");
        symbFreqjLabel.setMaximumSize(new Dimension(55, 15));
        symbFreqjLabel.setMinimumSize(new Dimension(55, 15));
        symbFreqjLabel.setPreferredSize(new Dimension(55, 15));
        // Default constraints use RELATIVE positions, so the unit label lands to the right of the
        // text field in the same row.
        symbFreqjPanel.add(symbFreqjLabel, new GridBagConstraints());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(symbFreqjPanel, gridBagConstraints);

        ebnojPanel.setLayout(new GridBagLayout());

        ebnojPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(150, 150, 150)), "Eb/No", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 0, 12), new Color(1, 1, 1)));

        ebnojPanel.setMaximumSize(new Dimension(50, 140));
        ebnojPanel.setMinimumSize(new Dimension(50, 140));
        ebnojPanel.setPreferredSize(new Dimension(50, 140));

        // Orientation 1 is JProgressBar.VERTICAL. The bar runs from the default minimum 0 up to
        // 150.
        ebnojProgressBar.setOrientation(SwingConstants.VERTICAL);
        ebnojProgressBar.setMaximum(150);
        ebnojProgressBar.setForeground(new Color(153, 153, 204));
        ebnojProgressBar.setFont(new Font("Dialog", 0, 11));
        ebnojProgressBar.setPreferredSize(new Dimension(10, 100));
        ebnojProgressBar.setMinimumSize(new Dimension(10, 100));
        ebnojProgressBar.setMaximumSize(new Dimension(10, 100));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        ebnojPanel.add(ebnojProgressBar, gridBagConstraints);

        ebnojLabel.setFont(new Font("Dialog", 0, 11));
        ebnojLabel.setForeground(new Color(1, 1, 1));
        ebnojLabel.setText("00.0");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        ebnojPanel.add(ebnojLabel, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridheight = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        add(ebnojPanel, gridBagConstraints);

        inputLeveljPanel.setLayout(new GridBagLayout());

        inputLeveljPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(150, 150, 150)), "Input Level (dBm)", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 0, 12), new Color(1, 1, 1)));
        inputLeveljPanel.setMaximumSize(new Dimension(150, 40));
        inputLeveljPanel.setMinimumSize(new Dimension(150, 40));
        inputLeveljPanel.setPreferredSize(new Dimension(150, 40));

        inputLeveljProgressBar.setFont(new Font("Dialog", 0, 11));
        inputLeveljProgressBar.setForeground(new Color(153, 153, 204));
        // The final range is -74 to -20. Setting the maximum first pulls the default minimum down
        // to -20, and the next call lowers it to -74. Starting at -74 shows an empty bar.
        inputLeveljProgressBar.setMaximum(-20);
        inputLeveljProgressBar.setMinimum(-74);
        inputLeveljProgressBar.setValue(-74);
        inputLeveljProgressBar.setMaximumSize(new Dimension(90, 10));
        inputLeveljProgressBar.setMinimumSize(new Dimension(90, 10));
        inputLeveljProgressBar.setPreferredSize(new Dimension(90, 10));
        inputLeveljPanel.add(inputLeveljProgressBar, new GridBagConstraints());

        inputLevelValuejLabel.setFont(new Font("Dialog", 0, 11));
        inputLevelValuejLabel.setForeground(new Color(1, 1, 1));
        inputLevelValuejLabel.setText("0");
        inputLevelValuejLabel.setMaximumSize(new Dimension(30, 15));
        inputLevelValuejLabel.setMinimumSize(new Dimension(30, 15));
        inputLevelValuejLabel.setPreferredSize(new Dimension(30, 15));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 5, 2, 0);
        inputLeveljPanel.add(inputLevelValuejLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        add(inputLeveljPanel, gridBagConstraints);

        programReceiverjButton.setFont(new Font("Dialog", 0, 11));
        programReceiverjButton.setForeground(new Color(1, 1, 1));
        programReceiverjButton.setText("Program receiver");
        programReceiverjButton.setEnabled(false);

        programReceiverjButton.setHorizontalTextPosition(SwingConstants.CENTER);
        programReceiverjButton.setMaximumSize(new Dimension(180, 25));
        programReceiverjButton.setMinimumSize(new Dimension(180, 25));
        programReceiverjButton.setPreferredSize(new Dimension(180, 25));
        programReceiverjButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                programReceiverjButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new Insets(5, 0, 0, 0);
        add(programReceiverjButton, gridBagConstraints);
    }

    /**
     * Runs when the LNB type changes. It rebuilds the LO combo for the chosen type, adjusts which
     * power choices are offered, and leaves the program button off until the LO and power handlers
     * see both choices set.
     */
    private void lnbLOTypejComboBoxActionPerformed(ActionEvent evt) {

        // Simple protection to prevent unwanted combo menu selections
        if ((lnbLOTypejComboBox.isEnabled() == false) |
                ((String) lnbLOTypejComboBox.getSelectedItem() == "")) {
            // Returns at once for events raised while the combo is disabled, such as programmatic
            // changes in getSettings or the program handler, and for the blank placeholder. Both
            // operands of | are always evaluated.
            return;
        }

        // If the combo box still has the empty item, remove it
        if (lnbLOTypejComboBox.getItemAt(0) == "") {
            // Once a real type has been picked the blank is dropped, so the user cannot go back to
            // unset. The blank is not the selection here, so removing it leaves the selection
            // where it is.
            lnbLOTypejComboBox.removeItemAt(0);
        }

        // Both dependent combos are disabled while they are rebuilt, so the events fired by
        // removeAllItems, addItem and setSelectedIndex hit their handlers' early return.
        lnbPowerjComboBox.setEnabled(false);

        lnbLOjComboBox.setEnabled(false);
        lnbLOjComboBox.removeAllItems();
        lnbLOjLabel.setText("");
        // The blank is the first item in the emptied combo, so it becomes the selection and forces
        // the user to pick a new LO or polarization.
        lnbLOjComboBox.addItem("");

        if ((String) lnbLOTypejComboBox.getSelectedItem() == "Universal") {
            lnbLOjComboBox.addItem("Horizontal");
            lnbLOjComboBox.addItem("Vertical");
            lnbLOjLabel.setText("Horizontal/Vertical: ");


            // If the combo box still has the empty item, remove it
            if (lnbPowerjComboBox.getItemAt(0) == "") {
                lnbPowerjComboBox.removeItemAt(0);
            }
            // If there is no auto in LNB Power setting position 0 insert it
            if (lnbPowerjComboBox.getItemAt(0) != "Auto") {
                // Universal always offers Auto at index 0 and selects it. For example, coming from
                // Fixed the items "", OFF, 13V/DC... become Auto, OFF, 13V/DC..., so picking
                // Horizontal or Vertical alone is enough to enable the button.
                lnbPowerjComboBox.insertItemAt("Auto", 0);
            }

            lnbPowerjComboBox.setSelectedIndex(0);
        } else if ((String) lnbLOTypejComboBox.getSelectedItem() == "Fixed") {
            lnbLOjLabel.setText("LO Frequency: ");
            lnbLOjComboBox.addItem("0");
            lnbLOjComboBox.addItem("5150");
            lnbLOjComboBox.addItem("9750");
            lnbLOjComboBox.addItem("10000");
            lnbLOjComboBox.addItem("10050");
            lnbLOjComboBox.addItem("10600");
            lnbLOjComboBox.addItem("10750");
            lnbLOjComboBox.addItem("11250");


            // Remove the auto choice setting from the LNB Power when there is a fixed LNB
            if (lnbPowerjComboBox.getItemAt(0) != "") {
                // Fixed never offers Auto. After a blank is put at index 0, Auto sits at index 1
                // and is removed. If Auto was selected, removing it moves the selection to the
                // item before it, the blank, so the user must pick an explicit power.
                lnbPowerjComboBox.insertItemAt("", 0);
            }
            if (lnbPowerjComboBox.getItemAt(1) == "Auto") {
                lnbPowerjComboBox.removeItemAt(1);
            }
        }


        lnbPowerjComboBox.setEnabled(true);
        lnbLOjComboBox.setEnabled(true);
        // The button stays off here. It is enabled only when the LO handler or the power handler
        // finds both combos showing a non-blank item.
        programReceiverjButton.setEnabled(false);
    }


    /**
     * Runs when the LO or polarization choice changes. It has the same guard and blank removal as
     * the type handler.
     */
    private void lnbLOjComboBoxActionPerformed(ActionEvent evt) {

        // Simple protection to prevent unwanted combo menu selections
        if ((lnbLOjComboBox.isEnabled() == false) |
                ((String) lnbLOjComboBox.getSelectedItem() == "")) {
            return;
        }

        // If the combo box still has the empty item, remove it
        if ((String) lnbLOjComboBox.getItemAt(0) == "") {
            lnbLOjComboBox.removeItemAt(0);
        }

        // For example, with Fixed, picking 9750 while power is still blank does not enable the
        // button. Picking 13V/DC afterwards does, through the power handler.
        if (lnbPowerjComboBox.getSelectedItem() != "") {
            programReceiverjButton.setEnabled(true);
        }

    }

    /**
     * Runs when the power choice changes. It mirrors the LO handler, with the roles of the two
     * combos swapped.
     */
    private void lnbPowerjComboBoxActionPerformed(ActionEvent evt) {

        // Simple protection to prevent unwanted combo menu selections
        if ((lnbPowerjComboBox.isEnabled() == false) |
                ((String) lnbPowerjComboBox.getSelectedItem() == "")) {
            return;
        }

        // If the combo box still has the empty item, remove it
        if ((String) lnbPowerjComboBox.getItemAt(0) == "") {
            lnbPowerjComboBox.removeItemAt(0);
        }

        if (lnbLOjComboBox.getSelectedItem() != "") {
            programReceiverjButton.setEnabled(true);
        }

    }

    /**
     * Programs the receiver in a fixed order: LNB type (command 19), LNB power (21) and inverted
     * spectrum (22). It then validates the typed frequencies, writes the descriptor, and either
     * waits for lock or reprograms the decoder. Any failure stops at that step, and settings
     * written before it stay in the receiver.
     */
    private void programReceiverjButtonActionPerformed(ActionEvent evt) {

        byte txCommand;

        byte[] rxData;
        byte[] txData;
        int chosenFreq = 0;
        int chosenBaudrate = 0;

        Object[] okButton = {"OK"};

        ////////////////////////////////////////////////////////////////////////
        // Clear all error messages and windows to start anew
        mainGUI.setErrorMessage("", 10);

        ////////////////////////////////////////////////////////////////////////
        // Program the lnb settings first
        txData = new byte[5];

        // These are stored in fields rather than locals because
        // writeSatelliteDeliverySystemDescriptor reads chosenLNBLO later in this call.
        chosenLNBType = (String) lnbLOTypejComboBox.getSelectedItem();
        chosenLNBLO = (String) lnbLOjComboBox.getSelectedItem();


        // Produce the LNB setting: 1 = universal, 2 = fixed followed by the LO frequency in packed BCD

        if (chosenLNBType == "Universal") {
            txData[0] = (byte) (1);
        } else if (chosenLNBType == "Fixed") {
            txData[0] = (byte) (2);
            // The LO in MHz times 100 is padded to eight BCD digits. "9750" gives 975000 with
            // offset 8 - (4 + 2) = 2, so "00975000" becomes 0x00 0x97 0x50 0x00 in txData[1..4].
            // "10000" gives offset 1 and "01000000", and "0" gives six zero digits, leaving all
            // four bytes zero.
            byte[] temp = intToPackedBCD(Integer.parseInt(chosenLNBLO) * 100, 4, (8 - (chosenLNBLO.length() + 2)));
            System.arraycopy(temp, 0, txData, 1, temp.length);
        } else {

            // Reached only when the type combo shows neither literal, for example the blank.
            mainGUI.setErrorMessage("Weird error occured (1), try programming the Receiver again.", 10);
            return;
        }

        // The blank inserted at index 0 stands ready to be selected if the write fails. The combo
        // is disabled so that neither the insert nor that selection runs the type handler.
        lnbLOTypejComboBox.setEnabled(false);
        lnbLOTypejComboBox.insertItemAt("", 0);
        boolean failed = false;


        if (txData[0] == 2) {
            // Send the LNB settings package
            txCommand = mainGUI.cmd_lnb_type;
            // A successful reply is 12 bytes longer than the payload: 5 bytes give 17, 1 gives 13
            // and 2 gives 14. Any other length counts as failure, and the blank is removed only on
            // success.
            if (writeData(mainGUI.grp_tuner, txCommand, txData, 5).length == 17) {
                lnbLOTypejComboBox.removeItemAt(0);
            } else {
                failed = true;
            }

        } else {

            // Send the LNB settings package
            txCommand = mainGUI.cmd_lnb_type;
            // For Universal only txData[0] = 1 is sent, even though the array holds five bytes.
            if (writeData(mainGUI.grp_tuner, txCommand, txData, 1).length == 13) {
                lnbLOTypejComboBox.removeItemAt(0);
            } else {
                failed = true;
            }

        }


        if (failed) {
            // On failure the combo shows the blank and the button goes off. Re-picking a type
            // reruns the type handler, which rebuilds the LO and power choices before the button
            // can come back.
            lnbLOTypejComboBox.setSelectedIndex(0);
            programReceiverjButton.setEnabled(false);
            JOptionPane.showOptionDialog(this, "Couldn't set the \"LNB Type\" setting,\n"
                    + "try setting it again.", "Communication Error!",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.ERROR_MESSAGE, null, okButton,
                    okButton[0]);
            lnbLOTypejComboBox.setEnabled(true);
            return;
        }

        lnbLOTypejComboBox.setEnabled(true);


        // Produce the LNB power setting
        String lnbPower = (String) lnbPowerjComboBox.getSelectedItem();

        // Each choice maps to a two-byte pair. getSettings decodes the same pairs back to the same
        // items, so the two tables must change together.
        if (lnbPower == "Auto") {
            // Auto all
            txData = new byte[]{(byte) 0x00, (byte) 0x00};
        } else if (lnbPower == "OFF") {
            // Turn the voltage off
            txData = new byte[]{(byte) 0x01, (byte) 0x01};
        } else if (lnbPower == "13V/DC") {
            // 13V, 22kHz off
            txData = new byte[]{(byte) 0x02, (byte) 0x01};
        } else if (lnbPower == "13V/22kHz") {
            // 13V, 22kHz on
            txData = new byte[]{(byte) 0x02, (byte) 0x02};
        } else if (lnbPower == "18V/DC") {
            // 18V, 22kHz off
            txData = new byte[]{(byte) 0x03, (byte) 0x01};
        } else if (lnbPower == "18V/22kHz") {
            // 18V, 22kHz on
            txData = new byte[]{(byte) 0x03, (byte) 0x02};
        } else {
            // Just in case the choice is garbage in the combo box, also needed
            // since the combo box might accept the "" as a choice
            mainGUI.setErrorMessage("You need to choose LNB Power setting.", 10);
            // Returning here leaves the LNB type already written to the receiver.
            return;
        }

        // Send the LNB power package
        lnbPowerjComboBox.setEnabled(false);
        // The same blank placeholder pattern as for the LNB type; the combo is disabled so the
        // insert and any failure selection do not run the power handler.
        lnbPowerjComboBox.insertItemAt("", 0);


        txCommand = mainGUI.cmd_lnb_power;
        if (writeData(mainGUI.grp_tuner, txCommand, txData, 2).length == 14) {
            lnbPowerjComboBox.removeItemAt(0);
        } else {
            lnbPowerjComboBox.setSelectedIndex(0);
            programReceiverjButton.setEnabled(false);
            JOptionPane.showOptionDialog(this, "Couldn't set the \"LNB Power\" setting,\n"
                    + "try setting it again.", "Communication Error!",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.ERROR_MESSAGE, null, okButton,
                    okButton[0]);
            lnbPowerjComboBox.setEnabled(true);
            return;
        }

        lnbPowerjComboBox.setEnabled(true);


        // Produce the inverted spectrum setting & program it

        byte invSpectrum = 0;

        // Auto, a blank or anything else sends 0, Normal sends 1 and Inverted sends 2. getSettings
        // uses a read-back 0 to 2 directly as the index into Auto, Normal, Inverted.
        if ((String) invSpectrumjComboBox.getSelectedItem() == "Normal") {
            invSpectrum = 1;
        } else if ((String) invSpectrumjComboBox.getSelectedItem() == "Inverted") {
            invSpectrum = 2;
        }

        // Send the inverted spectrum package
        txData = new byte[]{invSpectrum};
        txCommand = mainGUI.cmd_convention;


        invSpectrumjComboBox.setEnabled(false);
        invSpectrumjComboBox.insertItemAt("", 0);

        if (writeData(mainGUI.grp_tuner, txCommand, txData, 1).length == 13) {
            invSpectrumjComboBox.removeItemAt(0);
        } else {
            invSpectrumjComboBox.setSelectedIndex(0);
            programReceiverjButton.setEnabled(false);
            JOptionPane.showOptionDialog(this, "Couldn't set the \"Inverted Spectrum\" setting,\n"
                    + "try setting it again.", "Communication Error!",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.ERROR_MESSAGE, null, okButton,
                    okButton[0]);
            invSpectrumjComboBox.setEnabled(true);
            return;
        }
        // Re-enabled only on success; the failure branch above re-enables it after its dialog
        // instead.
        invSpectrumjComboBox.setEnabled(true);


        ////////////////////////////////////////////////////////////////////////
        // Check the sanity of the user given frequency inputs

        if (transpFreqjTextField.getText().length() == 0) {
            // The text fields are checked only after the three settings above have been written.
            // An empty or non-numeric field therefore still leaves the new LNB type, power and
            // spectrum in the receiver.
            mainGUI.setErrorMessage("No transponder frequency chosen.", 17);
            return;
        }

        if (symbFreqjTextField.getText().length() == 0) {
            mainGUI.setErrorMessage("No symbol frequency chosen.", 16);
            return;
        }

        try {
            // A non-integer entry is cleared so the user sees which field was rejected.
            chosenFreq = Integer.parseInt(transpFreqjTextField.getText());
        } catch (NumberFormatException e) {
            transpFreqjTextField.setText("");
            mainGUI.setErrorMessage("Faulty Transponder Frequency chosen.", 15);
            return;
        }


        try {
            chosenBaudrate = Integer.parseInt(symbFreqjTextField.getText());
        } catch (NumberFormatException e) {
            symbFreqjTextField.setText("");
            mainGUI.setErrorMessage("Faulty Symbol Frequency chosen.", 12);
            return;
        }


        // The frequency is accepted if it falls within 950 to 2150 above either universal LO. For
        // example, 11278 - 9750 = 1528 passes. 12692 fails against 9750 (2942) but passes against
        // 10600 (2092), so the accepted input is 10700 to 12750.
        if (chosenLNBType == "Universal") {
            if (!((950 <= (chosenFreq - 9750) && (chosenFreq - 9750) <= 2150)
                    || ((950 <= (chosenFreq - 10600) && (chosenFreq - 10600) <= 2150)))) {
                transpFreqjTextField.setText("");
                mainGUI.setErrorMessage("Transponder frequency is out of range.", 14);
                return;
            }
        } else if (chosenLNBType == "Fixed") {
            // Uses the same window against the fixed LO. LO 10600 accepts 11550 to 12750, and LO 0
            // accepts 950 to 2150.
            if (!(950 <= (chosenFreq - Integer.parseInt(chosenLNBLO)) && (chosenFreq - Integer.parseInt(chosenLNBLO)) <= 2150)) {
                transpFreqjTextField.setText("");
                mainGUI.setErrorMessage("Transponder frequency is out of range.", 13);
                return;
            }
        } else {
            mainGUI.setErrorMessage("Weird error occured (3), try programming the Receiver again.", 10);
            return;
        }

        // The symbol rate must lie within 1000 to 50000 inclusive; anything else clears the field.
        if (!(1000 <= chosenBaudrate && chosenBaudrate <= 50000)) {
            symbFreqjTextField.setText("");
            mainGUI.setErrorMessage("Symbol frequency is out of range.", 11);
            return;

        }


        ////////////////////////////////////////////////////////////////////////
        // Write the satellite delivery system descriptor
        writeSatelliteDeliverySystemDescriptor(chosenFreq, chosenBaudrate);

        ////////////////////////////////////////////////////////////////////////
        // Wait until the tuner has locked or the tries have run out
        int timeout = 10;

        // Polls command 24 up to 10 times with 200 ms sleeps, about two seconds in total, and
        // stops at the first locked reply.
        if (mainGUI.enableQAMModulator == true) {
            int i;
            for (i = 0; i < timeout; i++) {
                logger.finer("cmd_lock");
                // A locked reply is 13 bytes long with a non-zero byte 8, the same test
                // getSettings uses for its lock message.
                rxData = readData(mainGUI.grp_tuner, mainGUI.cmd_lock);
                if (rxData.length == 13) {
                    if (rxData[8] != 0) {
                        break;
                    }
                }

                try {
                    // An interrupt is ignored, and polling simply continues with the next try.
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                }
            }

            // This is called whether or not lock was reached, before the timeout check.
            mainGUI.qamModulator.showOutputBaudRate();

            // i equals timeout only if the loop never broke, meaning no poll reported lock.
            if (i == timeout) {
                mainGUI.setErrorMessage("Receiver couldn't lock, check signal and Receiver settings.", 10);
                return;
            }

        } else {
            // Without the QAM modulator, reprogram the decoder and demux, then reload the decoder settings
            writeData(mainGUI.grp_table, mainGUI.cmd_service, new byte[]{0, 0}, 2);

            // The replies to these three writes are not checked. decoder.getSettings then receives
            // the same value of 10 that the lock loop would have used.
            writeData(mainGUI.grp_subtitle, mainGUI.cmd_language, new byte[]{120, 120, 120},
                    3);
            writeData(mainGUI.grp_audio, mainGUI.cmd_language, new byte[]{120, 120, 120},
                    3);

            decoder.getSettings(timeout);
            return;
        }

    }

    /**
     * Enables the inputs after getSettings. Its version test is the exact complement of the one in
     * disableGUI, so the inverted spectrum widgets are added back exactly when disableGUI keeps
     * them.
     */
    private void enableGUI() {

        // Only the low 16 bits of hardwareVersion take part in the comparison.
        if (((mainGUI.hardwareVersion & 0xFFFF) >= 0x110) || (mainGUI.firmwareVersion >= 0x1220)) {
            // Container.add first removes a component from its current parent, so calling this
            // repeatedly repositions the label and combo rather than duplicating them.
            addInvSpectrum();
            invSpectrumjComboBox.setEnabled(true);
        }

        lnbLOTypejComboBox.setEnabled(true);
        lnbLOjComboBox.setEnabled(true);
        lnbPowerjComboBox.setEnabled(true);
        transpFreqjTextField.setEnabled(true);
        symbFreqjTextField.setEnabled(true);

        // The button comes on only when getSettings left a real LO item selected. The power combo
        // is not checked here.
        if (!((String) lnbLOjComboBox.getSelectedItem()).equals("")) {
            programReceiverjButton.setEnabled(true);
        }



        // The meters are reset to their idle state.
        ebnojLabel.setText("0");
        ebnojProgressBar.setValue(0);

        inputLevelValuejLabel.setText("N/A");
        // -100 is below the bar's minimum of -74, and the range model clamps it to -74, which
        // shows an empty bar.
        inputLeveljProgressBar.setValue(-100);

    }

    /**
     * Disables and clears every input. getSettings calls it first so that its combo rebuilding
     * happens with all handlers short-circuited.
     */
    public void disableGUI() {
        // When both hardware and firmware are older than the thresholds, the spectrum widgets are
        // taken off the panel. Otherwise the combo is disabled and shows the blank, inserted only
        // if it is not already first.
        if (((mainGUI.hardwareVersion & 0xFFFF) < 0x110) && (mainGUI.firmwareVersion < 0x1220)) {
            removeInvSpectrum();
        } else {
            invSpectrumjComboBox.setEnabled(false);
            if ((String) invSpectrumjComboBox.getItemAt(0) != "") {
                invSpectrumjComboBox.insertItemAt("", 0);
            }
        }

        lnbLOTypejComboBox.setEnabled(false);
        lnbLOjComboBox.setEnabled(false);
        lnbPowerjComboBox.setEnabled(false);
        transpFreqjTextField.setEnabled(false);
        // The text fields are cleared so that values from an earlier session cannot survive a
        // failed read in getSettings.
        transpFreqjTextField.setText("");
        symbFreqjTextField.setEnabled(false);
        symbFreqjTextField.setText("");
        programReceiverjButton.setEnabled(false);

        ebnojLabel.setText("0");
        ebnojProgressBar.setValue(0);

        inputLevelValuejLabel.setText("N/A");
        inputLeveljProgressBar.setValue(-100);

    }

    /**
     * Reads the receiver state in order: LNB type (19), polarization from the descriptor (23),
     * power (21), inverted spectrum (22) when supported, frequencies (23 again) and lock (24).
     * Each failed part shows its own dialog and a blank selection, and the remaining parts are
     * still read.
     */
    public void getSettings() {
        byte[] rxData;
        byte txCommand;
        boolean failed = false;
        Object[] okButton = {"OK"};

        // Every combo is disabled from here on, so the item changes and selections below never run
        // the handlers.
        disableGUI();

        ////////////////////////////////////////////////////////////////////////
        // Get and set the LNB setting
        lnbLOTypejComboBox.removeAllItems();
        // The type combo is rebuilt without a blank; Universal is at index 0 and Fixed at 1, which
        // the setSelectedIndex calls below rely on.
        lnbLOTypejComboBox.addItem("Universal");
        lnbLOTypejComboBox.addItem("Fixed");

        lnbLOjComboBox.removeAllItems();


        txCommand = mainGUI.cmd_lnb_type;
        rxData = readData(mainGUI.grp_tuner, txCommand);
        // A 13-byte reply with byte 8 equal to 1 means universal. A 17-byte reply with byte 8
        // equal to 2 means fixed, matching the 1- and 5-byte payloads the program handler writes.
        if (rxData.length == 13 && rxData[8] == 1) {
            lnbLOTypejComboBox.setSelectedIndex(0);
            lnbLOjLabel.setText("Horizontal/Vertical: ");
            lnbLOjComboBox.addItem("Horizontal");
            lnbLOjComboBox.addItem("Vertical");

            txCommand = mainGUI.cmd_delivery;
            // The polarization comes from the stored descriptor. Command 23 returns 25 bytes with
            // the 13 descriptor bytes from index 8, so rxData[16] is the byte written at
            // txData[8]. Masked with 0x60, the values 0x01 and 0x21 written there read back as
            // 0x00 (Horizontal) and 0x20 (Vertical).
            rxData = readData(mainGUI.grp_tuner, txCommand);
            if (rxData.length == 25) {
                if ((rxData[16] & 0x60) == (byte) 0x00) {
                    lnbLOjComboBox.setSelectedIndex(0);
                } else if ((rxData[16] & 0x60) == (byte) 0x20) {
                    lnbLOjComboBox.setSelectedIndex(1);
                } else {
                    failed = true;
                }
            } else {
                failed = true;
            }
        } else if (rxData.length == 17 && rxData[8] == 2) {
            lnbLOTypejComboBox.setSelectedIndex(1);
            lnbLOjLabel.setText("LO Frequency: ");
            lnbLOjComboBox.addItem("0");
            lnbLOjComboBox.addItem("5150");
            lnbLOjComboBox.addItem("9750");
            lnbLOjComboBox.addItem("10000");
            lnbLOjComboBox.addItem("10050");
            lnbLOjComboBox.addItem("10600");
            lnbLOjComboBox.addItem("10750");
            lnbLOjComboBox.addItem("11250");

            // The LO is in bytes 9 to 12 as BCD of MHz times 100. For example, 00 97 50 00 gives
            // "00975000", that is 975000, and dividing by 100 gives 9750. This relies on
            // mainGUI.toHex giving two digits per byte.
            int currentLNB = (packedBCDToInt(rxData, 4, 9) / 100);

            int i;
            // A linear search for the matching item; it ends at getItemCount when no listed LO
            // matches.
            for (i = 0; i < lnbLOjComboBox.getItemCount() && Integer.parseInt(lnbLOjComboBox.getItemAt(i).toString()) != currentLNB; i++) {
            }

            if (i != lnbLOjComboBox.getItemCount()) {
                lnbLOjComboBox.setSelectedIndex(i);

            } else {
                failed = true;
            }
        } else {
            failed = true;
        }

        if (failed) {
            // On failure the type shows the blank and the LO combo holds only a blank, so
            // enableGUI leaves the button off.
            lnbLOTypejComboBox.insertItemAt("", 0);
            lnbLOTypejComboBox.setSelectedIndex(0);
            lnbLOjComboBox.removeAllItems();
            lnbLOjComboBox.addItem("");

            JOptionPane.showOptionDialog(this, "Couldn't read the LNB settings,\n"
                    + "try setting it manually.", "Communication Error!",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.ERROR_MESSAGE, null, okButton,
                    okButton[0]);
        }



        ////////////////////////////////////////////////////////////////////////
        // Get and set the LNB power setting
        lnbPowerjComboBox.removeAllItems();
        // Rebuilt with Auto at index 0, so the reply pairs map to indices 0 to 5 in the same order
        // the program handler encodes them.
        lnbPowerjComboBox.addItem("Auto");
        lnbPowerjComboBox.addItem("OFF");
        lnbPowerjComboBox.addItem("13V/DC");
        lnbPowerjComboBox.addItem("13V/22kHz");
        lnbPowerjComboBox.addItem("18V/DC");
        lnbPowerjComboBox.addItem("18V/22kHz");

        failed = false;

        txCommand = mainGUI.cmd_lnb_power;
        rxData = readData(mainGUI.grp_tuner, txCommand);
        if (rxData.length == 14) {
            if (rxData[8] == 0x00 && rxData[9] == 0x00) {
                lnbPowerjComboBox.setSelectedIndex(0);
            } else if (rxData[8] == 0x01 && rxData[9] == 0x01) {
                lnbPowerjComboBox.setSelectedIndex(1);
            } else if (rxData[8] == 0x02 && rxData[9] == 0x01) {
                lnbPowerjComboBox.setSelectedIndex(2);
            } else if (rxData[8] == 0x02 && rxData[9] == 0x02) {
                lnbPowerjComboBox.setSelectedIndex(3);
            } else if (rxData[8] == 0x03 && rxData[9] == 0x01) {
                lnbPowerjComboBox.setSelectedIndex(4);
            } else if (rxData[8] == 0x03 && rxData[9] == 0x02) {
                lnbPowerjComboBox.setSelectedIndex(5);
            } else {
                failed = true;
            }

            // A fixed LNB never offers Auto, so Auto is removed after the selection is made.
            // Removing an unselected item keeps the selection, so a reply of 13V/DC stays selected
            // at its new index 1. A reply of 0, 0 (Auto) is treated as unreadable.
            if ((String) lnbLOTypejComboBox.getSelectedItem() == "Fixed") {
                lnbPowerjComboBox.removeItemAt(0);
                if (rxData[8] == 0x00 && rxData[9] == 0x00) {
                    failed = true;
                }
            }
        } else {
            failed = true;
        }

        if (failed) {
            // Any unreadable power reply ends with the blank inserted and selected.
            lnbPowerjComboBox.insertItemAt("", 0);
            lnbPowerjComboBox.setSelectedIndex(0);
            JOptionPane.showOptionDialog(this, "Couldn't read the \"LNB Power\" setting,\n"
                    + "try setting it manually.", "Communication Error!",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.ERROR_MESSAGE, null, okButton,
                    okButton[0]);
        }


        ////////////////////////////////////////////////////////////////////////
        // Get and set the inverted spectrum setting, if the firmware/hardware is LATE enough
        if (((mainGUI.hardwareVersion & 0xFFFF) >= 0x110) || (mainGUI.firmwareVersion >= 0x1220)) {
            // On older hardware and firmware the combo is left untouched here, since disableGUI
            // has already taken it off the panel.
            invSpectrumjComboBox.removeAllItems();
            invSpectrumjComboBox.addItem("Auto");
            invSpectrumjComboBox.addItem("Normal");
            invSpectrumjComboBox.addItem("Inverted");

            txCommand = mainGUI.cmd_convention;
            rxData = readData(mainGUI.grp_tuner, txCommand);
            // A 12-byte reply carries no data byte and is shown as Auto. A 13-byte reply with a
            // value of 0 to 2 is used directly as the index; anything else falls back to the
            // blank.
            if (rxData.length == 12) {
                invSpectrumjComboBox.setSelectedIndex(0);
            } else if (rxData.length == 13 && rxData[8] >= 0 && rxData[8] < 3) {
                invSpectrumjComboBox.setSelectedIndex(rxData[8]);
            } else {
                invSpectrumjComboBox.insertItemAt("", 0);
                invSpectrumjComboBox.setSelectedIndex(0);
                JOptionPane.showOptionDialog(this, "Couldn't read the \"Inverted Spectrum\" setting,\n"
                        + "try setting it manually.", "Communication Error!",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.ERROR_MESSAGE, null, okButton,
                        okButton[0]);
            }
        }

        ////////////////////////////////////////////////////////////////////////
        // Get and set transponder frequency and symb frequency
        txCommand = mainGUI.cmd_delivery;
        rxData = readData(mainGUI.grp_tuner, txCommand);
        if (rxData.length == 25) {

            // The transponder frequency is descriptor bytes 2 to 5, at reply bytes 10 to 13. For
            // example, 01 12 78 00 gives "01127800", that is 1127800, and dividing by 100 gives
            // 11278.
            transpFreqjTextField.setText(Integer.toString(packedBCDToInt(rxData, 4, 10) / 100));
            // Clear the low nibble of the last symbol rate byte before decoding it
            rxData[20] = (byte) (rxData[20] & (byte) (0xF0));
            // The symbol rate was written as kBaud times 10 in seven digits plus a zero nibble.
            // For example, 02 45 00 00 gives "02450000", that is 2450000, and dividing by 100
            // gives 24500.
            symbFreqjTextField.setText(Integer.toString(packedBCDToInt(rxData, 4, 17) / 100));
        } else {
            JOptionPane.showOptionDialog(this, "Couldn't read the \"Transponder Frequency\" and the \n"
                    + "\"Symbol Frequency\" setting,\ntry setting it manually.",
                    "Communication Error!", JOptionPane.YES_NO_OPTION,
                    JOptionPane.ERROR_MESSAGE, null,
                    okButton, okButton[0]);
        }


        // Check whether the receiver is locked or not
        txCommand = mainGUI.cmd_lock;
        rxData = readData(mainGUI.grp_tuner, txCommand);
        // The || keeps byte 8 from being read unless the reply is 13 bytes long. A short reply or
        // a zero byte counts as not locked.
        if (rxData.length != 13 || rxData[8] == 0) {
            mainGUI.setErrorMessage("Receiver isn't locked. Check signal and Receiver settings.", 11);
        } else {
            mainGUI.setErrorMessage("", 10);
        }

        // Enabling comes last, so the user can act only once every read above has finished.
        enableGUI();
    }

    /**
     * Writes the satellite delivery system descriptor to the receiver
     *
     */
    private void writeSatelliteDeliverySystemDescriptor(int chosenFreq, int chosenBaudrate) {
        // The descriptor is 13 bytes: the tag, the length 11 of what follows, then 11 payload
        // bytes.
        byte[] txData = new byte[13];


        // The frequency in MHz times 100 is padded to eight BCD digits. 11278 gives 1127800 with
        // offset 8 - (5 + 2) = 1, so "01127800" becomes 01 12 78 00. A four-digit 1200 gives
        // offset 2 and "00120000".
        byte[] frequency = intToPackedBCD(chosenFreq * 100, 4, (8 - (Integer.toString(chosenFreq).length() + 2)));
        // The symbol rate times 10 is padded to seven digits, then intToPackedBCD adds a trailing
        // zero nibble. 24500 gives 245000 with offset 7 - (5 + 1) = 1, so "0245000" becomes
        // "02450000", that is 02 45 00 00.
        byte[] symbol_rate = intToPackedBCD(chosenBaudrate * 10, 4, (7 - (Integer.toString(chosenBaudrate).length() + 1)));

        // Write the delivery system descriptor: descriptor tag
        txData[0] = (byte) 0x43;

        // Put the length of the rest of the descriptor
        txData[1] = (byte) 11;

        // Fill in the frequency
        txData[2] = frequency[0];
        txData[3] = frequency[1];
        txData[4] = frequency[2];
        txData[5] = frequency[3];

        // Bytes 6 and 7 are left zero
        txData[6] = 0;
        txData[7] = 0;

        // Vertical polarization sets bit 5
        if (chosenLNBLO == "Vertical") {
            // chosenLNBLO equals "Vertical" only for a universal LNB. A fixed LNB stores an LO
            // number there, so it always gets 0x01.
            txData[8] = (byte) 0x21;
        } else {
            txData[8] = (byte) 0x01;
        }

        // Fill in the symbol rate
        txData[9] = symbol_rate[0];
        txData[10] = symbol_rate[1];
        txData[11] = symbol_rate[2];
        // Only the high nibble of the last symbol rate byte is kept; the low nibble is sent as
        // zero.
        txData[12] = (byte) (symbol_rate[3] & (byte) 0xF0);

        // Write the delivery system descriptor command
        byte txCommand = mainGUI.cmd_delivery;
        // 0x17 is command 23, the same command getSettings uses to read this descriptor back.
        writeData(mainGUI.grp_tuner, txCommand, txData, 13);
    }

    ///////////////////////////////// add an inverted spectrum item to the GUI's tuner setup
    private void addInvSpectrum() {
        // Reusing one constraints object for both adds works because GridBagLayout stores a copy.
        // The combo is anchored EAST here, unlike WEST in initComponents.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 0, 0, 0);
        lnbSetupjPanel.add(invSpectrumjLabel, gridBagConstraints);

        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(5, 0, 0, 0);
        lnbSetupjPanel.add(invSpectrumjComboBox, gridBagConstraints);
    }
    /////////////////////////////////remove the inverted spectrum item from the GUI

    private void removeInvSpectrum() {
        try {
            // Removing a component that is not a child of the panel has no effect, so repeated
            // calls from disableGUI change nothing after the first.
            lnbSetupjPanel.remove(invSpectrumjLabel);
            lnbSetupjPanel.remove(invSpectrumjComboBox);
        } catch (NullPointerException npe) {
        }
    }

    /**
     * Converts a big integer to Packed BCD form number
     *
     * @param indata integer to be converted
     * @param outputDataLength desired size of the output data
     * @param offset the amount of zeroes it puts in the beginning of the outdata
     * @return the packed BCD bytes
     */
    private byte[] intToPackedBCD(int indata, int outputDataLength, int offset) {
        // Pads the decimal text of indata with offset leading zeros and with one trailing zero if
        // the length is odd, then packs two digits per byte. indata must be non-negative, and the
        // padded text must fit in 2 * outputDataLength digits. Shorter text leaves the trailing
        // bytes zero.
        byte[] outdata = new byte[outputDataLength];

        String indata_string = Integer.toString(indata);

        for (int i = 0; i < offset; i++) {
            indata_string = "0".concat(indata_string);
        }

        // An odd digit count gets a trailing zero nibble, so the last byte is always complete.
        if (indata_string.length() % 2 == 1) {
            indata_string = indata_string.concat("0");
        }

        for (int i = 0, j = 0; i < indata_string.length(); i += 2, j++) {
            // The first digit of each pair goes in the high nibble. For example, "97" becomes
            // 0x97.
            outdata[j] = (byte) ((byte) (Byte.valueOf(String.valueOf(indata_string.charAt(i))) << 4) | Byte.valueOf(String.valueOf(indata_string.charAt(i + 1))));
        }

        return outdata;
    }

    /**
     * Converts Packed BCD form number to an integer
     *
     * @param indata big array to be translated to integer
     * @param inputDataLength how many bytes the output data is
     * @param offset where in the big array the process is started
     * @return int
     */
    private int packedBCDToInt(byte[] indata, int inputDataLength, int offset) {
        // Joins the toHex text of inputDataLength bytes starting at offset and parses it as a
        // decimal number. Text that does not parse gives 0, the same value a real zero reading
        // gives.
        String outdata_string = "";
        int outdata = 0;

        for (int i = 1; i <= inputDataLength; i++) {
            outdata_string = outdata_string.concat(mainGUI.toHex(indata[offset + (i - 1)]));
        }

        try {
            outdata = Integer.parseInt(outdata_string);
        } catch (NumberFormatException nfe) {
            outdata = 0;
        }

        return outdata;
    }

    /**
     * Simple write data function, reduces function call typing
     *
     */
    private byte[] writeData(byte group, byte command, byte[] data, int bytesToWrite) {
        // Returns the raw reply from mainGUI.send_data. Callers judge success only by its length.
        return mainGUI.send_data(group, command, data, bytesToWrite);
    }

    /**
     * Simple read data function, reduces function call typing
     *
     */
    private byte[] readData(byte group, byte command) {

        // Reads send an empty payload; the reply's length and layout depend on the command.
        byte[] temp = new byte[0];
        return mainGUI.send_data(group, command, temp, 0);
    }

    /**
     * Fills the form for test run mainGUI.test_i and presses the program button; test_i must be 0
     * to 4 to index these arrays.
     */
    public void test() {
        // LNB LO selections (Horizontal/Vertical) per test run
        int[] lnbLOIndexes = {0x00, 0x01, 0x01, 0x00, 0x01};

        // Program the transponder & symbol frequencies
        String[] transponderFrequencies = {"11278", "10818", "11823", "12692", "11747"};
        // The three arrays run in parallel per test run: polarization index, transponder MHz and
        // symbol kBaud. Each frequency falls within the universal range checked by the program
        // handler.
        String[] symbolRates = {"24500", "22000", "27500", "22000", "27500"};

        //remove the empty item
        if ((String) lnbLOTypejComboBox.getItemAt(0) == "") {
            // Selecting Universal next runs the type handler, which refills the LO combo with a
            // blank plus Horizontal and Vertical and puts Auto first in the power combo.
            lnbLOTypejComboBox.removeItemAt(0);
        }

        // Choose Universal
        lnbLOTypejComboBox.setSelectedIndex(0);

        // Remove the empty item without triggering the selection handler
        if ((String) lnbLOjComboBox.getItemAt(0) == "") {
            lnbLOjComboBox.setEnabled(false);
            lnbLOjComboBox.removeItemAt(0);
            lnbLOjComboBox.setEnabled(true);
        }


        // Program with the loop index given in the lnbLO array
        lnbLOjComboBox.setSelectedIndex(lnbLOIndexes[mainGUI.test_i]);

        // Remove the empty item
        if ((String) lnbPowerjComboBox.getItemAt(0) == "") {
            lnbPowerjComboBox.removeItemAt(0);
        }

        // Index 0 is Auto here, because the Universal branch of the type handler put it there.
        lnbPowerjComboBox.setSelectedIndex(0);

        transpFreqjTextField.setText(transponderFrequencies[mainGUI.test_i]);
        // doClick below runs the program handler only if the LO and power handlers have left the
        // button enabled.
        symbFreqjTextField.setText(symbolRates[mainGUI.test_i]);

        // Program the receiver
        programReceiverjButton.doClick();

    }
}
