/*
 * A Swing panel that shows and changes the receiver's current service, audio language, subtitle
 * language, subtitle display type and subtitle charset. getSettings drives a full refresh:
 * disableGUI resets every list, the tuner lock is polled, the current service id is read, getSDT
 * fetches and decodes every SDT section into service_list and the service list, then decodePMT
 * fills the language lists, and the current choices are read back before updateControlState
 * enables the controls. Each user choice goes through an action handler that sends command bytes
 * with writeData; every read and write goes through mainGUI.send_data. A list is disabled while
 * the code fills it, and an empty "" entry marks "no value", so the handlers ignore both.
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
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * The decoder panel group makes it possible to see the chosen service on
 * the receiver, as well as choosing audio and subtitle language.
 *
 */
public class Decoder extends JPanel {

	/**
	 * Used only to trace each tuner-lock poll in getSettings at FINER level.
	 */
	private static Logger logger = Logger.getLogger(Decoder.class.getName());
		 
	/**
	 * Scratch value shared by the two "Other..." handlers: first the code read from the receiver,
	 * then the LanguageChooser result. It is empty on cancel or failure.
	 */
	private String language;

	/**
	 * Codes the receiver reports that are not in the current PMT lists. They are set when
	 * showCurrent*Language falls back to "Other..." or when the user confirms a language in the
	 * dialog.
	 */
	private String other_audio_language = "";
	private String other_subtitle_language = "";

	/**
	 * Services decoded from the SDT, filled in combo-list order so a row index equals the
	 * servicejComboBox index. Columns: 0 service id as decimal text, 1 provider, 2 name, 3 type
	 * text. Rows past 200 do not fit in the array.
	 */
	private String service_list[][] = new String[200][4];
	/**
	 * Last service id sent to the receiver. It is only updated when the selected name matches a
	 * service_list row.
	 */
	private int chosen_service_id = 0;

	/**
	 * Three-letter code last written for audio. "xxx" stands for "Any" (audio) or "None"
	 * (subtitles); showCurrent*Language reads the same marker back.
	 */
	private String chosen_audio_language = "";
	private String chosen_subtitle_language = "";

	/**
	 * The order matters: the selected index is sent as the subtitle type value, and the receiver's
	 * value is used as the index when reading back.
	 */
	private String textType[] = { "Auto", "DVB", "Teletext" };

	/**
	 * The list index is not sent directly. textDecodingjComboBoxActionPerformed remaps indexes 5,
	 * 6 and 7, and showCurrentSubtitleTypeAndCharset reverses that mapping.
	 */
	private String charset_list[] = {
		"Latin 0",
		"Latin 1",
		"Latin 2",
		"Latin 3",
		"Latin Cyrillic",
		"Latin Greek",
		"Latin Arabic",
		"Hebrew Arabic"
	};

	// Language names and their ISO 639-2 codes
	private String language_table[] = {
		"Albanian ", "sqi",
		"Arabic", "ara",
		"Armenian (arm)", "arm",
		"Armenian (hye)", "hye",
		"Azerbaijani", "aze",
		"Basque (baq)", "baq",
		"Basque (eus)", "eus",
		"Bulgarian", "bul",
		"Czech (ces)", "ces",
		"Czech (cze)", "cze",
		"Danish", "dan",
		"Dutch (dut)", "dut",
		"Dutch (nla)", "nla",
		"English", "eng",
		"Esperanto", "epo",
		"Estonian", "est",
		"Finnish", "fin",
		"French (fra)", "fra",
		"French (fre)", "fre",
		"Georgian (geo)", "geo",
		"Georgian (kat)", "kat",
		"German (deu)", "deu",
		"German (ger)", "ger",
		"Greek (ell)", "ell",
		"Greek (gre)", "gre",
		"Greenlandic", "kal",
		"Hebrew", "heb",
		"Hindi", "hin",
		"Hungarian", "hun",
		"Icelandic (ice)", "ice",
		"Icelandic (isl)", "isl",
		"Indonesian", "ind",
		"Irish (gai)", "gai",
		"Irish (ili)", "iri",
		"Italian", "ita",
		"Japanese", "jpn",
		"Korean", "kor",
		"Kurdish", "kur",
		"Latin", "lat",
		"Latvian", "lav",
		"Lithuanian", "lit",
		"Macedonian (mac)", "mac",
		"Macedonian (mak)", "mak",
		"Maltese", "mlt",
		"Moldavian", "mol",
		"Mongolian", "mon",
		"Norwegian", "nor",
		"Norwegian (Nynorsk)", "nno",
		"Persian (fas)", "fas",
		"Persian (per)", "per",
		"Polish", "pol",
		"Portuguese", "por",
		"Romany", "rom",
		"Romanian (ron)", "ron",
		"Romanian (rum)", "rum",
		"Russian", "rus",
		"Sanskrit", "san",
		"Serbo-Croatian", "scr",
		"Slovak (slk)", "slk",
		"Slovak (slo)", "slo",
		"Slovenian", "slv",
		"Spanish (spa)", "spa",
		"Spanish (esl)", "esl",
		"Swedish (sve)", "sve",
		"Swedish (swe)", "swe",
		"Tibetan (bod)", "bod",
		"Tibetan (tib)", "tib",
		"Turkmen", "tuk",
		"Ukrainian", "ukr",
		"Vietnamese", "vie",
		"Welsh (cym)", "cym",
		"Welsh (wel)", "wel",
		"Yiddish", "yid",
		"Miscellaneous (Other)", "mis",
		"Undetermined", "und"
	};

	/**
	 * Target of every receiver call and of the status line. setErrorMessage takes a priority, and
	 * ErrorMessageCurrentPriority decides whether an audio action may clear a subtitle message.
	 */
	JFrame mainGUI;

	private JComboBox audiojComboBox;
	private JLabel audiojLabel;
	private JPanel languagePanel;
	private JPanel servicePanel;
	private JLabel serviceProviderTitlejLabel;
	private JLabel serviceProviderjLabel;
	private JLabel serviceTypeTitlejLabel;
	private JLabel serviceTypejLabel;
	private JComboBox servicejComboBox;
	private JComboBox textDecodingjComboBox;
	private JLabel textDecodingjLabel;
	private JComboBox textTypejComboBox;
	private JLabel textTypejLabel;
	private JComboBox textjComboBox;
	private JLabel textjLabel;

	/**
	 * Constructor called from main GUI class. Doesn't do much more than
	 * calling <code>initComponents()</code>.
	 *
	 * @param	mainGUI		Reference to main GUI for data transfer.
	 *
	 * @see	#initComponents
	 *
	 */
	public Decoder(JFrame mainGUI) {
		// The reference must be set before initComponents, because later calls such as
		// enableTextType read mainGUI's version fields.
		this.mainGUI = mainGUI;

		initComponents();
	}

