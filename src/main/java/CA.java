/*
 * Shows a dialog that runs an MMI session with a card through mainGUI. The constructor sends an
 * open command and starts a one-second timer whose worker polls mainGUI.readData().
 * parseReturnedData decodes each reply longer than 15 bytes by the three-byte tag at bytes 8 to
 * 10, then rebuilds the centre panel as a menu of buttons, a list of labels or an enquiry with a
 * text field. mmi_length_field, mmi_text and the shared global_offset walk the nested
 * length-prefixed text objects in order. Buttons send answer objects through writeData, which
 * pauses the timer and locks mainGUI.serialCommunication; closeDialog releases that lock.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class CA extends javax.swing.JDialog {


    private static Logger logger = Logger.getLogger("CA");
    /**
     * Set by mmi_text to the index just past the text object it read, so each following
     * mmi_text(readData, global_offset) call starts at the next object; the calls must run in
     * payload order.
     */
    int global_offset;

    // Polls the card for new MMI data.
    private Timer caTimer;

    /**
     * Stays true until the first reply has been parsed. While it is true, a Close MMI object is
     * ignored and short poll results show the waiting message.
     */
    boolean mmiOpen = true;
    boolean startUp = true;

    // Only one instance of the execution thread at a time.
    private volatile boolean threadRunning = false;


    // The length of the answer on the last Enquiry.  255 means variable, 1-254 = number of characters expected.
    int answerTextLength;

    // Text of the currently displayed element.
    // Empty string for menu interfaces.
    String currentDisplay = "";

    // Text entry field for Enquiry-applications.
    JTextField enquiryjTextField = new JTextField();
    
    // The mainGUI.
    private JFrame mainGUI;

    // GUI components.
    private JButton caCanceljButton;
    private JPanel caCenterjPanel;
    private JButton caExitjButton;
    private JLabel caFooterjLabel;
    private JPanel caNorthjPanel;
    private JPanel caSouthjPanel;
    private JLabel caSubtitlejLabel;
    private JLabel caTitlejLabel;
    private JScrollPane cajScrollPane;
    private JLabel caErrorjLabel;
    

    /** Creates new form CA. */
    public CA(JFrame mainGUI, Frame parent, boolean modal, Point location, byte[] caType) {
	// initComponents packs the dialog here, so getSize below already has its final size.
	super(parent, modal);
	this.mainGUI = mainGUI;
	initComponents();

	Dimension windowSize = this.getSize();
	
	// Centres the dialog on the given point, e.g. location (400,300) with a 320x280 window gives
	// (240,160).
	this.setLocation((int)( location.getX() - windowSize.getWidth()/2),
			 (int)( location.getY() -windowSize.getHeight()/2));

	logger.finer("cmd_mmi_open");
	// Runs before caThread creates caTimer, so the timer calls inside writeData hit null and their
	// catches let this first send go through.
	writeData(mainGUI.grp_decrypt, mainGUI.cmd_mmi_open, caType, 1);

	caThread();
	// The Timer built by caThread does not run until this restart, so polling only starts once the
	// open command has been sent.
	caTimer.restart();
    }


    private void initComponents() {

	caSouthjPanel = new JPanel();
	caExitjButton = new JButton();
	caCanceljButton = new JButton();
	caFooterjLabel = new JLabel();
	caNorthjPanel = new JPanel();
	caTitlejLabel = new JLabel();
	caSubtitlejLabel = new JLabel();
	cajScrollPane = new JScrollPane();
	caCenterjPanel = new JPanel();
	GridBagConstraints gridBagConstraints;

	setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	setName("CA Module");
	// Routes the window's close box through closeDialog, so it sends the close command and
	// releases the serial lock just as EXIT does.
	addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent evt) {
		    closeDialog(evt);
		}
	    });

	caSouthjPanel.setLayout(new GridBagLayout());

	caSouthjPanel.setForeground(new Color(1, 1, 1));
	caSouthjPanel.setMaximumSize(new Dimension(580, 80));
	caSouthjPanel.setMinimumSize(new Dimension(150, 50));
	caExitjButton.setFont(new Font("Dialog", 0, 11));
	caExitjButton.setForeground(new Color(1, 1, 1));
	caExitjButton.setText("EXIT");
	caExitjButton.setMaximumSize(new Dimension(80, 25));
	caExitjButton.setMinimumSize(new Dimension(80, 25));
	caExitjButton.setPreferredSize(new Dimension(80, 25));
	caExitjButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
		    caExitjButtonActionPerformed(evt);
		}
	    });

	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 1;
	gridBagConstraints.anchor = GridBagConstraints.WEST;
	caSouthjPanel.add(caExitjButton, gridBagConstraints);

	caCanceljButton.setFont(new Font("Dialog", 0, 11));
	caCanceljButton.setForeground(new Color(1, 1, 1));
	caCanceljButton.setText("CANCEL");
	caCanceljButton.setMaximumSize(new Dimension(80, 25));
	caCanceljButton.setMinimumSize(new Dimension(80, 25));
	caCanceljButton.setPreferredSize(new Dimension(80, 25));
	caCanceljButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
		    caCanceljButtonActionPerformed(evt);
		}
	    });

	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 1;
	gridBagConstraints.gridy = 1;
	gridBagConstraints.anchor = GridBagConstraints.EAST;
	caSouthjPanel.add(caCanceljButton, gridBagConstraints);

	caFooterjLabel.setHorizontalAlignment(SwingConstants.LEFT);
	caFooterjLabel.setFont(new Font("Dialog", 1, 11));
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridwidth = 2;
	gridBagConstraints.ipadx = 1;
	gridBagConstraints.anchor = GridBagConstraints.WEST;
	gridBagConstraints.insets = new Insets(0, 0, 5, 0);
	caSouthjPanel.add(caFooterjLabel, gridBagConstraints);

	getContentPane().add(caSouthjPanel, BorderLayout.SOUTH);

	// Two rows: the title label above the subtitle label.
	caNorthjPanel.setLayout(new GridLayout(2, 0));

	caNorthjPanel.setMinimumSize(new Dimension(220, 50));
	caNorthjPanel.setMaximumSize(new Dimension(220, 50));
	caTitlejLabel.setFont(new Font("Dialog", 1, 13));
	caTitlejLabel.setForeground(new Color(1, 1, 1));
	caTitlejLabel.setMaximumSize(new Dimension(580, 40));
	caTitlejLabel.setPreferredSize(new Dimension(300, 18));
	caNorthjPanel.add(caTitlejLabel);

	caSubtitlejLabel.setFont(new Font("Dialog", 1, 11));
	caSubtitlejLabel.setPreferredSize(new Dimension(300, 15));
	caSubtitlejLabel.setMaximumSize(new Dimension(580, 40));
	caNorthjPanel.add(caSubtitlejLabel);

	getContentPane().add(caNorthjPanel, BorderLayout.NORTH);

	cajScrollPane.setBorder(null);
	cajScrollPane.setPreferredSize(new Dimension(300, 200));
	caCenterjPanel.setLayout(new GridBagLayout());

	caCenterjPanel.setForeground(new Color(1, 1, 1));
	caCenterjPanel.setMinimumSize(new Dimension(22, 22));
	// The centre panel sits in a scroll pane so that long menus or lists can scroll.
	cajScrollPane.setViewportView(caCenterjPanel);

	getContentPane().add(cajScrollPane, BorderLayout.CENTER);

	pack();
    }                        
    

    private void caCanceljButtonActionPerformed(ActionEvent evt) {
	byte[] cancel;
	// Uses a reference comparison, which holds because parseReturnedData assigns the same
	// "enquiry" literal. An enquiry is cancelled with an 0x08 answer object whose value byte is 0.
	// Any other screen sends an 0x0B answer with choice 0, whereas menu buttons send 1 and up.
	if (currentDisplay == "enquiry") cancel = new byte[] {(byte) 0x9F, (byte) 0x88, (byte)0x08, (byte)0x01, (byte)0x00};
	else                             cancel = new byte[] {(byte) 0x9F, (byte) 0x88, (byte)0x0B, (byte)0x01, (byte)0x00};
	
	logger.finer("cmd_mmi_data");
	writeData(mainGUI.grp_decrypt, mainGUI.cmd_mmi_data, cancel, 5);

    }
    
    private void caExitjButtonActionPerformed(ActionEvent evt) {
	closeDialog();
    }
    
    /** Closes the dialog */
    private void closeDialog(WindowEvent evt) {
	closeDialog();
    }

    private void parseReturnedData(byte[] readData) {
	// The tag is bytes 8, 9 and 10 read big-endian, e.g. 9F 88 09 gives 0x9F8809, the menu case.
	logger.finer("Received command: " + Integer.toHexString((0xFF & readData[8])<<16 | (0xFF & readData[9])<<8 | 0xFF & readData[10]));
	switch((0xFF & readData[8])<<16 | (0xFF & readData[9])<<8 | 0xFF & readData[10]) {
	case 0x9F8800:   // Close MMI
	    // Ignored when it arrives before any other MMI object. Closed on the event thread, which
	    // holds the serial lock that writeData took, so the close command is not held up by it.
	    if (!mmiOpen) SwingUtilities.invokeLater(() -> closeDialog());
	    break;
	case 0x9F8809:  // Menu: one button per entry
	{
	    currentDisplay = "";
	    caCenterjPanel.removeAll();
	    caCanceljButton.setText("CANCEL");

	    // The length field starts at byte 11. Its value is the payload size, and length[1] is how
	    // many bytes the field itself takes.
	    int[] length = mmi_length_field(readData,4+7);
	    // One byte after the length field is skipped before the title object: with a one-byte
	    // length the payload starts at 12 and the title at 13.
	    setCATitle(mmi_text(readData,4+7+1+length[1]));
	    setCASubtitle(mmi_text(readData, global_offset));
	    setCAFooter(mmi_text(readData, global_offset));
	    
	    int i = 0;
	    // The payload ends at 11 + length[1] + length[0], e.g. 44 for a one-byte length of 32.
	    // Every text object before that becomes button i, numbered from 0.
	    while (global_offset < 11+length[1]+length[0]) {
		addCAJButton(mmi_text(readData,global_offset),i);
		i++;
	    }
	    break;
	}
	case 0x9F880C:  // List: one label per entry, answered with OK
	{
	    currentDisplay = "";
	    caCenterjPanel.removeAll();
	    caCanceljButton.setText("OK");

	    int[] length = mmi_length_field(readData,4+7);
	    setCATitle(mmi_text(readData,4+7+1+length[1]));
	    setCASubtitle(mmi_text(readData, global_offset));
	    setCAFooter(mmi_text(readData, global_offset));

	    int i = 0;
	    while (global_offset < 11+length[1]+length[0]) {
		// Each entry starts in row i with width 1, and the next one below all of its lines.
		i += addCAJLabel(mmi_text(readData,global_offset),1,i,0,11);
	    }
	    break;
	}
	// Clears the panel and shows OK without adding any content.
	case 0x9F880D:
	{
	    currentDisplay = "";
	    caCenterjPanel.removeAll();
	    caCanceljButton.setText("OK");
	    break;
	}
	case 0x9F8807:  //Enquiry
	{
	    currentDisplay = "enquiry";
	    caCenterjPanel.removeAll();
	    caCanceljButton.setText("CANCEL");

	    int[] length = mmi_length_field(readData,4+7);
	    // With a one-byte length this is byte 13, the answer length that the enquiry OK button
	    // checks; byte 12 is skipped.
	    answerTextLength = 0xFF & readData[4+7+1+length[1]];
	    // The prompt text follows at byte 14 and runs for the payload length minus the two leading
	    // bytes.
	    String enqLabel  = parseString(new String(readData, 4+7+2+length[1], length[0]-2, StandardCharsets.ISO_8859_1));
	    int lines = addCAJLabel(enqLabel,2,0,0,11);
	    // The labels fill rows 0 to lines-1, so the answer field and OK button go one row further
	    // down.
	    addCAEnqAnswerShit(lines+1);

	    break;
	}
	case 0x9F880A:
	    currentDisplay = "";
	    caCenterjPanel.removeAll();
	    caCanceljButton.setText("CANCEL");
	    break;
	default:
	    logger.finer("Unknown command");
	    currentDisplay = "";
	    caCenterjPanel.removeAll();
	    caCanceljButton.setText("CANCEL");
	    break;
	}
	// Set after every reply, including an ignored Close MMI, so a later Close MMI does close the
	// dialog.
	mmiOpen = false;
	// The panel was changed with removeAll/add, so it has to be laid out again and repainted.
	cajScrollPane.repaint();
	cajScrollPane.revalidate();
    }

    
    /**
     * Rewrites raw bytes for display. 0x91 and 0x8A become newlines. 0x8E, 0x8F and 0x90 start a
     * segment that is sent to the title, subtitle or footer label. Any other byte below 32 or
     * between 127 and 159 becomes a space. Texts hold one character per byte (ISO-8859-1).
     */
    private String parseString(String inString) {
	byte[] outString = inString.getBytes(StandardCharsets.ISO_8859_1);
	int truncate = 0;
	int k=0;
	for (int i =0; i<outString.length-truncate;i++) {
	    switch(outString[i]) {
	    case((byte)-111): outString[i] = (byte)10; break;
	    // Shifts the rest of the array left by the value setSpecialEncodedStuff returns and adds
	    // that value to truncate, so the final String drops the same number of bytes from its end.
	    // The freed end is filled with 0x91, which stops a later segment at the text's end, and
	    // the byte that moves to i, where the segment stopped, is looked at next.
	    case((byte)-112): k = setSpecialEncodedStuff(outString, i, new String("footer"));    for (int j=i;j<outString.length;j++) outString[j]=j+k<outString.length?outString[j+k]:(byte)-111; truncate+=k; i--; break;
	    case((byte)-113): k = setSpecialEncodedStuff(outString, i, new String("subtitle")); for (int j=i;j<outString.length;j++) outString[j]=j+k<outString.length?outString[j+k]:(byte)-111; truncate+=k; i--; break;
	    case((byte)-114): k = setSpecialEncodedStuff(outString, i, new String("title"));    for (int j=i;j<outString.length;j++) outString[j]=j+k<outString.length?outString[j+k]:(byte)-111; truncate+=k; i--; break;
	    case((byte)-118): outString[i] = (byte)10; break;
	    default:     
		// Printable ASCII (32 to 126) and bytes of 160 and up are kept as they are.
		if( (0xFF & outString[i]) >= 32 && (
						    (0xFF & outString[i]) <=126 || (0xFF & outString[i]) >= 160
						    )){
		    break;}
		else outString[i]=32;
		break;
	    }
	}
	return new String(outString, 0, outString.length -truncate, StandardCharsets.ISO_8859_1);
    }

    /**
     * Scans from the byte after the marker at offset up to the next 0x8E, 0x8F, 0x90 or 0x91, or
     * to the end of the array, blanking control-range bytes along the way. It passes the bytes
     * after the marker up to where the scan stopped to the label chosen by type, and returns how
     * many bytes the marker and its segment take.
     */
    private int setSpecialEncodedStuff(byte[] inString, int offset, String type) {
	offset++;
	int i;
	for (i = offset; i<inString.length&&inString[i]!=(byte)-114&&inString[i]!=(byte)-113&&inString[i]!=(byte)-112&&inString[i]!=(byte)-111; i++);
	for (int j=offset; j < i; j++) if( (0xFF & inString[j]) < 32 || (
									 (0xFF & inString[j]) > 126 && (0xFF&inString[j]) < 160
									 )) inString[j] = 32;
	if      (type.equalsIgnoreCase("title") )    setCATitle(    new String(inString, offset, i-offset, StandardCharsets.ISO_8859_1) );
	else if (type.equalsIgnoreCase("subtitle"))  setCASubtitle( new String(inString, offset, i-offset, StandardCharsets.ISO_8859_1) );
	else if (type.equalsIgnoreCase("footer") )   setCAFooter(   new String(inString, offset, i-offset, StandardCharsets.ISO_8859_1) );
	return i-offset+1;
    }

    /**
     * Decodes a length field and returns {value, bytes the field occupies}. If the top bit is
     * clear, the low seven bits are the length, e.g. 0x20 gives {32,1}. Otherwise the low seven
     * bits count the big-endian bytes that follow, e.g. 82 01 2C gives {300,3}.
     */
    private int[] mmi_length_field(byte[] data, int offset) {
	int length_value = 0;
	int length_field_size = 0;
	int i = 0;
	try {
	    if( (data[offset] & 0x80) == 0 )
		length_value = (data[offset] & 0x7f) ;
	    else {
		length_field_size = (data[offset] & 0x7f);
		for( i = 0; i < length_field_size; i++ )
		    length_value = length_value<<8 |  (0xFF&data[offset+1+i]);
	    }
	}
	catch (ArrayIndexOutOfBoundsException aioobe) {}
	int[] returnvalue = new int[2];
	returnvalue[0] = length_value;
	returnvalue[1] = 1+i;
	return returnvalue;
    }

    /**
     * A text object is a three-byte tag, a length field and the text bytes, so the length is read
     * at offset+3. An out-of-range text still advances global_offset but yields an empty string.
     */
    private String mmi_text(byte[] data, int offset) {
	String text = "";
	int[] length = mmi_length_field(data,offset+3);
	// Example: an object at 13 with a one-byte length of 5 has its text at 17 to 21 and sets
	// global_offset to 22.
	global_offset = length[0]+length[1]+offset+3;
	try {text = parseString(new String(data,offset+length[1]+3,length[0],StandardCharsets.ISO_8859_1));
	} catch (StringIndexOutOfBoundsException sioobe) {}
	return text;
    }

    private void mmi_menu_answ(int chosenButton) {
	logger.fine("ENTRY");
	// Tag 9F 88 0B, length 1, then the choice number. cajButtonActionPerformed passes the button
	// index plus one, so 0 is left for the CANCEL/OK reply.
	byte[] answer = {(byte)0x9F, (byte)0x88, (byte)0x0B, (byte)1, (byte)chosenButton};
	logger.finer("cmd_mmi_data");
	writeData(mainGUI.grp_decrypt, mainGUI.cmd_mmi_data, answer, answer.length);
    }

    private void mmi_enq_answ(String answer){
	byte[] temp = answer.getBytes();
	// The fixed 127-byte buffer holds the 5-byte header plus up to 122 answer bytes; a longer
	// answer makes arraycopy throw.
	byte[] enquiryAnswer = new byte[127];
	// The length byte covers the leading value byte 1 plus the text. That 1 marks an answer, where
	// cancel sends 0.
	byte[] header = {(byte)0x9F, (byte)0x88, (byte)0x08, (byte)(temp.length+1), (byte)1};
	System.arraycopy(header,0,enquiryAnswer,0,5);
	System.arraycopy(temp,0,enquiryAnswer,5,temp.length);
	logger.finer("cmd_mmi_data");
	writeData(mainGUI.grp_decrypt, mainGUI.cmd_mmi_data, enquiryAnswer, temp.length+5);
    }

    private void setCATitle(String title) {
	// The two leading spaces indent the text from the panel edge.
	caTitlejLabel.setText("  "+title);
    }

    private void setCASubtitle(String subtitle) {
	caSubtitlejLabel.setText("  "+subtitle);
    }

    private void setCAFooter(String footer) {
	caFooterjLabel.setText("  "+footer);
    }


    /**
     * Puts one label per newline-separated line, starting in grid row positionY, and returns the
     * number of labels added so the caller can place later rows below them.
     */
    private int addCAJLabel(String text, int widthX, int positionY, int fontStyle, int fontSize) {
	// The added newline ensures that the last line, or a text with no newline at all, also
	// produces a label.
	text = text.concat("\n");
	int lines = 0;
	int j = 0;
	for (int i =0; i<text.length();i++) {
	    if (text.charAt(i)=='\n') {
		String subString = text.substring(j,i);
		JLabel cajLabel = new JLabel(subString,SwingConstants.LEADING);
		
		cajLabel.setHorizontalAlignment(SwingConstants.LEADING);
		cajLabel.setFont(new Font("Dialog", fontStyle, fontSize));
		cajLabel.setForeground(new Color(0, 0, 0));
		GridBagConstraints caGridBagConstraints = new GridBagConstraints();
		caGridBagConstraints.gridx = 0;
		caGridBagConstraints.gridy = positionY+lines;
		caGridBagConstraints.gridwidth = widthX;
		caGridBagConstraints.insets = new Insets(5, 10, 5, 0);
		caGridBagConstraints.weightx = 1.0;
		// weighty is 10^(2*positionY)/1000, e.g. 0.001 for row 0 and 0.1 for row 1, so spare
		// vertical space goes mostly to the rows starting lowest and earlier rows stay packed at
		// the top.
		caGridBagConstraints.weighty = Math.pow(10,2*positionY)/1000;
		caGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		caCenterjPanel.add(cajLabel, caGridBagConstraints);
		
		lines++;
		j=i+1;
	    }
	}
	return lines;
    }


    private void addCAJButton(String text, int position) {
	JButton cajButton = new JButton("  "+text);;
	// The button's name holds its zero-based index; cajButtonActionPerformed turns it back into
	// the choice it sends.
	cajButton.setName(Integer.toString(position));
	cajButton.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
	cajButton.setMaximumSize(new Dimension(200, 25));
	cajButton.setMinimumSize(new Dimension(200, 25));
	cajButton.setPreferredSize(new Dimension(200, 25));
	cajButton.setHorizontalAlignment(SwingConstants.LEFT);
	cajButton.setFont(new Font("Dialog", 0, 11));
	GridBagConstraints caGridBagConstraints = new GridBagConstraints();
	caGridBagConstraints.gridx = 0;
	caGridBagConstraints.gridy = position;
	caGridBagConstraints.insets = new Insets(5, 10, 0, 0);
	caGridBagConstraints.weightx = 1.0;
	// Same growing weighty as in addCAJLabel: row 3 gets 10^6/1000 = 1000, so extra height falls
	// below the last entries.
	caGridBagConstraints.weighty = Math.pow(10,2*position)/1000;
	caGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
	caCenterjPanel.add(cajButton, caGridBagConstraints);


	cajButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent evt) {
		cajButtonActionPerformed (evt);
	    }
	});

    }
    

    private void cajButtonActionPerformed (ActionEvent evt) {
	logger.fine("ENTRY");
	// Example: the third button is named "2", so choice 3 is sent.
	mmi_menu_answ(Integer.parseInt(((JButton)evt.getSource()).getName())+1);
	caCenterjPanel.revalidate();
	caCenterjPanel.repaint();
    }    

    /**
     * Reuses the single enquiryjTextField and clears it, so text from an earlier enquiry does not
     * carry over.
     */
    private void addCAEnqAnswerShit(int position) {

	enquiryjTextField.setFont(new Font("Dialog", 0, 11));
	enquiryjTextField.setPreferredSize(new Dimension(100, 25));
	enquiryjTextField.setHorizontalAlignment(SwingConstants.LEADING);
	enquiryjTextField.setText("");
	GridBagConstraints caGridBagConstraints = new GridBagConstraints();
	caGridBagConstraints.gridx = 0;
	caGridBagConstraints.gridy = position;
	caGridBagConstraints.insets = new Insets(5, 10, 5, 0);
	caGridBagConstraints.weightx = 1.0;
	caGridBagConstraints.weighty = Math.pow(10,2*position)/1000;
	caGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
	caCenterjPanel.add(enquiryjTextField, caGridBagConstraints);

	JButton enquiryjButton = new JButton("OK");
	enquiryjButton.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
	enquiryjButton.setMaximumSize(new Dimension(30, 25));
	enquiryjButton.setMinimumSize(new Dimension(30, 25));
	enquiryjButton.setPreferredSize(new Dimension(30, 25));
	enquiryjButton.setFont(new Font("Dialog", 1, 12));
	// The same constraints object is changed and reused, which puts the OK button in column 1 of
	// the field's row.
	caGridBagConstraints.gridx = 1;
	caGridBagConstraints.gridy = position;
	caGridBagConstraints.insets = new Insets(5, 10, 5, 0);
	caGridBagConstraints.weightx = 100.0;
	caGridBagConstraints.weighty = Math.pow(10,2*position)/1000;
	caGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
	caCenterjPanel.add(enquiryjButton, caGridBagConstraints);

	enquiryjButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent evt) {
		// 255 accepts any length; otherwise the text must be exactly answerTextLength characters,
		// e.g. 4 expected and "123" typed shows the error and sends nothing.
		if (answerTextLength != 255 && enquiryjTextField.getText().length() != answerTextLength){
		    JOptionPane.showConfirmDialog(mainGUI,
						  ("Wrong number of characters entered, expecting "+answerTextLength+" characters."),
						  "Incorrect input", 
						  JOptionPane.OK_CANCEL_OPTION,
						  JOptionPane.ERROR_MESSAGE
						  );
		}
		else mmi_enq_answ(enquiryjTextField.getText()); //Send Enquiry answer.

	    }
	});
	
    }

    private void closeDialog() {
	try {
	    // caTimer is null if the dialog closes before caThread has run; the catch lets the close
	    // proceed.
	    caTimer.stop();
	}
	catch(NullPointerException npe){}
	
	logger.finer("cmd_mmi_close");
	// Sends the close command (group 8, command 106) before the dialog is disposed.
	mainGUI.readDataIgnoreErrors(mainGUI.grp_decrypt, mainGUI.cmd_mmi_close);

	setVisible(false);
	dispose();
	// Releases the serial lock that writeData takes; closeDialog is the only place shown that
	// calls release.
	mainGUI.serialCommunication.release();
    }


    // Sends data to the card; shows an error message when no data comes back.
    private byte[] writeData(byte group, byte command, byte[] data, int bytesToWrite) {
	
	// Stop the polling timer while the data is sent.
	try {
	    caTimer.stop();
	}
	catch(NullPointerException npe){}

	// Locks the serial channel before each send, and closeDialog holds the matching release.
	mainGUI.serialCommunication.lock();
	byte[] returnedData = mainGUI.sendDataIgnoreErrors(group, command, data, bytesToWrite);
	// An empty reply replaces the title, footer and centre contents with a broken-communication
	// message. The timer still restarts afterwards, so polling continues.
	if (returnedData.length == 0){
	    caFooterjLabel.setText("");
	    caSouthjPanel.repaint();
	    caSouthjPanel.revalidate();
	    caNorthjPanel.removeAll();
	    caNorthjPanel.repaint();
	    caNorthjPanel.revalidate();
	    GridBagConstraints gridBagConstraints;
	    gridBagConstraints = new GridBagConstraints();
	    gridBagConstraints.gridx = 0;
	    caCenterjPanel.removeAll();
	    JLabel caErrorjLabel1 = new JLabel("Communication with card broken.");
	    caErrorjLabel1.setForeground(new Color(0, 0, 0));
	    JLabel caErrorjLabel2 = new JLabel("Please exit and reopen the CA menu.");
	    caErrorjLabel2.setForeground(new Color(0, 0, 0));
	    caErrorjLabel1.setFont(new Font("Dialog", 1, 12));
	    caErrorjLabel2.setFont(new Font("Dialog", 1, 12));
	    gridBagConstraints.gridy = 0;
	    caCenterjPanel.add(caErrorjLabel1, gridBagConstraints);
	    gridBagConstraints.gridy = 1;
	    caCenterjPanel.add(caErrorjLabel2, gridBagConstraints);	    cajScrollPane.repaint();
	    cajScrollPane.revalidate();
	}

	// Restarts polling after the send, with the same null catch as above for the constructor's
	// first call.
	try {
	    caTimer.restart();
	}
	catch(NullPointerException npe){}

	return returnedData;

    }


    private void caThread() {

	// Every 1000 ms a SwingWorker reads from the card off the event thread and passes the reply to
	// parseReturnedData on the event thread.
	caTimer = new Timer(1000, new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
		    SwingWorker worker = new SwingWorker() {

			    // Executed in the worker thread.
			    public Object construct() {

				// threadRunning is volatile and makes a tick return at once while the previous
				// read is still in progress, so reads never overlap.
				if (threadRunning) return null;
				threadRunning = true;

				logger.finer("readData");
				byte[] answer = mainGUI.readData();

				// Replies of 15 bytes or fewer are treated as no MMI object. Longer ones reach the
				// tag at byte 8 and the length at byte 11 that parseReturnedData reads. The
				// dialog itself is changed on the event thread, as the buttons change it.
				if (answer.length > 15){
				    logger.finer("got answer");
				    SwingUtilities.invokeLater(() -> parseReturnedData(answer));
				    startUp = false;
				}
				else if (mmiOpen){
				    logger.finest("length <= 15 && mmiOpen");
				    SwingUtilities.invokeLater(() -> {
				    caCenterjPanel.removeAll();
				    caErrorjLabel = new JLabel("Waiting for answer from card...\n");
				    caErrorjLabel.setForeground(new Color(0, 0, 0));
				    caErrorjLabel.setFont(new Font("Dialog", 1, 12));
				    caCenterjPanel.add(caErrorjLabel);
				    cajScrollPane.repaint();
				    cajScrollPane.revalidate();
				    });
				}
				else logger.finest("length <= 15");
				
				threadRunning = false;
				return null;
			    }

			};

		    worker.start();

		}
	    });
    }



}
