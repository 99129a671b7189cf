/*
 * A Swing panel that shows and changes the settings of one device channel through
 * JFrame.getInstance().send_data requests. getSettings asks for the channel's service list and
 * fills the service combo box, then calls getModulatorFrequency, which writes the current
 * frequency into the text field and selects the matching ModulatorChannel. The field channel
 * (default 1) is the first payload byte of every request, so setChannel must be called before
 * getSettings for any other channel. Picking a service, once addDefaultActionListener has been
 * called, sends it with setService and reloads. Picking an output channel only copies its
 * frequency into the text field until Program frequency checks it, rounds it and sends it.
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
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class MultiboxProChannel extends JPanel
{

    /**
     * Group and command codes passed as the first two arguments of send_data. CMD_FREQUENCY is
     * used both to read and to write: a 1-byte payload holding only the channel reads, and a
     * 4-byte payload writes.
     */
    private static final byte
            GRP_CHANNEL = 0x13,
            GRP_MODULATOR = 0x0D,
            CMD_LIST_GET = 9,
            CMD_FREQUENCY = 7,
            CMD_SEARCH_SET_BEST = 6;

    /**
     * A named output channel with its frequency in kHz. Equality depends only on freq, which lets
     * get find an entry by frequency alone.
     */
    static final class ModulatorChannel
    {
        /**
         * One shared list for the whole program, in display order. initComponents uses it directly
         * as the output combo box model.
         */
        private static final Vector modulatorChannels = new Vector();

        static
        {
            // The blank entry with freq 0 appears as an empty combo item, and
            // outputComboBoxActionPerformed ignores it.
            modulatorChannels.add(new ModulatorChannel("", 0));
            modulatorChannels.add(new ModulatorChannel("E2", 48250));
            modulatorChannels.add(new ModulatorChannel("E3", 55250));
            modulatorChannels.add(new ModulatorChannel("E4", 62250));
            modulatorChannels.add(new ModulatorChannel("E5", 175250));
            modulatorChannels.add(new ModulatorChannel("E6", 182250));
            modulatorChannels.add(new ModulatorChannel("E7", 189250));
            modulatorChannels.add(new ModulatorChannel("E8", 196250));
            modulatorChannels.add(new ModulatorChannel("E9", 203250));
            modulatorChannels.add(new ModulatorChannel("E10", 210250));
            modulatorChannels.add(new ModulatorChannel("E11", 217250));
            modulatorChannels.add(new ModulatorChannel("E12", 224250));
            modulatorChannels.add(new ModulatorChannel("S11", 231250));
            modulatorChannels.add(new ModulatorChannel("S12", 238250));
            modulatorChannels.add(new ModulatorChannel("S13", 245250));

            modulatorChannels.add(new ModulatorChannel("S14", 252250));
            modulatorChannels.add(new ModulatorChannel("S15", 259250));
            modulatorChannels.add(new ModulatorChannel("S16", 266250));
            modulatorChannels.add(new ModulatorChannel("S17", 273250));
            modulatorChannels.add(new ModulatorChannel("S18", 280250));
            modulatorChannels.add(new ModulatorChannel("S19", 287250));
            modulatorChannels.add(new ModulatorChannel("S20", 294250));
            modulatorChannels.add(new ModulatorChannel("S21", 303250));
            modulatorChannels.add(new ModulatorChannel("S22", 311250));
            modulatorChannels.add(new ModulatorChannel("S23", 319250));
            modulatorChannels.add(new ModulatorChannel("S24", 327250));
            modulatorChannels.add(new ModulatorChannel("S25", 335250));
            modulatorChannels.add(new ModulatorChannel("S26", 343250));
            modulatorChannels.add(new ModulatorChannel("S27", 351250));
            modulatorChannels.add(new ModulatorChannel("S28", 359250));
            modulatorChannels.add(new ModulatorChannel("S29", 367250));
            modulatorChannels.add(new ModulatorChannel("S30", 375250));
            modulatorChannels.add(new ModulatorChannel("S31", 383250));
            modulatorChannels.add(new ModulatorChannel("S32", 391250));
            modulatorChannels.add(new ModulatorChannel("S33", 399250));
            modulatorChannels.add(new ModulatorChannel("S34", 407250));
            modulatorChannels.add(new ModulatorChannel("S35", 415250));
            modulatorChannels.add(new ModulatorChannel("S36", 423250));
            modulatorChannels.add(new ModulatorChannel("S37", 431250));
            modulatorChannels.add(new ModulatorChannel("S38", 439250));
            modulatorChannels.add(new ModulatorChannel("S39", 447250));
            modulatorChannels.add(new ModulatorChannel("S40", 455250));
            modulatorChannels.add(new ModulatorChannel("S41", 463250));
            modulatorChannels.add(new ModulatorChannel("E21", 471250));
            modulatorChannels.add(new ModulatorChannel("E22", 479250));
            modulatorChannels.add(new ModulatorChannel("E23", 487250));
            modulatorChannels.add(new ModulatorChannel("E24", 495250));
            modulatorChannels.add(new ModulatorChannel("E25", 503250));
            modulatorChannels.add(new ModulatorChannel("E26", 511250));
            modulatorChannels.add(new ModulatorChannel("E27", 519250));
            modulatorChannels.add(new ModulatorChannel("E28", 527250));
            modulatorChannels.add(new ModulatorChannel("E29", 535250));
            modulatorChannels.add(new ModulatorChannel("E30", 543250));

            modulatorChannels.add(new ModulatorChannel("E31", 551250));
            modulatorChannels.add(new ModulatorChannel("E32", 559250));
            modulatorChannels.add(new ModulatorChannel("E33", 567250));
            modulatorChannels.add(new ModulatorChannel("E34", 575250));
            modulatorChannels.add(new ModulatorChannel("E35", 583250));
            modulatorChannels.add(new ModulatorChannel("E36", 591250));
            modulatorChannels.add(new ModulatorChannel("E37", 599250));
            modulatorChannels.add(new ModulatorChannel("E38", 607250));
            modulatorChannels.add(new ModulatorChannel("E39", 615250));
            modulatorChannels.add(new ModulatorChannel("E40", 623250));
            modulatorChannels.add(new ModulatorChannel("E41", 631250));
            modulatorChannels.add(new ModulatorChannel("E42", 639250));
            modulatorChannels.add(new ModulatorChannel("E43", 647250));
            modulatorChannels.add(new ModulatorChannel("E44", 655250));
            modulatorChannels.add(new ModulatorChannel("E45", 663250));
            modulatorChannels.add(new ModulatorChannel("E46", 671250));
            modulatorChannels.add(new ModulatorChannel("E47", 679250));
            modulatorChannels.add(new ModulatorChannel("E48", 687250));
            modulatorChannels.add(new ModulatorChannel("E49", 695250));
            modulatorChannels.add(new ModulatorChannel("E50", 703250));

            modulatorChannels.add(new ModulatorChannel("E51", 711250));
            modulatorChannels.add(new ModulatorChannel("E52", 719250));
            modulatorChannels.add(new ModulatorChannel("E53", 727250));
            modulatorChannels.add(new ModulatorChannel("E54", 735250));
            modulatorChannels.add(new ModulatorChannel("E55", 743250));
            modulatorChannels.add(new ModulatorChannel("E56", 751250));
            modulatorChannels.add(new ModulatorChannel("E57", 759250));
            modulatorChannels.add(new ModulatorChannel("E58", 767250));
            modulatorChannels.add(new ModulatorChannel("E59", 775250));
            modulatorChannels.add(new ModulatorChannel("E60", 783250));
            modulatorChannels.add(new ModulatorChannel("E61", 791250));
            modulatorChannels.add(new ModulatorChannel("E62", 799250));
            modulatorChannels.add(new ModulatorChannel("E63", 807250));
            modulatorChannels.add(new ModulatorChannel("E64", 815250));
            modulatorChannels.add(new ModulatorChannel("E65", 823250));
            modulatorChannels.add(new ModulatorChannel("E66", 831250));
            modulatorChannels.add(new ModulatorChannel("E67", 839250));
            modulatorChannels.add(new ModulatorChannel("E68", 847250));
            modulatorChannels.add(new ModulatorChannel("E69", 855250));
        }

        public String name = "";
        public int freq = 0;

        ModulatorChannel(String name, int freq)
        {
            this.name = name;
            this.freq = freq;
        }

        /**
         * Returns the shared Vector itself, not a copy, so any change made through it also changes
         * the output combo box.
         */
        public static Vector getAll()
        {
            return modulatorChannels;
        }

        /**
         * Builds a probe with the wanted frequency, and contains and indexOf find the first entry
         * whose freq is equal. For example, get(48250) returns "E2", get(48000) returns null and
         * get(0) returns the blank entry.
         */
        public static ModulatorChannel get(int freq)
        {
            ModulatorChannel tmp = new ModulatorChannel("", freq);
            if(!modulatorChannels.contains(tmp) )
                return null;
            return (ModulatorChannel)modulatorChannels.elementAt(modulatorChannels.indexOf(tmp));
        }

        public String toString()
        {
            return name;
        }

        /**
         * Names are ignored, so two entries with the same freq count as equal.
         */
        public boolean equals(Object object)
        {
            if(object instanceof ModulatorChannel)
                return  ((ModulatorChannel)object).freq == freq;
            return super.equals(object);
        }
    }

    /**
     * Sent as a single byte, so only its low 8 bits reach the device.
     */
    private int channel = 1;
    private JFrame mainGUI;

    private JLabel frequencyLabel;
    private JTextField frequencyTextField;
    private JLabel mhzLabel;
    private JComboBox outputComboBox;
    private JLabel outputLabel;
    private JButton programFrequencyButton;
    public JComboBox serviceComboBox;
    private JLabel serviceLabel;


    public MultiboxProChannel()
    {
        initComponents();
    }

    /**
     * Attaches only to the service combo box. It fires for user choices and also for
     * setSelectedIndex calls made in getSettings.
     */
    public void addActionListener(ActionListener al)
    {
        serviceComboBox.addActionListener(al);
    }

    /**
     * Wires the service combo box to serviceComboBoxActionPerformed. Calling this twice would send
     * each change twice.
     */
    public void addDefaultActionListener()
    {
        serviceComboBox.addActionListener (new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                serviceComboBoxActionPerformed(evt);
            }
        });

    }
    
    public void setChannel(int channel)
    {
        this.channel = channel;
    }

    /**
     * Passes the state to every direct child, so the isEnabled guards in the handlers also stop
     * them while the panel is disabled.
     */
    public void setEnabled(boolean e)
    {
        super.setEnabled(e);
        for(int i = 0; i < getComponentCount(); i++)
        {
            getComponent(i).setEnabled(e);
        }

    }

    // Reads a 2-byte item count followed by that many null-terminated UTF-8 strings
    private Vector getItems(byte[] data, int offset)
    {
        Vector v = new Vector();
        int i = 0;
        // The count is read from two bytes at offset, and the first string starts right after
        // them. For example, count 2 followed by "A\0BC\0" gives ["A", "BC"].
        int numItems = Util.decode(data, offset, 2);
        offset += 2;
        int len = 0;
        for(i = 0; i < numItems; i++)
        {
            // Scans to the terminator, so every string must end with a zero byte inside data.
            while( data[offset + len] != '\0' )
              len++;
            try{
              v.add(new String(data, offset, len, "UTF-8"));
            }catch( UnsupportedEncodingException e){}
            // Skips the string and its zero terminator so that len can count the next one from 0.
            offset += len+1;
            len = 0;
        }
        return v;
    }

    public void getSettings()
    {
        // The reply holds the selected index at bytes 8 to 9 and the item list from byte 10.
        byte data[] = JFrame.getInstance().send_data(GRP_CHANNEL, CMD_LIST_GET, new byte[]{(byte)channel}, 1);
        // Disabled before the model changes so that the default listener ignores the events fired
        // by setSelectedIndex. On an empty reply the combo box stays disabled and the frequency is
        // not read.
        serviceComboBox.setEnabled(false);

        if(data.length==0)
            return;

        serviceComboBox.setModel(new DefaultComboBoxModel());
        serviceComboBox.setModel(new DefaultComboBoxModel(getItems(data, 10)));
        if(serviceComboBox.getItemCount() > 0)
        {
            int selectedItem = Util.decode(data, 8, 2);
            // An index past the end of the list falls back to the first item.
            if(selectedItem >= serviceComboBox.getItemCount() )
                selectedItem = 0;
            serviceComboBox.setSelectedIndex(selectedItem);
        }
        serviceComboBox.setEnabled(true);
        // The frequency is read only after the service list loaded without error.
        getModulatorFrequency();
    }

    private void getModulatorFrequency()
    {
        // A payload holding only the channel byte makes this a read request.
        byte data[] = JFrame.getInstance().send_data(GRP_MODULATOR, CMD_FREQUENCY, new byte[]{(byte)channel} , 1);
        if(data.length == 0)
        {
            frequencyTextField.setText("");
            return;
        }

        // Frequency is reported in kHz
        int freq = Util.decode(data, 8, 3);

        // Shown in MHz. For example, 48250 kHz is shown as "48.25".
        frequencyTextField.setText(""+((float)freq)/1000);
        // Only an exact frequency match selects a channel, and otherwise the combo box keeps its
        // last selection. setSelectedItem fires the output listener, which writes the same value
        // into the field again.
        ModulatorChannel mc = ModulatorChannel.get(freq);
        if(mc != null)
            outputComboBox.setSelectedItem(mc);
    }


    /**
     * Builds a three-column grid. Row 0 holds the service label, row 1 the service combo box
     * across all columns, row 2 the output label and combo box, row 3 frequency, field and MHz,
     * and row 4 the button. The panel size is fixed at 180 by 200.
     */
    private void initComponents()
    {
        serviceLabel = new JLabel();
        serviceComboBox = new JComboBox<>();
        outputLabel = new JLabel();
        outputComboBox = new JComboBox<>();
        frequencyTextField = new JTextField();
        frequencyLabel = new JLabel();
        programFrequencyButton = new JButton();
        mhzLabel = new JLabel();

        setLayout(new GridBagLayout());

        setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(100,100,100)), "",
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 1, 14), new Color(1, 1, 1)));
        setMaximumSize(new Dimension(180, 200));
        setMinimumSize(new Dimension(180, 200));
        setPreferredSize(new Dimension(180, 200));

        serviceLabel.setText("Service: ");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(serviceLabel, gridBagConstraints);

        serviceComboBox.setFont(new Font("Dialog", 0, 11));
        serviceComboBox.setMaximumSize(new Dimension(160, 20));
        serviceComboBox.setMinimumSize(new Dimension(160, 20));
        serviceComboBox.setName("serviceComboBox");
        serviceComboBox.setPreferredSize(new Dimension(160, 20));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 15, 0);
        add(serviceComboBox, gridBagConstraints);

        outputLabel.setText("Output channel: ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 0, 5, 0);
        add(outputLabel, gridBagConstraints);

        outputComboBox.setFont(new Font("Dialog", 0, 11));
        outputComboBox.setModel(new DefaultComboBoxModel(ModulatorChannel.getAll()));
        outputComboBox.setMaximumSize(new Dimension(75, 20));
        outputComboBox.setMinimumSize(new Dimension(75, 20));
        outputComboBox.setName("outputComboBox");
        outputComboBox.setPreferredSize(new Dimension(75, 20));
        outputComboBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt) {
                outputComboBoxActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 0, 5, 0);
        add(outputComboBox, gridBagConstraints);

        frequencyTextField.setMaximumSize(new Dimension(50, 20));
        frequencyTextField.setMinimumSize(new Dimension(50, 20));
        frequencyTextField.setPreferredSize(new Dimension(50, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(frequencyTextField, gridBagConstraints);

        frequencyLabel.setText("Frequency: ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        add(frequencyLabel, gridBagConstraints);

        programFrequencyButton.setText("Program frequency");
        programFrequencyButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                programFrequencyButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.insets = new Insets(5, 0, 5, 0);
        add(programFrequencyButton, gridBagConstraints);

        mhzLabel.setText(" MHz");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(mhzLabel, gridBagConstraints);
    }

    private void programFrequencyButtonActionPerformed(ActionEvent evt)
    {
        // Ignored while the panel is disabled, since setEnabled also disables this button.
        if(!programFrequencyButton.isEnabled())
            return;

        int freq = 0;
        int error = 0;
        Object[] okButton = { "OK"};
        try
        {
            // Accepts a comma or a point as the decimal mark and converts MHz to kHz. The int cast
            // truncates, so "48.3" gives 48300.
            freq = (int)(1000*Float.parseFloat(frequencyTextField.getText().replace(',', '.')));
        }
        catch(NumberFormatException nfe)
        {
            error = 1;
        }
        // Round down to a 250 kHz step
        freq = freq - (freq % 250);

        // After a parse error freq stays 0, so the range check is skipped and the parse message is
        // the one shown.
        if(error != 1 && (freq < 47000 || freq > 860000))
            error = 2;

        switch(error)
        {
            case 1:
                JOptionPane.showOptionDialog(this,
                        "Faulty modulator frequency chosen.\nOnly digits and a decimal point allowed.",
                        "Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, okButton, okButton[0]);
                break;
            case 2:
                JOptionPane.showOptionDialog(this,
                        "Receiver frequency is out of range.\nPossible values: 47 - 860MHz",
                        "Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, okButton, okButton[0]);
                break;
            default:
                // The write payload is the channel byte followed by the frequency in kHz, packed
                // into three bytes by Util.encode.
                byte data[] = new byte[4];
                data[0] = (byte) channel;
                Util.encode(freq, data, 1, 3); 
                JFrame.getInstance().send_data(GRP_MODULATOR, CMD_FREQUENCY, data, data.length);
        }

        // Always reads the value back, even after an error, so the field again shows the device's
        // value and the typed text is dropped.
        getModulatorFrequency();
        
    }

    /**
     * Only fills the frequency field in MHz and sends nothing. For example, S21 at 303250 kHz
     * becomes "303.25", which the user must then program with the button.
     */
    private void outputComboBoxActionPerformed(ActionEvent evt)
    {

        if(!outputComboBox.isEnabled())
            return;

        if(outputComboBox.getSelectedItem().toString() == "")
            return;

        frequencyTextField.setText(""+((float)((ModulatorChannel)outputComboBox.getSelectedItem()).freq)/1000);
    }

    /**
     * Sends the channel byte followed by the selected name as UTF-8 bytes, with no terminator. Any
     * exception, such as no selected item, is swallowed, and then nothing is sent.
     */
    public void setService()
    {
        byte nameBytes[] = null;
        try{
            nameBytes = serviceComboBox.getSelectedItem().toString().getBytes("UTF-8");
            byte data[] = new byte[nameBytes.length+1];
            data[0] = (byte)channel;
            System.arraycopy(nameBytes, 0, data, 1, nameBytes.length);
            JFrame.getInstance().send_data(GRP_CHANNEL, CMD_SEARCH_SET_BEST, data, data.length );
        }catch(Exception e){}

    }

    private void serviceComboBoxActionPerformed(ActionEvent evt)
    {
        // Skipped while getSettings has the combo box disabled, so refilling the list does not
        // send services back to the device.
        if(!serviceComboBox.isEnabled())
            return;
        setService();
        // Reloads the list and the frequency so the panel shows what the device now reports.
        getSettings();
    }

}
