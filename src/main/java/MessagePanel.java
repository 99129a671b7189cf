/*
 * The "Message" panel of the TX-100 family. getSettings reads the unit's message text (system
 * group, message command, empty payload) into the field and enables it; Send writes the typed
 * text with the same group and command and reads it back.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class MessagePanel extends JPanel {

	/**
	 * mainGUI holds the send_data call and the group and command codes that both the read and the
	 * write use.
	 */
	private JFrame mainGUI;
	private JTextField messagejTextField;
	private JButton sendjButton;

	public MessagePanel(JFrame mainGUI) {
		this.mainGUI = mainGUI;
		messagejTextField = new JTextField(30);
		sendjButton = new JButton("Send");

		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(100, 100, 100)), "Message", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 1, 14), new Color(1, 1, 1)));
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		add(messagejTextField, gridBagConstraints);
		add(sendjButton, gridBagConstraints);
		sendjButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				try {
					// ISO-8859-1 gives one byte per character, and characters it cannot encode
					// become a replacement byte.
					byte[] text = messagejTextField.getText().getBytes("ISO-8859-1");
					mainGUI.send_data(mainGUI.grp_system, mainGUI.cmd_message, text, text.length);
				} catch (UnsupportedEncodingException e) {
				}
				// The panel reads the text back after sending, so the field shows what the unit
				// holds, whatever the send returned.
				getSettings();
			}
		});
		// Both controls stay disabled until getSettings receives a reply long enough to read.
		messagejTextField.setEnabled(false);
		sendjButton.setEnabled(false);
	}

	public void getSettings() {
		byte[] data = mainGUI.send_data(mainGUI.grp_system, mainGUI.cmd_message, new byte[0], 0);
		// A shorter reply, including an empty one, leaves the field's text and its enabled state
		// unchanged.
		if (data.length < 12)
			return;
		try {
			// The text is taken without the first 8 and the last 4 bytes of the reply, so a
			// 20-byte reply gives eight characters.
			messagejTextField.setText(new String(data, 8, data.length - 12, "ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
		}
		messagejTextField.setEnabled(true);
		sendjButton.setEnabled(true);
	}
}
