/*
 * Builds the main controller window for a device reached over a serial link, and rebuilds its
 * panel layout to match whatever unit answers. main sets up logging, branding and look and feel,
 * creates the single instance, and calls init to construct every panel once. getSettings then asks
 * getDeviceInfo for firmware, hardware and serial number, rejects unsupported units, removes all
 * panels and adds back only those the enable flags allow. The enable flags, version fields and
 * destination byte are shared state: getDeviceInfo writes them, and getSettings, disableGUI and
 * the send wrappers read them. On any failure restart hides the window, shows the startup dialog
 * again and repeats the read.
 */
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigInteger;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

//########
//Main GUI
//########
public class JFrame extends javax.swing.JFrame
{
    /**
     * Set once in main and handed out by getInstance; it stays null until main has created the
     * window.
     */
    private static JFrame mainGUI; //The main GUI
    /**
     * Holds the first command-line argument, or a fixed default when none is given. initComponents
     * and getSettings call equals on it, so it must be set before init runs.
     */
    public static String a2bOrAurora; //Selects the branding layout
    public static String controller_title; //Set the controller title
    public static String a2bURL; //Set the URL
    public final String controllerVersion = "v2.8.1"; //Set the Controller version
    /**
     * Sixteen bits from the unit. The high byte selects the device family in the switches below
     * and the low byte is the revision, so 0x0512 is family 0x0500, revision 0x12.
     */
    public int hardwareVersion; //HW version from receiver
    public int firmwareVersion; //FW version from receiver
    /**
     * Built from eight response bytes with a zero sign byte in front, so it is never negative. It
     * stays null until the first successful read.
     */
    public BigInteger serialNumber; //Serial number from receiver
    public AudioVideo audioVideo; //Audio & Video panel
    public CabReceiver cabReceiver; //Cable Receiver panel
    public Decoder decoder; //Decoder panel
    public ETT ett; //ETT panel
    public EVA eva; //EVA panel
    public EFM efm; //EFM panel
    public FrequencyPanel modulator; //Modulator panel
    public SatReceiver satReceiver; //Satellite Receiver panel
    public SerialCommunication serialCommunication; //Object for serial communication
    public TerReceiver terReceiver; //Ter Receiver panel
    public QAMModulator qamModulator; //QAM Modulator panel
    private BackgroundThread backgroundThread; //Background thread for refreshing the device status
    private Encryption encryption; //Encryption panel
    private SystemIO systemIO; //System IO panel
    private LightSystemIO lightSystemIO; //Light System IO panel
    private JPanel decoderAndEncryptionjPanel; //Panel to put decoder and encryption in
    private JPanel audioVideoAndModulatorjPanel; //Panel to put audio/video and modulator in
    private MessagePanel messagePanel; //Message panel
    private FMPanel fmPanel; //FM panel
    public MultiboxPro multiboxPro; //MultiboxPro panel
    
    //These booleans keep track of which functions the hardware has
    public boolean enableMultiboxPro = false;
    public boolean enableCabReceiver = false;
    public boolean enableSatReceiver = false;
    public boolean enableTerReceiver = false;
    public boolean enableEVA = false;
    public boolean enableLightSystemIO = false;
    public boolean enableQAMModulator = false;
    public boolean enableETT = false;
    private boolean enableModulator = false;
    private boolean enableCA = false;
    /**
     * These two are inverted: when true, the audio/video or decoder panel is left out of the
     * default layout.
     */
    private boolean disableAV = false;
    private boolean disableDecoder = false;
    private boolean enableMessage = false;
    private boolean enableFM = false;
    private boolean enableEFM = false;
    
    //Here we track the various application versions
    public int escVersion = 0;
    public int etcVersion = 0;
    public int ettVersion = 0;
    public int evaVersion = 0;
    /**
     * When true, pingEVA1x0 skips switching the serial protocol before and after the ping.
     */
    public boolean emu = false;
    
    /**
     * Priority of the message now in errorMessagesjLabel, where lower numbers win. 1000 is a
     * multiple of ten, which setErrorMessage treats as the label being free, so the first message
     * is always accepted.
     */
    int ErrorMessageCurrentPriority = 1000;
    
    /**
     * init fills all twenty slots with empty strings, never null.
     */
    public String[] emuDevices; //Emulated devices
    public final boolean test = false; //For test purposes
    public int test_i = 0; //Used by the above test
    
    //Initialize packet header variables
    public final byte packet_sync = (byte)0x1B;
    public final byte packet_syntax = (byte)0x01;
    /**
     * Destination byte used by the wrappers that take no explicit destination. getDeviceInfo sets
     * it to the high byte of the hardware version.
     */
    public byte destination;
    