	/**
	 * Initializes and calls constructor of all GUI components. Also
	 * assigns all action listeners to their respective components.
	 *
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
		// Builds two bordered sub-panels in a grid: service in row 0 and language in row 1. The
		// service panel holds the combo across two columns, with Type and Provider rows below it.
		// The language panel has rows for audio (0), subtitling (1), type (2) and charset (3).
		// Every combo starts disabled, and the handlers return early while a combo is disabled.
		servicePanel = new JPanel();
		servicejComboBox = new JComboBox<Object>();
		serviceProviderjLabel = new JLabel();
		serviceProviderTitlejLabel = new JLabel();
		serviceTypejLabel = new JLabel();
		serviceTypeTitlejLabel = new JLabel();
		languagePanel = new JPanel();
		audiojLabel = new JLabel();
		textjLabel = new JLabel();
		audiojComboBox = new JComboBox<Object>();
		textjComboBox = new JComboBox<Object>();
		textDecodingjComboBox = new JComboBox<Object>();
		textDecodingjLabel = new JLabel();
		textTypejLabel = new JLabel();
		textTypejComboBox = new JComboBox<Object>();

		setLayout(new GridBagLayout());

		setBorder(new TitledBorder(new LineBorder(new Color(100, 100, 100)), "Decoder", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 1, 14), new Color(1, 1, 1)));
		setMaximumSize(new Dimension(210, 255));
		setMinimumSize(new Dimension(210, 255));
		setPreferredSize(new Dimension(210, 255));
		servicePanel.setLayout(new GridBagLayout());

		servicePanel.setBorder(new TitledBorder(new LineBorder(new Color(150, 150, 150)), "Service", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 0, 12), new Color(1, 1, 1)));
		servicePanel.setMaximumSize(new Dimension(200, 100));
		servicePanel.setMinimumSize(new Dimension(200, 100));
		servicePanel.setPreferredSize(new Dimension(200, 100));
		servicejComboBox.setFont(new Font("Dialog", 0, 11));
		servicejComboBox.setForeground(new Color(1, 1, 1));
		// Up to 16 services are visible before the popup scrolls.
		servicejComboBox.setMaximumRowCount(16);
		servicejComboBox.setEnabled(false);
		servicejComboBox.setMaximumSize(new Dimension(180, 20));
		servicejComboBox.setMinimumSize(new Dimension(180, 20));
		servicejComboBox.setPreferredSize(new Dimension(180, 20));
		// Fires on any selection change, including programmatic ones. The handler's enabled check
		// keeps the refresh code in getSettings from sending commands.
		servicejComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				servicejComboBoxActionPerformed(evt);
			}
		});

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		// Spans both grid columns so the combo sits above the title/value label pairs.
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		servicePanel.add(servicejComboBox, gridBagConstraints);

		serviceProviderjLabel.setFont(new Font("Dialog", 0, 11));
		serviceProviderjLabel.setForeground(new Color(1, 1, 1));
		serviceProviderjLabel.setMaximumSize(new Dimension(130, 15));
		serviceProviderjLabel.setMinimumSize(new Dimension(130, 15));
		serviceProviderjLabel.setPreferredSize(new Dimension(130, 15));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 0, 0, 0);
		servicePanel.add(serviceProviderjLabel, gridBagConstraints);

		serviceProviderTitlejLabel.setFont(new Font("Dialog", 0, 11));
		serviceProviderTitlejLabel.setForeground(new Color(1, 1, 1));
		serviceProviderTitlejLabel.setText("Provider: ");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 0, 0, 0);
		servicePanel.add(serviceProviderTitlejLabel, gridBagConstraints);

		serviceTypejLabel.setFont(new Font("Dialog", 0, 11));
		serviceTypejLabel.setForeground(new Color(1, 1, 1));
		serviceTypejLabel.setMaximumSize(new Dimension(130, 15));
		serviceTypejLabel.setMinimumSize(new Dimension(130, 15));
		serviceTypejLabel.setPreferredSize(new Dimension(130, 15));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 0, 5, 0);
		servicePanel.add(serviceTypejLabel, gridBagConstraints);

		serviceTypeTitlejLabel.setFont(new Font("Dialog", 0, 11));
		serviceTypeTitlejLabel.setForeground(new Color(1, 1, 1));
		serviceTypeTitlejLabel.setText("Type:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 0, 5, 0);
		servicePanel.add(serviceTypeTitlejLabel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		add(servicePanel, gridBagConstraints);

		languagePanel.setLayout(new GridBagLayout());

		languagePanel.setBorder(new TitledBorder(new LineBorder(new Color(150, 150, 150)), "Language", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 0, 12), new Color(1, 1, 1)));
		languagePanel.setMaximumSize(new Dimension(200, 125));
		languagePanel.setMinimumSize(new Dimension(200, 125));
		languagePanel.setPreferredSize(new Dimension(200, 125));
		audiojLabel.setFont(new Font("Dialog", 0, 11));
		audiojLabel.setForeground(new Color(1, 1, 1));
		audiojLabel.setText("Audio: ");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);
		languagePanel.add(audiojLabel, gridBagConstraints);

		textjLabel.setFont(new Font("Dialog", 0, 11));
		textjLabel.setForeground(new Color(1, 1, 1));
		textjLabel.setText("Subtitling: ");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);
		languagePanel.add(textjLabel, gridBagConstraints);

		audiojComboBox.setFont(new Font("Dialog", 0, 11));
		audiojComboBox.setForeground(new Color(1, 1, 1));
		audiojComboBox.setEnabled(false);
		audiojComboBox.setMaximumSize(new Dimension(90, 20));
		audiojComboBox.setMinimumSize(new Dimension(90, 20));
		audiojComboBox.setPreferredSize(new Dimension(90, 20));
		audiojComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				audiojComboBoxActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);
		languagePanel.add(audiojComboBox, gridBagConstraints);

		textjComboBox.setFont(new Font("Dialog", 0, 11));
		textjComboBox.setForeground(new Color(1, 1, 1));
		textjComboBox.setEnabled(false);
		textjComboBox.setMaximumSize(new Dimension(90, 20));
		textjComboBox.setMinimumSize(new Dimension(90, 20));
		textjComboBox.setPreferredSize(new Dimension(90, 20));
		textjComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				textjComboBoxActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);
		languagePanel.add(textjComboBox, gridBagConstraints);

		textDecodingjComboBox.setFont(new Font("Dialog", 0, 11));
		textDecodingjComboBox.setForeground(new Color(1, 1, 1));
		// Initialise with charsets
		for ( int i = 0; i < charset_list.length; i++ ) {
			textDecodingjComboBox.addItem(charset_list[i]);
		}
		// Stays disabled until updateControlState or a service change enables it.
		textDecodingjComboBox.setEnabled(false);
		textDecodingjComboBox.setMaximumSize(new Dimension(90, 20));
		textDecodingjComboBox.setMinimumSize(new Dimension(90, 20));
		textDecodingjComboBox.setPreferredSize(new Dimension(90, 20));
		textDecodingjComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				textDecodingjComboBoxActionPerformed(evt);
			}
		});
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		languagePanel.add(textDecodingjComboBox, gridBagConstraints);

		textDecodingjLabel.setFont(new Font("Dialog",0, 11));
		textDecodingjLabel.setForeground(new Color(1, 1, 1));
		textDecodingjLabel.setText("Subtitling Charset: ");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		languagePanel.add(textDecodingjLabel, gridBagConstraints);

		textTypejLabel.setFont(new Font("Dialog",0, 11));
		textTypejLabel.setForeground(new Color(1, 1, 1));
		textTypejLabel.setText("Subtitling Type: ");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);
		languagePanel.add(textTypejLabel, gridBagConstraints);

		textTypejComboBox.setFont(new Font("Dialog", 0, 11));
		textTypejComboBox.setForeground(new Color(1, 1, 1));
		// Initialise with subtitle types
		for ( int i = 0; i < textType.length; i++ ) {
			textTypejComboBox.addItem(textType[i]);
		}
		textTypejComboBox.setEnabled(false);
		textTypejComboBox.setMaximumSize(new Dimension(90, 20));
		textTypejComboBox.setMinimumSize(new Dimension(90, 20));
		textTypejComboBox.setPreferredSize(new Dimension(90, 20));
		textTypejComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				textTypejComboBoxActionPerformed(evt);
			}
		});
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);
		languagePanel.add(textTypejComboBox, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		add(languagePanel, gridBagConstraints);
	}//GEN-END:initComponents

	/**
	 * Called when user chooses a different subtitle display type. Sends
	 * command to the receiver.
	 */
	private void textTypejComboBoxActionPerformed(ActionEvent evt) {
		// Ignore events while disabled or while the empty entry is selected
		if ( !textTypejComboBox.isEnabled() || ((String)textTypejComboBox.getSelectedItem()) == "" )
			return;
			
		byte setting[] = { 0x00 };

		// Drops the placeholder that disableGUI inserted, so "Auto" is index 0, "DVB" 1 and
		// "Teletext" 2 before the index is taken.
		if ( ((String)textTypejComboBox.getItemAt(0)) == "" )
			textTypejComboBox.removeItemAt(0);

		setting[0] = (byte)textTypejComboBox.getSelectedIndex();

		writeData(mainGUI.grp_subtitle, mainGUI.cmd_priority, setting, 1);
	}

