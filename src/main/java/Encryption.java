/*
 * Builds the CA settings panel: two buttons that each construct and show a CA with a different
 * one-byte type, and an embedded-system combo box that appears only for hardware versions 0x110 to
 * 0x11F. getSettings must be called to load state. It disables the controls, reads group 8 command
 * 107 through mainGUI.send_data, selects the matching choice and re-enables the controls. Choosing
 * an entry afterwards writes the mapped byte back with the same group and command. Every device
 * exchange, and the timer stop and restart around the buttons, goes through mainGUI.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * This class is the GUI for the CA module, embedded CA and embedded system settings.
 */
public class Encryption extends JPanel {

    /**
     * Display names for the combo box, where index i pairs with embeddedSystemChoicesByte[i], so
     * both arrays must keep the same length and order. While the blank placeholder sits at index 0
     * the combo holds three entries. Once it is removed, combo index i is choices index i.
     */
    private String[] embeddedSystemChoices = {"NDS", "Conax"};
    /**
     * Byte written to and expected from the device for each choice: NDS maps to 0x01 and Conax
     * maps to 0x00.
     */
    private byte[] embeddedSystemChoicesByte = {0x01, 0x00};

    /**
     * Source of the device link, the hardware version and the timer; every handler uses it, and
     * each CA is constructed with it.
     */
    JFrame mainGUI;
    private JButton caModulejButton;
    private JComboBox embeddedSystemjComboBox;
    private JLabel embeddedSystemjLabel;
    private JButton embeddedjButton;
    

    /** Creates new form Encryption */
    public Encryption(JFrame mainGUI) {
        this.mainGUI = mainGUI;
        initComponents();
    }

