/*
 * Shows a device's audio and video output settings as combo boxes and keeps them in step with the
 * device through the owning frame's send_data call. getSettings reads each value and maps byte 8
 * of a 13-byte reply to an entry of the matching choices array. A user's pick goes back through
 * setSetting as a one-byte write to the same group and command. Every combo starts with a blank
 * first entry and stays disabled while values load, and setSetting ignores disabled combos, so
 * only choices made after enableGUI reach the device. Which video rows exist depends on the
 * frame's hardwareVersion and firmwareVersion, tested alike in disableGUI, enableGUI and
 * getSettings.
 */
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Panel holding the audio and video output settings.
 */
public class AudioVideo extends javax.swing.JPanel {

  /**
   * Array order is the device encoding: the value sent and read is the index plus 1, matching
   * index_offset 1 in setSetting and min 1 in getSetting, so "Ignore" is 1 and "Forced" is 5.
   */
  private String[] videoFormatChoices =           {"Ignore", "Letterbox", "Pan/Scan", "Combined", "Forced"};
  /**
   * Encoded by plain index, so "NTSC US" is 0 and "SECAM V" is 4; reordering entries changes what
   * is written to the device.
   */
  private String[] videoSystemChoices =           {"NTSC US", "PAL 525", "PAL 625", "SECAM H", "SECAM V"};
  private String[] videoWSSChoices =              {"Auto", "Off", "4:3", "14:9", "16:9"};
  private String[] teletextOnOffChoices =         {"Auto", "Off"};
  private String[] stereoModeChoices =            {"Mono", "Stereo"};
  /**
   * Entries are parsed as numbers and sent as their own value rather than their index, so the text
   * must stay parseable; the 19 entries cover +6 down to -12.
   */
  private String[] volumeChoices =                {"+6", "+5", "+4", "+3", "+2", "+1", "0", "-1", "-2",
                                                  "-3", "-4", "-5", "-6", "-7", "-8", "-9", "-10", "-11", "-12"};
  private	String[] lumaTrapChoices =             {"Auto", "Disabled", "Enabled"};
  /**
   * Index-encoded from 0 ("None (4:3)" is 0), and only shown when is_ssd_14p holds.
   */
  private String[] subtitleConversionChoices =    {"None (4:3)", "Auto", "14:9", "16:9"};
  private String[] subtitleWSSChoices =           {"None", "Auto", "In image", "Out of image"};
  /**
   * Stays false until getSettings computes it from the version numbers, and it must be set before
   * disableGUI and enableGUI read it.
   */
  private boolean is_ssd_14p;

  /**
   * Supplies hardwareVersion, firmwareVersion and send_data, which are the only link to the
   * device.
   */
  JFrame mainGUI;
  
  /**
   * Creates new form AudioVideo
   */
  public AudioVideo(JFrame mainGUI) {
    // The frame must be stored before initComponents; all combos come up disabled and blank until
    // getSettings loads and enables them.
    this.mainGUI = mainGUI;
    initComponents();
  }

  /* Writes the selected choice of a combo box to the device, either as its index or as its numeric value. */
  private boolean setSetting(JComboBox combo, String[] choices, byte grp, byte cmd, int index_offset, boolean byValue) {
    // Skips disabled combos and the blank placeholder, so selection changes made by
    // disableComboBox or getSetting during a load never send a write; the "" tests compare by
    // identity and rely on string literals being interned.
    if (combo.isEnabled() && combo.getSelectedItem() != "") {
      // The first real pick drops the blank placeholder until disableComboBox puts it back, so the
      // remaining items line up index-for-index with choices.
      if (combo.getItemAt(0) == "") {
        combo.removeItemAt(0);
      }
      int i;
      // Finds the selection by reference, which works because the combo items are the very String
      // objects added from choices in initComponents; for example, "Letterbox" gives i = 1.
      for (i = 0; i < choices.length && choices[i] != (String) combo.getSelectedItem(); i++) {}
      byte value;
      // Index mode sends i plus index_offset, so video format "Letterbox" becomes 1 + 1 = 2 and
      // stereo "Mono" becomes 0 + 1 = 1; value mode parses the text, so volume "-3" sends -3 and
      // "+6" sends 6.
      if (!byValue)
        value = (byte)(i + index_offset);
      else
        // Float.parseFloat also accepts a leading '+' sign
        value = (byte)Float.parseFloat(choices[i]);
      byte[] data = {value};
      // The reply from writeData is not inspected, so a true result means a write was sent, not
      // that the device accepted it.
      writeData(grp, cmd, data, 1);
      return true;

    }
    return false;
  }