	/**
	 * Called when user chooses a different subtitle charset. Sends
	 * command to the receiver.
	 */
	private void textDecodingjComboBoxActionPerformed(ActionEvent evt) {
		// Ignore events while disabled or while the empty entry is selected
		if ( !textDecodingjComboBox.isEnabled() || ((String)textDecodingjComboBox.getSelectedItem()) == "" )
			return;

		byte i;
		
		// The placeholder is removed before the search; otherwise the search would still work, but
		// the list would keep a stray blank entry.
		if ( ((String)textDecodingjComboBox.getItemAt(0)) == "" )
			textDecodingjComboBox.removeItemAt(0);

		// If no entry matches, i ends at charset_list.length (8) and is sent unchanged.
		for ( i = 0; i < charset_list.length; i++ ) {
			if ( charset_list[i] == ((String)textDecodingjComboBox.getSelectedItem()) ) {
				break;
			}
		}

		// Map list index to the receiver's charset code
		if ( i == 5 )
			i = 6;
		else if ( i == 6 )
			i = 8;
		else if ( i == 7 )
			i = 10;

		byte setting[] = { i };

		writeData(mainGUI.grp_teletext, mainGUI.cmd_codepage, setting, 1);
	}
	
	/**
	 * Called when user chooses a different subtitle language.
	 */
	private void textjComboBoxActionPerformed(ActionEvent evt) {
		// Ignore events while disabled or while the empty entry is selected
		if ( !textjComboBox.isEnabled() || ((String)textjComboBox.getSelectedItem()) == "" )
			return;
			
		String infoString = "";
		// Holds the code that was actually written. The charset hint below is chosen from it, and
		// it stays empty if the dialog returned one or two characters.
		String csl = ""; // chosen_subtitle_language : feels better this way
		Object[] okButton = { "OK" };

		// Remove dummy entry in text JComboBox, if it exists
		if ( textjComboBox.getItemAt(0) == "" )
			textjComboBox.removeItemAt(0);

		// "Other..."
		if ( ((String)textjComboBox.getSelectedItem()) == "Other..." ) {
			byte ssl_on_box[] = new byte[0];

			// The response must be exactly 15 bytes; the three-letter code is read from bytes 8 to
			// 10.
			ssl_on_box = readData(mainGUI.grp_subtitle, mainGUI.cmd_language);

			if ( ssl_on_box.length == 15 ) {

				try {
					language = new String(ssl_on_box, 8, 3, "ISO-8859-1");

					// Show languageDialog

					LanguageChooser languageChooserjDialog =
						new LanguageChooser(language_table,
															 language, mainGUI, false);
					// The dialog blocks while shown. selectedLanguage is read afterwards and may
					// be a long table name or a three-letter code.
					languageChooserjDialog.show();
					language = languageChooserjDialog.selectedLanguage;
				} catch (Exception e) {
					language = "";
				}
				
				// Clicked "Cancel" or closed dialog
				if ( language.length() == 0 ) {
					showCurrentSubtitleLanguage();

					return;

				}
				// Clicked "OK" in dialog
				else if ( language.length() >= 3 ) {

					infoString = "Selected subtitle language isn't "+
						"broadcasted at the moment. Choose \"Other...\" "+
						"to see how it is set.";
					mainGUI.setErrorMessage(infoString, 81);
					// Raises the stored priority above the 81 used here.
					// audiojComboBoxActionPerformed then skips its clear, so this notice survives
					// a later audio change.
					mainGUI.ErrorMessageCurrentPriority = 82; // Keep the message from being cleared by the audio list

					// Anything longer than three characters is treated as a table name. For
					// example, "Welsh (cym)" becomes "cym", while "cym" is used as is.
					if ( language.length() > 3 )
						other_subtitle_language = getShortLanguageCode(language);
					else
						other_subtitle_language = language;
					try {
						writeData(mainGUI.grp_subtitle, mainGUI.cmd_language,
									  other_subtitle_language.getBytes("ISO-8859-1"), 3);
					} catch ( UnsupportedEncodingException e ) {
					}

					csl = other_subtitle_language;
				}

			}
			else {
				JOptionPane.
					showOptionDialog(this, "Couldn't read the \"Subtitling\"\n"+
													 "setting, try setting it manually",
													 "Error!", JOptionPane.YES_NO_OPTION,
													 JOptionPane.ERROR_MESSAGE, null,
													 okButton, okButton[0]);
				// Puts back a blank, selected entry so the list shows no value after a failed
				// read. The handler ignores that entry on its next event.
				textjComboBox.insertItemAt("",0);
				textjComboBox.setSelectedIndex(0);
				return;
			}
		}
		else {

			infoString = "";
			// Clears any "not broadcasted" subtitle notice, because a listed language was chosen.
			mainGUI.setErrorMessage(infoString, 82);

			// "None" is stored as "xxx". showCurrentSubtitleLanguage treats that marker as the
			// first list entry.
			if ( ((String)textjComboBox.getSelectedItem()) == "None" )
				chosen_subtitle_language = "xxx";
			else
				chosen_subtitle_language =
					getShortLanguageCode((String)textjComboBox.getSelectedItem());
			
			// Store setting
			try { 
				writeData(mainGUI.grp_subtitle, mainGUI.cmd_language,
							  chosen_subtitle_language.getBytes("ISO-8859-1"), 3);
			} catch ( UnsupportedEncodingException uee ) {}

			csl = chosen_subtitle_language;

		}

		// Maps the written code to the charset it normally uses. For example, "German (deu)" gives
		// csl "deu" and selects the "Latin 0" hint, and "pol" selects the "Latin 1" hint. Codes
		// not listed get a generic reminder.
		if ( csl == "deu" || csl == "ger" ||
				 csl == "dut" || csl == "nla" ||
				 csl == "ces" || csl == "cze" ||
				 csl == "dan" ||
				 csl == "fin" ||
				 csl == "fra" || csl == "fre" ||
				 csl == "hun" ||
				 csl == "ice" || csl == "isl" ||
				 csl == "eng" ||
				 csl == "ita" ||
				 csl == "nor" || csl == "nno" ||
				 csl == "por" ||
				 csl == "slo" ||
				 csl == "spa" ||
				 csl == "sve" || csl == "swe" ) {
		
			infoString = "Selected subtitle language normally uses\n"+
				"the \"Latin 0\" charset so you should\n"+
				"select that in the list below.";
		}
		else if ( csl == "mol" || csl == "scr" ||
					  csl == "rum" || csl == "scc" ||
					  csl == "slv" ) {

			infoString = "Selected subtitle language normally uses\n"+
				"the \"Latin 3\" charset so you should\n"+
				"select that in the list below.";

		}
		else if ( csl == "pol" )
			infoString = "Selected subtitle language normally uses\n"+
				"the \"Latin 1\" charset so you should\n"+
				"select that in the list below.";
		else if ( csl == "bul" || csl == "bel" ||
					  csl == "est" || csl == "lav" ||
					  csl == "lit" || csl == "rus" ||
					  csl == "ukr" ) {

			infoString = "Selected subtitle language normally uses\n"+
				"the \"Latin Cyrillic\" charset so you should\n"+
				"select that in the list below.";

		}
		else if ( csl == "gre" || csl == "tur" ) {

			infoString = "Selected subtitle language normally uses\n"+
				"the \"Latin Greek\" charset so you should\n"+
				"select that in the list below.";

		}
		else if ( csl == "heb" )
			infoString = "Selected subtitle language normally uses\n"+
				"the \"Hebrew Arabic\" charset so you should\n"+
				"select that in the list below.";
		else
			infoString = "Remember to select the approperiate\n"+
				"charset in the list below.";

		// No hint is shown for "None".
		if ( csl != "xxx" )
		JOptionPane.
			showOptionDialog(this, infoString,
											 "Notice.", JOptionPane.YES_NO_OPTION,
											 JOptionPane.INFORMATION_MESSAGE, null, okButton,
											 okButton[0]);

	}

