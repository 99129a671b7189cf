/*
 * A fixed-size Swing panel for choosing a serial port, showing the connection state, picking a
 * device slot in EMU mode and opening an About dialog for the attached unit. Choosing a port stops
 * the main window's timer, sets up mainGUI.serialCommunication, and on success rebuilds the device
 * list and has the main window reload its settings before the timer restarts. All controls start
 * disabled, and getSettings must run before the user can use them, because it fills the port list
 * and enables them. State is shared with mainGUI: its emu flag, its emuDevices array, its timer
 * and its serialCommunication fields are read and written by the handlers here.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class LightSystemIO extends JPanel {
    
    /**
     * The owning window; every handler reads or writes its serialCommunication, emu flag,
     * emuDevices and timer.
     */
    JFrame mainGUI;
    /**
     * The device index to return to when a newly chosen slot shows no device; also updated after
     * each switch that completes and by initEMUjComboBox.
     */
    private int emujComboBoxLastSelectedIndex;
    private JComboBox emujComboBox;
    private JButton infojButton;
    private JLabel serialPortStatusjLabel;
    private JComboBox serialPortjComboBox;
    private JLabel serialPortjLabel;
    private JPanel systemIOjPanel;
    private JLabel unitTypejLabel;
    
    public LightSystemIO() {
        // Delegates with the window returned by JFrame.getInstance().
        this(JFrame.getInstance());
    }
    
    public LightSystemIO(JFrame mainGUI) {
        this.mainGUI = mainGUI;
        initComponents();
    }
    
    private void initComponents() {
        systemIOjPanel = new JPanel();
        serialPortjComboBox = new JComboBox<>();
        serialPortjLabel = new JLabel();
        serialPortStatusjLabel = new JLabel();
        infojButton = new JButton();
        emujComboBox = new JComboBox<>();
        unitTypejLabel = new JLabel();
        
        setLayout(new GridBagLayout());
        
        // Font style 1 is bold and 0, used for the controls below, is plain.
        setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(100, 100, 100)), "System settings", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 1, 14), new Color(1, 1, 1)));
        // Maximum, minimum and preferred sizes are set equal so GridBagLayout neither stretches
        // nor shrinks the panel.
        setMaximumSize(new Dimension(380, 75));
        setMinimumSize(new Dimension(380, 75));
        setPreferredSize(new Dimension(380, 75));
        systemIOjPanel.setLayout(new GridBagLayout());
        
        serialPortjComboBox.setFont(new Font("Dialog", 0, 11));
        serialPortjComboBox.setForeground(new Color(1, 1, 1));
        // Starts disabled, and its handler returns early while disabled, so filling the list in
        // getSettings does not start a connection attempt.
        serialPortjComboBox.setEnabled(false);
        serialPortjComboBox.setMaximumSize(new Dimension(60, 20));
        serialPortjComboBox.setMinimumSize(new Dimension(60, 20));
        serialPortjComboBox.setPreferredSize(new Dimension(60, 20));
        serialPortjComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                serialPortjComboBoxActionPerformed(evt);
            }
        });
        // Cell layout in row 0: column 0 label, 1 port list, 2–3 status, 4 device list or unit
        // type label, and 5 info button.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        systemIOjPanel.add(serialPortjComboBox, gridBagConstraints);
        
        serialPortjLabel.setBackground(new Color(204, 204, 204));
        serialPortjLabel.setFont(new Font("Dialog", 0, 11));
        serialPortjLabel.setForeground(new Color(1, 1, 1));
        serialPortjLabel.setText("Serial Port: ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        systemIOjPanel.add(serialPortjLabel, gridBagConstraints);
        
        serialPortStatusjLabel.setFont(new Font("Dialog", 0, 11));
        serialPortStatusjLabel.setForeground(new Color(1, 1, 1));
        serialPortStatusjLabel.setMaximumSize(new Dimension(100, 15));
        serialPortStatusjLabel.setMinimumSize(new Dimension(100, 15));
        serialPortStatusjLabel.setPreferredSize(new Dimension(100, 15));
        // Starts as "NOT Connected" with the red icon.
        setConnectStatus(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
        systemIOjPanel.add(serialPortStatusjLabel, gridBagConstraints);
        
        infojButton.setFont(new Font("Dialog", 0, 11));
        infojButton.setIcon(new ImageIcon(getClass().getResource("/info_icon.gif")));
        infojButton.setAlignmentY(0.0F);
        infojButton.setEnabled(false);
        infojButton.setMargin(new Insets(0, 0, 0, 0));
        infojButton.setMaximumSize(new Dimension(23, 23));
        infojButton.setMinimumSize(new Dimension(23, 23));
        infojButton.setPreferredSize(new Dimension(23, 23));
        infojButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                infojButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 12, 0, 0);
        systemIOjPanel.add(infojButton, gridBagConstraints);
        
        emujComboBox.setFont(new Font("Dialog", 0, 11));
        emujComboBox.setForeground(new Color(1, 1, 1));
        // Shows up to 11 entries before the popup scrolls.
        emujComboBox.setMaximumRowCount(11);
        emujComboBox.setEnabled(false);
        emujComboBox.setMaximumSize(new Dimension(75, 20));
        emujComboBox.setMinimumSize(new Dimension(75, 20));
        emujComboBox.setPreferredSize(new Dimension(75, 20));
        emujComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                emujComboBoxActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 0, 0, 0);
        systemIOjPanel.add(emujComboBox, gridBagConstraints);
        
        // Shares column 4 with emujComboBox; initEMUjComboBox removes and re-adds the combo and
        // toggles this label, so only one of the two is shown.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        systemIOjPanel.add(unitTypejLabel, gridBagConstraints);
        
        add(systemIOjPanel, new GridBagConstraints());
    }
    
    /**
     * Returns early while disabled, so selection changes made while the list is disabled do not
     * start a device switch. The timer is stopped first and restarted on the revert path and on
     * success. On the path where the final detection finds no device, it returns without
     * restarting the timer.
     */
    private void emujComboBoxActionPerformed(ActionEvent evt) {
        if (!emujComboBox.isEnabled())
            return;
        mainGUI.stopTimer();
        mainGUI.serialCommunication.connectionOK = true;
        // In this branch the chosen slot is probed first. If nothing answers, the previous slot is
        // restored. Example: last index 2, user picks index 5; selectEMUPort(6) then detectDevice
        // returns "", so the list goes back to 2 and selectEMUPort(3) is called.
        if (emujComboBox.getSelectedItem().toString() == "") {
            // EMU ports are 1-based while list indexes are 0-based, hence the +1.
            mainGUI.serialCommunication.selectEMUPort(emujComboBox.getSelectedIndex()+1);
            if (mainGUI.serialCommunication.detectDevice(1,false).equals("")) {
                emujComboBox.setSelectedIndex(emujComboBoxLastSelectedIndex);
                mainGUI.serialCommunication.selectEMUPort(emujComboBoxLastSelectedIndex+1);
                mainGUI.restartTimer();
                return;
            }
        }
        disableMainGUI();
        // The entry labelled "EVA-1x0" sets the second protocol argument to 0; any other label
        // sets it to 1.
        if (emujComboBox.getSelectedItem().toString() == "EVA-1x0")
            mainGUI.serialCommunication.setDeviceProtocol(1, 0);
        else
            mainGUI.serialCommunication.setDeviceProtocol(1, 1);
        mainGUI.serialCommunication.selectEMUPort(emujComboBox.getSelectedIndex()+1);
        // When no device is found, the panel shows disconnected and re-enables only the device
        // list. It keeps this index as the last selection, so a later revert comes back here.
        if (mainGUI.serialCommunication.detectDevice(1,false).equals("")) {
            setConnectStatus(false);
            emujComboBox.setEnabled(true);
            emujComboBoxLastSelectedIndex = emujComboBox.getSelectedIndex();
            return;
        }
        // On success the main window reloads its settings through getCurrentSettings before the
        // timer restarts.
        setConnectStatus(true);
        getCurrentSettings();
        emujComboBoxLastSelectedIndex = emujComboBox.getSelectedIndex();
        mainGUI.restartTimer();
    }
    
    /**
     * Has two paths. EVA with evaVersion 100 shows fixed text without talking to the device.
     * Otherwise the link is checked first, then two further replies supply the serial number and
     * firmware text for the dialog.
     */
    private void infojButtonActionPerformed(ActionEvent evt) {
        byte[] data = new byte[0];
        String company = "Example Devices Ltd";
        String product = "";
        String hardwareVersion = "N/A";
        String firmwareVersionString = "N/A";
        String serialNumber = "";
        if (mainGUI.enableEVA && mainGUI.evaVersion==100) {
            String aboutText = new StringBuffer()
                    .append("<html><font face='Courier New' color='#000000' size='4'><p>EVA-100/110 by Example Devices Ltd</p></font>")
                    .append("<font face='Courier New' color='#000000' size='3'>")
                    .append("Homepage:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
                    .append(JFrame.a2bURL)
                    .append("<br>")
                    .append("Controller version:&nbsp;")
                    .append("v2.8.1")
                    .append("</font></html>")
                    .toString();
            JOptionPane.showMessageDialog(this, aboutText, "About", JOptionPane.INFORMATION_MESSAGE, new ImageIcon("info_icon.gif"));
            return;
        }
        // Any reply length other than 12 shows an error dialog and stops before any further read.
        if (mainGUI.readDataIgnoreErrors((byte) 0, mainGUI.grp_global, mainGUI.cmd_ping).length!=12) {
            Object[] okButton = { "OK" };
            JOptionPane.showOptionDialog(this, "Communication Error occured (44).\nPress OK and try again.", "Communication Error!", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, okButton, okButton[0]);
            return;
        }
        // The revision comes from the low bits of mainGUI.hardwareVersion: 3 bits in EVA mode and
        // 4 otherwise. For example, 0x1B gives "R3" with EVA and "R11" without.
        if (mainGUI.enableEVA)
            hardwareVersion = new StringBuffer().append("R").append(Integer.toString(mainGUI.hardwareVersion & 0x07)).toString();
        else
            hardwareVersion = new StringBuffer().append("R").append(Integer.toString(mainGUI.hardwareVersion & 0x0F)).toString();
        
        // In EMU mode the product is the selected device label; otherwise it is the unit type text
        // set by initEMUjComboBox.
        product= mainGUI.emu ? emujComboBox.getSelectedItem().toString() : unitTypejLabel.getText();
        
        data = readData(mainGUI.grp_system, mainGUI.cmd_serial);
        // A reply shorter than 20 bytes yields "N/A"; a 20-byte reply gives bytes 8 to 15, which
        // is 16 hex characters.
        if (data.length<20)
            serialNumber = "N/A";
        else
            // Serial number bytes as two-digit uppercase hex, without the 8-byte header and 4-byte trailer
            for (int i=8; i<data.length-4; i++) {
                // Masking with 0xFF keeps negative bytes positive, so byte -1 gives "FF", not a
                // sign-extended value. The leading zero pads small values, so 0x0A becomes "0A".
                serialNumber = new StringBuffer().append(serialNumber).append((data[i] & 0xFF) < 0x10 ? "0" : "").append(Integer.toHexString(data[i] & 0xFF).toUpperCase()).toString();
            }
        
        data = readData(mainGUI.grp_system, mainGUI.cmd_version);
        // Takes the bytes between the 8-byte header and the 4-byte trailer as ASCII; a 20-byte
        // reply gives 8 characters. A reply shorter than 12 bytes makes the length negative, and
        // the resulting IndexOutOfBoundsException is mapped to "N/A".
        try {
            firmwareVersionString = new String(data, 8, data.length-12, "US-ASCII");
        } catch (UnsupportedEncodingException uee) {
            firmwareVersionString = "N/A";
        } catch (IndexOutOfBoundsException ioobe) {
            firmwareVersionString = "N/A";
        }
        
        // The text is HTML so JOptionPane renders the fonts and line breaks; the &nbsp; runs align
        // the values in the monospaced Courier New.
        String aboutText = new StringBuffer()
                .append("<html><font face='Courier New' color='#000000' size='4'><p>")
                .append(product)
                .append(" by ")
                .append(company)
                .append("</p></font>")
                .append("<font face='Courier New' color='#000000' size='3'>")
                .append("Homepage:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
                .append(JFrame.a2bURL)
                .append("<br>")
                .append("Hardware version:&nbsp;&nbsp;&nbsp;")
                .append(hardwareVersion)
                .append("<br>")
                .append("Firmware version:&nbsp;&nbsp;&nbsp;")
                .append(firmwareVersionString)
                .append("<br>")
                .append("Serial number:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
                .append(serialNumber)
                .append("<br>")
                .append("Controller version:&nbsp;")
                .append("v2.8.1")
                .append("</font></html>")
                .toString();
        // Unlike the button icon, which comes from the classpath, this icon is loaded by file
        // name.
        JOptionPane.showMessageDialog(this, aboutText, "About", JOptionPane.INFORMATION_MESSAGE, new ImageIcon("info_icon.gif"));
    }
    
    /**
     * Returns early while disabled, so the programmatic list changes made in getSettings are
     * ignored. The timer is stopped first and restarted only when the connection succeeds.
     */
    private void serialPortjComboBoxActionPerformed(ActionEvent evt) {
        if (!serialPortjComboBox.isEnabled())
            return;
        mainGUI.stopTimer();
        // In this branch the connection is marked not OK with a message, and the handler returns
        // before the GUI is disabled.
        if ((String)serialPortjComboBox.getSelectedItem() == "") {
            mainGUI.serialCommunication.connectionOK = false;
            mainGUI.serialCommunication.connectionError = "No port chosen";
            return;
        }
        disableMainGUI();
        // In this branch a dialog asks for a host. An empty answer marks the panel disconnected
        // and stops; otherwise the emu flag is set and the host is passed to serialCommunication.
        if ((String)serialPortjComboBox.getSelectedItem() == "EMU") {
            EMUDialog emuDialog = new EMUDialog(mainGUI);
            String emuAddress = emuDialog.getHost();
            if (emuAddress == "") {
                setConnectStatus(false);
                return;
            }
            mainGUI.emu=true;
            mainGUI.serialCommunication.setEMUAddress(emuAddress);
        }
        else
            mainGUI.emu=false;
        // A failed initCommunication forces connectionOK to false; otherwise the current value of
        // connectionOK decides the branch below.
        if (!mainGUI.serialCommunication.initCommunication((String)serialPortjComboBox.getSelectedItem()))
            mainGUI.serialCommunication.connectionOK = false;
        if (mainGUI.serialCommunication.connectionOK) {
            if ((String)serialPortjComboBox.getSelectedItem() == "EMU") {
                // The loop keeps the lowest index whose emuDevices entry is non-empty. Example:
                // entries "", "", "X", "Y" give firstFound 2 and port 3. With no entries,
                // firstFound stays 0, so port 1 is used.
                boolean foundDevice = false;
                int firstFound = 0;
                for (int i=0; i<mainGUI.emuDevices.length; i++) {
                    if (!foundDevice && mainGUI.emuDevices[i]!="") {
                        foundDevice = true;
                        firstFound = i;
                    }
                }
                mainGUI.serialCommunication.selectEMUPort(firstFound+1);
                initEMUjComboBox();
                emujComboBox.setSelectedIndex(firstFound);
            }
            getCurrentSettings();
            mainGUI.restartTimer();
        } else {
            // disableGUI turns off only the info button and device list, so the port list stays
            // usable for another choice.
            disableGUI();
        }
        setConnectStatus(mainGUI.serialCommunication.connectionOK);
        // A non-empty connectionError is shown with level 1; otherwise the message is cleared with
        // level 0.
        if (mainGUI.serialCommunication.connectionError.length()>0)
            mainGUI.setErrorMessage(mainGUI.serialCommunication.connectionError,1);
        else
            mainGUI.setErrorMessage("",0);
    }
    
    /**
     * Rebuilds the port list from the first portCount entries of serialPorts and selects the one
     * equal to portName. It then rebuilds the device list or unit label and enables all controls.
     * The status is always set to connected here.
     */
    public void getSettings() {
        disableGUI();
        
        // Disabled before items are added, because the first addItem selects an entry and fires an
        // action event.
        serialPortjComboBox.setEnabled(false);
        serialPortjComboBox.removeAllItems();
        if ((String)serialPortjComboBox.getItemAt(0) == "")
            serialPortjComboBox.removeItemAt(0);
        
        int i;
        for (i=0; i<mainGUI.serialCommunication.portCount; i++) {
            serialPortjComboBox.addItem(mainGUI.serialCommunication.serialPorts[i]);
        }
        // If no entry matches, the first port added stays selected.
        for (i=0; i<mainGUI.serialCommunication.portCount; i++)
            if (serialPortjComboBox.getItemAt(i).toString() == mainGUI.serialCommunication.portName) {
                serialPortjComboBox.setSelectedIndex(i);
                break;
            }
        
        setConnectStatus(true);
        serialPortjComboBox.setEnabled(true);
        
        initEMUjComboBox();
        
        enableGUI();
    }
    
    /**
     * Icons are resolved relative to the JFrame class.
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
     * Sends the group and command with an empty, zero-length payload and returns the reply bytes.
     */
    private byte[] readData(byte group, byte command) {
        byte[] temp = new byte[0];
        return mainGUI.send_data(group, command, temp, 0);
    }
    
    /**
     * Leaves the serial port list enabled.
     */
    public void disableGUI() {
        infojButton.setEnabled(false);
        emujComboBox.setEnabled(false);
    }
    
    private void enableGUI() {
        infojButton.setEnabled(true);
        serialPortjComboBox.setEnabled(true);
        emujComboBox.setEnabled(true);
    }
    
    public void getCurrentSettings() {
        mainGUI.getSettings();
    }
    
    /**
     * The combo is removed on every call and re-added only in EMU mode. In EMU mode the list is
     * filled from emuDevices and the selection is set to selectedEMUDevice - 1; otherwise the
     * label shows the result of detectDevice(0, false).
     */
    private void initEMUjComboBox() {
        systemIOjPanel.remove(emujComboBox);
        if (mainGUI.emu) {
            unitTypejLabel.setVisible(false);
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 4;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.insets = new Insets(2, 0, 0, 0);
            systemIOjPanel.add(emujComboBox, gridBagConstraints);
            emujComboBox.removeAllItems();
            // Only the currently selected slot is probed again; the other entries keep their
            // earlier values.
            mainGUI.emuDevices[mainGUI.serialCommunication.selectedEMUDevice-1] = mainGUI.serialCommunication.detectDevice(1,false);
            for (int i=0; i<mainGUI.emuDevices.length; i++)
                emujComboBox.addItem(makeObject(mainGUI.emuDevices[i]));
            emujComboBox.setSelectedIndex(mainGUI.serialCommunication.selectedEMUDevice-1);
            emujComboBoxLastSelectedIndex = emujComboBox.getSelectedIndex();
        }
        else {
            unitTypejLabel.setText(mainGUI.serialCommunication.detectDevice(0,false));
            unitTypejLabel.setVisible(true);
        }
    }
    
    /**
     * Each label is wrapped in its own object, whose equals is identity. Several identical labels
     * such as "" therefore stay distinct for JComboBox's index lookups, while toString still gives
     * the label to the handlers.
     */
    private Object makeObject(final String item) {
        return new Object() {
            public String toString() {
                return item;
            }
        };
    }
    
    private void disableMainGUI() {
        mainGUI.disableGUI();
    }
    
}
