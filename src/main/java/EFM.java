/*
 * Builds a fixed-size Swing panel of tuner, modulator, amplifier, video and attenuator controls
 * and keeps it in step with a device reached through mainGUI.send_data. getSettings reads each
 * setting with readData, fills the controls, and enables only those whose reply came back at the
 * expected length. Every user change goes out through writeData, and on/off and frequency changes
 * are followed by a fresh getSettings. Combo boxes share one convention: a blank "" entry at index
 * 0 marks an unknown or pending value, so while it is present a list index is one higher than the
 * value it stands for.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

// GUI to operate the EFM
public class EFM extends JPanel {
    /**
     * The 32 entries run from 0 down to -31 in steps of one, so a list index equals the
     * attenuation step; for example index 5 is "-5". getSettings selects by device byte and the
     * handler writes the index back.
     */
    private String[] outputLevelChoices = {"0", "-1", "-2", "-3", "-4", "-5", "-6", "-7",
            "-8", "-9", "-10", "-11", "-12", "-13", "-14",
            "-15", "-16", "-17", "-18", "-19", "-20", "-21",
            "-22", "-23", "-24", "-25", "-26", "-27", "-28",
            "-29", "-30", "-31"};
    /**
     * Order matters: index i lines up with the i-th device code in the switch tables of
     * getSettings and videoModejComboBoxActionPerformed, so 0 pairs with code 0, 1 with 64, and 2
     * to 8 with 113 to 119.
     */
    private String[] videoModeChoices = {"Disabled", "Black", "P1", "P2", "P3", "P4", "P5", "P6", "P7"};
    /**
     * The byte sent for an entry is its index plus one, so "-6" goes out as 1 and "0" as 4.
     * getSettings maps bytes 1 to 4, and a second set of byte values, back to these indices.
     */
    private String[] outputAttChoices = {"-6", "-4", "-3", "0"};
    /**
     * Device byte equals list index: 0 selects "-9" and 1 selects "0".
     */
    private String[] sensitivityChoices = {"-9", "0"};
    /**
     * Device byte equals list index: 0 is "Disabled", 1 is "50" and 2 is "75". The unit label
     * beside the box reads µs.
     */
    private String[] preEmphChoices = {"Disabled", "50", "75"};
    /**
     * Shared by both mono/stereo boxes. The device byte is the index, 0 for Mono and 1 for Stereo.
     */
    private String[] monoStereo = {"Mono", "Stereo"};

    /**
     * Every read and write in this class goes through mainGUI.send_data, so this must be set
     * before any handler or getSettings runs.
     */
    JFrame mainGUI;

    /**
     * Builds all components before storing mainGUI. No device traffic happens here, so the panel
     * shows its default selections until getSettings is called.
     */
    public EFM(JFrame mainGUI) {
        initComponents();
        String microSeconds = "\u00b5s";
        preEmphMsjLabel.setText(microSeconds);
        this.mainGUI = mainGUI;

    }

    /**
     * Refreshes every control from the device. disableGUI runs first, so each section starts
     * disabled on its blank entry and is re-enabled only when its reply is whole. Tuner
     * sub-settings are read only when the tuner reports on, and modulator sub-settings only when
     * the modulator reports on. The output level is always read. Replies are read from byte 8
     * onward, and their expected length tracks payload size: 1 byte gives 13, 2 gives 14, 4 gives
     * 16 and 8 gives 20.
     */
    public void getSettings() {
        Object[] okButton = {"OK"};
        disableGUI();

        byte[] data = readData(mainGUI.grp_tuner, mainGUI.cmd_frequency);

        // Bit 0 of byte 8 is the tuner's on flag; when it is set, bytes 9 to 11 hold the
        // frequency.
        if ((data[8] & 0x01) != 0) {
            tunerOnOffjCheckBox.setSelected(true);
            tunerOnOffjCheckBox.setText("ON");
            tunerFreqjTextField.setEnabled(true);
            tunerProgFreqjButton.setEnabled(true);
            // Bytes 9, 10 and 11 form a big-endian 24-bit value in kHz, and the 0xFF masks stop
            // sign extension of bytes above 127. Example: 0x01, 0x80, 0xC4 give 65536 + 32768 +
            // 196 = 98500, which divided by 1000 shows as "98.5".
            int freq = (data[9] & 0xFF) << 16 | ((data[10] & 0xFF) << 8) + (data[11] & 0xFF);
            // Format to xxx.xxx MHz
            tunerFreqjTextField.setText(String.valueOf((float) freq / 1000));

            // The tuner's mono/stereo value comes in its own reply. If that reply is not 13 bytes,
            // the box stays disabled on the blank entry that disableGUI put there.
            data = readData(mainGUI.grp_tuner, mainGUI.cmd_mode);
            if (data.length == 13) {
                // Remove empty field.
                if (tunMonoStereojComboBox.getItemAt(0) == "")
                    this.tunMonoStereojComboBox.removeItemAt(0);
                // Enabled only after the blank entry is removed, because with it present every
                // index would be one too high for the device byte.
                tunMonoStereojComboBox.setEnabled(true);
                try {
                    // The device byte is used directly as the list index: 0 for Mono, 1 for
                    // Stereo.
                    tunMonoStereojComboBox.setSelectedIndex(data[8]);
                } catch (IllegalArgumentException iae) {
                    // Re-inserting the blank entry and selecting it shows the value as unknown.
                    tunMonoStereojComboBox.insertItemAt("", 0);
                    tunMonoStereojComboBox.setSelectedIndex(0);
                }
            }

        } else {
            // Tuner off: the frequency field is cleared and locked, and mono/stereo goes back to
            // the blank entry so no stale value stays on screen.
            tunerOnOffjCheckBox.setSelected(false);
            tunerOnOffjCheckBox.setText("OFF");
            tunerFreqjTextField.setEnabled(false);
            tunerFreqjTextField.setText("");
            tunerProgFreqjButton.setEnabled(false);
            if (tunMonoStereojComboBox.getItemAt(0) != "")
                tunMonoStereojComboBox.insertItemAt("", 0);
            tunMonoStereojComboBox.setSelectedIndex(0);
            tunMonoStereojComboBox.setEnabled(false);
        }

        // The whole video block sits in one try, so any exception here is only printed and the
        // rest of the refresh still runs.
        try {
            data = readData(mainGUI.grp_video, mainGUI.cmd_mode);
            if (data.length == 13) {
                // The blank entry is removed so device codes map onto indices 0 to 8 of
                // videoModeChoices.
                if (videoModejComboBox.getItemAt(0).equals("")) {
                    videoModejComboBox.removeItemAt(0);
                }
                videoModejComboBox.setEnabled(true);
                // Each known code selects its matching index. Any other code re-inserts and
                // selects the blank entry, so an unrecognised mode shows blank rather than a wrong
                // choice.
                switch (data[8]) {
                    case 0:
                        videoModejComboBox.setSelectedIndex(0);
                        break;
                    case 64:
                        videoModejComboBox.setSelectedIndex(1);
                        break;
                    case 113:
                        videoModejComboBox.setSelectedIndex(2);
                        break;
                    case 114:
                        videoModejComboBox.setSelectedIndex(3);
                        break;
                    case 115:
                        videoModejComboBox.setSelectedIndex(4);
                        break;
                    case 116:
                        videoModejComboBox.setSelectedIndex(5);
                        break;
                    case 117:
                        videoModejComboBox.setSelectedIndex(6);
                        break;
                    case 118:
                        videoModejComboBox.setSelectedIndex(7);
                        break;
                    case 119:
                        videoModejComboBox.setSelectedIndex(8);
                        break;
                    default:
                        videoModejComboBox.insertItemAt("", 0);
                        videoModejComboBox.setSelectedIndex(0);
                        break;
                }
            } else if (videoModejComboBox.getItemAt(0) != "") {
                // Wrong-length reply: the blank entry is inserted only when absent, so it never
                // appears twice, and is then selected.
                videoModejComboBox.insertItemAt("", 0);
                videoModejComboBox.setSelectedIndex(0);
            } else {
                // The blank entry is already first, so selecting index 0 is enough.
                videoModejComboBox.setSelectedIndex(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Amplifier state is bit 0 of byte 8. This checkbox is never disabled by disableGUI, so it
        // always reflects the last read.
        data = readData(mainGUI.grp_modulator, mainGUI.cmd_power);
        if ((data[8] & 0x01) != 0) {
            ampOnOffjCheckBox.setSelected(true);
            ampOnOffjCheckBox.setText("ON");
        } else {
            ampOnOffjCheckBox.setSelected(false);
            ampOnOffjCheckBox.setText("OFF");
        }

        // The modulator counts as on whenever byte 8 is not zero. The same byte carries the
        // attenuation code decoded below, and bytes 9 to 11 carry the frequency.
        data = readData(mainGUI.grp_modulator, mainGUI.cmd_frequency);
        if (data[8] != 0) {
            modulatorOnOffjCheckBox.setSelected(true);
            modulatorOnOffjCheckBox.setText("ON");
            modulatorFreqjTextField.setEnabled(true);
            modulatorProgFreqjButton.setEnabled(true);
            // Same 24-bit kHz decoding as the tuner frequency.
            int freq = (data[9] & 0xFF) << 16 | ((data[10] & 0xFF) << 8) + (data[11] & 0xFF);
            // Format to xxx.xxx MHz
            modulatorFreqjTextField.setText(String.valueOf((float) freq / 1000));
            // Remove empty field.
            if ((String) outputAttjComboBox.getItemAt(0) == "")
                this.outputAttjComboBox.removeItemAt(0);
            // Two byte values are accepted per entry; for example, 2 or 64 selects index 1 ("-4").
            // The (byte) cast turns 192 into -64 so it can match a signed byte. Anything unmatched
            // falls to index 3 ("0"), so this box always ends on a real entry, never the blank
            // one.
            switch (data[8]) {
                case 1:
                case -128:
                    outputAttjComboBox.setSelectedIndex(0);
                    break;
                case 2:
                case 64:
                    outputAttjComboBox.setSelectedIndex(1);
                    break;
                case 3:
                case (byte) 192:
                    outputAttjComboBox.setSelectedIndex(2);
                    break;
                case 4:
                case 32:
                    outputAttjComboBox.setSelectedIndex(3);
                    break;
                default:
                    outputAttjComboBox.setSelectedIndex(3);
            }
            outputAttjComboBox.setEnabled(true);
            // A 20-byte reply carries an 8-byte name at bytes 8 to 15. Each byte becomes one char,
            // so padding spaces sent by RDSjButtonActionPerformed come back into the field.
            data = readData(mainGUI.grp_modulator, mainGUI.cmd_rds);
            if (data.length == 20) {
                byte[] name = new byte[8];
                String nameString = "";
                System.arraycopy(data, 8, name, 0, 8);
                RDSjTextField.setEnabled(true);
                RDSjButton.setEnabled(true);
                for (int i = 0; i < name.length; i++) {
                    nameString = nameString + (char) name[i];
                }
                RDSjTextField.setText(nameString);
            }
            // Sensitivity and pre-emphasis use group 4. If the device byte has no matching entry,
            // setSelectedIndex throws; the catch turns that into the blank entry.
            data = readData(mainGUI.grp_audio, mainGUI.cmd_level);
            if (data.length == 13) {
                // Remove empty field.
                if ((String) sensitivityjComboBox.getItemAt(0) == "")
                    this.sensitivityjComboBox.removeItemAt(0);
                this.sensitivityjComboBox.setEnabled(true);
                try {
                    sensitivityjComboBox.setSelectedIndex(data[8]);
                } catch (Exception e) {
                    sensitivityjComboBox.insertItemAt("", 0);
                    sensitivityjComboBox.setSelectedIndex(0);
                }
            }
            // Same pattern as sensitivity: byte 8 is used as the list index.
            data = readData(mainGUI.grp_audio, mainGUI.cmd_standard);
            if (data.length == 13) {
                // Remove empty field.
                if ((String) preEmphjComboBox.getItemAt(0) == "")
                    this.preEmphjComboBox.removeItemAt(0);
                this.preEmphjComboBox.setEnabled(true);
                try {
                    preEmphjComboBox.setSelectedIndex(data[8]);
                } catch (Exception e) {
                    preEmphjComboBox.insertItemAt("", 0);
                    preEmphjComboBox.setSelectedIndex(0);
                }
            }
            // Same pattern as the tuner's mono/stereo read, but for the modulator with group 13.
            data = readData(mainGUI.grp_modulator, mainGUI.cmd_mode);
            if (data.length == 13) {
                // Remove empty field.
                if (modMonoStereojComboBox.getItemAt(0) == "")
                    this.modMonoStereojComboBox.removeItemAt(0);
                modMonoStereojComboBox.setEnabled(true);
                try {
                    modMonoStereojComboBox.setSelectedIndex(data[8]);
                } catch (IllegalArgumentException iae) {
                    modMonoStereojComboBox.insertItemAt("", 0);
                    modMonoStereojComboBox.setSelectedIndex(0);
                }
            }

        } else {
            // Modulator off: disableModulator clears and locks every modulator sub-control.
            modulatorOnOffjCheckBox.setSelected(false);
            modulatorOnOffjCheckBox.setText("OFF");
            disableModulator();
        }

        try {
            // The blank entry is removed first so the device step maps straight onto indices 0 to
            // 31.
            if ((String) outputLeveljComboBox.getItemAt(0) == "")
                this.outputLeveljComboBox.removeItemAt(0);
            // Read whether or not the modulator is on, since this attenuator has its own panel
            // outside the modulator box.
            data = readData(mainGUI.grp_modulator, mainGUI.cmd_level);
            // Accepted only when the reply is 14 bytes and byte 8 is 0 to 31; the index then comes
            // from byte 9. Any other reply leaves the blank entry selected and tells the user.
            if (data.length == 14 && data[8] >= 0 && data[8] < 32) {
                outputLeveljComboBox.setSelectedIndex(data[9]);
            } else {
                // Read was incorrect, show empty field.
                outputLeveljComboBox.insertItemAt("", 0);
                outputLeveljComboBox.setSelectedIndex(0);
                JOptionPane.showOptionDialog(this,
                        "Couldn't read the \"Output attenuation\" setting,\ntry setting it manually.",
                        "Communication Error!",
                        JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
                        okButton, okButton[0]);
            }
            // Enabled even after a failed read, so the user can set the level by hand as the
            // dialog asks.
            outputLeveljComboBox.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The embedded lightSystemIO1 refreshes last, after all device controls here are done.
        lightSystemIO1.getSettings();

    }

    /**
     * Puts tuner, video and modulator controls into the unknown state: each combo gets the blank
     * entry, inserted only if absent, and is disabled. Handlers return early on an empty
     * selection, so selecting the blank entry here never writes anything. The amplifier checkbox
     * and output level box are left untouched.
     */
    public void disableGUI() {
        tunerFreqjTextField.setEnabled(false);
        tunerFreqjTextField.setText("");
        tunerProgFreqjButton.setEnabled(false);
        // Inserting the blank entry only when absent keeps repeated calls from stacking several
        // blank entries.
        if (this.tunMonoStereojComboBox.getItemAt(0) != "")
            this.tunMonoStereojComboBox.insertItemAt("", 0);
        tunMonoStereojComboBox.setSelectedIndex(0);
        tunMonoStereojComboBox.setEnabled(false);
        if (this.videoModejComboBox.getItemAt(0) != "")
            this.videoModejComboBox.insertItemAt("", 0);
        videoModejComboBox.setSelectedIndex(0);
        videoModejComboBox.setEnabled(false);
        disableModulator();
    }

    /**
     * Applies the same reset to the modulator's controls. It is called both from disableGUI and
     * when getSettings finds the modulator off. The RDS name is cleared as well, so no old name
     * lingers.
     */
    public void disableModulator() {
        modulatorFreqjTextField.setEnabled(false);
        modulatorFreqjTextField.setText("");
        modulatorProgFreqjButton.setEnabled(false);
        if (this.outputAttjComboBox.getItemAt(0) != "")
            this.outputAttjComboBox.insertItemAt("", 0);
        outputAttjComboBox.setSelectedIndex(0);
        outputAttjComboBox.setEnabled(false);
        if (this.sensitivityjComboBox.getItemAt(0) != "")
            this.sensitivityjComboBox.insertItemAt("", 0);
        sensitivityjComboBox.setSelectedIndex(0);
        sensitivityjComboBox.setEnabled(false);
        if (this.preEmphjComboBox.getItemAt(0) != "")
            this.preEmphjComboBox.insertItemAt("", 0);
        preEmphjComboBox.setSelectedIndex(0);
        preEmphjComboBox.setEnabled(false);
        if (this.modMonoStereojComboBox.getItemAt(0) != "")
            this.modMonoStereojComboBox.insertItemAt("", 0);
        modMonoStereojComboBox.setSelectedIndex(0);
        modMonoStereojComboBox.setEnabled(false);
        RDSjTextField.setText("");
        RDSjTextField.setEnabled(false);
        RDSjButton.setEnabled(false);
    }

    /**
     * Creates and lays out every component. Each combo is filled before its listener is attached.
     * The first addItem on an empty box selects that item, and with no listener yet that selection
     * cannot trigger a write while mainGUI is still unset.
     */
    private void initComponents() {
        modulatorjPanel = new JPanel();
        modulatorOnOffjCheckBox = new JCheckBox();
        modulatorSettingsjPanel = new JPanel();
        modOutputLeveljPanel = new JPanel();
        modAttenuationjLabel = new JLabel();
        outputAttjComboBox = new JComboBox<>();
        modDbjLabel = new JLabel();
        sensitivityjPanel = new JPanel();
        sensitivityjLabel = new JLabel();
        sensitivityjComboBox = new JComboBox<>();
        sensitivityDbjLabel = new JLabel();
        preEmphjPanel = new JPanel();
        preEmphjLabel = new JLabel();
        preEmphjComboBox = new JComboBox<>();
        preEmphMsjLabel = new JLabel();
        modulatorFreqjPanel = new JPanel();
        modFreqjLabel = new JLabel();
        modulatorFreqjTextField = new JTextField();
        modMHzjLabel = new JLabel();
        modulatorProgFreqjButton = new JButton();
        RDSjPanel = new JPanel();
        RDSjTextField = new JTextField();
        RDSjButton = new JButton();
        monoStereojPanel = new JPanel();
        modMonoStereojLabel = new JLabel();
        modMonoStereojComboBox = new JComboBox<>();
        bottomRowjPanel = new JPanel();
        lightSystemIO1 = new LightSystemIO();
        outputAttenuatorjPanel = new JPanel();
        outputAttenuationjLabel = new JLabel();
        outputLeveljComboBox = new JComboBox<>();
        outputAttdBjLabel = new JLabel();
        leftColumnjPanel = new JPanel();
        videojPanel = new JPanel();
        videoModejLabel = new JLabel();
        videoModejComboBox = new JComboBox<>();
        tunerjPanel = new JPanel();
        tunerOnOffjCheckBox = new JCheckBox();
        tunerFrequencyjPanel = new JPanel();
        tunerFreqjLabel = new JLabel();
        tunerFreqjTextField = new JTextField();
        tunerMHzjLabel = new JLabel();
        tunerProgFreqjButton = new JButton();
        tunerMonoStereojPanel = new JPanel();
        tunMonoStereojLabel = new JLabel();
        tunMonoStereojComboBox = new JComboBox<>();
        amplifierjPanel = new JPanel();
        ampOnOffjCheckBox = new JCheckBox();

        // Minimum, maximum and preferred sizes are all 550x350, which pins the panel to one size;
        // the sub-panels below are pinned the same way.
        setLayout(new GridBagLayout());

        setMaximumSize(new Dimension(550, 350));
        setMinimumSize(new Dimension(550, 350));
        setPreferredSize(new Dimension(550, 350));
        modulatorjPanel.setLayout(new GridBagLayout());

        // Font style 1 is bold and 0 is plain. The two zeros before the font keep the default
        // title justification and position.
        modulatorjPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(100, 100, 100)), "FM Modulator", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 1, 14), new Color(1, 1, 1)));
        modulatorjPanel.setMaximumSize(new Dimension(360, 260));
        modulatorjPanel.setMinimumSize(new Dimension(360, 260));
        modulatorjPanel.setPreferredSize(new Dimension(360, 260));
        modulatorOnOffjCheckBox.setText("OFF");
        modulatorOnOffjCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        modulatorOnOffjCheckBox.setMargin(new Insets(0, 0, 0, 0));
        modulatorOnOffjCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                modulatorOnOffjCheckBoxActionPerformed(evt);
            }
        });

        // Row 0, column 0 of the modulator panel holds its on/off checkbox; modulatorSettingsjPanel
        // goes below it.
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.insets = new Insets(0, 10, 5, 0);
        modulatorjPanel.add(modulatorOnOffjCheckBox, gridBagConstraints1);

        modulatorSettingsjPanel.setLayout(new GridBagLayout());

        modOutputLeveljPanel.setLayout(new GridBagLayout());

        modOutputLeveljPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(150, 150, 150)), "RF Output level", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 0, 12), new Color(1, 1, 1)));
        modOutputLeveljPanel.setMaximumSize(new Dimension(160, 75));
        modOutputLeveljPanel.setMinimumSize(new Dimension(160, 75));
        modOutputLeveljPanel.setPreferredSize(new Dimension(160, 75));
        modAttenuationjLabel.setText("Attenuation:");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.insets = new Insets(0, 0, 0, 10);
        modOutputLeveljPanel.add(modAttenuationjLabel, gridBagConstraints1);


        // Filled before the listener is attached, so the automatic selection of the first item
        // fires no handler.
        for (int i = 0; i < outputAttChoices.length; i++)
            outputAttjComboBox.addItem(outputAttChoices[i]);
        outputAttjComboBox.setMaximumSize(new Dimension(27, 22));
        outputAttjComboBox.setMinimumSize(new Dimension(27, 22));
        outputAttjComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                outputAttjComboBoxActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.insets = new Insets(0, 0, 0, 10);
        modOutputLeveljPanel.add(outputAttjComboBox, gridBagConstraints1);

        modDbjLabel.setText("dB");
        modOutputLeveljPanel.add(modDbjLabel, new GridBagConstraints());

        // modulatorSettingsjPanel grid: RDS at (0,0), RF output level at (1,0), frequency at (0,1),
        // sensitivity at (1,1), and pre-emphasis at (0,3) across both columns.
        GridBagConstraints gridBagConstraints62 = new GridBagConstraints();
        gridBagConstraints62.gridx = 1;
        gridBagConstraints62.gridy = 0;
        modulatorSettingsjPanel.add(modOutputLeveljPanel, gridBagConstraints62);

        sensitivityjPanel.setLayout(new GridBagLayout());

        sensitivityjPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(150, 150, 150)), "Audio input sensitivity", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 0, 12), new Color(1, 1, 1)));
        sensitivityjPanel.setMaximumSize(new Dimension(160, 75));
        sensitivityjPanel.setMinimumSize(new Dimension(160, 75));
        sensitivityjPanel.setPreferredSize(new Dimension(160, 75));
        sensitivityjLabel.setText("Sensitivity:");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.insets = new Insets(0, 0, 0, 10);
        sensitivityjPanel.add(sensitivityjLabel, gridBagConstraints1);


        for (int i = 0; i < sensitivityChoices.length; i++)
            sensitivityjComboBox.addItem(sensitivityChoices[i]);
        sensitivityjComboBox.setMaximumSize(new Dimension(27, 22));
        sensitivityjComboBox.setMinimumSize(new Dimension(27, 22));
        sensitivityjComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                sensitivityjComboBoxActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.insets = new Insets(0, 0, 0, 10);
        sensitivityjPanel.add(sensitivityjComboBox, gridBagConstraints1);

        sensitivityDbjLabel.setText("dB");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 0;
        sensitivityjPanel.add(sensitivityDbjLabel, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        modulatorSettingsjPanel.add(sensitivityjPanel, gridBagConstraints1);

        preEmphjPanel.setLayout(new GridBagLayout());

        preEmphjPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(150, 150, 150)), "Pre-emphasis", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 0, 12), new Color(1, 1, 1)));
        preEmphjPanel.setMaximumSize(new Dimension(340, 55));
        preEmphjPanel.setMinimumSize(new Dimension(340, 55));
        preEmphjPanel.setPreferredSize(new Dimension(340, 55));
        preEmphjLabel.setText("Pre-emphasis:");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.insets = new Insets(0, 0, 0, 10);
        preEmphjPanel.add(preEmphjLabel, gridBagConstraints1);


        for (int i = 0; i < preEmphChoices.length; i++)
            preEmphjComboBox.addItem(preEmphChoices[i]);
        preEmphjComboBox.setMaximumSize(new Dimension(90, 20));
        preEmphjComboBox.setMinimumSize(new Dimension(90, 20));
        preEmphjComboBox.setPreferredSize(new Dimension(90, 20));
        preEmphjComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                preEmphjComboBoxActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.insets = new Insets(0, 0, 0, 10);
        preEmphjPanel.add(preEmphjComboBox, gridBagConstraints1);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 0;
        preEmphjPanel.add(preEmphMsjLabel, gridBagConstraints1);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        modulatorSettingsjPanel.add(preEmphjPanel, gridBagConstraints);

        modulatorFreqjPanel.setLayout(new GridBagLayout());

        modulatorFreqjPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(150, 150, 150)), "Frequency", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 0, 12), new Color(1, 1, 1)));
        modulatorFreqjPanel.setMaximumSize(new Dimension(175, 75));
        modulatorFreqjPanel.setMinimumSize(new Dimension(175, 75));
        modulatorFreqjPanel.setPreferredSize(new Dimension(175, 75));
        modFreqjLabel.setText("Frequency:");
        // Full constructor order: gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor,
        // fill, insets, ipadx, ipady.
        gridBagConstraints1 = new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 5), 0, 0);
        modulatorFreqjPanel.add(modFreqjLabel, gridBagConstraints1);

        modulatorFreqjTextField.setMaximumSize(new Dimension(45, 20));
        modulatorFreqjTextField.setMinimumSize(new Dimension(45, 20));
        modulatorFreqjTextField.setPreferredSize(new Dimension(45, 20));
        gridBagConstraints = new GridBagConstraints(1, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 5), 0, 0);
        modulatorFreqjPanel.add(modulatorFreqjTextField, gridBagConstraints);

        modMHzjLabel.setText("MHz");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        modulatorFreqjPanel.add(modMHzjLabel, gridBagConstraints);

        modulatorProgFreqjButton.setText("Program Frequency");
        modulatorProgFreqjButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                modulatorProgFreqjButtonActionPerformed(evt);
            }
        });

        // Spans three columns on row 1, so the button sits centred under the label, field and
        // unit.
        gridBagConstraints = new GridBagConstraints(0, 1, 3, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 0, 0, 0), 0, 0);
        modulatorFreqjPanel.add(modulatorProgFreqjButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        modulatorSettingsjPanel.add(modulatorFreqjPanel, gridBagConstraints);

        RDSjPanel.setLayout(new GridBagLayout());

        RDSjPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(150, 150, 150)), "RDS - Programme Service", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 0, 12), new Color(1, 1, 1)));
        RDSjPanel.setMaximumSize(new Dimension(175, 75));
        RDSjPanel.setMinimumSize(new Dimension(175, 75));
        RDSjPanel.setPreferredSize(new Dimension(175, 75));
        RDSjTextField.setMaximumSize(new Dimension(100, 20));
        RDSjTextField.setMinimumSize(new Dimension(100, 20));
        RDSjTextField.setPreferredSize(new Dimension(100, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        RDSjPanel.add(RDSjTextField, gridBagConstraints);

        RDSjButton.setText("Program RDS");
        RDSjButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                RDSjButtonActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(5, 0, 0, 0);
        RDSjPanel.add(RDSjButton, gridBagConstraints);

        gridBagConstraints62 = new GridBagConstraints();
        gridBagConstraints62.gridx = 0;
        gridBagConstraints62.gridy = 0;
        modulatorSettingsjPanel.add(RDSjPanel, gridBagConstraints62);

        // modulatorSettingsjPanel spans two columns and three rows below the on/off checkbox; the
        // mono/stereo row sits at column 1 of the top row.
        GridBagConstraints gridBagConstraints63 = new GridBagConstraints();
        gridBagConstraints63.gridx = 0;
        gridBagConstraints63.gridy = 1;
        gridBagConstraints63.gridwidth = 2;
        gridBagConstraints63.gridheight = 3;
        modulatorjPanel.add(modulatorSettingsjPanel, gridBagConstraints63);

        monoStereojPanel.setLayout(new GridBagLayout());

        monoStereojPanel.setMaximumSize(new Dimension(200, 22));
        monoStereojPanel.setMinimumSize(new Dimension(200, 22));
        monoStereojPanel.setPreferredSize(new Dimension(200, 22));
        modMonoStereojLabel.setText("Mono/Stereo:");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.insets = new Insets(0, 0, 0, 10);
        monoStereojPanel.add(modMonoStereojLabel, gridBagConstraints1);


        for (int i = 0; i < monoStereo.length; i++)
            modMonoStereojComboBox.addItem(monoStereo[i]);
        modMonoStereojComboBox.setMaximumSize(new Dimension(70, 20));
        modMonoStereojComboBox.setMinimumSize(new Dimension(70, 20));
        modMonoStereojComboBox.setPreferredSize(new Dimension(70, 20));
        modMonoStereojComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                modMonoStereojComboBoxActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        monoStereojPanel.add(modMonoStereojComboBox, gridBagConstraints1);

        gridBagConstraints63 = new GridBagConstraints();
        gridBagConstraints63.gridx = 1;
        gridBagConstraints63.gridy = 0;
        modulatorjPanel.add(monoStereojPanel, gridBagConstraints63);

        // The modulator panel takes (1,0), spans three rows and stretches vertically.
        // leftColumnjPanel at (0,0) and bottomRowjPanel at (0,3) complete the main grid.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 3;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.insets = new Insets(0, 0, 0, 5);
        add(modulatorjPanel, gridBagConstraints);

        bottomRowjPanel.setLayout(new GridBagLayout());

        bottomRowjPanel.setMaximumSize(new Dimension(550, 75));
        bottomRowjPanel.setMinimumSize(new Dimension(550, 75));
        bottomRowjPanel.setPreferredSize(new Dimension(550, 75));
        // Makes lightSystemIO1 its own focus cycle, so keyboard focus traversal wraps inside it.
        lightSystemIO1.setFocusCycleRoot(true);
        gridBagConstraints62 = new GridBagConstraints();
        gridBagConstraints62.gridx = 0;
        gridBagConstraints62.gridy = 0;
        gridBagConstraints62.anchor = GridBagConstraints.WEST;
        bottomRowjPanel.add(lightSystemIO1, gridBagConstraints62);

        outputAttenuatorjPanel.setLayout(new GridBagLayout());

        outputAttenuatorjPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(100, 100, 100)), "RF Output attenuator", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 1, 14), new Color(1, 1, 1)));
        outputAttenuatorjPanel.setMaximumSize(new Dimension(165, 75));
        outputAttenuatorjPanel.setMinimumSize(new Dimension(165, 75));
        outputAttenuatorjPanel.setPreferredSize(new Dimension(165, 75));
        outputAttenuationjLabel.setText("Attenuation:");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.insets = new Insets(0, 0, 0, 5);
        outputAttenuatorjPanel.add(outputAttenuationjLabel, gridBagConstraints1);


        // 32 entries, filled before the listener for the same reason as the other boxes.
        for (int i = 0; i < outputLevelChoices.length; i++)
            outputLeveljComboBox.addItem(outputLevelChoices[i]);
        outputLeveljComboBox.setMaximumSize(new Dimension(27, 22));
        outputLeveljComboBox.setMinimumSize(new Dimension(27, 22));
        outputLeveljComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                outputLeveljComboBoxActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.insets = new Insets(0, 0, 0, 5);
        outputAttenuatorjPanel.add(outputLeveljComboBox, gridBagConstraints1);

        outputAttdBjLabel.setText("dB");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 0;
        outputAttenuatorjPanel.add(outputAttdBjLabel, gridBagConstraints1);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        bottomRowjPanel.add(outputAttenuatorjPanel, gridBagConstraints);

        // Bottom row of the main grid, spanning both columns.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        add(bottomRowjPanel, gridBagConstraints);

        // Left column stacks video at row 0, tuner at row 1 and amplifier at row 2.
        leftColumnjPanel.setLayout(new GridBagLayout());

        leftColumnjPanel.setMaximumSize(new Dimension(180, 260));
        leftColumnjPanel.setMinimumSize(new Dimension(180, 260));
        leftColumnjPanel.setPreferredSize(new Dimension(180, 260));
        videojPanel.setLayout(new GridBagLayout());

        videojPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(100, 100, 100)), "Video OSD", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 1, 14), new Color(1, 1, 1)));
        videojPanel.setMaximumSize(new Dimension(180, 55));
        videojPanel.setMinimumSize(new Dimension(180, 55));
        videojPanel.setPreferredSize(new Dimension(180, 55));
        // Input verifiers of the current focus owner are not run when this panel is about to
        // receive focus.
        videojPanel.setVerifyInputWhenFocusTarget(false);
        videoModejLabel.setText("Mode:");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.insets = new Insets(0, 5, 0, 5);
        videojPanel.add(videoModejLabel, gridBagConstraints1);

        videoModejLabel.getAccessibleContext().setAccessibleName("videModejLabel");

        // Filled before the listener, in the order that the code tables in getSettings and the
        // video handler rely on.
        for (int i = 0; i < videoModeChoices.length; i++)
            videoModejComboBox.addItem(videoModeChoices[i]);
        videoModejComboBox.setMaximumSize(new Dimension(90, 20));
        videoModejComboBox.setMinimumSize(new Dimension(90, 20));
        videoModejComboBox.setOpaque(false);
        videoModejComboBox.setPreferredSize(new Dimension(90, 20));
        videoModejComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                videoModejComboBoxActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        videojPanel.add(videoModejComboBox, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        leftColumnjPanel.add(videojPanel, gridBagConstraints1);

        tunerjPanel.setLayout(new GridBagLayout());

        tunerjPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(100, 100, 100)), "FM Tuner", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 1, 14), new Color(1, 1, 1)));
        tunerjPanel.setMaximumSize(new Dimension(180, 150));
        tunerjPanel.setMinimumSize(new Dimension(180, 150));
        tunerjPanel.setPreferredSize(new Dimension(180, 150));
        tunerOnOffjCheckBox.setText("OFF");
        tunerOnOffjCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        tunerOnOffjCheckBox.setMargin(new Insets(0, 0, 0, 0));
        tunerOnOffjCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                tunerOnOffjCheckBoxActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.insets = new Insets(0, 10, 10, 0);
        tunerjPanel.add(tunerOnOffjCheckBox, gridBagConstraints1);

        tunerFrequencyjPanel.setLayout(new GridBagLayout());

        tunerFrequencyjPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(150, 150, 150)), "Frequency", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 0, 12), new Color(1, 1, 1)));
        tunerFrequencyjPanel.setMaximumSize(new Dimension(160, 75));
        tunerFrequencyjPanel.setMinimumSize(new Dimension(160, 75));
        tunerFrequencyjPanel.setPreferredSize(new Dimension(160, 75));
        tunerFreqjLabel.setText("Frequency:");
        gridBagConstraints1 = new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 5), 0, 0);
        tunerFrequencyjPanel.add(tunerFreqjLabel, gridBagConstraints1);

        tunerFreqjTextField.setMaximumSize(new Dimension(45, 20));
        tunerFreqjTextField.setMinimumSize(new Dimension(45, 20));
        tunerFreqjTextField.setPreferredSize(new Dimension(45, 20));
        gridBagConstraints1 = new GridBagConstraints(1, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 5), 0, 0);
        tunerFrequencyjPanel.add(tunerFreqjTextField, gridBagConstraints1);

        tunerMHzjLabel.setText("MHz");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 0;
        tunerFrequencyjPanel.add(tunerMHzjLabel, gridBagConstraints1);

        tunerProgFreqjButton.setText("Program Frequency");
        tunerProgFreqjButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                tunerProgFreqjButtonActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints(0, 1, 3, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 0, 0, 0), 0, 0);
        tunerFrequencyjPanel.add(tunerProgFreqjButton, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.gridwidth = 2;
        tunerjPanel.add(tunerFrequencyjPanel, gridBagConstraints1);

        // tunerMonoStereojPanel places the tuner's mono/stereo label above its box, to the right of
        // the on/off checkbox.
        tunerMonoStereojPanel.setLayout(new GridBagLayout());

        tunerMonoStereojPanel.setMaximumSize(new Dimension(113, 44));
        tunerMonoStereojPanel.setMinimumSize(new Dimension(113, 44));
        tunerMonoStereojPanel.setPreferredSize(new Dimension(113, 44));
        tunMonoStereojLabel.setText("Mono/Stereo:");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        tunerMonoStereojPanel.add(tunMonoStereojLabel, gridBagConstraints1);


        for (int i = 0; i < monoStereo.length; i++)
            tunMonoStereojComboBox.addItem(monoStereo[i]);
        tunMonoStereojComboBox.setMaximumSize(new Dimension(70, 22));
        tunMonoStereojComboBox.setMinimumSize(new Dimension(70, 22));
        tunMonoStereojComboBox.setPreferredSize(new Dimension(70, 22));
        tunMonoStereojComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                tunMonoStereojComboBoxActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        tunerMonoStereojPanel.add(tunMonoStereojComboBox, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        tunerjPanel.add(tunerMonoStereojPanel, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        leftColumnjPanel.add(tunerjPanel, gridBagConstraints1);

        amplifierjPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(100, 100, 100)), "FM Amplifier", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 1, 14), new Color(1, 1, 1)));
        amplifierjPanel.setMaximumSize(new Dimension(180, 55));
        amplifierjPanel.setMinimumSize(new Dimension(180, 55));
        amplifierjPanel.setPreferredSize(new Dimension(180, 55));
        ampOnOffjCheckBox.setText("OFF");
        ampOnOffjCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        ampOnOffjCheckBox.setMargin(new Insets(0, 0, 0, 0));
        ampOnOffjCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ampOnOffjCheckBoxActionPerformed(evt);
            }
        });

        // amplifierjPanel keeps JPanel's default FlowLayout, so the checkbox is simply centred.
        amplifierjPanel.add(ampOnOffjCheckBox);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        leftColumnjPanel.add(amplifierjPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(0, 0, 0, 5);
        add(leftColumnjPanel, gridBagConstraints);

    }

    /**
     * Sends the modulator's mono/stereo choice as group 13, command 20. It returns at once when
     * the box is disabled or the blank entry is selected, which stops resets from writing.
     */
    private void modMonoStereojComboBoxActionPerformed(ActionEvent evt) {
        byte[] data = new byte[1];
        Object[] okButton = {"OK"};

        if (!modMonoStereojComboBox.isEnabled() || modMonoStereojComboBox.getSelectedItem() == "") {
            return;
        }
        // Disabling first means the insert, remove and select calls below can only re-enter this
        // handler to hit the guard and return.
        modMonoStereojComboBox.setEnabled(false);
        if (modMonoStereojComboBox.getItemAt(0) != "") {
            modMonoStereojComboBox.insertItemAt("", 0);
        }

        // The blank entry now sits ahead of the choice, so the index is one above the device byte.
        // Example: Stereo moves from 1 to 2, and 2 - 1 = 1 is sent.
        data[0] = (byte) (modMonoStereojComboBox.getSelectedIndex() - 1);
        // A 13-byte reply counts as success: the blank entry goes and the chosen entry stays
        // selected. Otherwise the blank entry is selected and kept, marking the value unknown.
        if (writeData(mainGUI.grp_modulator, mainGUI.cmd_mode, data).length == 13) {
            modMonoStereojComboBox.removeItemAt(0);
        } else {
            modMonoStereojComboBox.setSelectedIndex(0);
            JOptionPane.showOptionDialog(this,
                    "Couldn't set the \"Mono/stereo\" setting,\ntry setting it again.",
                    "Communication Error!",
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
                    okButton, okButton[0]);
        }
        // Re-enabled in both outcomes, so the user can retry.
        modMonoStereojComboBox.setEnabled(true);
    }

    /**
     * Same steps as the modulator's mono/stereo handler, but for the tuner with group 2.
     */
    private void tunMonoStereojComboBoxActionPerformed(ActionEvent evt) {
        byte[] data = new byte[1];
        Object[] okButton = {"OK"};

        if (!tunMonoStereojComboBox.isEnabled() || tunMonoStereojComboBox.getSelectedItem() == "") {
            return;
        }
        tunMonoStereojComboBox.setEnabled(false);
        if (tunMonoStereojComboBox.getItemAt(0) != "") {
            tunMonoStereojComboBox.insertItemAt("", 0);
        }

        data[0] = (byte) (tunMonoStereojComboBox.getSelectedIndex() - 1);
        if (writeData(mainGUI.grp_tuner, mainGUI.cmd_mode, data).length == 13) {
            tunMonoStereojComboBox.removeItemAt(0);
        } else {
            tunMonoStereojComboBox.setSelectedIndex(0);
            JOptionPane.showOptionDialog(this,
                    "Couldn't set the \"Mono/stereo\" setting,\ntry setting it again.",
                    "Communication Error!",
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
                    okButton, okButton[0]);
        }
        tunMonoStereojComboBox.setEnabled(true);
    }

    /**
     * Same pattern: sends 0 for "-9" or 1 for "0" as group 4, command 5.
     */
    private void sensitivityjComboBoxActionPerformed(ActionEvent evt) {
        byte[] data = new byte[1];
        Object[] okButton = {"OK"};

        if (!sensitivityjComboBox.isEnabled() || sensitivityjComboBox.getSelectedItem() == "") {
            return;
        }
        sensitivityjComboBox.setEnabled(false);
        if (sensitivityjComboBox.getItemAt(0) != "") {
            sensitivityjComboBox.insertItemAt("", 0);
        }

        data[0] = (byte) (sensitivityjComboBox.getSelectedIndex() - 1);
        if (writeData(mainGUI.grp_audio, mainGUI.cmd_level, data).length == 13) {
            sensitivityjComboBox.removeItemAt(0);
        } else {
            sensitivityjComboBox.setSelectedIndex(0);
            JOptionPane.showOptionDialog(this,
                    "Couldn't set the \"sensitivity\" setting,\ntry setting it again.",
                    "Communication Error!",
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
                    okButton, okButton[0]);
        }
        sensitivityjComboBox.setEnabled(true);
    }

    /**
     * Same pattern: sends 0, 1 or 2 for Disabled, 50 or 75 as group 4, command 18.
     */
    private void preEmphjComboBoxActionPerformed(ActionEvent evt) {
        byte[] data = new byte[1];
        Object[] okButton = {"OK"};

        if (!preEmphjComboBox.isEnabled() || preEmphjComboBox.getSelectedItem() == "") {
            return;
        }
        preEmphjComboBox.setEnabled(false);
        if (preEmphjComboBox.getItemAt(0) != "") {
            preEmphjComboBox.insertItemAt("", 0);
        }

        data[0] = (byte) (preEmphjComboBox.getSelectedIndex() - 1);
        if (writeData(mainGUI.grp_audio, mainGUI.cmd_standard, data).length == 13) {
            preEmphjComboBox.removeItemAt(0);
        } else {
            preEmphjComboBox.setSelectedIndex(0);
            JOptionPane.showOptionDialog(this,
                    "Couldn't set the \"pre-emphasis\" setting,\ntry setting it again.",
                    "Communication Error!",
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
                    okButton, okButton[0]);
        }
        preEmphjComboBox.setEnabled(true);
    }

    /**
     * Sends an eight-byte programme service name as group 13, command 51, the same pair
     * getSettings reads the name from.
     */
    private void RDSjButtonActionPerformed(ActionEvent evt) {

        byte[] data = new byte[8];
        Object[] okButton = {"OK"};

        String name = RDSjTextField.getText();

        // Names longer than eight characters are refused before anything is sent.
        if (name.length() > 8) {
            JOptionPane.showOptionDialog(this, "Provided RDS name has to be 8 characters or less.\n Press OK and try again.",
                    "Error!",
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, okButton, okButton[0]);
            return;
        } else if (name.length() < 8) {
            byte[] temp;
            temp = name.getBytes();
            System.arraycopy(temp, 0, data, 0, name.length());
            // Pad with spaces up to 8 characters
            for (int i = name.length(); i < 8; i++)
                data[i] = ' ';
        } else {
            // Exactly eight characters: the encoded bytes are sent as they are.
            data = name.getBytes();
        }
        // A 20-byte reply counts as success. Either way the controls are not changed; only a
        // failure raises the dialog.
        if (writeData(mainGUI.grp_modulator, mainGUI.cmd_rds, data).length != 20) {
            JOptionPane.showOptionDialog(this,
                    "Couldn't set the \"RDS PS\" setting,\ntry setting it again.",
                    "Communication Error!",
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
                    okButton, okButton[0]);
        }
    }

    /**
     * Sends the modulator attenuation code together with the current frequency, because both share
     * group 13, command 7.
     */
    private void outputAttjComboBoxActionPerformed(ActionEvent evt) {

        Object[] okButton = {"OK"};
        byte[] data = new byte[4];
        byte[] readData;


        if (!outputAttjComboBox.isEnabled() || outputAttjComboBox.getSelectedItem() == "") {
            return;
        }

        // Bytes 9 to 11 of the current reply go into data[1..3], so the write keeps the frequency
        // unchanged.
        readData = readData(mainGUI.grp_modulator, mainGUI.cmd_frequency);
        System.arraycopy(readData, 9, data, 1, 3);

        outputAttjComboBox.setEnabled(false);
        // When the blank entry was absent, inserting it shifts the selection up one, so the index
        // already equals the code. Example: "-3" moves from index 2 to 3, and 3 is sent. A blank
        // entry left by a failed write shifts it the same way.
        if ((String) outputAttjComboBox.getItemAt(0) != "")
            outputAttjComboBox.insertItemAt("", 0);
        data[0] = (byte) outputAttjComboBox.getSelectedIndex();
        // Success is a 16-byte reply, matching the 4-byte payload.
        if (writeData(mainGUI.grp_modulator, mainGUI.cmd_frequency, data).length == 16) {
            outputAttjComboBox.removeItemAt(0);
        } else {
            outputAttjComboBox.setSelectedIndex(0);
            JOptionPane.showOptionDialog(this,
                    "Couldn't set the \"Output level\" setting,\ntry setting it again.",
                    "Communication Error!",
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
                    okButton, okButton[0]);
        }
        outputAttjComboBox.setEnabled(true);
    }

    /**
     * Sends the output level as two bytes: data[0] is always 0 and data[1] is the list step 0 to
     * 31.
     */
    private void outputLeveljComboBoxActionPerformed(ActionEvent evt) {
        if (!outputLeveljComboBox.isEnabled() || (String) outputLeveljComboBox.getSelectedItem() == "") {
            return;
        }
        byte[] data = new byte[2];
        data[0] = 0;

        Object[] okButton = {"OK"};
        byte[] readData;

        outputLeveljComboBox.setEnabled(false);
        // Inserted only if absent; the selection index then includes the blank entry's offset.
        if ((String) outputLeveljComboBox.getItemAt(0) != "") {
            outputLeveljComboBox.insertItemAt("", 0);
        }

        // Verify that "level" is set at "remote".
        readData = readData(mainGUI.grp_modulator, mainGUI.cmd_level);
        // A reply shorter than 14 bytes cannot hold bytes 8 and 9, so the handler selects the
        // blank entry, sends nothing and enables the list again for another try.
        if (readData.length < 14) {
            JOptionPane.showOptionDialog(this,
                    "Communication error occured,\nPress OK and redo the last setting.",
                    "Communication Error!",
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
                    okButton, okButton[0]);
            outputLeveljComboBox.setSelectedIndex(0);
            outputLeveljComboBox.setEnabled(true);
            return;
        }

        // A non-zero byte 8 raises the dialog and moves the selection to index readData[8]. The
        // write below then uses that selection.
        if (readData[8] != 0) {
            JOptionPane.showOptionDialog(this,
                    "Could not set level, make sure\n" +
                            "that the \"level\" switch on the\n" +
                            "EFM is set at \"remote\".", "Error",
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE,
                    null, okButton, okButton[0]);
            // Display "local" setting.
            outputLeveljComboBox.setSelectedIndex(readData[8]);
        }

        // Minus one removes the blank entry's offset: "-5" sits at index 6, and 5 is sent.
        data[1] = (byte) (outputLeveljComboBox.getSelectedIndex() - 1);

        // A 14-byte reply means success, matching the 2-byte payload.
        if (writeData(mainGUI.grp_modulator, mainGUI.cmd_level, data).length == 14) {
            outputLeveljComboBox.removeItemAt(0);
        } else {
            outputLeveljComboBox.setSelectedIndex(0);
            JOptionPane.showOptionDialog(this,
                    "Couldn't set the \"Output attenuation\" setting,\ntry setting it again.",
                    "Communication Error!",
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
                    okButton, okButton[0]);
        }
        outputLeveljComboBox.setEnabled(true);
    }

    /**
     * Translates the chosen video mode to its device code and sends it as group 5, command 20.
     * Only the enabled check guards entry; selecting the blank entry gives index -1, which falls
     * to the default branch.
     */
    private void videoModejComboBoxActionPerformed(ActionEvent evt) {
        if (!videoModejComboBox.isEnabled()) {
            return;
        }
        byte[] mode = new byte[1];
        Object[] okButton = {"OK"};
        videoModejComboBox.setEnabled(false);
        if ((String) videoModejComboBox.getItemAt(0) != "") {
            videoModejComboBox.insertItemAt("", 0);
        }
        // After the blank entry is inserted, "P1" sits at index 3, so selectedIndex is 2 and code
        // 113 is sent.
        int selectedIndex = videoModejComboBox.getSelectedIndex() - 1;
        try {
            switch (selectedIndex) {
                case 0:
                    mode[0] = 0;
                    break;
                case 1:
                    mode[0] = 64;
                    break;
                case 2:
                    mode[0] = 113;
                    break;
                case 3:
                    mode[0] = 114;
                    break;
                case 4:
                    mode[0] = 115;
                    break;
                case 5:
                    mode[0] = 116;
                    break;
                case 6:
                    mode[0] = 117;
                    break;
                case 7:
                    mode[0] = 118;
                    break;
                case 8:
                    mode[0] = 119;
                    break;
                // Any index outside 0 to 8, including -1 from the blank entry, shows the blank
                // entry and returns without writing.
                default:
                    if (videoModejComboBox.getItemAt(0) != "") {
                        videoModejComboBox.insertItemAt("", 0);
                    }
                    videoModejComboBox.setSelectedIndex(0);
                    return;
            }
        } catch (Exception e) {
            videoModejComboBox.insertItemAt("", 0);
            videoModejComboBox.setSelectedIndex(0);
            return;
        }
        // A 13-byte reply is success; the blank entry is removed so the chosen mode stays shown.
        if (writeData(mainGUI.grp_video, mainGUI.cmd_mode, mode).length == 13) {
            videoModejComboBox.removeItemAt(0);
        } else {
            videoModejComboBox.setSelectedIndex(0);
            JOptionPane.showOptionDialog(this,
                    "Couldn't set the \"Video Mode\" setting,\ntry setting it again.",
                    "Communication Error!",
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
                    okButton, okButton[0]);
        }
        videoModejComboBox.setEnabled(true);
    }

    /**
     * Turns the tuner on or off without changing its frequency: bytes 9 to 11 of the current reply
     * are reused, and byte 0 becomes 1 or 0. The write's reply is not checked. getSettings then
     * re-reads everything, so the panel shows what the device reports.
     */
    private void tunerOnOffjCheckBoxActionPerformed(ActionEvent evt) {
        byte[] readData;
        byte[] data = new byte[4];
        readData = readData(mainGUI.grp_tuner, mainGUI.cmd_frequency);
        // Copying the frequency bytes before setting byte 0 is what keeps the stored frequency
        // across the switch.
        System.arraycopy(readData, 9, data, 1, 3);
        if (tunerOnOffjCheckBox.isSelected()) {
            tunerOnOffjCheckBox.setText("ON");
            data[0] = 0x01;
        } else {
            tunerOnOffjCheckBox.setText("OFF");
            data[0] = 0x00;
        }
        writeData(mainGUI.grp_tuner, mainGUI.cmd_frequency, data);
        getSettings();

    }

    /**
     * Programs the tuner frequency from the text field. The current frequency is read first so it
     * can be put back in the field when the new value is out of range.
     */
    private void tunerProgFreqjButtonActionPerformed(ActionEvent evt) {
        Object[] okButton = {"OK"};
        byte[] readData = readData(mainGUI.grp_tuner, mainGUI.cmd_frequency);
        int currentfreq = (readData[9] & 0xFF) << 16 | ((readData[10] & 0xFF) << 8) + (readData[11] & 0xFF);
        String currentFreq = String.valueOf((float) currentfreq / 1000);

        // The field text is parsed with a comma accepted as the decimal point. Text that is not a
        // number makes Float.parseFloat throw before any write.
        byte[] data = new byte[4];
        // Byte 0 is 1, the same value the on/off checkbox sends for on.
        data[0] = 0x01;
        // Convert MHz text to kHz
        int freq = (int) (Float.parseFloat((tunerFreqjTextField.getText()).replace(',', '.')) * 1000);
        // Big-endian 24-bit kHz, the reverse of the decoding in getSettings: 98500 gives 0x01,
        // 0x80, 0xC4.
        data[1] = (byte) ((freq >> 16) & 0xFF);
        data[2] = (byte) ((freq >> 8) & 0xFF);
        data[3] = (byte) (freq & 0xFF);

        // 76MHz-108MHz
        if (freq < 76000 || freq > 108000) {
            // Out of range, for example "110" giving 110000: the field gets back the device's
            // current value and nothing is written.
            tunerFreqjTextField.setText(currentFreq);
            JOptionPane.showOptionDialog(this, "Tuner frequency is out of range.\nPossible values: 76-108MHz", "Error",
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
                    okButton, okButton[0]);
            return;
        }
        // The write's reply is not checked; getSettings refreshes the panel from the device.
        writeData(mainGUI.grp_tuner, mainGUI.cmd_frequency, data);
        getSettings();
    }

    /**
     * The amplifier switch is a single byte, 1 or 0, sent as group 13, command 2. No prior read is
     * needed because nothing else shares that command.
     */
    private void ampOnOffjCheckBoxActionPerformed(ActionEvent evt) {
        byte[] data = new byte[1];
        if (ampOnOffjCheckBox.isSelected()) {
            ampOnOffjCheckBox.setText("ON");
            data[0] = 0x01;
        } else {
            ampOnOffjCheckBox.setText("OFF");
            data[0] = 0x00;

        }
        writeData(mainGUI.grp_modulator, mainGUI.cmd_power, data);
        getSettings();
    }

    /**
     * Works like the tuner switch, but on is sent as 4, which getSettings decodes as attenuation
     * index 3 ("0"). Off sends 0, which getSettings reads back as modulator off.
     */
    private void modulatorOnOffjCheckBoxActionPerformed(ActionEvent evt) {
        byte[] readData;
        byte[] data = new byte[4];
        readData = readData(mainGUI.grp_modulator, mainGUI.cmd_frequency);
        System.arraycopy(readData, 9, data, 1, 3);
        if (modulatorOnOffjCheckBox.isSelected()) {
            modulatorOnOffjCheckBox.setText("ON");
            data[0] = 0x04;
        } else {
            modulatorOnOffjCheckBox.setText("OFF");
            data[0] = 0x00;
        }
        writeData(mainGUI.grp_modulator, mainGUI.cmd_frequency, data);
        getSettings();
    }

    /**
     * Programs the modulator frequency. Byte 0 carries the current attenuation code because
     * attenuation and frequency go out in the same command.
     */
    private void modulatorProgFreqjButtonActionPerformed(ActionEvent evt) {
        byte[] data = new byte[4];
        Object[] okButton = {"OK"};
        byte[] readData = readData(mainGUI.grp_modulator, mainGUI.cmd_frequency);
        int currentfreq = (readData[9] & 0xFF) << 16 | ((readData[10] & 0xFF) << 8) + (readData[11] & 0xFF);
        String currentFrequency = String.valueOf((float) currentfreq / 1000);

        // This button is enabled only when getSettings found the modulator on, and that path
        // removes the blank entry. So index plus one is the code: "0" at index 3 sends 4.
        data[0] = (byte) (outputAttjComboBox.getSelectedIndex() + 1);

        // Convert MHz text to kHz
        int freq = (int) (Float.parseFloat((modulatorFreqjTextField.getText()).replace(',', '.')) * 1000);
        // Same 24-bit kHz encoding as the tuner frequency.
        data[1] = (byte) ((freq >> 16) & 0xFF);
        data[2] = (byte) ((freq >> 8) & 0xFF);
        data[3] = (byte) (freq & 0xFF);

        // 76MHz-108MHz
        if (freq < 76000 || freq > 108000) {
            // Out of range: the device's current value is restored to the field and nothing is
            // written.
            modulatorFreqjTextField.setText(currentFrequency);
            JOptionPane.showOptionDialog(this, "Modulator frequency is out of range.\nPossible values: 76-108MHz", "Error",
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
                    okButton, okButton[0]);
            return;
        }
        writeData(mainGUI.grp_modulator, mainGUI.cmd_frequency, data);
        getSettings();
    }

    /**
     * Sends data with its own length. The returned array is the reply, and callers judge success
     * by its length alone.
     */
    private byte[] writeData(byte group, byte command, byte[] data) {
        return mainGUI.send_data(group, command, data, data.length);
    }

    /**
     * A read is a send with an empty payload and length 0, using the same group and command a
     * write would use.
     */
    private byte[] readData(byte group, byte command) {
        byte[] temp = new byte[0];
        return mainGUI.send_data(group, command, temp, 0);
    }

    private JButton RDSjButton;
    private JPanel RDSjPanel;
    private JTextField RDSjTextField;
    private JCheckBox ampOnOffjCheckBox;
    private JPanel amplifierjPanel;
    private JLabel videoModejLabel;
    private JLabel modMonoStereojLabel;
    private JLabel tunMonoStereojLabel;
    private JPanel modulatorSettingsjPanel;
    private JPanel bottomRowjPanel;
    private JPanel leftColumnjPanel;
    private JPanel tunerMonoStereojPanel;
    /**
     * Laid out in the bottom row; its own getSettings is called at the end of this class's
     * getSettings.
     */
    private LightSystemIO lightSystemIO1;
    private JLabel modAttenuationjLabel;
    private JLabel modDbjLabel;
    private JLabel modFreqjLabel;
    private JLabel modMHzjLabel;
    /**
     * The combo boxes are declared with raw types and hold String items; the blank "" entry is
     * compared by identity throughout the handlers.
     */
    private JComboBox modMonoStereojComboBox;
    private JPanel modOutputLeveljPanel;
    private JPanel modulatorFreqjPanel;
    private JTextField modulatorFreqjTextField;
    private JCheckBox modulatorOnOffjCheckBox;
    private JButton modulatorProgFreqjButton;
    private JPanel modulatorjPanel;
    private JPanel monoStereojPanel;
    private JLabel outputAttdBjLabel;
    private JLabel outputAttenuationjLabel;
    private JPanel outputAttenuatorjPanel;
    private JComboBox outputAttjComboBox;
    private JComboBox outputLeveljComboBox;
    private JLabel preEmphMsjLabel;
    private JComboBox preEmphjComboBox;
    private JLabel preEmphjLabel;
    private JPanel preEmphjPanel;
    private JLabel sensitivityDbjLabel;
    private JComboBox sensitivityjComboBox;
    private JLabel sensitivityjLabel;
    private JPanel sensitivityjPanel;
    private JComboBox tunMonoStereojComboBox;
    private JLabel tunerFreqjLabel;
    private JTextField tunerFreqjTextField;
    private JPanel tunerFrequencyjPanel;
    private JLabel tunerMHzjLabel;
    private JCheckBox tunerOnOffjCheckBox;
    private JButton tunerProgFreqjButton;
    private JPanel tunerjPanel;
    private JComboBox videoModejComboBox;
    private JPanel videojPanel;
}