	/**
	 * Called when user chooses a different audio language.
	 */
	private void audiojComboBoxActionPerformed(ActionEvent evt) {
		// Ignore events while disabled or while the empty entry is selected
		if ( !audiojComboBox.isEnabled() || ((String)audiojComboBox.getSelectedItem()) == "" )
			return;

		Object[] okButton = { "OK" };

		// Remove dummy entry in audio JComboBox, if it exists
		if ( audiojComboBox.getItemAt(0) == "" )
			audiojComboBox.removeItemAt(0);

		// "Other..."
		if ( ((String)audiojComboBox.getSelectedItem()) == "Other..." ) {

			// Same flow as the subtitle "Other..." path: a 15-byte response with the current code
			// at bytes 8 to 10.
			byte asl_on_box[] = new byte[0];
		
			asl_on_box = readData(mainGUI.grp_audio, mainGUI.cmd_language);

			if ( asl_on_box.length == 15 ) {

				try {
					language = new String(asl_on_box, 8, 3, "ISO-8859-1");

					// Show languageDialog

					LanguageChooser languageChooserjDialog =
						new LanguageChooser(language_table, language,
															 mainGUI, true);
					languageChooserjDialog.show();
					language = languageChooserjDialog.selectedLanguage;
				} catch (Exception e) {
					language = "";
				}

				// Clicked "Cancel" or closed dialog
				if ( language.length() == 0 ) {
				
					showCurrentAudioLanguage();

					return;

				}
				// Clicked "OK" in dialog
				else if ( language.length() >= 3 ) {

					// The notice is set at priority 81, which a later audio choice may clear
					// unless a subtitle notice raised the priority to 82.
					mainGUI.setErrorMessage("Selected audio language isn't broadcasted at the moment. Choose \"Other...\" to see how it is set.", 81);

					// A result of one or two characters matches neither branch, so the previous
					// chosen_audio_language is written again at the end.
					if ( language.length() > 3 )
						other_audio_language = getShortLanguageCode(language);
					else
						other_audio_language = language;
					chosen_audio_language = other_audio_language;
					
				}
			
			}
			else {
				JOptionPane.
					showOptionDialog(this, "Couldn't read the \"Audio\"\n"+
													 "setting, try setting it manually", "Error!",
													 JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, okButton,
													 okButton[0]);
				audiojComboBox.insertItemAt("",0);
				audiojComboBox.setSelectedIndex(0);
				return;
			}

		}
		else if ( ((String)audiojComboBox.getSelectedItem()) == "Any" ) {
			chosen_audio_language = "xxx";

			// Clears only the audio notice. A subtitle notice at priority 82 is left in place.
			if ( mainGUI.ErrorMessageCurrentPriority != 82 )
				mainGUI.setErrorMessage("", 81);
		}
		else {
			chosen_audio_language =
				getShortLanguageCode((String)audiojComboBox.getSelectedItem());

			if ( mainGUI.ErrorMessageCurrentPriority != 82 )
				mainGUI.setErrorMessage("", 81);
		}

		// Store setting
		try { 
			writeData(mainGUI.grp_audio, mainGUI.cmd_language,
						  chosen_audio_language.getBytes("ISO-8859-1"), 3);
		} catch ( UnsupportedEncodingException e ) {}
	}

	/**
	 * Called when user chooses a different TV channel to watch.
	 */
	private void servicejComboBoxActionPerformed(ActionEvent evt) {
		// Ignore events while disabled or while the empty entry is selected
		if ( !servicejComboBox.isEnabled() || ((String)servicejComboBox.getSelectedItem()) == "" )
			return;
	    
		// Remove dummy entry in service JComboBox, if it exists
	    if ( servicejComboBox.getItemAt(0) == "" )
	    	servicejComboBox.removeItemAt(0);

		int i;

	    // Matches by name, so the duplicate names that getSDT padded with trailing spaces map to
	    // distinct rows. The row index equals the combo index only because both were filled in the
	    // same order.
	    for (i = 0; i < servicejComboBox.getItemCount(); i++) {
	    	if (service_list[i][2] == ((String)servicejComboBox.getSelectedItem())) {
	    		chosen_service_id = Integer.parseInt(service_list[i][0]);
	    		serviceTypejLabel.setText(service_list[i][3]);
	    		serviceProviderjLabel.setText(service_list[i][1]);
	    		serviceTypejLabel.setEnabled(true);
		    	serviceProviderjLabel.setEnabled(true);
	    		break;
	    	}
	    }

	    // Splits the id into two big-endian bytes. For example, id 4660 (0x1234) is sent as 0x12
	    // then 0x34.
	    byte data[] = {(byte)(chosen_service_id>>8),
					   (byte)(chosen_service_id)};

		writeData(mainGUI.grp_table, mainGUI.cmd_service, data, 2);
		
		byte servicename[] = new byte[0];

		try {
			// Sends the displayed name, including any padding spaces added for duplicates.
			servicename = ((String)servicejComboBox.getSelectedItem()).getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException uee) {}

		writeData(mainGUI.grp_table, mainGUI.cmd_name,
					  servicename, servicename.length);

		// Retry reading the PMT a few times
		byte pmt[] = new byte[0];

		// Polls up to 11 times with no pause between reads. A response longer than 12 bytes counts
		// as a PMT.
		for (i = 0; i <= 10; i++) {

			pmt = readData(mainGUI.grp_table, mainGUI.cmd_pmt);
			if ( pmt.length > 12 ) { // PMT OK
				mainGUI.setErrorMessage("", 20);

				// The language lists are disabled before they are cleared and refilled, so
				// removeAllItems and addItem do not reach the handlers. decodePMT enables them
				// again.
				audiojComboBox.setEnabled(false);
				textjComboBox.setEnabled(false);

				audiojComboBox.removeAllItems();
				textjComboBox.removeAllItems();
				try {
					decodePMT(pmt);
				}
				catch ( ArrayIndexOutOfBoundsException aioobe ) {
				}

				textTypejComboBox.setEnabled(true);
				textDecodingjComboBox.setEnabled(true);

				return;
			}
			else { // PMT not OK
				// Only after the last try does the status line report the failure. The language
				// lists stay disabled.
				if ( i == 10 ) {
					mainGUI.setErrorMessage("Audio and subtitle languages couldn't be found (No PMT)", 22);

					audiojComboBox.setEnabled(false);
					textjComboBox.setEnabled(false);
					
					return;
				}
			}
		}
	}

