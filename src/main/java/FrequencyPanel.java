/*
 * The channel and frequency panel of the receivers, modulators, EVA, ETT and the QAM modulators.
 * currentFrequency is in kHz for every product. Picking a channel only copies its frequency into
 * the field. The Program button, or clickProgramjButton from a receiver panel, takes the typed
 * frequency (or a value a receiver put back into currentFrequency) and writes it to the unit for
 * the products whose frequency no other panel writes; the receivers send it in their own
 * delivery descriptor.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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

public class FrequencyPanel extends JPanel {

	/**
	 * Digital channel centres: E5 to E12 at 177.5 + 7(n-5) MHz and E21 to E69 at 474 + 8(n-21)
	 * MHz, after the blank entry. The analog list is MultiboxProChannel's.
	 */
	private static final Vector digitalChannels = new Vector();

	static {
		digitalChannels.add(new MultiboxProChannel.ModulatorChannel("", 0));
		for (int n = 5; n <= 12; n++)
			digitalChannels.add(new MultiboxProChannel.ModulatorChannel("E" + n, 177500 + 7000 * (n - 5)));
		for (int n = 21; n <= 69; n++)
			digitalChannels.add(new MultiboxProChannel.ModulatorChannel("E" + n, 474000 + 8000 * (n - 21)));
	}

	/** Frequency in kHz. A receiver may set it to roll back before calling clickProgramjButton. */
	public int currentFrequency = 0;
	/** 0 analog (vision carriers), 1 digital (channel centres). */
	public int freqType;

	private JFrame mainGUI;
	private String product;
	/** The frequency the field last showed, to tell a value set from outside. */
	private int shownFrequency = 0;
	private int evaVersion = 0;

	private JComboBox channeljComboBox;
	private JTextField frequencyjTextField;
	private JButton programjButton;

	public FrequencyPanel(JFrame mainGUI, String product) {
		this.mainGUI = mainGUI;
		this.product = product;
		freqType = (product.equals("Modulator") || product.equals("EVA")) ? 0 : 1;
		initComponents();
		disableGUI();
	}

	private void initComponents() {
		channeljComboBox = new JComboBox();
		frequencyjTextField = new JTextField(6);
		programjButton = new JButton("Program");

		setLayout(new GridBagLayout());
		if (product.equals("Modulator"))
			setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(100, 100, 100)), "Modulator", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 1, 14), new Color(1, 1, 1)));

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		add(new JLabel("Channel:"), gridBagConstraints);
		gridBagConstraints.gridwidth = 2;
		add(channeljComboBox, gridBagConstraints);

		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 1;
		add(new JLabel("Frequency:"), gridBagConstraints);
		add(frequencyjTextField, gridBagConstraints);
		add(new JLabel("MHz"), gridBagConstraints);

		// The receivers program through their own button, which calls clickProgramjButton.
		if (!product.equals("ECA") && !product.equals("ETA")) {
			gridBagConstraints.gridy = 2;
			gridBagConstraints.gridwidth = 3;
			gridBagConstraints.anchor = GridBagConstraints.CENTER;
			add(programjButton, gridBagConstraints);
		}

		setChanneljComboBox();
		channeljComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				MultiboxProChannel.ModulatorChannel channel = (MultiboxProChannel.ModulatorChannel) channeljComboBox.getSelectedItem();
				if (channel != null && channel.freq != 0)
					frequencyjTextField.setText("" + ((float) channel.freq) / 1000);
			}
		});
		programjButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				clickProgramjButton();
			}
		});
	}

	private Vector channels() {
		return freqType == 0 ? MultiboxProChannel.ModulatorChannel.getAll() : digitalChannels;
	}

	/** Rebuilds the channel list for freqType and selects the channel of currentFrequency. */
	public void setChanneljComboBox() {
		Vector channels = channels();
		channeljComboBox.setModel(new DefaultComboBoxModel(channels));
		int index = channels.indexOf(new MultiboxProChannel.ModulatorChannel("", currentFrequency));
		channeljComboBox.setSelectedIndex(index < 0 ? 0 : index);
	}

	private void showFrequency(int kHz) {
		currentFrequency = shownFrequency = kHz;
		setChanneljComboBox();
		frequencyjTextField.setText(kHz == 0 ? "" : "" + ((float) kHz) / 1000);
	}

	public void getSettings(int kHz) {
		showFrequency(kHz);
		enableGUI();
	}

	/** {channel, kHz, version}; version 0 means the read failed. The version decides the next write. */
	public void getEVASettings(int[] freqChan) {
		if (freqChan[2] == 0) {
			showFrequency(0);
			return;
		}
		evaVersion = freqChan[2];
		showFrequency(freqChan[1]);
	}

	public void clickProgramjButton() {
		Object[] okButton = { "OK" };
		int oldFrequency = shownFrequency;
		int frequency = currentFrequency;
		if (currentFrequency == shownFrequency) {
			try {
				frequency = Math.round(1000 * Float.parseFloat(frequencyjTextField.getText().replace(',', '.')));
			} catch (NumberFormatException nfe) {
				frequency = 0;
			}
			if (frequency < 40000 || frequency > 860000) {
				JOptionPane.showOptionDialog(this, "Faulty frequency chosen.\nPossible values: 40 - 860MHz", "Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, okButton, okButton[0]);
				showFrequency(oldFrequency);
				return;
			}
		}
		showFrequency(frequency);
		if (!writeFrequency(frequency))
			showFrequency(oldFrequency);
	}

	/** The number in the selected channel's name, or 0 for a typed frequency. */
	private int channelNumber(int kHz) {
		MultiboxProChannel.ModulatorChannel channel = (MultiboxProChannel.ModulatorChannel) channeljComboBox.getSelectedItem();
		if (channel == null || channel.freq != kHz)
			return 0;
		return Integer.parseInt(channel.name.substring(1));
	}

	private boolean writeFrequency(int kHz) {
		byte[] frequency = new byte[3];
		Util.encode(kHz, frequency, 0, 3);
		if (product.equals("Modulator") || product.equals("ETT_out"))
			return mainGUI.send_data(mainGUI.grp_modulator, mainGUI.cmd_frequency, frequency, 3).length != 0;
		if (product.equals("ETT_in"))
			return mainGUI.send_data(mainGUI.grp_tuner, mainGUI.cmd_frequency, frequency, 3).length != 0;
		if (product.equals("EVA")) {
			byte channel = (byte) channelNumber(kHz);
			if (evaVersion != 100)
				return mainGUI.send_data(mainGUI.grp_modulator, mainGUI.cmd_frequency, new byte[] { channel, frequency[0], frequency[1], frequency[2] }, 4).length != 0;
			int divider = (kHz + 1220500) / 125;
			return mainGUI.eva.writeEVA1x0(0x10, (byte) (channel << 1))
					&& mainGUI.eva.writeEVA1x0(0x11, (byte) (divider >> 8), (byte) divider);
		}
		if (product.startsWith("ESC") || product.equals("ETC")) {
			byte[] reply = mainGUI.send_data(mainGUI.grp_modulator, mainGUI.cmd_delivery, new byte[0], 0);
			if (reply.length != 25)
				return false;
			byte[] descriptor = new byte[13];
			System.arraycopy(reply, 8, descriptor, 0, 13);
			QAMModulator.intToPackedBCD(kHz * 10, descriptor, 4, 2);
			return mainGUI.send_data(mainGUI.grp_modulator, mainGUI.cmd_delivery, descriptor, 13).length != 0;
		}
		return true;
	}

	public void enableGUI() {
		channeljComboBox.setEnabled(true);
		frequencyjTextField.setEnabled(true);
		programjButton.setEnabled(true);
	}

	public void disableGUI() {
		channeljComboBox.setEnabled(false);
		frequencyjTextField.setEnabled(false);
		programjButton.setEnabled(false);
	}
}
