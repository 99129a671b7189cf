/*
 * Builds the modal startup dialog in which the user picks a local serial port, or an EMU host and
 * a device behind it, before the main window is used. The constructor fills the port list from
 * mainGUI.serialCommunication. The two combobox handlers then make connection attempts and leave
 * their result in that shared object's connectionOK and connectionError fields, which
 * setConnectStatus mirrors in the status label. OK closes the dialog only once connectionOK is
 * true, while QUIT and closing the window end the process. Each combobox's enabled flag acts as a
 * gate: its handler returns at once while the box is disabled, so code disables a box before
 * changing its items or selection and enables it again afterwards.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.TitledBorder;

/**
 * Class that displays the first GUI dialog for communication setup.
 * Handles selection of serial port and device for either direct connection or via EMU connection.
 */
public class StartupJDialog extends JDialog
{
    /** Variable with pointer to main GUI. */
    JFrame mainGUI;

    /**
     * Hidden by the constructor and shown only after an EMU host answers in the port handler; it
     * is disabled while the EMU device list is rebuilt.
     */
    private JButton newPasswordButton;
    /** ComboBox listing the devices found behind the EMU. */
    public JComboBox startupEMUjComboBox;
    /**
     * Shows connection errors in red in grid row 3, spanning both columns; callers wrap longer
     * texts in HTML so they can break over two lines inside the 290 px width.
     */
    private JLabel startupErrorMessagesjLabel;
    private JButton startupFirmwarejButton;
    private JPanel startupIOjPanel;
    private JPanel startupOKQuitjPanel;
    private JButton startupOKjButton;
    private JButton startupQuitjButton;
    /** Text label with information about serial port connection status. */
    private JLabel startupSerialPortConnectionStatusjLabel;
    /** Combobox that shows which ports that are free to use. */
    public JComboBox startupSerialPortjComboBox;
    private JLabel startupjLabel;
    
    
    /** Call super function and initialize startup dialog.
     * @param p Pointer to parent (main GUI). */
    public StartupJDialog(JFrame p)
    {
        // The owner is the main frame. Because the dialog is modal, a caller's setVisible(true)
        // blocks until the OK handler hides and disposes it.
        super(p);
        // Make dialog modal
        setModal(true);
        // Every handler reads connection state through mainGUI.serialCommunication, so p must be
        // non-null; the port check below already dereferences it.
        mainGUI = p;
        // Creates and lays out all components; the field accesses that follow depend on this
        // running first.
        initComponents();
        
        // Set EMU items hidden before actions
        startupEMUjComboBox.setVisible(false);
        // Both EMU controls stay hidden until a port selection of "EMU" reaches a host that
        // answers.
        newPasswordButton.setVisible(false);
        
        // Check that ports found
        if(mainGUI.serialCommunication.portCount<1)
        {
            // If no port exists show error message
            if(mainGUI.a2bOrAurora.equals("a2b"))
                startupErrorMessagesjLabel.setText("<html>Couldn't initialize the serial port communication.<br>Contact " +
                                                   "A2B Electronics AB for support.</html>");
            else if(mainGUI.a2bOrAurora.equals("triax"))
                startupErrorMessagesjLabel.setText("<html>Couldn't initialize the serial port communication.<br>Contact " +
                                                   "Triax for support.</html>");
        }  
        
        // The empty first entry marks "nothing chosen". The port box is still disabled
        // (initComponents disables it), so the selection event fired by this first addItem returns
        // early in the handler and does not start a connection attempt.
        startupSerialPortjComboBox.addItem("");
        // Add all present ports to combobox
        for(int i = 0 ; i < mainGUI.serialCommunication.portCount ; i++)
        {
            // Only the first portCount entries of serialPorts are read. With portCount 0 the list
            // holds just the empty entry, and OK then exits the program.
            startupSerialPortjComboBox.addItem(mainGUI.serialCommunication.serialPorts[i]);
        }            
        // The box is enabled only after it is filled, so that only user choices from now on reach
        // the connection logic.
        startupSerialPortjComboBox.setEnabled(true);
        // Centres the dialog over the main frame. This is done after pack() in initComponents has
        // fixed the dialog's size.
        setLocationRelativeTo(p);
    }