	/**
	 * Get currently active audio language on the receiver.
	 */
	private void showCurrentAudioLanguage() {

		byte asl_on_box[] = new byte[0];

		boolean found_audio = false;
		String correctString;
		int j;

	    // The list is disabled while the selection is set, so audiojComboBoxActionPerformed
	    // returns at once and nothing is written back to the receiver.
	    audiojComboBox.setEnabled(false);

	    if ( audiojComboBox.getItemAt(0) == "" )
	    	audiojComboBox.removeItemAt(0);

		try {
			asl_on_box = readData(mainGUI.grp_audio, mainGUI.cmd_language);
			correctString = new String(asl_on_box, 8, 3, "ISO-8859-1");

			// Stops before the last entry, which is "Other..." after decodePMT. If nothing
			// matches, j is set to that last index.
			for (j = 0; j < audiojComboBox.getItemCount()-1; j++) {

				// This check does not depend on j, so "xxx" always breaks on the first pass and
				// selects index 0.
				if (correctString.equalsIgnoreCase("xxx")) {
					found_audio = true;
					break;
				}

				// Each entry's display name is turned back into a code for the comparison. For
				// example, "English" gives "eng", which matches a reported "ENG" regardless of
				// case.
				if (getShortLanguageCode(audiojComboBox.getItemAt(j).toString())
					.equalsIgnoreCase(correctString)) {
					found_audio = true;
					break;
				}
			}

			if (!found_audio) {
				j = audiojComboBox.getItemCount()-1;
				other_audio_language = correctString;

				mainGUI.setErrorMessage("Selected audio language isn't broadcasted at the moment. Choose \"Other...\" to see how it is set.", 81);
			}
			
			// An index out of range, for example on an empty list, is reported as a numbered error
			// instead of a crash.
			try {
				audiojComboBox.setSelectedIndex(j);
			} catch ( IllegalArgumentException iae ) {
				mainGUI.setErrorMessage("ERROR #001", 24);
			}

		} catch (UnsupportedEncodingException uee) {}
		  catch (StringIndexOutOfBoundsException sioobe) {}

		// Always enabled again afterwards, even if the read or decoding failed.
		audiojComboBox.setEnabled(true);
	}

	/**
	 * Get currently active subtitle language on the receiver.
	 */
	private void showCurrentSubtitleLanguage() {

		byte ssl_on_box[] = new byte[0];

		boolean found_text = false;
		String correctString;
		int j;

		textjComboBox.setEnabled(false);

		if ( textjComboBox.getItemAt(0) == "" )
			textjComboBox.removeItemAt(0);

		try {
			ssl_on_box = readData(mainGUI.grp_subtitle, mainGUI.cmd_language);
			correctString = new String(ssl_on_box, 8, 3, "ISO-8859-1");
			
			for (j = 0; j < textjComboBox.getItemCount()-1; j++) {

				if (correctString.equalsIgnoreCase("xxx")) {
					found_text = true;
					break;
				}
			
				if (getShortLanguageCode(textjComboBox.getItemAt(j).toString())
					.equalsIgnoreCase(correctString)) {
					found_text = true;
					break;
				}
			}

			if (!found_text) {
				j = textjComboBox.getItemCount()-1;
				other_subtitle_language = correctString;

				mainGUI.setErrorMessage("Selected subtitle language isn't broadcasted at the moment. Choose \"Other...\" to see how it is set.", 82);
			}
			
			try {
				textjComboBox.setSelectedIndex(j);
			} catch ( IllegalArgumentException iae ) {
				mainGUI.setErrorMessage("ERROR #002", 24);
			}
		
		} catch (UnsupportedEncodingException uee) {}
		  catch (StringIndexOutOfBoundsException sioobe) {}
		  
		textjComboBox.setEnabled(true);
	}

	/**
	 * Converts ISO-639-2 code to human readable String.
	 */
	private String getLongLanguageCode(String inLanguage) {

		for (int i = 0; i < language_table.length; i += 2) {
			if (inLanguage.equalsIgnoreCase(language_table[i+1]))
				return language_table[i];
		}

		return inLanguage;
	}

	/**
	 * Converts human readable String to ISO-639-2 code.
	 */
	private String getShortLanguageCode(String inLanguage) {

		for (int i = 0; i < language_table.length; i += 2) {
			if (inLanguage.equalsIgnoreCase(language_table[i]))
				return language_table[i+1];
		}

		return inLanguage;
	}