    //Define the packet groups and commands
    final byte grp_global = (byte)0x00;
    final byte grp_system = (byte)0x01;
    final byte grp_tuner = (byte)0x02;
    final byte grp_table = (byte)0x03;
    final byte grp_audio = (byte)0x04;
    final byte grp_video = (byte)0x05;
    final byte grp_teletext = (byte)0x06;
    final byte grp_subtitle = (byte)0x07;
    final byte grp_decrypt = (byte)0x08;
    final byte grp_pcmcia = (byte)0x0B;
    final byte grp_clock = (byte)0x0C;
    final byte grp_modulator = (byte)0x0D;
    final byte grp_watchdog = (byte)0x0E;
    final byte grp_loader = (byte)0x0F;
    final byte grp_log = (byte)0x10;
    final byte grp_wss = (byte)0x11;
    final byte grp_i2c = (byte)0x7E;
    final byte grp_test = (byte)0x7F;
    /**
     * Command codes are only unique within a group, so several share a value: cmd_ping and
     * cmd_version are both 0x01, and cmd_reset and cmd_start are both 0x1A.
     */
    final byte cmd_version = (byte)0x01;
    final byte cmd_serial = (byte)0x02;
    final byte cmd_ping = (byte)0x01;
    final byte cmd_hardware = (byte)0x02;
    final byte cmd_software = (byte)0x03;
    final byte cmd_reset = (byte)0x1A;
    final byte cmd_start = (byte)0x1A;
    final byte cmd_stop = (byte)0x02;
    final byte cmd_lnb_type = (byte)0x13;
    final byte cmd_lnb_power = (byte)0x15;
    final byte cmd_delivery = (byte)0x17;
    final byte cmd_lock = (byte)0x18;
    final byte cmd_ebno = (byte)0x19;
    final byte cmd_snr = (byte)0x19;
    final byte cmd_pat = (byte)0x00;
    final byte cmd_cat = (byte)0x01;
    final byte cmd_pmt = (byte)0x02;
    final byte cmd_nit = (byte)0x40;
    final byte cmd_sdt = (byte)0x42;
    final byte cmd_tdt = (byte)0x70;
    final byte cmd_ecm = (byte)0x80;
    final byte cmd_emm = (byte)0x82;
    final byte cmd_service = (byte)0xA1;
    final byte cmd_language = (byte)0x04;
    final byte cmd_level = (byte)0x05;
    final byte cmd_stereo = (byte)0x11;
    final byte cmd_standard = (byte)0x12;
    final byte cmd_conversion = (byte)0x13;
    final byte cmd_system = (byte)0x03;
    final byte cmd_keyprs = (byte)0xB2;
    final byte cmd_frequency = (byte)0x07;
    final byte cmd_power = (byte)0x02;
    final byte cmd_read = (byte)0x52;
    final byte cmd_write = (byte)0x53;
    final byte cmd_data = (byte)0x1E;
    final byte cmd_firmware = (byte)0x1D;
    final byte cmd_system_id = (byte)0x60;
    final byte cmd_app_info = (byte)0x64;
    final byte cmd_mmi_open = (byte)0x68;
    final byte cmd_mmi_data = (byte)0x69;
    final byte cmd_mmi_close = (byte)0x6A;
    final byte cmd_name = (byte)0xA2;
    final byte cmd_wss = (byte)0x34;
    final byte cmd_wsssub = (byte)0x35;
    final byte cmd_convention = (byte)0x16;
    final byte cmd_mode = (byte)0x14;
    final byte cmd_filter = (byte)0x16;
    final byte cmd_codepage = (byte)0x04;
    final byte cmd_country = (byte)0x03;
    final byte cmd_timezone = (byte)0x39;
    final byte cmd_status = (byte)0x31;
    final byte cmd_uptime = (byte)0x3A;
    final byte cmd_restart = (byte)0x09;
    final byte cmd_info = (byte)0x32;
    final byte cmd_mono = (byte)0x10;
    final byte cmd_nds_enable = (byte)0x6B;
    final byte cmd_test1 = (byte)0x91;
    final byte cmd_test2 = (byte)0x92;
    final byte cmd_swid = (byte)0x04;
    final byte cmd_clip = (byte)0x21;
    final byte cmd_priority = (byte)0x25;
    final byte cmd_message = (byte)0x1F;
    final byte cmd_rds = (byte)0x33;

    /**
     * Private, so the only instance is the one main creates; all setup lives in init.
     */
    private JFrame () {
    }

    //Method used for referencing
    public static JFrame getInstance () {
        return mainGUI;
    }
    
    //Init method, used instead of the constructor
    private void init() {

        // The window starts minimised, and main makes it visible after init and sizing.
        this.setExtendedState(JFrame.ICONIFIED);
        
        //Init the device port list to 20 elements
        emuDevices = new String[20];
        for (int i = 0;i < 20;i++) {
            emuDevices[i] = "";
        }
        
        //Create the serial communication object
        serialCommunication = new SerialCommunication(this);
        serialCommunication.getSerialPorts();
        
        //Get the background refresh thread
        backgroundThread = BackgroundThread.getInstance();
        
        //Add the GUI components
        initComponents();
        
        //Create grid bag constraints
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        
        //Create the QAM Modulator GUI object
        if (escVersion == 100) {
            qamModulator = new QAMModulator(this, "ESC-100");
        }
        else if (escVersion == 200) {
            qamModulator = new QAMModulator(this, "ESC-200");
        }
        else {
            qamModulator = new QAMModulator(this, "ESC");
        }
        
        //Create and add the panels to the main window
        eva = new EVA(this);
        ett = new ETT(this);
        efm = new EFM(this);
        decoder = new Decoder(this);
        satReceiver = new SatReceiver(this, decoder);
        terReceiver = new TerReceiver(this, decoder);
        cabReceiver = new CabReceiver(this, decoder);
        systemIO = new SystemIO(this);
        lightSystemIO = new LightSystemIO(this);
        encryption = new Encryption(this);
        decoderAndEncryptionjPanel = new JPanel();
        decoderAndEncryptionjPanel.setLayout(new GridBagLayout());
        // One constraints object serves every add. GridBagLayout copies the constraints when a
        // component is added, so later changes to the object do not move components already
        // placed.
        decoderAndEncryptionjPanel.add(decoder, gridBagConstraints);
        audioVideo = new AudioVideo(this);
        modulator = new FrequencyPanel(this, "Modulator");
        audioVideoAndModulatorjPanel = new JPanel();
        audioVideoAndModulatorjPanel.setLayout(new GridBagLayout());
        audioVideoAndModulatorjPanel.add(audioVideo, gridBagConstraints);
        audioVideoAndModulatorjPanel.add(modulator, gridBagConstraints);
        messagePanel = new MessagePanel(this);
        fmPanel = new FMPanel(this);
        // MultiboxPro is the only panel built without a reference to this frame.
        multiboxPro = new MultiboxPro();
        
        //Pack the window
        pack();
        
    }