    /** Initialize GUI. */
    private void initComponents() 
    {
        // All components are created before any layout code, so later steps can refer to any of
        // them.
        startupIOjPanel = new JPanel();
        startupSerialPortjComboBox = new JComboBox<String>();
        startupSerialPortConnectionStatusjLabel = new JLabel();
        startupErrorMessagesjLabel = new JLabel();
        startupjLabel = new JLabel();
        startupEMUjComboBox = new JComboBox<Object>();
        newPasswordButton = new JButton();
        startupOKQuitjPanel = new JPanel();
        startupQuitjButton = new JButton();
        startupOKjButton = new JButton();
        startupFirmwarejButton = new JButton();

        setTitle(JFrame.controller_title + " " + "v2.8.1");
        setName("Startup");
        // Closing the window goes through closeDialog, which exits, instead of returning to the
        // caller with no connection chosen.
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent evt)
            {
                closeDialog(evt);
            }
        });
        // The content pane holds the settings panel at row 0 and the button panel at row 2; row 1
        // is empty, so the two panels sit directly one above the other.
        getContentPane().setLayout(new GridBagLayout());

        // Settings panel grid: row 0 holds the instruction label, row 1 the port box and status
        // label, row 2 the EMU box and password button, row 3 the error label.
        startupIOjPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(100, 100, 100)),"Serial communication settings", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 1, 14), new Color(1, 1, 1)));
        startupIOjPanel.setForeground(new Color(1, 1, 1));
        startupIOjPanel.setMaximumSize(new Dimension(300, 140));
        startupIOjPanel.setMinimumSize(new Dimension(300, 140));
        startupIOjPanel.setPreferredSize(new Dimension(320, 140));
        startupIOjPanel.setLayout(new GridBagLayout());

        startupSerialPortjComboBox.setFont(new Font("Dialog", 0, 11));
        startupSerialPortjComboBox.setForeground(new Color(1, 1, 1));
        // Starts disabled so that filling the list in the constructor does not fire connection
        // attempts; the constructor enables it afterwards.
        startupSerialPortjComboBox.setEnabled(false);
        startupSerialPortjComboBox.setMaximumSize(new Dimension(90, 20));
        startupSerialPortjComboBox.setMinimumSize(new Dimension(90, 20));
        startupSerialPortjComboBox.setPreferredSize(new Dimension(90, 20));
        startupSerialPortjComboBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                startupSerialPortjComboBoxActionPerformed(evt);
            }
        });

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 0, 6, 0);
        startupIOjPanel.add(startupSerialPortjComboBox, gridBagConstraints);

        startupSerialPortConnectionStatusjLabel.setFont(new Font("Dialog", 0, 11));
        startupSerialPortConnectionStatusjLabel.setForeground(new Color(1, 1, 1));
        // The starting state, a red icon with "NOT Connected", matches what
        // setConnectStatus(false) shows.
        startupSerialPortConnectionStatusjLabel.setIcon(new ImageIcon(getClass().getResource("/red.gif")));
        startupSerialPortConnectionStatusjLabel.setText("NOT Connected");
        startupSerialPortConnectionStatusjLabel.setMaximumSize(new Dimension(100, 15));
        startupSerialPortConnectionStatusjLabel.setMinimumSize(new Dimension(100, 15));
        startupSerialPortConnectionStatusjLabel.setPreferredSize(new Dimension(100, 15));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(4, 10, 8, 0);
        startupIOjPanel.add(startupSerialPortConnectionStatusjLabel, gridBagConstraints);

        startupErrorMessagesjLabel.setBackground(new Color(204, 204, 204));
        startupErrorMessagesjLabel.setFont(new Font("Dialog", 0, 12));
        startupErrorMessagesjLabel.setForeground(new Color(255, 0, 0));
        startupErrorMessagesjLabel.setMaximumSize(new Dimension(290, 40));
        startupErrorMessagesjLabel.setMinimumSize(new Dimension(290, 40));
        startupErrorMessagesjLabel.setPreferredSize(new Dimension(290, 40));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        startupIOjPanel.add(startupErrorMessagesjLabel, gridBagConstraints);

        startupjLabel.setForeground(new Color(1, 1, 1));
        startupjLabel.setText("Choose serial port from the list below:");
        startupjLabel.setMaximumSize(new Dimension(250, 20));
        startupjLabel.setMinimumSize(new Dimension(250, 20));
        startupjLabel.setPreferredSize(new Dimension(250, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 20, 0);
        startupIOjPanel.add(startupjLabel, gridBagConstraints);

        startupEMUjComboBox.setFont(new Font("Dialog", 0, 11));
        startupEMUjComboBox.setForeground(new Color(1, 1, 1));
        // Lets up to 12 EMU device entries show without a scrollbar.
        startupEMUjComboBox.setMaximumRowCount(12);
        startupEMUjComboBox.setMaximumSize(new Dimension(90, 20));
        startupEMUjComboBox.setMinimumSize(new Dimension(90, 20));
        startupEMUjComboBox.setPreferredSize(new Dimension(90, 20));
        startupEMUjComboBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                startupEMUjComboBoxActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 10, 0);
        startupIOjPanel.add(startupEMUjComboBox, gridBagConstraints);
        
        newPasswordButton.setText("EMU Password");
        // A mouse listener, unlike an action listener, responds only to real mouse clicks, so
        // activating the button from the keyboard does not open the password prompts.
        newPasswordButton.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent evt)
            {
                newPasswordButtonMouseClicked(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        startupIOjPanel.add(newPasswordButton, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // Places the settings panel at content-pane row 0.
        getContentPane().add(startupIOjPanel, gridBagConstraints);

        startupOKQuitjPanel.setMaximumSize(new Dimension(300, 40));
        startupOKQuitjPanel.setMinimumSize(new Dimension(300, 40));
        startupOKQuitjPanel.setPreferredSize(new Dimension(320, 40));
        startupOKQuitjPanel.setLayout(new GridBagLayout());

        startupQuitjButton.setFont(new Font("Dialog", 0, 11));
        startupQuitjButton.setForeground(new Color(1, 1, 1));
        startupQuitjButton.setText("QUIT");
        startupQuitjButton.setMaximumSize(new Dimension(65, 25));
        startupQuitjButton.setMinimumSize(new Dimension(65, 25));
        startupQuitjButton.setPreferredSize(new Dimension(65, 25));
        startupQuitjButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                startupQuitjButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(0, 10, 0, 10);
        startupOKQuitjPanel.add(startupQuitjButton, gridBagConstraints);

        startupOKjButton.setFont(new Font("Dialog", 0, 11));
        startupOKjButton.setForeground(new Color(1, 1, 1));
        startupOKjButton.setText("OK");
        startupOKjButton.setMaximumSize(new Dimension(65, 25));
        startupOKjButton.setMinimumSize(new Dimension(65, 25));
        startupOKjButton.setPreferredSize(new Dimension(65, 25));
        startupOKjButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                startupOKjButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(0, 0, 0, 10);
        startupOKQuitjPanel.add(startupOKjButton, gridBagConstraints);

        startupFirmwarejButton.setFont(new Font("Dialog", 0, 11));
        startupFirmwarejButton.setForeground(new Color(1, 1, 1));
        startupFirmwarejButton.setText("Firmware");
        startupFirmwarejButton.setMargin(new Insets(2, 4, 2, 4));
        startupFirmwarejButton.setMaximumSize(new Dimension(70, 25));
        startupFirmwarejButton.setMinimumSize(new Dimension(70, 25));
        startupFirmwarejButton.setPreferredSize(new Dimension(70, 25));
        startupFirmwarejButton.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent evt) 
            {
                startupFirmwarejButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(0, 10, 0, 0);
        startupOKQuitjPanel.add(startupFirmwarejButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        // Places the OK, QUIT and Firmware row at content-pane row 2, below the settings panel.
        getContentPane().add(startupOKQuitjPanel, gridBagConstraints);

        // Sizes the dialog from the preferred sizes set above; the two panels ask for 320 px of
        // width.
        pack();
    }

    /** Action performed when an entry is changed in the EMU device combobox.
     * @param evt Action event. */
    private void startupEMUjComboBoxActionPerformed(ActionEvent evt)
    {                                                    
        // Ignore events while the combobox is disabled
        if(startupEMUjComboBox.isEnabled())
        {
            // Raised before the probe. Every path below except the "No EMU device selected" return
            // later overwrites it through setConnectStatus.
            mainGUI.serialCommunication.connectionOK = true;
            
            // An empty entry is a slot where no device name was listed. Its EMU port number is the
            // index plus one, so entry 0 is port 1, and a probe is tried there first.
            if(startupEMUjComboBox.getSelectedItem().toString() == "")
            {
                // Empty entry: try to detect a device on that port
                mainGUI.serialCommunication.selectEMUPort(startupEMUjComboBox.getSelectedIndex() + 1);
                // An empty result from detectDevice means nothing answered on that port. The
                // method then returns, and the entry stays empty.
                String newDevice = mainGUI.serialCommunication.detectDevice(1, false);
                
                if(newDevice == "")
                { 
                    startupErrorMessagesjLabel.setText("No EMU device selected");
                    return;
                }
                
                // Replace the empty entry with the detected device name
                int index = startupEMUjComboBox.getSelectedIndex();
                // The empty entry is replaced by the detected name, and the same index is selected
                // again. The new entry is a distinct, non-empty object, so any event fired again
                // from here goes straight to choosing the protocol.
                startupEMUjComboBox.removeItemAt(index);
                // Wrapping the name keeps entries distinct by identity, so two devices with the
                // same name can still be told apart by index.
                startupEMUjComboBox.insertItemAt(makeObject(newDevice), index);
                startupEMUjComboBox.setSelectedIndex(index);                
            }

            // If EVA-1x0 selected, set to appropriate protocol
            if(startupEMUjComboBox.getSelectedItem().toString().equals("EVA-1x0"))
            {
                // The protocol argument depends only on whether the selected name is exactly
                // "EVA-1x0"; every other name takes the other branch.
                mainGUI.serialCommunication.setDeviceProtocol(1, 0);
            }
            else
            {
                mainGUI.serialCommunication.setDeviceProtocol(1, 1);
            }
            
            // The port number is again the index plus one. For example, selecting the third entry
            // (index 2) selects EMU port 3.
            mainGUI.serialCommunication.selectEMUPort(startupEMUjComboBox.getSelectedIndex() + 1);

            // This probe runs with the protocol just set. An empty reply marks the unit as not
            // connected.
            if(mainGUI.serialCommunication.detectDevice(1, false) == "")
            {
                // The next check uses the EMU link state to tell a silent unit apart from a lost
                // link to the EMU itself.
                setConnectStatus(false);
                // Check if EMU connection is down
                if(mainGUI.serialCommunication.emu.isConnected())
                    startupErrorMessagesjLabel.setText("No response from unit.");
                else
                {
                    // When the link is lost, the device box is disabled, so its handler ignores
                    // further picks until choosing "EMU" in the port box rebuilds and re-enables
                    // it.
                    startupErrorMessagesjLabel.setText("Connection to EMU is down.");
                    startupEMUjComboBox.setEnabled(false);
                }
            }
            else
            {
                // After a successful probe, any earlier error text is cleared and the status turns
                // green.
                startupErrorMessagesjLabel.setText("");
                setConnectStatus(true);
            }
        }
    }

    /** Display the firmware dialog. */
    private void startupFirmwarejButtonActionPerformed(ActionEvent evt) 
    {
        // Both status fields are read straight after construction, so the Firmware constructor
        // must already have finished its file choice and transfer.
        Firmware firmware = new Firmware(mainGUI);

        // Firmware file selected by dialog and sent without errors 
        if(firmware.initStatus >= -12 && 
                firmware.sendStatus == 0)
        {
            // Force a reconnect; the box's handler ignores a disabled box, so it is enabled first
            startupSerialPortjComboBox.setEnabled(true);
            startupSerialPortjComboBox.setSelectedIndex(startupSerialPortjComboBox.getSelectedIndex());
        }
        else
        {
            // Resets only the label. Unlike setConnectStatus(false), it leaves connectionOK
            // unchanged.
            startupSerialPortConnectionStatusjLabel.setIcon(new ImageIcon(getClass().getResource("red.gif")));
            startupSerialPortConnectionStatusjLabel.setText("NOT Connected");
        }
    }

    /** Exits program. Called when QUIT is pressed.
     * @param evt Action event. */
    private void startupQuitjButtonActionPerformed(ActionEvent evt)
    {
        // Shut down the program
        System.exit(0);
    }        

    /** Closes dialog and goes to GUI. Called when OK is pressed.
     * @param evt Action event. */
    private void startupOKjButtonActionPerformed(ActionEvent evt)
    {
        // If no COM port is present.
        if(mainGUI.serialCommunication.portCount < 1)
            System.exit(0);                
        
        // If connection is OK and OK-button is pressed
        if(mainGUI.serialCommunication.connectionOK)
        {
            // Centres the main window on the dialog while the dialog is still showing, before the
            // dialog is hidden.
            mainGUI.setLocationRelativeTo(this);

            // Make sure window is not maximized
            mainGUI.setExtendedState(JFrame.NORMAL);
            // Hiding the dialog releases the caller blocked on this modal dialog, and dispose
            // frees its native resources. If connectionOK is false, OK does nothing and the
            // current error text stays visible.
            setVisible(false);
            dispose();
        }
    }                                        

    /** Tries to connect to selected COM port.
     * @param evt Action event. */
    private void startupSerialPortjComboBoxActionPerformed(ActionEvent evt)
    {
        // If combobox is disabled
        if(!startupSerialPortjComboBox.isEnabled())
            return;
        
        // If no port was chosen, mark the connection as not OK
        if((String)startupSerialPortjComboBox.
                                     getSelectedItem() == "")
        {
            // Choosing the empty entry records "No port chosen" as the error, but the status label
            // is not updated here.
            mainGUI.serialCommunication.connectionOK = false;
            mainGUI.serialCommunication.connectionError = "No port chosen";
            return;
        }
        
        // Reset destination of parent
        mainGUI.destination = 0;
        
        // EMU selected in 'Serial Port' combobox
        if((String)startupSerialPortjComboBox.
                                     getSelectedItem() == "EMU")
        {
            // Ask the user for the EMU host
            EMUDialog emuDialog = new EMUDialog(this);
            
            // Get retrieved host 
            String emuAddress = emuDialog.getHost();
            
            // If no proper address was entered
            if(emuAddress == "")
            {
                // Reset selection to no port present
                if((String)startupSerialPortjComboBox.
                                     getItemAt(0) != "")
                {
                    // Puts the empty "nothing chosen" entry back at the top only if it is not
                    // already there, so it is never duplicated. Selecting it fires this handler
                    // again, and that pass only clears connectionOK.
                    startupSerialPortjComboBox.insertItemAt("", 0);
                }
                startupSerialPortjComboBox.setSelectedIndex(0);
                
                // Returns before the shared tail below, so the empty entry is not removed again at
                // the end.
                setConnectStatus(false);
                return;
            }
            
            // If EMU set flag
            mainGUI.emu = true;
                
            // The host is stored before initCommunication("EMU") is called.
            mainGUI.serialCommunication.setEMUAddress(emuAddress);
            
            // Check if EMU present
            if(mainGUI.serialCommunication.initCommunication("EMU"))
            {
                // Make EMU combobox visible
                startupEMUjComboBox.setVisible(true);
                newPasswordButton.setVisible(true);
                
                // firstFound defaults to 0, so if every device name is empty, the first slot is
                // selected.
                boolean foundDevice = false;
                int firstFound = 0;
                // Both EMU controls stay disabled while the list is rebuilt, so removeAllItems,
                // addItem and setSelectedIndex do not each trigger the device handler's probing.
                startupEMUjComboBox.setEnabled(false);
                newPasswordButton.setEnabled(false);
                
                // Clear items
                startupEMUjComboBox.removeAllItems(); 

                // Add found devices to list
                for(int i = 0 ; i < mainGUI.emuDevices.length ; i++)
                {
                    // Empty names are kept as empty slots, so indexes still line up with EMU port
                    // numbers; the device handler probes such a slot when it is picked.
                    startupEMUjComboBox.addItem(makeObject(mainGUI.emuDevices[i]));
                    
                    // Records the first non-empty name. For example, emuDevices {"", "EVA-1x0",
                    // "X"} gives firstFound 1 and selects EMU port 2.
                    if(foundDevice == false && mainGUI.emuDevices[i] != "")
                    {
                        foundDevice = true;
                        firstFound = i;
                    }
                }                
                startupEMUjComboBox.setSelectedIndex(firstFound);
                
                // EVA-1x0 needs Aurora protocol, default to A2B
                if(!startupEMUjComboBox.getItemAt(firstFound).toString().equals("EVA-1x0"))
                    mainGUI.serialCommunication.setDeviceProtocol(1, 1);
                // The port number is firstFound plus one, matching the numbering used in the
                // device handler.
                mainGUI.serialCommunication.selectEMUPort(firstFound + 1); 
                // The controls are enabled last, so that only the user's later picks start probes.
                startupEMUjComboBox.setEnabled(true);
                newPasswordButton.setEnabled(true);
            }
            else
            {
                // If the EMU cannot be reached, its controls are hidden, disabled and emptied. The
                // label below then shows whatever connectionOK and connectionError
                // initCommunication left.
                startupEMUjComboBox.setVisible(false);
                startupEMUjComboBox.setEnabled(false);
                newPasswordButton.setVisible(false);
                newPasswordButton.setEnabled(false);
                startupEMUjComboBox.removeAllItems(); 
            }
        }
        else
        {
            startupEMUjComboBox.setVisible(false);
            newPasswordButton.setVisible(false);
            
            // A plain port name is passed straight to initCommunication; the connectionOK and
            // connectionError fields read below describe its outcome.
            mainGUI.serialCommunication.initCommunication((String)startupSerialPortjComboBox.
                                     getSelectedItem());
        }
        
        // Shared tail for both paths: clear the old error, then show the status from connectionOK.
        startupErrorMessagesjLabel.setText("");
        setConnectStatus(mainGUI.serialCommunication.connectionOK);
        
        if(!mainGUI.serialCommunication.connectionOK)
        {
            // The HTML wrapper lets a long error wrap inside the fixed-width label.
            startupErrorMessagesjLabel.setText("<html>" + 
                                                mainGUI.serialCommunication.connectionError + "</html>");
            
            // Check if communication is broken
            if(mainGUI.serialCommunication.connectionError.equalsIgnoreCase("Communication broken or wrong port chosen"))
                startupErrorMessagesjLabel.setText("<html>" + 
                                                mainGUI.serialCommunication.connectionError + ".<br>" + 
                                                                "Check serial cable and select port again." + "</html>");
        }
        
        // Remove empty port
        if((String)startupSerialPortjComboBox.
                                     getItemAt(0) == "")
        {
            // After a real choice has been handled, the leading empty entry is dropped so it
            // cannot be picked again. It is not the selected item, so removing it leaves the
            // selection unchanged.
            startupSerialPortjComboBox.removeItemAt(0);
        }
    }
        
    /** Wraps a string in an object for a combobox.
     * @param item Name of item
     * @return Object with toString modified. */
    private Object makeObject(final String item)
    {
        // The anonymous object keeps Object's identity equals, so entries with equal names stay
        // separate items in the combobox.
        return new Object()
        {
            public String toString()
            {
                return item;
            }
        };
    }                                                
    
    /** Sets status label according to parameter.
     * @param isConnected True if connected, otherwise false. */
    public void setConnectStatus(boolean isConnected)
    {
        // Set connected status with green icon
        if(isConnected)
        {
            // Writes connectionOK as well as the label, so the flag the OK button checks always
            // matches the displayed status.
            mainGUI.serialCommunication.connectionOK = true;
            
            startupSerialPortConnectionStatusjLabel.setText("Connected");
            startupSerialPortConnectionStatusjLabel.setIcon(new ImageIcon(JFrame.class.getResource("green.gif")));
        }
        // Set NOT connected status with red icon
        else
        {
            mainGUI.serialCommunication.connectionOK = false;
            
            startupSerialPortConnectionStatusjLabel.setText("NOT Connected");
            startupSerialPortConnectionStatusjLabel.setIcon(new ImageIcon(JFrame.class.getResource("red.gif")));
        }
    }
    
    /** Exits the program when the window is closed.
     * @param evt Window event. */
    private void closeDialog(WindowEvent evt)
    {
        // Exits with status 0, so the main window is never used unless a choice was made and
        // confirmed with OK.
        System.exit(0);
    }

    /** Prompts for new password and sets it. */
    private void newPasswordButtonMouseClicked(MouseEvent evt)
    {                                              
	// enteredPass stays non-null, because it is always assigned from getPassword below.
	String enteredPass = null;
	String temp = null;

	// The password field is shown inside a plain message dialog. An empty entry, including a
	// dismissed dialog, cancels the change without any message.
	JPasswordField jpf = new JPasswordField(10);
	JOptionPane.showMessageDialog(this, jpf, "New password", JOptionPane.INFORMATION_MESSAGE);
	enteredPass = new String(jpf.getPassword());

	// if a password was selected
	if(enteredPass.compareTo("") != 0) 
	{
            // Confirm password
            jpf = new JPasswordField(10);
            // A second field must hold exactly the same text; the comparison is case-sensitive.
            JOptionPane.showMessageDialog(this, jpf, "Confirm password", JOptionPane.INFORMATION_MESSAGE);
            temp = new String(jpf.getPassword());
            if(enteredPass.compareTo(temp) != 0) 
            {
                // On a mismatch, nothing is sent and the user must click the button again to
                // retry.
                JOptionPane.showMessageDialog(this, "Passwords don't match!", "Entry error", JOptionPane.ERROR_MESSAGE);
            }
            else 
            {
                // Set new pw for device
                EMU.getInstance(mainGUI.serialCommunication.getEMUAddress()).changePassword(enteredPass); 
                // Confirms the change once changePassword on the EMU instance for the stored
                // address has returned.
                JOptionPane.showMessageDialog(this, "Password changed!", "Change OK", JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }                                             

   
}