	/**
	 * Decode the Program Map Table, used to determine audio and subtitle streams.
	 *
	 * @param	in_data
	 * 			Raw PMT table, read from the receiver.
	 *
	 */
	private void decodePMT(byte in_data[]) {

		byte indata[];

		int i, j, k, l, m;

		// The first four response bytes are dropped, and all offsets below are relative to what
		// remains.
		indata = new byte[in_data.length - 4];
		
		int section_length;
		int program_info_length;
		int es_info_length;

		int descriptor_tag;
		int descriptor_length;
		
		byte stream_type;
		
		String audio_language = "";
		String subtitle_language = "";

		boolean copy_found;

		System.arraycopy(in_data, 4, indata, 0, in_data.length-4);

		// Keeps the low 12 bits of the two-byte length. For example, bytes 0xB1 and 0x2C give
		// 0x100 + 0x2C = 300.
		section_length = ((indata[5] << 8)&0xf00) + (indata[6]&0xff);

		program_info_length = ((indata[14] << 8)&0xf00) + (indata[15]&0xff);

		// Stream entries start after the 16-byte header and the program descriptors.
		i = program_info_length + 16;

		audiojComboBox.addItem("Any");
		textjComboBox.addItem("None");
		
		// Each entry is a stream type byte, with its descriptor-loop length in bytes 3 and 4.
		// Entries are read until section_length - 1.
		while ( i < section_length-1 ) {
			stream_type = indata[i];
			
			es_info_length = ((indata[i+3] << 8)&0xf00) + (indata[i+4]&0xff);

			// Search for matching descriptors if audio or subtitle stream is found
			switch(stream_type) 
			{
				case 0x04: // MPEG audio stream
				case 0x03: // MPEG audio stream

					// Descriptor offsets start at 5 within the entry and are compared against
					// es_info_length as they stand. Each step skips a 2-byte tag/length header
					// plus its payload.
					for (j = 5; j < es_info_length; ) {
						descriptor_tag = indata[i + j];
						descriptor_length = indata[i + j + 1]&0xff;

						switch(descriptor_tag) 
						{
							case 0x0a: // Audio language descriptor
								// Language entries are 4 bytes apart, with the three-letter code
								// first.
								for (k = 2; k < descriptor_length; k += 4) {

									audio_language =
										new String(indata, i + j + k, 3);

									copy_found = false;

									// Test if ISO 639-2 language code has already been returned for this PMT
									for ( m = 0; m < audiojComboBox.getItemCount(); m++ ) {
										if ( audiojComboBox.getItemAt(m).toString()
											 .equalsIgnoreCase(getLongLanguageCode(audio_language)) ) {
											copy_found = true;
											break;
										}
									}

									if ( !copy_found )
										audiojComboBox.addItem(getLongLanguageCode(audio_language));
								}

								break;
						}

						j = j + descriptor_length + 2;
					
				}

				break;

				case 0x06: // Private data stream (subtitles)

					j = 5; 

					for (k = 0; k < es_info_length; ) {
						descriptor_tag = indata[i + j + k];
						descriptor_length = indata[i + j + k + 1]&0xff;

						switch(descriptor_tag) 
						{
							case 0x56: // Teletext descriptor
								// Teletext entries are 5 bytes apart. The type is the top 5 bits
								// of the entry's fourth byte, and only types 2 and 5 are listed as
								// subtitles.
								for (l = 2; l < descriptor_length; l += 5) {
									byte teletext_type = (byte)((indata[i + j + k + l+3]>>3)&0x1f);

									if ( teletext_type == 0x02 || teletext_type == 0x05 ) {

										subtitle_language =
											new String(indata, i + j + k + l, 3);
									
										copy_found = false;

										// Test if ISO 639-2 language code has already been returned for this PMT
										for ( m = 0; m < textjComboBox.getItemCount(); m++ ) {
											if ( textjComboBox.getItemAt(m).toString()
												 .equalsIgnoreCase(getLongLanguageCode(subtitle_language)) ) {
												copy_found = true;
												break;
											}
										}

										if ( !copy_found )
											textjComboBox.addItem(getLongLanguageCode(subtitle_language));
									}

								}

								break;

							case 0x59: // Subtitling descriptor
								// Subtitling entries are 8 bytes apart, with the type in the
								// entry's fourth byte. Only types 0x10 to 0x12 and 0x20 to 0x22
								// are listed.
								for ( l = 2; l < descriptor_length; l += 8 ) {

									byte subtitling_type =
										indata[i + j + k + l + 3];

									if ( subtitling_type == 0x10 || subtitling_type == 0x20 ||
								subtitling_type == 0x11 || subtitling_type == 0x21 ||
										 subtitling_type == 0x12 || subtitling_type == 0x22 ) {
										subtitle_language =
											new String(indata, i + j + k + l, 3);

										copy_found = false;

										// Test if ISO 639-2 language code has already been returned for this PMT
										for ( m = 0; m < textjComboBox.getItemCount(); m++ ) {
											if ( textjComboBox.getItemAt(m).toString()
												 .equalsIgnoreCase(getLongLanguageCode(subtitle_language)) ) {

												copy_found = true;
												break;
											}
										}

										if ( !copy_found )
											textjComboBox.addItem(getLongLanguageCode(subtitle_language));

									}
								}

								break;
						}

						k = k + descriptor_length + 2;
					}

					break;

			}

			// Skips the 5-byte entry header plus its descriptors.
			i = i + es_info_length + 5; // Advance to next entry in PMT
			
		}

		// "Other..." must stay last, because showCurrentAudioLanguage and
		// showCurrentSubtitleLanguage pick the last index as the fallback for unknown codes.
		audiojComboBox.addItem("Other...");
		textjComboBox.addItem("Other...");

		audiojComboBox.setEnabled(true);
		textjComboBox.setEnabled(true);
	}

	/**
	 * Request and decode Service Description Table, used to
	 * determine available TV channels.
	 *
	 */
	private void getSDT() {		 

	    // The single byte is the section number sent as the argument. It starts at 0 for the first
	    // section.
	    byte sdt[] = {0};

		int k = 0;
		int j = 1;

		String temp[][];
		int i, service_list_length;
		
		for ( int attempts = 0; attempts < 13; attempts++ ) {

			try {
				Thread.sleep(200);
			} catch ( InterruptedException ie ) {
			}

			// The response replaces sdt, so sdt[0] must be reset before the next try.
			sdt = writeData(mainGUI.grp_table, mainGUI.cmd_sdt, sdt, 1);

			if ( sdt.length > 12 ) {

				temp = decodeSDT(sdt);

				// Counts the rows filled so far. The next section's rows are appended after them.
				service_list_length = temp.length; // places read so far in array
				System.arraycopy(temp, 0, service_list, 0, temp.length);

				// Read further SDTs if on box
				for ( j = 1; j <= sdt[15]; j++ ) {

					for ( k = 0; k < 13; k++ ) {

						try {
							Thread.sleep(200);
						} catch ( InterruptedException ie ) {
						}

						// Writes the next section number into the first byte of the array that is
						// sent as the argument.
						sdt[0] = (byte)j;

						sdt = writeData(mainGUI.grp_table, mainGUI.cmd_sdt, sdt, 1);

						if ( sdt.length > 12 ) {

							temp = decodeSDT(sdt);

							System.arraycopy(temp, 0, service_list, service_list_length, temp.length);
							service_list_length += temp.length;

							break;

						}
						else
							if ( k == 12 ) {
								mainGUI.setErrorMessage("The broadcasted services couldn't be found (No SDT)", 21);
								return;
							}
					}

				}

				mainGUI.setErrorMessage("", 20);

				servicejComboBox.setEnabled(false);

				// Make duplicate service names unique by appending spaces
			    for (i = 0; i < service_list_length; i++) {
					for (int k2 = 0; k2 < i; k2++) {
						if ( service_list[k2][2].compareTo(service_list[i][2]) == 0 ) {
	
							service_list[i][2] =
								new StringBuffer().append(service_list[i][2]).append(' ').toString();
						}
					}
					
					servicejComboBox.addItem(service_list[i][2]);
				}

			    return;
			}

			// Resets the section number that the failed response overwrote, before the next try.
			if ( attempts < 12 )
				sdt[0] = 0;
				
		}

		mainGUI.setErrorMessage("The broadcasted services couldn't be found (No SDT)", 21);
	}