    /**
     * Lays out a fixed 210x75 grid with the two buttons in row 0 and the label and combo box in
     * row 1. All controls start disabled, so nothing can be pressed or written before getSettings
     * has run.
     */
    private void initComponents() {
        caModulejButton = new JButton();
        embeddedjButton = new JButton();
        embeddedSystemjLabel = new JLabel();
        embeddedSystemjComboBox = new JComboBox();

        setLayout(new GridBagLayout());

        setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(new Color(100, 100, 100)), "CA Settings",
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, new Font("Dialog", 1, 14), new Color(1, 1, 1))); // NOI18N
        setMaximumSize(new Dimension(210, 75));
        setMinimumSize(new Dimension(210, 75));
        setPreferredSize(new Dimension(210, 75));

        caModulejButton.setFont(new Font("Dialog", 0, 11)); // NOI18N
        caModulejButton.setForeground(new Color(1, 1, 1));
        caModulejButton.setText("CA Module");
        caModulejButton.setEnabled(false);
        caModulejButton.setMaximumSize(new Dimension(90, 20));
        caModulejButton.setMinimumSize(new Dimension(90, 20));
        caModulejButton.setPreferredSize(new Dimension(90, 20));
        caModulejButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                caModulejButtonActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 0, 5, 0);
        add(caModulejButton, gridBagConstraints);

        embeddedjButton.setFont(new Font("Dialog", 0, 11)); // NOI18N
        embeddedjButton.setForeground(new Color(1, 1, 1));
        embeddedjButton.setText("Embedded");
        embeddedjButton.setEnabled(false);
        embeddedjButton.setMaximumSize(new Dimension(90, 20));
        embeddedjButton.setMinimumSize(new Dimension(90, 20));
        embeddedjButton.setPreferredSize(new Dimension(90, 20));
        embeddedjButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                embeddedjButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 10, 5, 0);
        add(embeddedjButton, gridBagConstraints);

        embeddedSystemjLabel.setFont(new Font("Dialog", 0, 11)); // NOI18N
        embeddedSystemjLabel.setForeground(new Color(1, 1, 1));
        embeddedSystemjLabel.setText("Embedded System:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        add(embeddedSystemjLabel, gridBagConstraints);


        embeddedSystemjComboBox.setFont(new Font("Dialog", 0, 11)); // NOI18N
        embeddedSystemjComboBox.setForeground(new Color(1, 1, 1));
        // The blank placeholder at index 0 stands for an unknown setting until a read succeeds.
        embeddedSystemjComboBox.addItem("");
        for (int i = 0; i < embeddedSystemChoices.length; i++) {
            embeddedSystemjComboBox.addItem(embeddedSystemChoices[i]);
        }

        embeddedSystemjComboBox.setEnabled(false);
        embeddedSystemjComboBox.setMaximumSize(new Dimension(90, 20));
        embeddedSystemjComboBox.setMinimumSize(new Dimension(90, 20));
        embeddedSystemjComboBox.setPreferredSize(new Dimension(90, 20));

        // This listener also fires on programmatic changes such as insertItemAt, removeItemAt and
        // setSelectedIndex. The handler relies on the box being disabled during those changes so
        // that no write is sent.
        embeddedSystemjComboBox.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                embeddedSystemjComboBoxActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        add(embeddedSystemjComboBox, gridBagConstraints);

    }

    /**
     * Writes the selected embedded system to the device. For example, picking Conax matches
     * choices index 1, so embeddedSystem[0] becomes 0x00 and one byte is sent with group 8,
     * command 107. Events raised while the box is disabled, or with the blank entry selected,
     * return before anything is sent.
     */
    private void embeddedSystemjComboBoxActionPerformed(java.awt.event.ActionEvent evt) {
          if(!embeddedSystemjComboBox.isEnabled() || embeddedSystemjComboBox.getSelectedItem() == "")
              return;
          // Drop the empty placeholder entry once a real choice has been made
          if(embeddedSystemjComboBox.getItemAt(0) == "")
              embeddedSystemjComboBox.removeItemAt(0);
          // Stays 0x00 if the selected item matches no entry in embeddedSystemChoices.
          byte []embeddedSystem = new byte[1];
          for(int i = 0; i < embeddedSystemChoices.length; i++){
               if(embeddedSystemjComboBox.getSelectedItem() == embeddedSystemChoices[i])
                   embeddedSystem[0] = embeddedSystemChoicesByte[i];
          }
          writeData(mainGUI.grp_decrypt, mainGUI.cmd_nds_enable, embeddedSystem, 1);          
    }

    /**
     * Stops the main timer, constructs a CA with type byte 0x10 and the title "Embedded", calls
     * show on it, and restarts the timer once show returns.
     */
    private void embeddedjButtonActionPerformed(java.awt.event.ActionEvent evt) {

        mainGUI.stopTimer();
        Point location = new Point();
        // getLocationOnScreen throws IllegalComponentStateException when the panel is not showing,
        // and the catch then leaves location at (0, 0). Otherwise the point is the panel's
        // top-left corner shifted 80 right and 14 up.
        try{
            location = getLocationOnScreen();
            location.translate(80, -14);
        }
        catch(IllegalComponentStateException icse){};

        byte []caType = new byte[1];
        caType[0] = 0x10;
        CA caModulejDialog = new CA(mainGUI, mainGUI, true, location, caType);
        caModulejDialog.setTitle("Embedded");
        caModulejDialog.show();

       mainGUI.restartTimer();
        
    }

    /**
     * Follows the same sequence as embeddedjButtonActionPerformed, but with type byte 0x20 and the
     * title "CA Module".
     */
    private void caModulejButtonActionPerformed(java.awt.event.ActionEvent evt) {
        
        mainGUI.stopTimer();
        Point location = new Point();
        try{
            location = getLocationOnScreen();
            location.translate(80, -14);
        }
        catch(IllegalComponentStateException icse){};

        byte []caType = new byte[1];
        caType[0] = 0x20;
        CA caModulejDialog = new CA(mainGUI, mainGUI, true, location, caType);
        caModulejDialog.setTitle("CA Module");
        caModulejDialog.show();
        
        mainGUI.restartTimer();
    }

     
    /**
     * Loads the embedded-system setting only for hardware versions 0x110 through 0x11F. Other
     * versions just pass through disableGUI and enableGUI, which hide the combo box and enable the
     * buttons. disableGUI runs first so the placeholder is back at index 0 and the box is
     * disabled, which keeps the selection changes below from triggering a write.
     */
    public void getSettings() {
        final Object[] okButton = {"OK"};
        byte []data;

        disableGUI();
        
        if((mainGUI.hardwareVersion > 0x10f) && (mainGUI.hardwareVersion < 0x120) ){
             // The reply is accepted only when it is 13 bytes long and byte 8 lies below the
             // choice count. Anything else leaves the blank entry selected and shows an error
             // with a single OK option.
             if((data = readData(mainGUI.grp_decrypt, mainGUI.cmd_nds_enable)).length != 13 ||
                      data[8] < 0x00 || data[8] >= embeddedSystemChoicesByte.length){
                 embeddedSystemjComboBox.setSelectedIndex(0);
                 JOptionPane.showOptionDialog(this, "Couldn't read the \"NDS Enable\" setting,\ntry setting it manually.", "Communication Error!",
                     JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, okButton, okButton[0]);
             }
             else{
                 // Removing the placeholder shifts the choices to indices 0 and 1, so the search
                 // index can serve as the combo index directly. A reply byte of 0x01 gives i = 0
                 // (NDS), and 0x00 gives i = 1 (Conax).
                 embeddedSystemjComboBox.removeItemAt(0);
                 int i =0;
                 while(i < embeddedSystemChoicesByte.length && data[8] != embeddedSystemChoicesByte[i]) i++;
                 embeddedSystemjComboBox.setSelectedIndex(i);
            }
       }

        // Runs on both paths, so the controls are enabled again even after a failed read.
        enableGUI();
    }

    /**
     * Disable the controls of this GUI.
     */
    public void disableGUI() {

       // Uses the same hardware window as getSettings and enableGUI: versions above 0x10F and
       // below 0x120 show the embedded-system controls, and all others hide them.
       if((mainGUI.hardwareVersion > 0x10f) && (mainGUI.hardwareVersion < 0x120)){
            embeddedSystemjComboBox.setVisible(true);
            embeddedSystemjComboBox.setEnabled(false);
            // Inserts the placeholder only if it is not already first, so repeated calls never
            // stack blank entries. The box was disabled just before, so the resulting selection
            // events write nothing.
            if(embeddedSystemjComboBox.getItemAt(0) != ""){
                embeddedSystemjComboBox.insertItemAt("", 0);
            }
            embeddedSystemjComboBox.setSelectedIndex(0);
            embeddedSystemjLabel.setVisible(true);
            
        }else{
            embeddedSystemjComboBox.setVisible(false);
            embeddedSystemjLabel.setVisible(false);
        }
       
        caModulejButton.setEnabled(false);
        embeddedjButton.setEnabled(false);
    }

    /**
     * Enable the controls of this GUI.
     */
    private void enableGUI() {
        
        // Enabling the combo box re-arms its listener, so only choices made after this point reach
        // writeData.
        if((mainGUI.hardwareVersion > 0x10f) && (mainGUI.hardwareVersion < 0x120)){
            embeddedSystemjComboBox.setVisible(true);
            embeddedSystemjLabel.setVisible(true);
            embeddedSystemjComboBox.setEnabled(true);
   
        }else{
            embeddedSystemjComboBox.setVisible(false);
            embeddedSystemjLabel.setVisible(false);
        }
        caModulejButton.setEnabled(true);
        embeddedjButton.setEnabled(true);
    }

    /**
     * Write an array of bytes from the given data to the device.
     * @param group Group number
     * @param command Command number
     * @param data Bytes to use
     * @param bytesToWrite Number of bytes to write
     * @return Array of bytes returned
     */
    private byte[] writeData(byte group, byte command, byte[] data, int bytesToWrite) {
        // Sends bytesToWrite bytes from data as the given group and command, and returns whatever
        // mainGUI.send_data returns.
        return mainGUI.send_data(group, command, data, bytesToWrite);
    }

    /**
     * Read an array of bytes from the device for the given group and command.
     * @param group Group number
     * @param command Command number
     * @return Array of bytes returned
     */
    private byte[] readData(byte group, byte command) {
        // A read is a send with an empty payload and zero length; the reply array is handed back
        // unchanged for the caller to check.
        byte[] temp = new byte[0];
        return mainGUI.send_data(group, command, temp, 0);
    }
}