    //Method creates and sets up the UI elements
    private void initComponents()
    {
        //Init GUI components
        jMenuBar = new JMenuBar();
        // The error label is created here and later written by setErrorMessage.
        errorMessagesjLabel = new JLabel();
        
        //Set layout for the window
        getContentPane().setLayout(new GridBagLayout());
        
        // The error label sits below every panel, across all columns; getSettings never removes it.
        GridBagConstraints errorConstraints = new GridBagConstraints();
        errorConstraints.gridx = 0;
        errorConstraints.gridy = 10;
        errorConstraints.gridwidth = 4;
        getContentPane().add(errorMessagesjLabel, errorConstraints);
        
        //Set the title of the window
        setTitle(controller_title);
        
        //Set the font of the window
        this.setFont(new Font("Arial", Font.PLAIN, 10));
        
        //Set the icon of the window
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        
        // a2bOrAurora must not be null here or equals throws. Any value other than the two checked
        // strings leaves the default window icon.
        if (a2bOrAurora.equals("a2b"))
            this.setIconImage(toolkit.getImage (getClass().getResource("a2b_icon.gif")));
        else if (a2bOrAurora.equals("triax"))
            this.setIconImage(toolkit.getImage (getClass().getResource("triax_icon.gif")));
        
        //Set the resize behaviour of the window
        this.setResizable(false);
        
        //Set the functionality of when the X is hit in the top right corner    
        addWindowListener(new WindowAdapter() {
            // Closing the window ends the whole JVM through exitForm.
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
            }
        });
        