	/**
	 * Decode Service Description Table.
	 *
	 * @param	in_data
	 * 			Raw SDT table, read from the receiver.
	 * @return
	 * 	Array of services, each holding id, provider, name and type.
	 *		
	 */
	private String[][] decodeSDT(byte in_data[]) {
	    
		byte indata[];
		String outdata[][];

		indata = new byte[in_data.length - 4];

		System.arraycopy(in_data, 4, indata, 0, in_data.length-4);

		// The same 12-bit length extraction as in decodePMT, on the response after its first four
		// bytes.
		int section_length = ((indata[5] << 8)&0xf00) + (indata[6]&0xff);
	    
		int no_of_services = 0;

		int i, j, k;

		int service_name_length;

		int service_id;

		int descriptor_tag;
		int descriptor_length;
		int descriptors_loop_length;

		int service_type;

		// Count the service descriptors
        for (i = 15; i < section_length; ) {

            for (j = 5; j < (((indata[i + 3] << 8)&0xf00) + (indata[i + 4]&0xff)); ) {
                descriptor_tag = indata[i + j];
                switch(descriptor_tag) 
                {
                case 0x48:
                	no_of_services++;
                	break;
                }
                j = j + ((indata[i + j + 1])&0xff) + 2;
            }

            i = i + (((indata[i + 3] << 8)&0xf00) + (indata[i + 4]&0xff)) + 5;
        }

        outdata = new String[no_of_services][4];

//      0 = service id, 1 = service provider, 2 = service name, 3 = service type

		i = 15; // Skip the section header

		k = 0; // Index of the next service in outdata

		while (i < section_length) {
            // The 16-bit service id, big-endian. For example, bytes 0x01 and 0x2C give 300.
            service_id = ((indata[i] << 8)&0xff00) + (indata[i + 1]&0xff);

            descriptors_loop_length = (((indata[i + 3] << 8)&0xf00) + (indata[i + 4]&0xff));

            for (j = 5; j < descriptors_loop_length; ) {
                descriptor_tag = indata[i + j];
                descriptor_length = indata[i + j + 1]&0xff;

                switch(descriptor_tag) 
                {
                case 0x48:
                	// Codes not listed here, such as 0x0d or anything above 0x10, are shown as
                	// "Unknown".
                	String service_type_string = new String();

                	service_type = indata[i + j + 2];
                    switch (service_type) 
                    {
                        case 0x01: 
                            service_type_string = "Digital Television";
                            break;
                        case 0x02: 
                            service_type_string = "Digital Radio";
                            break;
                        case 0x03:
                            service_type_string = "Teletext";
                            break;
                        case 0x04:
                            service_type_string = "NVOD Reference";
                            break;
                        case 0x05: 
                            service_type_string = "NVOD Time-shifted";
                            break;
                        case 0x06: 
                            service_type_string = "Mosaic";
                            break;
                        case 0x07: 
                            service_type_string = "PAL Coded";
                            break;
                        case 0x08: 
                            service_type_string = "SECAM Coded";
                            break;
                        case 0x09: 
                            service_type_string = "D/D2-MAC";
                            break;
                        case 0x0a: 
                            service_type_string = "FM Radio";
                            break;
                        case 0x0b: 
                            service_type_string = "NTSC Coded";
                            break;
                        case 0x0c: 
                            service_type_string = "Data Broadcast";
                            break;
                        case 0x0e:
                        	service_type_string = "RCS Map";
                            break;
                        case 0x0f:
                            service_type_string = "RCS FLS";
                            break;
                        case 0x10:
                            service_type_string = "DVB MHP";
                            break;
                        default: 
                            service_type_string = "Unknown";
                            break;
                    }

                    int service_provider_name_length = indata[i + j + 3]&0xff;

                    // The name length follows the provider text. For example, with a provider
                    // length of 3, the name length is at j+7 and the name starts at j+8.
                    service_name_length = indata[i + j + service_provider_name_length + 4]&0xff;

                    String service_provider = "";
                    String service_name = "";

					try {
                		service_provider =
                    		new String(indata, i + j + 4, service_provider_name_length, "ISO-8859-1");

                		service_name =
                			new String(indata, i + j + 4 + service_provider_name_length + 1, service_name_length, "ISO-8859-1");
					} catch (UnsupportedEncodingException uee) {
					} catch (StringIndexOutOfBoundsException sioobe) { }

					service_name = translateToExtendedCharset(service_name);
					service_provider = translateToExtendedCharset(service_provider);

					// An empty name becomes one space, so the combo entry is not "", which the
					// handlers treat as "no value".
					if ( service_name.length() == 0 )
						service_name = " ";
					
					outdata[k][0] = Integer.toString(service_id);
	                outdata[k][1] = service_provider;
	                outdata[k][2] = service_name;
	                outdata[k][3] = service_type_string;

	                k++;
                    break;

                }

                j = j + descriptor_length + 2;
            }

            i = i + descriptors_loop_length + 5; // Advance to next entry in SDT

        }

		return outdata;
	}

	private String translateToExtendedCharset(String inString) {

		String outString = "";

		for (int i = 0; i < inString.length(); i++) {
			int temp = inString.charAt(i);

			// Check for extended charset
			if ( temp == 16 ) {
				// Advance two characters
				i += 2;
			}
			
			// Keep printable characters only
			if (( temp > 31 && temp < 127 ) ||
			( temp > 159 && temp <= 255 ))
				outString =
					new StringBuffer().append(outString).append(inString.charAt(i)).toString();

		}

		return outString;
	}
	
	/**
	 * Resets the panel before a refresh. Each list is disabled, the service, audio and subtitle
	 * lists are emptied, and a selected "" placeholder is put at the top. The type and charset
	 * lists keep their fixed items behind that placeholder.
	 */
	public void disableGUI() {
		servicejComboBox.setEnabled(false);
		servicejComboBox.removeAllItems();
		// Only one placeholder is added, even if disableGUI runs several times.
		if ((String)servicejComboBox.getItemAt(0) != "")
			servicejComboBox.insertItemAt("",0);
		// Selecting the placeholder while the list is disabled fires no command.
		servicejComboBox.setSelectedIndex(0);

		audiojComboBox.setEnabled(false);
		audiojComboBox.removeAllItems();
		audiojComboBox.insertItemAt("",0);
		audiojComboBox.setSelectedIndex(0);

		textjComboBox.setEnabled(false);
		textjComboBox.removeAllItems();
		textjComboBox.insertItemAt("",0);
		textjComboBox.setSelectedIndex(0);

		textTypejComboBox.setEnabled(false);

		if ((String)textTypejComboBox.getItemAt(0) != "")
			textTypejComboBox.insertItemAt("",0);
		textTypejComboBox.setSelectedIndex(0);

		textDecodingjComboBox.setEnabled(false);

		if ((String)textDecodingjComboBox.getItemAt(0) != "")
			textDecodingjComboBox.insertItemAt("",0);
		textDecodingjComboBox.setSelectedIndex(0);

		serviceProviderjLabel.setText("");
		serviceTypejLabel.setText("");
		
		// Shows or hides the type list for the connected receiver, even while it is disabled.
		enableTextType();
	}

	/**
	 * Shows the subtitle display type drop down list only for hardware
	 * and firmware versions that support this setting.
	 */
	public void enableTextType() {

		// Remove subtitle display type when necessary
		if ((mainGUI.hardwareVersion >= 0x110 && (mainGUI.hardwareVersion >= 0x1110 || mainGUI.hardwareVersion < 0x1100)) || mainGUI.firmwareVersion >= 0x1350 ) {
			textTypejLabel.setVisible(true);
			textTypejComboBox.setVisible(true);
		}
		else {
			textTypejLabel.setVisible(false);
			textTypejComboBox.setVisible(false);
		}

	}
	
	/**
	 * Get all relevant settings for Decoder box from the receiver.
	 */
	public void getSettings(int timeout) {

		byte data[] = new byte[0];

		boolean tunerLocked = false;	// Initialise to false
		boolean pmtOK = false;	// Initialise to false

		int currentSDT;
		
		disableGUI();

	    mainGUI.setErrorMessage("", 10);

	    // Wait for tuner lock if necessary
	    tunerLocked = false;

	    for (int i = 0; i < timeout; i++) {
	    	logger.finer("cmd_lock");

			data = readData(mainGUI.grp_tuner, mainGUI.cmd_lock);

			// Lock means a 13-byte response with a non-zero value byte at index 8.
			if ( data.length == 13 && data[8] != 0 ) {
			    tunerLocked = true;
			    break;
			}
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException ie) {
			}
		}

		if (!tunerLocked) { // Tuner not locked

			// Show the current service id
			data = readData(mainGUI.grp_table, mainGUI.cmd_service);

			if ( data.length == 14 ) {
				// Without lock there is no SDT to read, so the bare service id is shown as
				// "(N/A)".
				currentSDT = ((data[8]&0xff)*256) + (data[9]&0xff);
			
				servicejComboBox.removeAllItems();
				servicejComboBox.addItem(new StringBuffer().append("Service ID: #").append(currentSDT).append(" (N/A)").toString());
			}

			showCurrentSubtitleTypeAndCharset();
			
			updateControlState(false, false, "Receiver couldn't lock, check\nsignal and Receiver settings.");

			return;
		}

