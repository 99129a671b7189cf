/*
 * Swing panel that polls one tuner through JFrame.getInstance().send_data and shows its channel,
 * signal level, Eb/No and bit error rate. Each getSettings call first selects the tuner number
 * given to setTuner, then sends separate channel, level, Eb/No and BER requests, and updates a
 * label and progress bar for each reply that is not empty. actionPerformed runs that poll only
 * while the panel is on screen, and setActive can suspend it entirely. initComponents builds the
 * fixed-size grid of labels and bars that the poll writes into.
 */
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;

import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class MultiboxProTuner
		extends JPanel {

	// MultiboxPro constants
	private static byte GRP_TUNER = 2;
	private static byte CMD_LEVEL = 5;
	private static byte CMD_CHANGE = 112;
	private static byte CMD_EBNO = 25;
	private static byte CMD_BER = 33;
	private static byte GRP_CHANNEL = 19;
	private static byte CMD_GET = 10;
	private static byte CMD_ACTIVE_GET = 11;
	
	/**
	 * Tuner index sent as a single byte when selecting the tuner; 0 also picks the first of the
	 * two channel-number positions in the active-channel reply, and any other value picks the
	 * second.
	 */
	private int tuner = 0;

	public MultiboxProTuner() {
		initComponents();
	}

	public void setTuner(int value) {
		tuner = value;
	}

	/**
	 * Re-polls the device on each event, but only while the panel is on screen, so a hidden panel
	 * sends no requests.
	 */
	public void actionPerformed(ActionEvent actionEvent) {

		if (isShowing() == false)
			return;
			
		// update status
		getSettings();
		
	}

	/**
	 * When false, getSettings returns before sending any request, so the last shown values stay in
	 * place.
	 */
	private boolean active = true;

	public void setActive(boolean onOff) {
		active = onOff;
	}
	
	/**
	 * Colours the bar's current value, read back after setValue so it is the clamped value:
	 * blue-grey when it lies in min..max inclusive, red otherwise. Callers must set the value
	 * first; for example, a level of -65 checked against -60..-30 turns red.
	 */
	private void setProgressBarColor(JProgressBar pb, int min, int max) {
		int value = pb.getValue();
		if (value >= min && value <= max) {
			pb.setForeground(new Color(0x99, 0x99, 0xcc));
		} else {
			pb.setForeground(new Color(0xff, 0x00, 0x00));
		}
	}
	
	/** get settings from the device
	 */	
	public void getSettings() {

		byte[] data;
		
		if (!active) {
			return;
		}
		
		// access main gui window
		JFrame mainGui;
		// Every request below goes through this instance's send_data with group, command, payload
		// and payload length; an empty reply skips that step.
		mainGui = JFrame.getInstance();

		// select the tuner; stop if the device does not answer
		if ((data = mainGui.send_data(GRP_TUNER, CMD_CHANGE, new byte[] { (byte) tuner }, 1)).length == 0) {
			// Selecting the tuner must succeed first, because the later level, Eb/No and BER
			// requests carry no tuner number of their own.
			return;
		}

		// read the active channel from the device
		int channel;
		if ((data = mainGui.send_data(GRP_CHANNEL, CMD_ACTIVE_GET, new byte[] {  }, 0)).length != 0) {
			// Util.decode is given position 8 for tuner 0 and position 12 otherwise, both with
			// length 2, so each tuner reads its own channel number from the same reply.
			if (tuner == 0) {
				channel = Util.decode(data, 8, 2);
			} else {
				channel = Util.decode(data, 12, 2);
			}
			// The channel number goes out as two payload bytes, high byte first, to fetch that
			// channel's record.
			if ((data = mainGui.send_data(GRP_CHANNEL, CMD_GET, new byte[] { (byte) (channel >> 8), (byte) channel }, 2)).length != 0) {
				// Turns the value decoded at position 14 into a channel number by subtracting
				// 474000000, integer-dividing by 8000000 and adding 21; for example, 490000000
				// gives 16000000 / 8000000 + 21 = 23, shown as E23.
				channel = (Util.decode(data, 14, 4) - 474000000) / 8000000 + 21;
				// Only values at least one full step below the base drop under 21; for example,
				// 466000000 gives -1 + 21 = 20 and shows E??.
				if (channel >= 21) {
					channelName.setText("E" + channel);
				} else {
					channelName.setText("E??");
				}
			}
		}

		// get level (RSSI)
		if ((data = mainGui.send_data(GRP_TUNER, CMD_LEVEL, new byte[] {  }, 0)).length != 0) {
			int level;
			level = Util.decode(data, 8, 4);
			// The bar spans -74..-20, so setValue clamps readings outside that range, while the
			// label always shows the raw number; the colour is normal only for -60..-30.
			levelProgressBar.setValue(level);
			levelValueLabel.setText("" + level + " dBm");
			setProgressBarColor(levelProgressBar, -60, -30);
		}

		// get ebno
		if ((data = mainGui.send_data(GRP_TUNER, CMD_EBNO, new byte[] {  }, 0)).length != 0) {
			int ebno;
			ebno = Util.decode(data, 8, 4);
			// The raw Eb/No is scaled down twice: 24567 puts 24 on the 0..30 bar and, through
			// 24567 / 100 = 245 and then / 10.0, shows 24.5 dB.
			ebnoProgressBar.setValue(ebno / 1000);
			ebnoValueLabel.setText(ebno / 100 / 10.0 + " dB");
			setProgressBarColor(ebnoProgressBar, 22, 30);
		}
		
		// get ber
		if ((data = mainGui.send_data(GRP_TUNER, CMD_BER, new byte[] { 1 }, 1)).length != 0) {
			int ber;
			ber = Util.decode(data, 8, 4);
			// The raw value is divided by 1E06, so 250 becomes 2.5E-4, which the pattern 0.#E0
			// prints as 2.5E-4.
			berValueLabel.setText("" + new DecimalFormat("0.#E0").format((float) (ber / 1E06)));
			// The bar shows ten times the base-10 logarithm: 2.5E-4 gives about -36.0, truncated
			// to -36, which is above -40 and so is coloured red. A raw 0 gives negative infinity,
			// which the int cast turns into the most negative int, and the bar's model clamps that
			// to its minimum of -70.
			berProgressBar.setValue((int)(10.0 * Math.log((float) (ber / 1E06)) / Math.log(10.0)));
			setProgressBarColor(berProgressBar, -70, -40);
		}
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		// Lays the panel out as a GridBagLayout grid. Row 0 holds the channel caption and name.
		// Rows 1 to 3 hold level, Eb/No and BER, each with a right-aligned caption in column 0, an
		// 80x10 bar in column 1 and a left-aligned 40x15 value label in column 2.
		levelProgressBar = new javax.swing.JProgressBar();
		levelValueLabel = new javax.swing.JLabel();
		ebnoProgressBar = new javax.swing.JProgressBar();
		ebnoValueLabel = new javax.swing.JLabel();
		berProgressBar = new javax.swing.JProgressBar();
		berValueLabel = new javax.swing.JLabel();
		ebnoNameLabel = new javax.swing.JLabel();
		levelNameLabel = new javax.swing.JLabel();
		berNameLabel = new javax.swing.JLabel();
		channel = new javax.swing.JLabel();
		channelName = new javax.swing.JLabel();

		setLayout(new java.awt.GridBagLayout());

		setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(100, 100, 100)), "Tuner", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 1, 14), new java.awt.Color(1, 1, 1)));
		// Minimum, preferred and maximum size are all 180x80, so a layout can neither stretch nor
		// shrink the panel.
		setMaximumSize(new java.awt.Dimension(180, 80));
		setMinimumSize(new java.awt.Dimension(180, 80));
		setPreferredSize(new java.awt.Dimension(180, 80));
		levelProgressBar.setFont(new java.awt.Font("Dialog", 0, 11));
		levelProgressBar.setForeground(new java.awt.Color(153, 153, 204));
		// The level bar runs from -74 to -20 and starts at its minimum, matching the negative
		// readings that getSettings writes.
		levelProgressBar.setMaximum(-20);
		levelProgressBar.setMinimum(-74);
		levelProgressBar.setValue(-74);
		levelProgressBar.setMaximumSize(new java.awt.Dimension(80, 10));
		levelProgressBar.setMinimumSize(new java.awt.Dimension(80, 10));
		levelProgressBar.setPreferredSize(new java.awt.Dimension(80, 10));
		java.awt.GridBagConstraints gridBagConstraints1;
		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.gridy = 1;
		gridBagConstraints1.insets = new java.awt.Insets(2, 0, 0, 0);
		add(levelProgressBar, gridBagConstraints1);

		levelValueLabel.setFont(new java.awt.Font("Dialog", 0, 11));
		levelValueLabel.setForeground(new java.awt.Color(1, 1, 1));
		levelValueLabel.setText("n/a");
		levelValueLabel.setMaximumSize(new java.awt.Dimension(40, 15));
		levelValueLabel.setMinimumSize(new java.awt.Dimension(40, 15));
		levelValueLabel.setPreferredSize(new java.awt.Dimension(40, 15));
		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 2;
		gridBagConstraints1.gridy = 1;
		gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints1.insets = new java.awt.Insets(0, 5, 1, 0);
		add(levelValueLabel, gridBagConstraints1);

		ebnoProgressBar.setFont(new java.awt.Font("Dialog", 0, 11));
		ebnoProgressBar.setForeground(new java.awt.Color(153, 153, 204));
		// Only the maximum is set, so the Eb/No bar keeps the default minimum of 0.
		ebnoProgressBar.setMaximum(30);
		ebnoProgressBar.setMaximumSize(new java.awt.Dimension(80, 10));
		ebnoProgressBar.setMinimumSize(new java.awt.Dimension(80, 10));
		ebnoProgressBar.setPreferredSize(new java.awt.Dimension(80, 10));
		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.gridy = 2;
		gridBagConstraints1.insets = new java.awt.Insets(2, 0, 0, 0);
		add(ebnoProgressBar, gridBagConstraints1);

		ebnoValueLabel.setFont(new java.awt.Font("Dialog", 0, 11));
		ebnoValueLabel.setForeground(new java.awt.Color(1, 1, 1));
		ebnoValueLabel.setText("n/a");
		ebnoValueLabel.setMaximumSize(new java.awt.Dimension(40, 15));
		ebnoValueLabel.setMinimumSize(new java.awt.Dimension(40, 15));
		ebnoValueLabel.setPreferredSize(new java.awt.Dimension(40, 15));
		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 2;
		gridBagConstraints1.gridy = 2;
		gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints1.insets = new java.awt.Insets(0, 5, 1, 0);
		add(ebnoValueLabel, gridBagConstraints1);

		berProgressBar.setFont(new java.awt.Font("Dialog", 0, 11));
		berProgressBar.setForeground(new java.awt.Color(153, 153, 204));
		// The BER bar covers -70..0, the range of the logarithmic value from getSettings for
		// ratios from 1E-7 up to 1.
		berProgressBar.setMaximum(0);
		berProgressBar.setMinimum(-70);
		berProgressBar.setMaximumSize(new java.awt.Dimension(80, 10));
		berProgressBar.setMinimumSize(new java.awt.Dimension(80, 10));
		berProgressBar.setPreferredSize(new java.awt.Dimension(80, 10));
		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.gridy = 3;
		gridBagConstraints1.insets = new java.awt.Insets(2, 0, 0, 0);
		add(berProgressBar, gridBagConstraints1);

		berValueLabel.setFont(new java.awt.Font("Dialog", 0, 11));
		berValueLabel.setForeground(new java.awt.Color(1, 1, 1));
		berValueLabel.setText("n/a");
		berValueLabel.setMaximumSize(new java.awt.Dimension(40, 15));
		berValueLabel.setMinimumSize(new java.awt.Dimension(40, 15));
		berValueLabel.setPreferredSize(new java.awt.Dimension(40, 15));
		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 2;
		gridBagConstraints1.gridy = 3;
		gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints1.insets = new java.awt.Insets(0, 5, 1, 0);
		add(berValueLabel, gridBagConstraints1);

		ebnoNameLabel.setText("Eb/No: ");
		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 2;
		gridBagConstraints1.anchor = java.awt.GridBagConstraints.EAST;
		add(ebnoNameLabel, gridBagConstraints1);

		levelNameLabel.setText("Level: ");
		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 1;
		gridBagConstraints1.anchor = java.awt.GridBagConstraints.EAST;
		add(levelNameLabel, gridBagConstraints1);

		berNameLabel.setText("BER: ");
		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 3;
		gridBagConstraints1.anchor = java.awt.GridBagConstraints.EAST;
		add(berNameLabel, gridBagConstraints1);

		channel.setText("Channel:");
		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 0;
		add(channel, gridBagConstraints1);

		channel.getAccessibleContext().setAccessibleName("Channel");
		channelName.setText("n/a");
		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.gridy = 0;
		add(channelName, gridBagConstraints1);

		channelName.getAccessibleContext().setAccessibleName("channelName");
	}
	
	// Variables declaration//GEN-BEGIN:variables
	private javax.swing.JLabel berNameLabel;
	/**
	 * These bars and value labels are public; getSettings overwrites them on every poll.
	 */
	public javax.swing.JProgressBar berProgressBar;
	public javax.swing.JLabel berValueLabel;
	private javax.swing.JLabel channel;
	private javax.swing.JLabel channelName;
	private javax.swing.JLabel ebnoNameLabel;
	public javax.swing.JProgressBar ebnoProgressBar;
	public javax.swing.JLabel ebnoValueLabel;
	private javax.swing.JLabel levelNameLabel;
	public javax.swing.JProgressBar levelProgressBar;
	public javax.swing.JLabel levelValueLabel;
	// End of variables declaration//GEN-END:variables
	
}