        //Pack the window
        pack();
        
    }
    
    //Method exits the program
    private void exitForm(WindowEvent evt)
    {
        // Ends the JVM with status 0, which also ends every other running thread.
        System.exit(0);
    }
    
    //MAIN
    public static void main(String args[])
    {
        //Setup the log file
        Logger logger = Logger.getLogger("");
        // Removes every handler from the root logger, including the default console handler, so
        // records go only to the file handler added next.
        while (logger.getHandlers().length > 0)
            logger.removeHandler(logger.getHandlers()[0]);
        try {
            // Rotates over two files of at most 100 * 1024 = 102400 bytes each, with %g becoming
            // generation 0 or 1. If the file cannot be opened, the exception is swallowed and the
            // logger is left with no handler.
            logger.addHandler(new FileHandler("program%g.log", 100 * 1024, 2));
        }
        catch (Exception e) {
        }
        //The log file handler may be missing if it couldn't be created
        if (logger.getHandlers().length > 0)
            logger.getHandlers()[0].setLevel(Level.ALL);
        // The handler accepts every level, so this logger level decides what is kept: FINE and
        // above are recorded, while FINER and FINEST are dropped.
        logger.setLevel(Level.FINE);
        
        //Select the branding layout
        a2bOrAurora = "a2b"; //Default choice
        try {
            // A missing argument throws and leaves the default in place. Any other string is kept
            // as given, gets the default title below, and gets no icon in initComponents.
            a2bOrAurora = args[0];
        }
        catch (ArrayIndexOutOfBoundsException aioobe) {
        }
        
        //Set title and URL depending on input from above
        if (a2bOrAurora.equals("triax")) {
            // Only the exact second branding string selects this title and address; every other
            // value, including unknown ones, gets the default pair.
            controller_title = "Vendor B Controller Software";
            a2bURL = "www.vendor-b.example";
        }
        else {
            controller_title = "Vendor A E-series Controller Software";
            a2bURL = "www.vendor-a.example";    
        }
                
        //Set the UIManager defaults
        UIManager.put("Button.font", new Font("Dialog", Font.PLAIN, 11));
        UIManager.put("Label.font", new Font("Dialog", Font.PLAIN, 11));
        
        //Set look & feel
        try {
            
            // A failure only prints the stack trace, and the program continues with the default
            // look and feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        //Create the waiting cursor event queue
        EventQueue waitQueue = new WaitCursorEventQueue(500);
        // Pushed onto the system queue so every later AWT event passes through it; it is built
        // with the value 500.
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(waitQueue);
        
        //Create new GUI object
        mainGUI = new JFrame();
        
        //Init the GUI object
        mainGUI.init();
        
        //Set the window size
        mainGUI.setSize (600,480);
        
        //Set the JFrame to true to make it visible
        mainGUI.setVisible(true);
        
        //Open the startup dialog window and center it
        JDialog startupjDialog = new StartupJDialog(mainGUI);
        // A null reference component centres the dialog on the screen.
        startupjDialog.setLocationRelativeTo(null);
        startupjDialog.setVisible(true);
        
        //Disable the GUI at this point
        mainGUI.disableGUI();
        
        //Get the device settings
        mainGUI.getSettings();
        
        //Restart the background timer
        mainGUI.restartTimer();
    }
    
    //Reads firmware, hardware and serial number and decides which functions are available
    //Returns 0 if unchanged, 1 on error, 2 if changed, 3 or 4 for an EVA-1x0 device
    public int getDeviceInfo() {
        
        // Nine bytes. The commands send it as an empty payload with zero bytes written, and it is
        // later reused to build the serial number from one sign byte plus eight data bytes.
        byte dummy[] = new byte[9];
        byte data[];
        
        // Snapshot of the previous identity, compared at the end to report whether the connected
        // unit has changed.
        int currentHardwareVersion = hardwareVersion;
        int currentfirmwareVersion = firmwareVersion;
        BigInteger currentSerialNumber = serialNumber;
        
        //Special case for EVA-1x0 devices
        if (enableEVA && (this.evaVersion == 100)) {
            if (pingEVA1x0()) {
                firmwareVersion = 0;
                hardwareVersion = 0;
                clearUnitFlags();
                enableEVA = true;
                return 4;
            }
            else {
                enableEVA = false;
                evaVersion = 0;
            }
        }
        
        //Read Firmware version
        if ((data = sendDataIgnoreErrors((byte)0x00, grp_global, cmd_software, dummy, 0)).length != 14) {
            //Check if this is an EVA-1x0 device
            if (pingEVA1x0()) {
                firmwareVersion = 0;
                hardwareVersion = 0;
                clearUnitFlags();
                enableEVA = true;
                evaVersion = 100;
                return 3;
            }
            
            return 1;
        }
        
        // The two payload bytes start at offset 8 of the 14-byte reply, high byte first: bytes
        // 0x01 and 0x23 give 0x0123 = 291.
        firmwareVersion = ((data[8] & 0xFF) << 8) | (data[9] & 0xFF);
        
        //Read Hardware version
        if ((data = send_data((byte)0x00, grp_global, cmd_hardware, dummy, 0)).length != 14)
            return 1;
        
        hardwareVersion = ((data[8] & 0xFF) << 8) | (data[9] & 0xFF);
        // The family byte becomes the destination for every later send_data call that has no
        // explicit destination, starting with the serial read just below, so it must be set before
        // that read.
        destination = data[8];
        
        //Read Serial number
        if ((data = send_data(grp_system, cmd_serial, dummy, 0)).length < 20) {
            serialNumber = new BigInteger("0");
            return 1;
        }
        
        // Bytes 8 to 15 go into dummy[1..8] and dummy[0] is cleared, so BigInteger reads an
        // unsigned value. A first byte of 0xFF would otherwise make the number negative.
        System.arraycopy(data, 8, dummy, 1, 8);
        dummy[0] = 0;
        serialNumber = new BigInteger(dummy);
        
        clearUnitFlags();
        
        //Decide which components to disable and enable
        switch(this.hardwareVersion & 0xFF00) {
            case 0x0100:
                
                this.enableSatReceiver = true;
                this.enableCA = true;
                
                // toString(16) drops leading zeros, so the value is padded back to 16 hex digits
                // before the prefix test. A serial whose first bytes are 0x02 0x2F gives "22F...",
                // which is padded to "022F...", matches, and leaves the modulator off.
                StringBuffer serialStringBuffer = new StringBuffer(this.serialNumber.toString(16));
                
                //Pad with left zeroes until the length is 16
                while (serialStringBuffer.length() < 16)
                    serialStringBuffer.insert(0, '0');
                
                //Serial numbers starting with "022" have no modulator
                if (!serialStringBuffer.substring(0, 3).equals("022"))
                    this.enableModulator = true;
                
                break;
            case 0x0500:
                
                this.enableCabReceiver = true;
                
                this.enableCA = true;
                
                // Revisions 0x00 to 0x0F have a modulator; 0x0512 has revision 0x12 and gets none.
                if ((this.hardwareVersion & 0xFF) < 0x10)
                    this.enableModulator = true;
                
                break;
            case 0x0900:
                
                this.enableTerReceiver = true;
                
                this.enableCA = true;
                
                if ((this.hardwareVersion & 0xFF) < 0x10)
                    this.enableModulator = true;
                
                break;
            case 0x1100:
                
                this.enableTerReceiver = true;
                
                // Compares the full value, which within this family is the same as a revision
                // below 0x10: 0x110F enables the modulator and 0x1110 does not.
                if (this.hardwareVersion < 0x1110)
                    this.enableModulator = true;
                
                break;
            case 0x2100:
                
                this.enableSatReceiver = true;
                this.enableCA = true;
                
                break;
            case 0x2900:
                
                this.enableEFM = true;
                
                break;
            case 0x3100: //EVA
                
                this.enableEVA = true;
                
                // Bit value 4 of the revision enables FM, and bit value 8 selects evaVersion 210.
                // 0x310C sets both, while 0x3100 gives 200 without FM.
                if ((this.hardwareVersion & 4) == 4)
                    this.enableFM = true;
                    
                if ((this.hardwareVersion & 8) == 8)
                    this.evaVersion = 210;
                else
                    this.evaVersion = 200;
                    
                break;
            case 0x3500: //ETT-100
                
                this.enableETT = true;
                
                this.ettVersion = 100;
                
                break;
            case 0x3700:
                
                this.enableTerReceiver = true;
                this.enableQAMModulator = true;
                this.enableLightSystemIO = true;
                this.etcVersion = 100;
                
                break;
            case 0x3900: //ESC
                
                this.enableSatReceiver = true;
                this.enableQAMModulator = true;
                this.enableLightSystemIO = true;
                
                // A revision below 0x20 is ESC-100 and 0x20 to 0x2F is ESC-200. 0x30 and above
                // leaves escVersion unchanged, and getSettings rejects such units.
                if ((this.hardwareVersion & 0xFF) < 0x20)
                    this.escVersion = 100;
                else if ((this.hardwareVersion & 0xFF) < 0x30)
                    this.escVersion = 200;
                    
                break;
            case 0x3A00: //MultiboxPro
                
                this.enableMultiboxPro = true;
                    
                break;
            case 0x4100:
                
                this.enableSatReceiver = true;
                this.enableCA = true;
                this.enableModulator = true;
                
                break;
            // Units of this family show the modulator and message panels in place of the
            // audio/video and decoder panels.
            case 0xE000:
                
                this.enableModulator = true;
                this.disableAV = true;
                this.disableDecoder = true;
                this.enableMessage = true;
                
                break;
            default:
                
                break;            
        }
        
        // Returns 0 only when all three values equal the snapshot. A call with no earlier serial
        // number has null here and so returns 2.
        if (currentHardwareVersion == this.hardwareVersion && currentfirmwareVersion == this.firmwareVersion &&
            currentSerialNumber != null && currentSerialNumber.compareTo(this.serialNumber) == 0)
            return 0;
        
        return 2;
    }

    // Every flag is cleared so a unit swapped for one of another family does not keep the old
    // unit's panels. evaVersion, escVersion and the other version fields are not cleared here.
    private void clearUnitFlags() {
        this.enableSatReceiver = false;
        this.enableTerReceiver = false;
        this.enableCabReceiver = false;
        this.enableCA = false;
        this.enableModulator = false;
        this.enableEVA = false;
        this.enableLightSystemIO = false;
        this.enableETT = false;
        this.enableQAMModulator = false;
        this.disableAV = false;
        this.disableDecoder = false;
        this.enableMessage = false;
        this.enableFM = false;
        this.enableEFM = false;
        this.enableMultiboxPro = false;
    }

    
    //Method to get all the setting in the receiver, including HW version and enable GUI accordingly
    public void getSettings()
    {
        byte data[];
        
        //Always get and parse the version data from the device
        int deviceStatus = getDeviceInfo();
                
        // Status 1 shows an error and goes back to the startup flow through restart. The return
        // keeps this call from laying out panels for a unit that was not read.
        if (deviceStatus == 1) {
            JOptionPane.showMessageDialog(null, "Bad response from device.", "Communication error", JOptionPane.ERROR_MESSAGE);
            restart();
            return;
        }
        else if (deviceStatus != 3 && deviceStatus != 4) {
            
            //Check if the application is compatible with the device
            if (a2bOrAurora.equals("triax")) {
                // The second branding accepts only family 0x4100 with revisions 0x00 to 0x0F.
                // 0x410A passes, while 0x4110 and 0x2100 fail.
                if ((hardwareVersion & 0xFFF0) != 0x4100) {
                    JOptionPane.showMessageDialog(null, "This controller software isn't compatible with the connected device.", "Compatibility error", JOptionPane.ERROR_MESSAGE);
                    restart();
                    return;
                }
            }
            else {
                //Compatibility check for the other layout
                
                boolean notOK = false;

                // Each family in the default branding has a highest accepted revision; for example
                // 0x0100 accepts up to 0x2F, so 0x0130 fails. Families that are not listed, such
                // as 0x2100 and 0x4100, fall to default and are rejected.
                switch(this.hardwareVersion & 0xFF00) {
                    case 0x0100:
                        if ((hardwareVersion & 0xFF) > 0x2F)
                            notOK = true;

                        break;
                    case 0x0500:
                        if ((hardwareVersion & 0xFF) > 0x1F)
                            notOK = true;

                        break;
                    case 0x0900:
                        if ((hardwareVersion & 0xFF) > 0x1F)
                            notOK = true;

                        break;
                    case 0x1100:
                        if ((hardwareVersion & 0xFF) > 0x1F)
                            notOK = true;

                        break;
                    case 0x2900:
                        if ((hardwareVersion & 0xFF) > 0x1F)
                            notOK = true;

                        break;
                    case 0x3100: //EVA
                        if ((hardwareVersion & 0xFF) > 0x0F)
                            notOK = true;

                        break;
                    case 0x3500: //ETT-100
                        if ((hardwareVersion & 0xFF) > 0x0F)
                            notOK = true;

                        break;
                    case 0x3700:
                        if ((hardwareVersion & 0xFF) > 0x1F)
                            notOK = true;

                        //Use the ETC layout for the QAM Modulator
                        mainGUI.getContentPane().remove(qamModulator);
                        qamModulator = new QAMModulator(this, "ETC");

                        break;
                    case 0x3900: //ESC
                        //The ESC-100 and ESC-200 have different layouts
                        mainGUI.getContentPane().remove(qamModulator);
                        // Revisions from 0x30 up get no layout and are rejected.
                        if ((hardwareVersion & 0xFF) < 0x20) {
                            qamModulator = new QAMModulator(this, "ESC-100");
                        }
                        else {
                            if ((hardwareVersion & 0xFF) < 0x30)
                                qamModulator = new QAMModulator(this, "ESC-200");
                            else
                                notOK = true;
                        }

                        break;
                    // MultiboxPro units pass at any revision.
                    case 0x3A00: //MultiboxPro

                        break;
                    case 0xE000:
                        if ((hardwareVersion & 0xFF) > 0x00)
                            notOK = true;
                        
                        break;
                    default:
                        notOK = true;                                            
                }

                if (notOK) {
                    JOptionPane.showMessageDialog(null, "This controller software isn't compatible with the connected device.", "Compatibility error", JOptionPane.ERROR_MESSAGE);
                    restart();
                    return;
                }
            }
        }
        
        //Validate that the firmware version is supported by this application
        if (this.firmwareVersion > 8191) {
            JOptionPane.showMessageDialog(null, "Bad firmware version detected.", "Compatibility error", JOptionPane.ERROR_MESSAGE);
            restart();
            return;
        }
        
            //Set the cursor to the wait cursor
            mainGUI.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            
            //Remove all GUI components
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            // Every panel comes off first so a second call, after a reconnect or a change of unit,
            // starts from an empty window and never adds a component twice.
            mainGUI.getContentPane().remove(satReceiver);
            mainGUI.getContentPane().remove(terReceiver);
            mainGUI.getContentPane().remove(cabReceiver);
            mainGUI.getContentPane().remove(eva);
            mainGUI.getContentPane().remove(ett);
            mainGUI.getContentPane().remove(efm);
            mainGUI.getContentPane().remove(qamModulator);
            mainGUI.getContentPane().remove(decoderAndEncryptionjPanel);
            mainGUI.getContentPane().remove(audioVideoAndModulatorjPanel);
            mainGUI.getContentPane().remove(systemIO);
            mainGUI.getContentPane().remove(lightSystemIO);
            // The modulator and the encryption panel sit inside the two holder panels, so they are
            // removed from those; without the audio/video panel the modulator sits on the content
            // pane, so it is removed from there too.
            audioVideoAndModulatorjPanel.remove(modulator);
            mainGUI.getContentPane().remove(modulator);
            decoderAndEncryptionjPanel.remove(encryption);
            mainGUI.getContentPane().remove(messagePanel);
            mainGUI.getContentPane().remove(fmPanel);
            mainGUI.getContentPane().remove(multiboxPro);
            
            //Add the necessary GUI components
            
            if (enableCA) {
                gridBagConstraints.gridx = 0;
                gridBagConstraints.gridy = 7;
                gridBagConstraints.gridheight = 3;
                gridBagConstraints.anchor = GridBagConstraints.NORTH;
                
                // Index 0 places encryption ahead of the decoder inside its holder panel.
                decoderAndEncryptionjPanel.add(encryption, gridBagConstraints, 0);
                
                encryption.getSettings();
            }
            
            if (enableSatReceiver) {
                gridBagConstraints.gridx = 0;
                gridBagConstraints.gridy = 0;
                gridBagConstraints.gridheight = 5;
                gridBagConstraints.anchor = GridBagConstraints.NORTH;
                
                // Receiver panels take column 0, rows 0 to 4. Each family sets at most one
                // receiver flag, so they never share that cell.
                mainGUI.getContentPane().add(satReceiver, gridBagConstraints, 0);
                
                satReceiver.getSettings();
            }
            
            if (enableTerReceiver) {
                gridBagConstraints.gridx = 0;
                gridBagConstraints.gridy = 0;
                gridBagConstraints.gridheight = 5;
                gridBagConstraints.anchor = GridBagConstraints.NORTH;
                
                mainGUI.getContentPane().add(terReceiver, gridBagConstraints, 0);
                
                terReceiver.getSettings();
            }
            
            if (enableCabReceiver) {
                gridBagConstraints.gridx = 0;
                gridBagConstraints.gridy = 0;
                gridBagConstraints.gridheight = 5;
                gridBagConstraints.anchor = GridBagConstraints.NORTH;
                
                mainGUI.getContentPane().add(cabReceiver, gridBagConstraints, 0);
                
                cabReceiver.getSettings();
            }
            
            if (enableModulator) {
                gridBagConstraints.gridx = 0;
                gridBagConstraints.gridy = 6;
                gridBagConstraints.gridheight = 4;
                gridBagConstraints.anchor = GridBagConstraints.NORTH;
                
                audioVideoAndModulatorjPanel.add(modulator, gridBagConstraints, 0);
                
                ///////////////////////////////////////
                //Modulator sub command 7 is frequency
                ///////////////////////////////////////
                
                //Array with the button options
                Object[] okButton = {"OK"};
                
                // Group 0x0D, command 0x07 (grp_modulator, cmd_frequency) with a one-byte payload
                // of 0 and zero bytes written. A good reply is 15 bytes long, with a three-byte
                // value at offsets 8 to 10, high byte first.
                if ((data = send_data(grp_modulator, cmd_frequency, new byte[] {0x00}, 0)).length == 15) {
                    // For example, bytes 0x0A 0x3A 0x70 give 0x0A3A70 = 670320, which is inside
                    // the accepted 40000 to 860000 range and is passed to the modulator panel.
                    int frequency = ((data[8] & 0xFF) << 16) | ((data[9] & 0xFF) << 8) | (data[10] & 0xFF);

                    if (frequency > 860000 || frequency < 40000) {
                        // A value out of range only shows a notice; the modulator panel stays in
                        // place with whatever it held before.
                        JOptionPane.showOptionDialog(this, "Couldn't read the Modulator \"Frequency\" setting,\ntry setting it manually.", "Communication Error!", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, okButton, okButton[0]);
                    }
                    else {
                        modulator.getSettings(frequency);
                    }
                }
                else {
                    //Display a popup
                    JOptionPane.showOptionDialog(this, "Couldn't read the Modulator \"Frequency\" setting,\ntry setting it manually.", "Communication Error!", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, okButton, okButton[0]);
                }
            }
            
            if (enableLightSystemIO) {
                gridBagConstraints.gridx = 0;
                gridBagConstraints.gridy = 5;
                gridBagConstraints.gridwidth = 2;
                gridBagConstraints.gridheight = 1;
                gridBagConstraints.anchor = GridBagConstraints.SOUTH;
                
                // Row 5, spanning two columns, anchored at the bottom. The gridwidth of 2 stays on
                // the shared constraints for the blocks that follow.
                mainGUI.getContentPane().add(lightSystemIO, gridBagConstraints);
                
                lightSystemIO.getSettings();
            }
            
            if (enableMessage) {
                gridBagConstraints.gridx = 0;
                gridBagConstraints.gridy = 4;
                gridBagConstraints.gridwidth = 2;
                gridBagConstraints.gridheight = 1;
                gridBagConstraints.anchor = GridBagConstraints.NORTH;
                
                mainGUI.getContentPane().add(messagePanel, gridBagConstraints);
                
                messagePanel.getSettings();
            }
            
            // EVA, ETT, EFM, QAM and MultiboxPro are exclusive layouts, checked in this order. The
            // final else builds the default layout with system IO, decoder and audio/video.
            if (enableEVA) {
                // Clears any shown error and resets the priority to 1000, so the next message of
                // any priority is accepted.
                this.setErrorMessage("", 10);
                this.ErrorMessageCurrentPriority = 1000;
                
                gridBagConstraints.gridx = 0;
                gridBagConstraints.gridy = 5;
                gridBagConstraints.gridwidth = 2;
                gridBagConstraints.anchor = GridBagConstraints.SOUTH;
                
                // EVA units reuse the light system IO panel in row 5, even though their family
                // leaves enableLightSystemIO false.
                mainGUI.getContentPane().add(lightSystemIO, gridBagConstraints);
                
                //Get the LightSystemIO settings
                lightSystemIO.getSettings();
                
                gridBagConstraints.gridx = 0;
                gridBagConstraints.gridy = 0;
                gridBagConstraints.gridheight = 5;
                gridBagConstraints.anchor = GridBagConstraints.NORTH;
                
                mainGUI.getContentPane().add(eva, gridBagConstraints, 0);
                
                eva.getSettings();
                
                if (enableFM) {
                    
                    // FM sits in column 3 with a 10-pixel gap on its left; no later add in this
                    // branch uses those insets.
                    gridBagConstraints.gridx = 3;
                    gridBagConstraints.gridy = 0;
                    gridBagConstraints.gridheight = 5;
                    gridBagConstraints.insets = new Insets(0, 10, 0, 0);
                    gridBagConstraints.anchor = GridBagConstraints.NORTH;
            
                    mainGUI.getContentPane().add(fmPanel, gridBagConstraints);
            
                    fmPanel.getSettings();
                }
            }
            else if (enableETT) {
                this.setErrorMessage("", 10);
                this.ErrorMessageCurrentPriority = 1000;
                
                gridBagConstraints.gridx = 0;
                gridBagConstraints.gridy = 5;
                gridBagConstraints.gridwidth = 2;
                gridBagConstraints.anchor = GridBagConstraints.SOUTH;
                
                mainGUI.getContentPane().add(lightSystemIO, gridBagConstraints);
                
                //Get the LightSystemIO settings
                lightSystemIO.getSettings();
                
                gridBagConstraints.gridx = 0;
                gridBagConstraints.gridy = 0;
                gridBagConstraints.gridheight = 5;
                gridBagConstraints.anchor = GridBagConstraints.NORTH;
                
                mainGUI.getContentPane().add(ett, gridBagConstraints, 0);
                
                ett.getSettings();
            }
            else if (enableEFM) {
                this.setErrorMessage("", 10);
                this.ErrorMessageCurrentPriority = 1000;
                
                gridBagConstraints.gridx = 0;
                gridBagConstraints.gridy = 0;
                
                // Only the position is set. The other fields hold their defaults, because no
                // earlier block runs for this family.
                mainGUI.getContentPane().add(efm, gridBagConstraints, 0);
                
                efm.getSettings();
            }
            else if (enableQAMModulator) {
                gridBagConstraints.gridx = 1;
                gridBagConstraints.gridy = 0;
                gridBagConstraints.gridwidth = 1;
                gridBagConstraints.gridheight = 5;
                gridBagConstraints.anchor = GridBagConstraints.NORTH;
                
                // Column 1, beside the receiver in column 0, with light system IO added below it
                // in row 5.
                mainGUI.getContentPane().add(qamModulator, gridBagConstraints, 0);
                
                qamModulator.getSettings();
            }
            else if (enableMultiboxPro) {
                // Only the anchor is set. The rest keep their defaults, because no earlier block
                // applies to this family.
                gridBagConstraints.anchor = GridBagConstraints.NORTH;
                
                mainGUI.getContentPane().add(multiboxPro, gridBagConstraints, 0);
                
                multiboxPro.getSettings();
            }
            else {
                gridBagConstraints.gridx = 0;
                gridBagConstraints.gridy = 5;
                gridBagConstraints.gridwidth = 2;
                gridBagConstraints.gridheight = 1;
                gridBagConstraints.anchor = GridBagConstraints.SOUTH;
                
                // System IO goes in row 5 across columns 0 and 1. Above it the receiver is in
                // column 0, the decoder in column 1 and audio/video in column 2.
                mainGUI.getContentPane().add(systemIO, gridBagConstraints);
    
                if (!disableDecoder) {
                    gridBagConstraints.gridx = 1;
                    gridBagConstraints.gridy = 0;
                    gridBagConstraints.gridwidth = 1;
                    gridBagConstraints.gridheight = 5;
                    gridBagConstraints.anchor = GridBagConstraints.NORTH;
                    
                    mainGUI.getContentPane().add(decoderAndEncryptionjPanel, gridBagConstraints);
                }
                
                if (!disableAV) {
                    gridBagConstraints.gridx = 2;
                    gridBagConstraints.gridy = 0;
                    gridBagConstraints.gridwidth = 1;
                    gridBagConstraints.gridheight = 6;
                    gridBagConstraints.anchor = GridBagConstraints.NORTH;
                    
                    mainGUI.getContentPane().add(audioVideoAndModulatorjPanel, gridBagConstraints);
                }
                else {
                    // Without the audio/video panel, the modulator goes on its own into column 2,
                    // rows 4 and 5. Adding it here takes it out of its holder panel, since a Swing
                    // component has only one parent.
                    gridBagConstraints.gridx = 2;
                    gridBagConstraints.gridy = 4;
                    gridBagConstraints.gridwidth = 1;
                    gridBagConstraints.gridheight = 2;
                    gridBagConstraints.anchor = GridBagConstraints.SOUTH;
                    
                    mainGUI.getContentPane().add(modulator, gridBagConstraints);
                }
                
                if (!disableAV)
                    audioVideo.getSettings();
                
                systemIO.getSettings();
                
                if (!disableDecoder)
                    decoder.getSettings(10);
            }
        
        //Repaint to update GUI
        mainGUI.repaint();
        //Revalidate to update GUI
        mainGUI.validate();
        
        //Restore the cursor
        mainGUI.setCursor(null);
    }
    
    //Method disables all active GUI elements
    public void disableGUI() {
        // Only panels whose flag is set are touched, except decoder, modulator and audio/video,
        // which are always disabled. Either light system IO or system IO is disabled, matching the
        // flag. init must have run first.
        if (enableSatReceiver)
            satReceiver.disableGUI();
        if (enableTerReceiver)
            terReceiver.disableGUI();
        if (enableCabReceiver)
            cabReceiver.disableGUI();
        decoder.disableGUI();
        if (enableQAMModulator)
            qamModulator.disableGUI();
        if (enableCA)
            encryption.disableGUI();
        if (enableEVA)
            eva.disableGUI();
        if (enableETT)
            ett.disableGUI();
        if (enableLightSystemIO)
            lightSystemIO.disableGUI();
        else
            systemIO.disableGUI();
        modulator.disableGUI();
        audioVideo.disableGUI();
    }
    
    //Method pings and checks for EVA-1x0 devices
    public boolean pingEVA1x0() {
        
        // Outside emulation the link is switched with setDeviceProtocol(0, 0) before the ping. If
        // that switch fails, the unit is reported absent.
        if (!this.emu && !this.serialCommunication.setDeviceProtocol(0, 0)) {
            return false;
        }
        
        // A reply to the ping, which is called with 20, ends the probe with true and leaves the
        // protocol as switched.
        if (serialCommunication.pingEVA1x0(20))
            return true;
        
        // With no reply, the link is switched with setDeviceProtocol(0, 1), and false is returned
        // whether or not that switch succeeds.
        if (!this.emu && !this.serialCommunication.setDeviceProtocol(0, 1)) {
            return false;
        }
        
        return false;
    }
    
    /**
     * Keeps one message in errorMessagesjLabel, chosen by priority: lower numbers win, and a
     * stored multiple of ten means the label is free.
     */
    public void setErrorMessage(String message, int priority) {
        
        //Special case if error message has priority of multiple of 10 and is better than current
        //This only applies when the difference to the current priority is less than 10
        if ((priority % 10 == 0) && (((this.ErrorMessageCurrentPriority - priority) < 10) && ((this.ErrorMessageCurrentPriority - priority) > 0))) {
            this.ErrorMessageCurrentPriority = priority;
            
            //Empty the current error message
            this.errorMessagesjLabel.setText("");
            
            return;
        }
        
        //We don't check if the message string is empty
        if ((priority <= this.ErrorMessageCurrentPriority && priority % 10 != 0) || (this.ErrorMessageCurrentPriority % 10 == 0)) {
            this.ErrorMessageCurrentPriority = priority;
            this.errorMessagesjLabel.setText(message);
        }
    }
    
    //Stop the background thread
    public void stopTimer() {
        try {
            // Any NullPointerException is swallowed, including one from a backgroundThread that
            // init has not yet set.
            backgroundThread.stopTimer();
        }
        //Ignore a missing background thread
        catch (NullPointerException npe) {
        }
    }
    
    //Restart the background thread
    public void restartTimer() {
        try {
            // Like stopTimer, this swallows a NullPointerException, so it can be called before
            // init has set backgroundThread.
            backgroundThread.restartTimer();
        }
        //Ignore a missing background thread
        catch (NullPointerException npe) {
        }
    }
    
    //Read slave read command ignoring any errors returned
    public byte[] readDataIgnoreErrors(byte group, byte command) {
        
        //Empty payload
        byte indata[] = new byte[0];
        
        // Sends an empty payload with zero bytes written to the current destination.
        return serialCommunication.sendDataIgnoreErrors(destination, group, command, indata, 0);
    }
    
    //Read slave read command ignoring any errors returned
    public byte[] readDataIgnoreErrors(byte dst, byte group, byte command) {
        
        //Empty payload
        byte indata[] = new byte[0];
        
        return serialCommunication.sendDataIgnoreErrors(dst, group, command, indata, 0);
    }
    
    //Read data directly from serial port
    public byte[] readData() {
        return serialCommunication.read_data();
    }
    
    //Send command ignoring any errors returned
    public byte[] sendDataIgnoreErrors(byte group, byte command, byte[] indata, int bytesToWrite) {
        return serialCommunication.sendDataIgnoreErrors(destination, group, command, indata, bytesToWrite);
    }
    
    //Send command ignoring any errors returned
    public byte[] sendDataIgnoreErrors(int dest, byte group, byte command, byte[] indata, int bytesToWrite) {
        // dest is narrowed to a byte, so only its low eight bits are sent: 0x101 goes out as 0x01.
        return serialCommunication.sendDataIgnoreErrors((byte)dest, group, command, indata, bytesToWrite);
    }
    
    //Send command to the current destination
    public byte[] send_data(byte group, byte command, byte[] indata, int bytesToWrite) {
        // Uses destination, which holds the unit's family byte only after getDeviceInfo has read
        // the hardware version.
        return serialCommunication.send_data(destination, group, command, indata, bytesToWrite);
    }
    
    //Send command with destination specified
    public byte[] send_data(byte dest, byte group, byte command, byte[] indata, int bytesToWrite) {
        return serialCommunication.send_data(dest, group, command, indata, bytesToWrite);
    }
    
    //Receive a byte and return as hex string
    public String toHex(byte x)
    {
        // Masking with 0xFF turns the signed byte into 0 to 255, so (byte)0xF3 gives "F3" and not
        // a negative value. Values below 0x10 get a leading zero, so 0x0A gives "0A".
        return (((x & 0xFF) < 0x10) ? "0" : "") + Integer.toHexString(x & 0xFF).toUpperCase();
    }
    
    //Sets which components to update
    public void setConnectStatus(boolean isConnected) {
        // Both IO panels are told, whichever one is on screen.
        systemIO.setConnectStatus(isConnected);
        lightSystemIO.setConnectStatus(isConnected);
    }
    
    /**
     * Called after a read or compatibility failure: it stops refreshing, hides the window, shows
     * the startup dialog, then shows the window again and repeats disableGUI and getSettings.
     * getSettings can call back here, so each repeated failure nests one call deeper. The timer is
     * not restarted here.
     */
    private void restart() {
        //Stop the timer
        stopTimer();
        
        //Create the startup dialog window
        JDialog startupjDialog = new StartupJDialog(mainGUI);
        
        //Close the GUI window
        dispose();
        
        // The window is disposed before the dialog is shown and made visible again after it.
        startupjDialog.setVisible(true);
        
        //Reopen the GUI window
        mainGUI.setVisible(true);
        
        //Reload the device settings
        mainGUI.disableGUI();
        mainGUI.getSettings();
    }
    
    // Variables declaration
    private JMenuBar jMenuBar;
    /**
     * Target of setErrorMessage, created and placed below the panels in initComponents.
     */
    private JLabel errorMessagesjLabel;
    
    // End of variables declaration
    
}