  /**
   * Reads one setting and selects its entry; min is the device value of the first choice and must
   * equal the index_offset that setSetting uses for the same combo. It expects the blank
   * placeholder still at index 0 and the combo still disabled, which getSettings ensures by
   * calling disableGUI first, so the selection change here triggers no write.
   */
  void getSetting(JComboBox combo, byte grp, byte cmd, String[] choices, int min, int max, String errorString) {
    Object[] okButton = {"OK"};
    byte[] data;

    // Only a 13-byte reply whose byte 8 lies within min..max counts as valid; any other length or
    // value goes to the error dialog.
    if ((data = readData(grp, cmd)).length == 13 && data[8] >= min && data[8] <= max) {
      // Removing the placeholder shifts the real entries so that combo indices equal choices
      // indices.
      combo.removeItemAt(0);
      int i;
      // Example: a video format reply with data[8] = 3 and min 1 looks for choices[2], "Pan/Scan",
      // and finds it at combo index 2; the match is again by identity of the shared String
      // objects.
      for (i = 0; i < max && choices[data[8] - min] != combo.getItemAt(i); i++);
      combo.setSelectedIndex(i);
    } else {
      // On failure the blank entry stays selected, so the combo shows no value and setSetting
      // skips it until the user picks something.
      combo.setSelectedIndex(0);
      // The custom options array holds only "OK", so the dialog shows a single button despite the
      // yes/no option type.
      JOptionPane.showOptionDialog(
          this, 
          "Couldn't read the \"" + errorString + "\" setting,\ntry setting it manually.", 
          "Communication Error!", 
          JOptionPane.YES_NO_OPTION, 
          JOptionPane.ERROR_MESSAGE, 
          null, 
          okButton, 
          okButton[0]);
    }
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">
  private void initComponents() {
    // Builds two titled sub-panels at fixed sizes; each combo gets a blank first item and then its
    // choices array, starts disabled, and forwards its action events to a handler that calls
    // setSetting.
    java.awt.GridBagConstraints gridBagConstraints;

    audioOutputjPanel = new javax.swing.JPanel();
    stereoMonojLabel = new javax.swing.JLabel();
    volumejLabel = new javax.swing.JLabel();
    volumejComboBox = new javax.swing.JComboBox<String>();
    stereoModejComboBox = new javax.swing.JComboBox<String>();
    volumeExtensionjLabel = new javax.swing.JLabel();
    videoOutputjPanel = new javax.swing.JPanel();
    videoSystemjLabel = new javax.swing.JLabel();
    videoFormatjLabel = new javax.swing.JLabel();
    videoSystemjComboBox = new javax.swing.JComboBox<String>();
    videoFormatjComboBox = new javax.swing.JComboBox<String>();
    lumaTrapjLabel = new javax.swing.JLabel();
    lumaTrapjComboBox = new javax.swing.JComboBox<String>();
    teletextOnOffjLabel = new javax.swing.JLabel();
    teletextOnOffjComboBox = new javax.swing.JComboBox<String>();
    videoWSSjLabel = new javax.swing.JLabel();
    videoWSSjComboBox = new javax.swing.JComboBox<String>();
    subtitleWSSjLabel = new javax.swing.JLabel();
    subtitleWSSjComboBox = new javax.swing.JComboBox<String>();
    subtitleConversionjLabel = new javax.swing.JLabel();
    subtitleConversionjComboBox = new javax.swing.JComboBox<String>();

    setLayout(new java.awt.GridBagLayout());

    setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(100, 100, 100)), "Audio/Video", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 1, 14), new java.awt.Color(1, 1, 1))); // NOI18N
    setMaximumSize(new java.awt.Dimension(170, 270));
    setMinimumSize(new java.awt.Dimension(170, 270));
    setPreferredSize(new java.awt.Dimension(170, 270));

    audioOutputjPanel.setLayout(new java.awt.GridBagLayout());

    audioOutputjPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(150, 150, 150)), "Audio", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 0, 12), new java.awt.Color(1, 1, 1))); // NOI18N
    audioOutputjPanel.setMaximumSize(new java.awt.Dimension(155, 68));
    audioOutputjPanel.setMinimumSize(new java.awt.Dimension(155, 68));
    audioOutputjPanel.setPreferredSize(new java.awt.Dimension(155, 68));

    stereoMonojLabel.setFont(new java.awt.Font("Dialog", 0, 11));
    stereoMonojLabel.setForeground(new java.awt.Color(1, 1, 1));
    stereoMonojLabel.setText("Mode: ");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    audioOutputjPanel.add(stereoMonojLabel, gridBagConstraints);

    volumejLabel.setFont(new java.awt.Font("Dialog", 0, 11));
    volumejLabel.setForeground(new java.awt.Color(1, 1, 1));
    volumejLabel.setText("Volume: ");
    volumejLabel.setMaximumSize(new java.awt.Dimension(50, 15));
    volumejLabel.setMinimumSize(new java.awt.Dimension(50, 15));
    volumejLabel.setPreferredSize(new java.awt.Dimension(50, 15));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
    audioOutputjPanel.add(volumejLabel, gridBagConstraints);

    volumejComboBox.setFont(new java.awt.Font("Dialog", 0, 11));
    volumejComboBox.setForeground(new java.awt.Color(1, 1, 1));
    // Shows 14 rows at a time, so the 20-item volume list (blank plus 19 levels) scrolls.
    volumejComboBox.setMaximumRowCount(14);
    { volumejComboBox.addItem(""); // scoping
      // Adds the same String objects held in volumeChoices, which the identity comparison in
      // setSetting depends on.
      for (int i = 0; i < volumeChoices.length; i ++) {
        volumejComboBox.addItem(volumeChoices[i]);
      } // for
    }
    // Stays disabled until enableGUI, so the events fired while items are added and selected do
    // nothing in setSetting.
    volumejComboBox.setEnabled(false);
    volumejComboBox.setMaximumSize(new java.awt.Dimension(50, 20));
    volumejComboBox.setMinimumSize(new java.awt.Dimension(50, 20));
    volumejComboBox.setPreferredSize(new java.awt.Dimension(50, 20));
    volumejComboBox.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        volumejComboBoxActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
    audioOutputjPanel.add(volumejComboBox, gridBagConstraints);

    stereoModejComboBox.setFont(new java.awt.Font("Dialog", 0, 11));
    stereoModejComboBox.setForeground(new java.awt.Color(1, 1, 1));
    stereoModejComboBox.setMaximumRowCount(3);
    { stereoModejComboBox.addItem(""); // scoping
      for (int i = 0; i < stereoModeChoices.length; i ++) {
        stereoModejComboBox.addItem(stereoModeChoices[i]);
      } // for
    }
    stereoModejComboBox.setEnabled(false);
    stereoModejComboBox.setMaximumSize(new java.awt.Dimension(80, 20));
    stereoModejComboBox.setMinimumSize(new java.awt.Dimension(80, 20));
    stereoModejComboBox.setPreferredSize(new java.awt.Dimension(80, 20));
    stereoModejComboBox.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        stereoModejComboBoxActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    // Spanning two columns lines the stereo combo up under the volume combo plus its " dB" label.
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
    audioOutputjPanel.add(stereoModejComboBox, gridBagConstraints);

    // Sits in column 2 of row 0, right of the volume combo.
    volumeExtensionjLabel.setFont(new java.awt.Font("Dialog", 0, 11));
    volumeExtensionjLabel.setForeground(new java.awt.Color(1, 1, 1));
    volumeExtensionjLabel.setText(" dB");
    volumeExtensionjLabel.setMaximumSize(new java.awt.Dimension(20, 20));
    volumeExtensionjLabel.setMinimumSize(new java.awt.Dimension(20, 20));
    volumeExtensionjLabel.setPreferredSize(new java.awt.Dimension(20, 20));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
    audioOutputjPanel.add(volumeExtensionjLabel, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
    add(audioOutputjPanel, gridBagConstraints);

    // Video rows are 0 system, 1 format, 2 WSS, 3 subtitle WSS, 4 subtitle conversion, 5 teletext
    // and 6 luma trap; the row numbers that enableGUI passes to addLabelCombo must match these.
    videoOutputjPanel.setLayout(new java.awt.GridBagLayout());

    videoOutputjPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(150, 150, 150)), "Video", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 0, 12), new java.awt.Color(1, 1, 1))); // NOI18N
    videoOutputjPanel.setMaximumSize(new java.awt.Dimension(160, 175));
    videoOutputjPanel.setMinimumSize(new java.awt.Dimension(160, 175));
    videoOutputjPanel.setPreferredSize(new java.awt.Dimension(160, 175));

    videoSystemjLabel.setFont(new java.awt.Font("Dialog", 0, 11));
    videoSystemjLabel.setForeground(new java.awt.Color(1, 1, 1));
    videoSystemjLabel.setText("System: ");
    videoSystemjLabel.setMaximumSize(new java.awt.Dimension(60, 15));
    videoSystemjLabel.setMinimumSize(new java.awt.Dimension(60, 15));
    videoSystemjLabel.setPreferredSize(new java.awt.Dimension(60, 15));
    videoOutputjPanel.add(videoSystemjLabel, new java.awt.GridBagConstraints());

    videoFormatjLabel.setFont(new java.awt.Font("Dialog", 0, 11));
    videoFormatjLabel.setForeground(new java.awt.Color(1, 1, 1));
    videoFormatjLabel.setText("16:9: ");
    videoFormatjLabel.setMaximumSize(new java.awt.Dimension(60, 15));
    videoFormatjLabel.setMinimumSize(new java.awt.Dimension(60, 15));
    videoFormatjLabel.setPreferredSize(new java.awt.Dimension(60, 15));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 0);
    videoOutputjPanel.add(videoFormatjLabel, gridBagConstraints);
    
    videoSystemjComboBox.setFont(new java.awt.Font("Dialog", 0, 11));
    videoSystemjComboBox.setForeground(new java.awt.Color(1, 1, 1));
    { videoSystemjComboBox.addItem(""); // scoping
      for (int i = 0; i < videoSystemChoices.length; i ++) {
        videoSystemjComboBox.addItem(videoSystemChoices[i]);
      } // for
    }
    videoSystemjComboBox.setEnabled(false);
    videoSystemjComboBox.setMaximumSize(new java.awt.Dimension(75, 20));
    videoSystemjComboBox.setMinimumSize(new java.awt.Dimension(75, 20));
    videoSystemjComboBox.setPreferredSize(new java.awt.Dimension(75, 20));
    videoSystemjComboBox.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        videoSystemjComboBoxActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
    videoOutputjPanel.add(videoSystemjComboBox, gridBagConstraints);

    videoFormatjComboBox.setFont(new java.awt.Font("Dialog", 0, 11));
    videoFormatjComboBox.setForeground(new java.awt.Color(1, 1, 1));
    { videoFormatjComboBox.addItem(""); // scoping
      for (int i = 0; i < videoFormatChoices.length; i ++) {
        videoFormatjComboBox.addItem(videoFormatChoices[i]);
      } // for
    }
    videoFormatjComboBox.setEnabled(false);
    videoFormatjComboBox.setMaximumSize(new java.awt.Dimension(75, 20));
    videoFormatjComboBox.setMinimumSize(new java.awt.Dimension(75, 20));
    videoFormatjComboBox.setPreferredSize(new java.awt.Dimension(75, 20));
    videoFormatjComboBox.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        videoFormatjComboBoxActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
    videoOutputjPanel.add(videoFormatjComboBox, gridBagConstraints);

    lumaTrapjLabel.setFont(new java.awt.Font("Dialog", 0, 11));
    lumaTrapjLabel.setForeground(new java.awt.Color(1, 1, 1));
    lumaTrapjLabel.setText("Luma Trap: ");
    lumaTrapjLabel.setMaximumSize(new java.awt.Dimension(60, 15));
    lumaTrapjLabel.setMinimumSize(new java.awt.Dimension(60, 15));
    lumaTrapjLabel.setPreferredSize(new java.awt.Dimension(60, 15));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 6;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    videoOutputjPanel.add(lumaTrapjLabel, gridBagConstraints);

    lumaTrapjComboBox.setFont(new java.awt.Font("Dialog", 0, 11));
    lumaTrapjComboBox.setForeground(new java.awt.Color(1, 1, 1));
    { lumaTrapjComboBox.addItem(""); // scoping
      for (int i = 0; i < lumaTrapChoices.length; i ++) {
        lumaTrapjComboBox.addItem(lumaTrapChoices[i]);
      } // for
    }
    lumaTrapjComboBox.setEnabled(false);
    lumaTrapjComboBox.setMaximumSize(new java.awt.Dimension(75, 20));
    lumaTrapjComboBox.setMinimumSize(new java.awt.Dimension(75, 20));
    lumaTrapjComboBox.setPreferredSize(new java.awt.Dimension(75, 20));
    lumaTrapjComboBox.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        lumaTrapjComboBoxActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 6;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
    videoOutputjPanel.add(lumaTrapjComboBox, gridBagConstraints);

    teletextOnOffjLabel.setFont(new java.awt.Font("Dialog", 0, 11));
    teletextOnOffjLabel.setForeground(new java.awt.Color(1, 1, 1));
    teletextOnOffjLabel.setText("Teletext: ");
    teletextOnOffjLabel.setMaximumSize(new java.awt.Dimension(60, 15));
    teletextOnOffjLabel.setMinimumSize(new java.awt.Dimension(60, 15));
    teletextOnOffjLabel.setPreferredSize(new java.awt.Dimension(60, 15));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 0);
    videoOutputjPanel.add(teletextOnOffjLabel, gridBagConstraints);

    teletextOnOffjComboBox.setFont(new java.awt.Font("Dialog", 0, 11));
    teletextOnOffjComboBox.setForeground(new java.awt.Color(1, 1, 1));
    { teletextOnOffjComboBox.addItem(""); // scoping
      for (int i = 0; i < teletextOnOffChoices.length; i ++) {
        teletextOnOffjComboBox.addItem(teletextOnOffChoices[i]);
      } // for
    }
    teletextOnOffjComboBox.setEnabled(false);
    teletextOnOffjComboBox.setMaximumSize(new java.awt.Dimension(75, 20));
    teletextOnOffjComboBox.setMinimumSize(new java.awt.Dimension(75, 20));
    teletextOnOffjComboBox.setPreferredSize(new java.awt.Dimension(75, 20));
    teletextOnOffjComboBox.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        teletextOnOffjComboBoxActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
    videoOutputjPanel.add(teletextOnOffjComboBox, gridBagConstraints);

    videoWSSjLabel.setFont(new java.awt.Font("Dialog", 0, 11));
    videoWSSjLabel.setForeground(new java.awt.Color(1, 1, 1));
    videoWSSjLabel.setText("WSS: ");
    videoWSSjLabel.setMaximumSize(new java.awt.Dimension(60, 15));
    videoWSSjLabel.setMinimumSize(new java.awt.Dimension(60, 15));
    videoWSSjLabel.setPreferredSize(new java.awt.Dimension(60, 15));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    videoOutputjPanel.add(videoWSSjLabel, gridBagConstraints);

    videoWSSjComboBox.setFont(new java.awt.Font("Dialog", 0, 11));
    videoWSSjComboBox.setForeground(new java.awt.Color(1, 1, 1));
    { videoWSSjComboBox.addItem(""); // scoping
      for (int i = 0; i < videoWSSChoices.length; i ++) {
        videoWSSjComboBox.addItem(videoWSSChoices[i]);
      } // for
    }
    videoWSSjComboBox.setEnabled(false);
    videoWSSjComboBox.setMaximumSize(new java.awt.Dimension(75, 20));
    videoWSSjComboBox.setMinimumSize(new java.awt.Dimension(75, 20));
    videoWSSjComboBox.setPreferredSize(new java.awt.Dimension(75, 20));
    videoWSSjComboBox.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        videoWSSjComboBoxActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
    videoOutputjPanel.add(videoWSSjComboBox, gridBagConstraints);

    subtitleWSSjLabel.setFont(new java.awt.Font("Dialog", 0, 11));
    subtitleWSSjLabel.setForeground(new java.awt.Color(1, 1, 1));
    subtitleWSSjLabel.setText("Sub WSS: ");
    subtitleWSSjLabel.setMaximumSize(new java.awt.Dimension(60, 15));
    subtitleWSSjLabel.setMinimumSize(new java.awt.Dimension(60, 15));
    subtitleWSSjLabel.setPreferredSize(new java.awt.Dimension(60, 15));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    videoOutputjPanel.add(subtitleWSSjLabel, gridBagConstraints);
    // The shorter visible text is paired with a fuller name for assistive technology.
    subtitleWSSjLabel.getAccessibleContext().setAccessibleName("Subtitle WSS: ");

    subtitleWSSjComboBox.setFont(new java.awt.Font("Dialog", 0, 11));
    subtitleWSSjComboBox.setForeground(new java.awt.Color(1, 1, 1));
    { subtitleWSSjComboBox.addItem(""); // scoping
      for (int i = 0; i < subtitleWSSChoices.length; i ++) {
        subtitleWSSjComboBox.addItem(subtitleWSSChoices[i]);
      } // for
    }
    subtitleWSSjComboBox.setEnabled(false);
    subtitleWSSjComboBox.setMaximumSize(new java.awt.Dimension(75, 20));
    subtitleWSSjComboBox.setMinimumSize(new java.awt.Dimension(75, 20));
    subtitleWSSjComboBox.setPreferredSize(new java.awt.Dimension(75, 20));
    subtitleWSSjComboBox.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        subtitleWSSjComboBoxActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
    videoOutputjPanel.add(subtitleWSSjComboBox, gridBagConstraints);

    subtitleConversionjLabel.setFont(new java.awt.Font("Dialog", 0, 11));
    subtitleConversionjLabel.setForeground(new java.awt.Color(1, 1, 1));
    subtitleConversionjLabel.setText("Sub conv: ");
    subtitleConversionjLabel.setMaximumSize(new java.awt.Dimension(60, 15));
    subtitleConversionjLabel.setMinimumSize(new java.awt.Dimension(60, 15));
    subtitleConversionjLabel.setPreferredSize(new java.awt.Dimension(60, 15));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    videoOutputjPanel.add(subtitleConversionjLabel, gridBagConstraints);

    subtitleConversionjComboBox.setFont(new java.awt.Font("Dialog", 0, 11));
    subtitleConversionjComboBox.setForeground(new java.awt.Color(1, 1, 1));
    { subtitleConversionjComboBox.addItem(""); // scoping
      for (int i = 0; i < subtitleConversionChoices.length; i ++) {
        subtitleConversionjComboBox.addItem(subtitleConversionChoices[i]);
      } // for
    }
    subtitleConversionjComboBox.setEnabled(false);
    subtitleConversionjComboBox.setMaximumSize(new java.awt.Dimension(75, 20));
    subtitleConversionjComboBox.setMinimumSize(new java.awt.Dimension(75, 20));
    subtitleConversionjComboBox.setPreferredSize(new java.awt.Dimension(75, 20));
    subtitleConversionjComboBox.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        subtitleConversionjComboBoxActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
    videoOutputjPanel.add(subtitleConversionjComboBox, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
    add(videoOutputjPanel, gridBagConstraints);
  }// </editor-fold>//GEN-END:initComponents

  /**
   * Sleeps 10 seconds on the calling thread; its callers are action handlers, which Swing runs on
   * the event dispatch thread, so the window neither repaints nor responds during the wait, and an
   * interrupt ends the wait early.
   */
  private void waitReboot() {
    // give the device time to reboot
    try { Thread.sleep(10000); } catch(InterruptedException ie) { }
  }

  private void subtitleConversionjComboBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_subtitleConversionjComboBoxActionPerformed
    // Uses the same group 0x07 and command 0x13 that getSettings reads for this combo, and offset
    // 0 matches the min of 0 used there, so the write and read pairs must change together.
    setSetting(subtitleConversionjComboBox, subtitleConversionChoices, mainGUI.grp_subtitle, mainGUI.cmd_conversion, 0, false);
  }//GEN-LAST:event_subtitleConversionjComboBoxActionPerformed

  private void subtitleWSSjComboBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_subtitleWSSjComboBoxActionPerformed
    // Group 0x11 is shared with video WSS; only the command (0x35 here, 0x34 there) tells them
    // apart.
    setSetting(subtitleWSSjComboBox, subtitleWSSChoices, mainGUI.grp_wss, mainGUI.cmd_wsssub, 0, false);
  }//GEN-LAST:event_subtitleWSSjComboBoxActionPerformed

  private void lumaTrapjComboBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_lumaTrapjComboBoxActionPerformed
    // Waits only when setSetting actually wrote, not for events raised while loading or for the
    // blank entry.
    if (setSetting(lumaTrapjComboBox, lumaTrapChoices, mainGUI.grp_video, mainGUI.cmd_filter, 0, false))
      waitReboot();
  }//GEN-LAST:event_lumaTrapjComboBoxActionPerformed

  private void teletextOnOffjComboBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_teletextOnOffjComboBoxActionPerformed
    // A teletext change is followed by the same 10-second wait as luma trap and video system.
    if (setSetting(teletextOnOffjComboBox, teletextOnOffChoices, mainGUI.grp_teletext, mainGUI.cmd_mode, 0, false))
      waitReboot();
  }//GEN-LAST:event_teletextOnOffjComboBoxActionPerformed

  private void videoWSSjComboBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_videoWSSjComboBoxActionPerformed
    setSetting(videoWSSjComboBox, videoWSSChoices, mainGUI.grp_wss, mainGUI.cmd_wss, 0, false);
  }//GEN-LAST:event_videoWSSjComboBoxActionPerformed

  private void stereoModejComboBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_stereoModejComboBoxActionPerformed
    // Offset 1 pairs with min 1 in getSettings, so "Mono" is sent as 1 and "Stereo" as 2.
    setSetting(stereoModejComboBox, stereoModeChoices, mainGUI.grp_audio, mainGUI.cmd_stereo, 1, false);
  }//GEN-LAST:event_stereoModejComboBoxActionPerformed

  private void volumejComboBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_volumejComboBoxActionPerformed
    // Value mode sends the level itself, so "-12" goes out as the byte -12, which the volume
    // branch of getSettings reads back by number.
    setSetting(volumejComboBox, volumeChoices, mainGUI.grp_audio, mainGUI.cmd_level, 0, true);
  }//GEN-LAST:event_volumejComboBoxActionPerformed

  private void videoFormatjComboBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_videoFormatjComboBoxActionPerformed
    setSetting(videoFormatjComboBox, videoFormatChoices, mainGUI.grp_video, mainGUI.cmd_conversion, 1, false);
  }//GEN-LAST:event_videoFormatjComboBoxActionPerformed

  private void videoSystemjComboBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_videoSystemjComboBoxActionPerformed
    // Changing the video system is followed by the reboot wait before the handler returns.
    if (setSetting(videoSystemjComboBox, videoSystemChoices, mainGUI.grp_video, mainGUI.cmd_standard, 0, false))
      waitReboot();
  }//GEN-LAST:event_videoSystemjComboBoxActionPerformed
  
  /**
   * Disabling first matters: insertItemAt and setSelectedIndex fire action events, and setSetting
   * sends nothing for a disabled combo. The blank is inserted only if absent, so repeated calls
   * leave exactly one placeholder.
   */
  private void disableComboBox(JComboBox combo) {
    combo.setEnabled(false);
    if (combo.getItemAt(0) != "")
      combo.insertItemAt("", 0);
    combo.setSelectedIndex(0);
  }
  
  /**
   * Resets the panel before a load: rows that fail the version tests are taken out of the video
   * panel, and the rest are disabled and blanked. The removal test is the exact negation of
   * enableGUI's add test, so a row is either removed here or re-added there.
   */
  public void disableGUI() {
    if (!is_ssd_14p) {
      removeLabelCombo(subtitleConversionjLabel, subtitleConversionjComboBox);
      removeLabelCombo(subtitleWSSjLabel, subtitleWSSjComboBox);
    }
    else {
      disableComboBox(subtitleConversionjComboBox);
      disableComboBox(subtitleWSSjComboBox);
    }
    
    // Example: hardwareVersion 0x0100 with firmwareVersion 0x1320 fails both limits and removes
    // the three rows; either hardware at least 0x110 or firmware at least 0x1330 keeps them.
    if ((mainGUI.hardwareVersion & 0xFFFF) < 0x110 && mainGUI.firmwareVersion < 0x1330) {
      removeLabelCombo(videoWSSjLabel, videoWSSjComboBox);
      removeLabelCombo(teletextOnOffjLabel, teletextOnOffjComboBox);
      removeLabelCombo(lumaTrapjLabel, lumaTrapjComboBox);
    }
    else {
      disableComboBox(teletextOnOffjComboBox);
      disableComboBox(videoWSSjComboBox);
      disableComboBox(lumaTrapjComboBox);
    }
    disableComboBox(volumejComboBox);
    disableComboBox(stereoModejComboBox);
    disableComboBox(videoFormatjComboBox);
    disableComboBox(videoSystemjComboBox);
  }
  
  /**
   * Runs after getSettings has set the values; it re-adds the optional rows at their original grid
   * rows and enables every combo. Adding a component that is already in the panel just moves it,
   * so repeated loads don't duplicate rows.
   */
  private void enableGUI() {
    if (is_ssd_14p) {
      addLabelCombo(subtitleWSSjLabel, subtitleWSSjComboBox, 3);
      addLabelCombo(subtitleConversionjLabel, subtitleConversionjComboBox, 4);
    }
    
    if ((mainGUI.hardwareVersion & 0xFFFF) >= 0x110 || mainGUI.firmwareVersion >= 0x1330) {
      addLabelCombo(videoWSSjLabel, videoWSSjComboBox, 2);
      addLabelCombo(teletextOnOffjLabel, teletextOnOffjComboBox, 5);
      addLabelCombo(lumaTrapjLabel, lumaTrapjComboBox, 6);
      teletextOnOffjComboBox.setEnabled(true);
      videoWSSjComboBox.setEnabled(true);
      lumaTrapjComboBox.setEnabled(true);
      // Revalidating makes the layout account for the re-added rows; only this branch adds
      // components.
      videoOutputjPanel.revalidate();
    }
    volumejComboBox.setEnabled(true);
    stereoModejComboBox.setEnabled(true);
    videoFormatjComboBox.setEnabled(true);
    videoSystemjComboBox.setEnabled(true);
  }

  /**
   * Read all settings from the device and display them.
   */
  public void getSettings() {
    byte[] data;
    Object[] okButton = {"OK"};
    
    // Example: hardwareVersion 0x1105 passes the 0x110 limit but masks to 0x1100 and gives false;
    // 0x0120 with firmware 0x1400 gives true.
    is_ssd_14p = (mainGUI.firmwareVersion >= 0x1400 && (mainGUI.hardwareVersion & 0xFFFF) >= 0x110 &&
                  (mainGUI.hardwareVersion & 0xFFF0) != 0x1100);
    // Disabling before any read keeps the selection changes made by getSetting from being written
    // back to the device.
    disableGUI();

    // Read Video System setting
    getSetting(videoSystemjComboBox, mainGUI.grp_video, mainGUI.cmd_standard, videoSystemChoices, 0, videoSystemChoices.length, "Video System");
    // Read Video Format setting
    getSetting(videoFormatjComboBox, mainGUI.grp_video, mainGUI.cmd_conversion, videoFormatChoices, 1, videoFormatChoices.length, "Video Format");
    
    // Subtitle settings are read only when the subtitle rows will be shown.
    if (is_ssd_14p) {
      // Read Subtitle Format (WSS) setting
      getSetting(subtitleWSSjComboBox, mainGUI.grp_wss, mainGUI.cmd_wsssub, subtitleWSSChoices, 0, subtitleWSSChoices.length, "Subtitle WSS");
      // Read Subtitle Conversion setting
      getSetting(subtitleConversionjComboBox, mainGUI.grp_subtitle, mainGUI.cmd_conversion, subtitleConversionChoices, 0, subtitleConversionChoices.length, "Subtitle Conversion");
    }
    
    if ((mainGUI.hardwareVersion & 0xFFFF) >= 0x110 || mainGUI.firmwareVersion >= 0x1330) {
      // Read Video Format (WSS) setting
      getSetting(videoWSSjComboBox, mainGUI.grp_wss, mainGUI.cmd_wss, videoWSSChoices, 0, videoWSSChoices.length, "Video WSS");
      // Read Video Teletext setting
      getSetting(teletextOnOffjComboBox, mainGUI.grp_teletext, mainGUI.cmd_mode, teletextOnOffChoices, 0, teletextOnOffChoices.length, "Video Teletext");
      // Read Luma Trap setting
      getSetting(lumaTrapjComboBox, mainGUI.grp_video, mainGUI.cmd_filter, lumaTrapChoices, 0, lumaTrapChoices.length, "Luma Trap");
    }
    
    // Read Audio Volume setting
    if ((data = readData(mainGUI.grp_audio, mainGUI.cmd_level)).length == 13
            && data[8] > -13 && data[8] < 7) {
      // Only values from -12 to 6 are accepted, the span of volumeChoices; the read uses the same
      // group and command that the volume handler writes.
      volumejComboBox.removeItemAt(0);
      int i;
      // Rebuilds the choice text from the byte and compares by content: a positive value gets a
      // "+", so 3 becomes "+3" at index 3, 0 becomes "0" at index 6, and -12 sits at index 18.
      for (i = 0; i < volumeChoices.length && (data[8]>0?("+"+Byte.toString(data[8])).compareTo(volumejComboBox.getItemAt(i).toString()):Byte.toString(data[8]).compareTo(volumejComboBox.getItemAt(i).toString())) != 0; i++);
      volumejComboBox.setSelectedIndex(i);
    } else {
      // On a failed read the blank stays selected and the dialog names the setting, as getSetting
      // does.
      volumejComboBox.setSelectedIndex(0);
      JOptionPane.showOptionDialog(
          this, 
          "Couldn't read the \"Audio" + " Volume" + "\" setting,\ntry setting it manually.", 
          "Communication Error!", 
          JOptionPane.YES_NO_OPTION, 
          JOptionPane.ERROR_MESSAGE, 
          null, 
          okButton, 
          okButton[0]);
    }
    
    // Read Audio Stereo Mode setting
    getSetting(stereoModejComboBox, mainGUI.grp_audio, mainGUI.cmd_stereo, stereoModeChoices, 1, stereoModeChoices.length, "Audio Stereo Mode");
    
    // Enabling last means only later user picks trigger writes.
    enableGUI();
  }

  /**
   * Puts the label at column 0 (west) and the combo at column 1 (east) on row y; one constraints
   * object serves both adds because GridBagLayout keeps its own copy of the constraints on each
   * add. It also enables the combo.
   */
  private void addLabelCombo(JLabel label, JComboBox combo, int y) {
    java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = y;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    videoOutputjPanel.add(label, gridBagConstraints);
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = y;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
    videoOutputjPanel.add(combo, gridBagConstraints);
    combo.setEnabled(true);
  }

  /**
   * Container.remove does nothing for a component that is not in the panel, so removing an
   * already-removed row is harmless; the combo keeps its items for a later addLabelCombo.
   */
  private void removeLabelCombo(JLabel label, JComboBox combo) {
    try {
      videoOutputjPanel.remove(label);
      videoOutputjPanel.remove(combo);
    } catch (NullPointerException npe) { }
  }

  /**
   * Returns whatever send_data replies; setSetting ignores it.
   */
  private byte[] writeData(byte group, byte command, byte[] data, int bytesToWrite) {
    return mainGUI.send_data(group, command, data, bytesToWrite);
  }
  
  /**
   * A read is a send with an empty payload and a count of 0; callers treat only a 13-byte reply as
   * valid.
   */
  private byte[] readData(byte group, byte command) {
    byte[] temp = {};
    return mainGUI.send_data(group, command, temp, 0);
  }

  public void test() {}

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JPanel audioOutputjPanel;
  private javax.swing.JComboBox lumaTrapjComboBox;
  private javax.swing.JLabel lumaTrapjLabel;
  private javax.swing.JComboBox stereoModejComboBox;
  private javax.swing.JLabel stereoMonojLabel;
  private javax.swing.JComboBox subtitleConversionjComboBox;
  private javax.swing.JLabel subtitleConversionjLabel;
  private javax.swing.JComboBox subtitleWSSjComboBox;
  private javax.swing.JLabel subtitleWSSjLabel;
  private javax.swing.JComboBox teletextOnOffjComboBox;
  private javax.swing.JLabel teletextOnOffjLabel;
  private javax.swing.JComboBox videoFormatjComboBox;
  private javax.swing.JLabel videoFormatjLabel;
  private javax.swing.JPanel videoOutputjPanel;
  private javax.swing.JComboBox videoSystemjComboBox;
  private javax.swing.JLabel videoSystemjLabel;
  private javax.swing.JComboBox videoWSSjComboBox;
  private javax.swing.JLabel videoWSSjLabel;
  private javax.swing.JLabel volumeExtensionjLabel;
  private javax.swing.JComboBox volumejComboBox;
  private javax.swing.JLabel volumejLabel;
  // End of variables declaration//GEN-END:variables
}