		// Read the current service id
		data = readData(mainGUI.grp_table, mainGUI.cmd_service);

		if ( data.length == 14 ) {
			// Removes the "" placeholder from disableGUI before getSDT appends the real services.
			servicejComboBox.removeItemAt(0);
			
			currentSDT = ((data[8]&0xff)*256) + (data[9]&0xff);
		} else {
			updateControlState(false, false, "Couldn't read the SDT, try\nprogramming the Receiver again.");
			return;
		}

		getSDT();

		// No service chosen on the receiver
		if ( currentSDT == 0 ) {

			servicejComboBox.insertItemAt("",0);
			servicejComboBox.setSelectedIndex(0);

			showCurrentSubtitleTypeAndCharset();
			
			updateControlState(true, false, "");

			return;

		}

		try {
			int i2;
			// If the receiver's service id is not in the decoded SDT, a "(N/A)" entry is put at
			// the top and the language lists stay disabled.
			for (i2 = 0; i2 < servicejComboBox.getItemCount(); i2++) {
				if (Integer.parseInt(service_list[i2][0]) == currentSDT)
					break;
			}

			if (i2 == servicejComboBox.getItemCount()) {

				servicejComboBox.insertItemAt(new StringBuffer().append("Service ID: #").append(currentSDT).append(" (N/A)").toString(),0);
				servicejComboBox.setSelectedIndex(0);

				showCurrentSubtitleTypeAndCharset();
				
				updateControlState(false, false, "The chosen service isn't being\nbroadcasted at the moment.");
				return;
			}
		} catch (NumberFormatException nfe) {}

		int i;
		
		// Finds the row for the current id. That row index is also the combo index, because both
		// lists were filled in the same order.
		for (i = 0; i < servicejComboBox.getItemCount(); i++) {
			try {
				if (Integer.parseInt(service_list[i][0]) == currentSDT)
					break;
			} catch (NumberFormatException nfe) {}
		}

		// The list is still disabled from disableGUI, so this selection sends nothing back to the
		// receiver.
		servicejComboBox.setSelectedIndex(i);
		serviceTypejLabel.setText(service_list[i][3]);
		serviceProviderjLabel.setText(service_list[i][1]);

		// Up to 5 PMT reads, 200 ms apart. After a successful decode, the current audio and
		// subtitle codes are read back to set the selections.
		for (i = 0; i < 5; i++) {
			data = readData(mainGUI.grp_table, mainGUI.cmd_pmt);

			// PMT OK
			if (data.length > 12) {

				// Decode PMT
				decodePMT(data);

				// Get currently chosen languages
				showCurrentAudioLanguage();
				showCurrentSubtitleLanguage();

				pmtOK = true;

				break;
			}

			try {
				Thread.sleep(200);
			} catch (InterruptedException ie) {
			}
		}

		if (!pmtOK) {
			updateControlState(true, false, "Couldn't read the PMT, try\nchoosing Service again.");
			return;
		}

		showCurrentSubtitleTypeAndCharset();
				
		updateControlState(true, true, "");
	}

	/**
	 * Get current subtitle display type and character set from the receiver.
	 */
	private void showCurrentSubtitleTypeAndCharset() {

		byte data[] = new byte[0];

		Object[] okButton = { "OK" };

		data = readData(mainGUI.grp_subtitle, mainGUI.cmd_priority);

		// Accepts only type values 0 to 2, which are the indexes of textType.
		if ( data.length == 13 && data[8] < 3 && data[8] >= 0 ) {
                
			// Remove dummy entry in JComboBox
			textTypejComboBox.removeItemAt(0);

			textTypejComboBox.setSelectedIndex(data[8]);
		}
		else {

			textTypejComboBox.setSelectedIndex(0);

			JOptionPane.
				showOptionDialog(this, "Couldn't read the \"Subtitling Type\"\n"+
												 "setting, try setting it manually",
												 "Error!", JOptionPane.YES_NO_OPTION,
												 JOptionPane.ERROR_MESSAGE, null,
												 okButton, okButton[0]);
		}
		
		enableTextType();

		data = readData(mainGUI.grp_teletext, mainGUI.cmd_codepage);

		if ( data.length == 13 ) {

			// Map the receiver's charset code to the list index
			if ( data[8] == 6 )
				data[8] = 5;
			else if ( data[8] == 8 )
				data[8] = 6;
			else if ( data[8] == 10 )
				data[8] = 7;

			// Values outside the list after remapping, such as 7 or 9, are treated as unreadable.
			if ( data[8] >= 0 && data[8] <= 7 ) {
				textDecodingjComboBox.removeItemAt(0);
				textDecodingjComboBox.setSelectedIndex(data[8]);
			}

			else {
				JOptionPane.
					showOptionDialog(this, "Couldn't read the \"Subtitling Charset\"\n"+
													 "setting, try setting it manually",
													 "Error!", JOptionPane.YES_NO_OPTION,
													 JOptionPane.ERROR_MESSAGE, null,
													 okButton, okButton[0]);

				textDecodingjComboBox.setSelectedIndex(0);
			}
		}
		else {
			JOptionPane.
				showOptionDialog(this, "Couldn't read the \"Subtitling Charset\"\n"+
												 "setting, try setting it manually",
												 "Error!", JOptionPane.YES_NO_OPTION,
												 JOptionPane.ERROR_MESSAGE, null,
												 okButton, okButton[0]);

			textDecodingjComboBox.setSelectedIndex(0);
		}
	}

	/**
	 * Update drop down lists depending on if data could be read or not.
	 */
	private void updateControlState(boolean enableService,
									boolean enableLanguage,
									String message) {
	
	    Object[] okButton = { "OK" };

		servicejComboBox.setEnabled(enableService);
		serviceProviderjLabel.setEnabled(enableService);
		serviceTypejLabel.setEnabled(enableService);

		audiojComboBox.setEnabled(enableLanguage);
		textjComboBox.setEnabled(enableLanguage);

		textTypejComboBox.setEnabled(true);
		textDecodingjComboBox.setEnabled(true);

		if (message.length() > 0)
			JOptionPane.
			showOptionDialog(this, message, "Warning!", JOptionPane.YES_NO_OPTION,
			JOptionPane.ERROR_MESSAGE, null, okButton, okButton[0]);
	}

	/**
	 * Requests the main GUI to write data to the receiver
	 *
	 * @param firstbyte
	 * 			Command group.
	 * @param secondbyte
	 * 			Command within the group.
	 * @param command
	 * 			Additional arguments to send, if any.
	 * @param arglength
	 *			Number of bytes in command.
	 *
	 * @return
	 * 			Raw data read from the receiver.
	 */
	private byte[] writeData(byte firstbyte,
					 byte secondbyte,
					 byte command[],
					 int arglength) {
		
		return mainGUI.send_data(firstbyte,
						   secondbyte,
						   command,
						   arglength);

	}

	/**
	 * Requests the main GUI to read data from the receiver
	 *
	 * @param firstbyte
	 * 			Command group.
	 * @param secondbyte
	 * 			Command within the group.
	 *
	 * @return
	 * 			Raw data read from the receiver.
	 */
	private byte[] readData(byte firstbyte,
					byte secondbyte) {

		byte command[] = new byte[0];

		return mainGUI.send_data(firstbyte,
						   secondbyte,
						   command,
						   0);
	}

	public void test() {
	}
}
