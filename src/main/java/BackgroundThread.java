/*
 * Polls the connected device every three seconds from one shared instance: each Swing Timer tick
 * starts a SwingWorker whose construct method asks the main window for the device status and, by
 * that status and the enabled features, either reloads settings or refreshes signal quality and
 * input level on the active receiver panel. The volatile running and stopped flags are shared
 * between ticks, worker threads and callers of stopTimer. Ticks do nothing until startTimer or
 * restartTimer clears stopped, and stopTimer blocks until a poll in progress ends.
 */
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.Timer;

public class BackgroundThread {
  private static Logger logger = Logger.getLogger(BackgroundThread.class.getName());
  
  private static BackgroundThread instance = null;
  
  private Timer timer;
  
  /**
   * Thread that set running; stopTimer does not wait when it is itself running on this thread.
   */
  private Thread workerThread;
  
  private volatile boolean running = false;
  
  /**
   * Starts true, so timer ticks return at once until startTimer or restartTimer clears it.
   */
  private volatile boolean stopped = true;
  
  private BackgroundThread() {
    createTimer();
  }
  
  public static BackgroundThread getInstance() {
    if (instance == null)
      instance = new BackgroundThread(); 
    return instance;
  }
  
  public Timer getTimer() {
    return this.timer;
  }
  
  private void createTimer() {
    this.timer = new Timer(3000, new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
            SwingWorker worker = new SwingWorker() {
                public Object construct() {
                  logger.fine("ENTRY");
                  try {
                    JFrame mainGUI = JFrame.getInstance();
                    // The tick is skipped when there is no connection, a poll is still running, or
                    // polling is stopped.
                    if (!mainGUI.serialCommunication.connectionOK)
                      return null; 
                    if (running)
                      return null; 
                    if (stopped)
                      return null; 
                    running = true;
                    // Only this poll clears running; a tick that found it running leaves it set
                    workerThread = Thread.currentThread();
                    // Status 2 and 3 both disable the GUI and reload settings; 4 and any other
                    // nonzero value do nothing this tick; 0 means a normal poll.
                    int deviceStatus = mainGUI.getDeviceInfo();
                    if (deviceStatus != 0) {
                      if (deviceStatus == 2) {
                        mainGUI.disableGUI();
                        mainGUI.getSettings();
                      } else if (deviceStatus == 3) {
                        mainGUI.disableGUI();
                        mainGUI.getSettings();
                      } else if (deviceStatus != 4) {
                      
                      } 
                    } else if (mainGUI.enableMultiboxPro) {
                      mainGUI.multiboxPro.update();
                    } else {
                      if (!mainGUI.enableEVA) {
                        readEbNo();
                        readInputLevel();
                      } 
                    } 
                    return null;
                  } finally {
                    if (Thread.currentThread().equals(workerThread))
                      running = false;
                    logger.fine(
                        "EXIT " + (stopped ? "stopped" : ""));
                  } 
                }
              };
            worker.start();
          }
        });
  }
  
  private void readEbNo() {
    byte[] ebno = new byte[0];
    byte[] tuner_locked = new byte[0];
    JFrame mainGUI = JFrame.getInstance();
    tuner_locked = readData(mainGUI.grp_tuner, mainGUI.cmd_lock);
    // The tuner counts as locked only when the reply has more than 12 bytes and byte 8 is nonzero.
    if (tuner_locked.length > 12 && tuner_locked[8] != 0) {
      // A message at priority 11 is cleared once the tuner locks, by setting an empty one at
      // priority 10.
      if (mainGUI.ErrorMessageCurrentPriority == 11)
        mainGUI.setErrorMessage("", 10); 
      // The longer timeout covers only the following read; it is set back to 0 at the end on every
      // path.
      mainGUI.serialCommunication.setSerialPortTimeout(4000);
      ebno = readData(mainGUI.grp_tuner, mainGUI.cmd_ebno);
      if (ebno.length > 13) {
        // Bytes 8 and 9 form a big-endian value divided by 100 in integer arithmetic, so 0x04 0xD2
        // = 1234 gives 12; the label then shows 1.2 and the bar gets 12.
        float eb_no = (((ebno[8] & 0xFF) << 8 | ebno[9] & 0xFF) / 100);
        setReceiverEbNo(Float.toString(eb_no / 10.0F), (int)eb_no);
      } else {
        setReceiverEbNo("N/A", 0);
      } 
    } else {
      setReceiverEbNo("N/A", 0);
    } 
    mainGUI.serialCommunication.setSerialPortTimeout(0);
  }
  
  private void setReceiverEbNo(String text, int value) {
    JFrame mainGUI = JFrame.getInstance();
    // Only the first enabled panel, in the order Sat, Ter, Cab, is updated; with none enabled the
    // call does nothing.
    if (mainGUI.enableSatReceiver) {
      mainGUI.satReceiver.ebnojLabel.setText(text);
      mainGUI.satReceiver.ebnojProgressBar.setValue(value);
    } else if (mainGUI.enableTerReceiver) {
      mainGUI.terReceiver.ebnojLabel.setText(text);
      mainGUI.terReceiver.ebnojProgressBar.setValue(value);
    } else if (mainGUI.enableCabReceiver) {
      mainGUI.cabReceiver.ebnojLabel.setText(text);
      mainGUI.cabReceiver.ebnojProgressBar.setValue(value);
    } 
  }
  
  private void readInputLevel() {
    byte[] tunerLocked = new byte[0];
    byte[] level = new byte[0];
    JFrame mainGUI = JFrame.getInstance();
    // The ETT path reads the level without a lock check and returns before the timeout lines, so
    // it never changes the timeout.
    if (mainGUI.enableETT) {
      level = readData(mainGUI.grp_tuner, mainGUI.cmd_level);
      if (level.length > 12) {
        setReceiverLevel(Byte.toString(level[8]), level[8]);
      } else {
        // -100 marks no reading; setReceiverLevel neither colours the bar red nor clamps the label
        // for it.
        setReceiverLevel("N/A", -100);
      } 
      return;
    } 
    tunerLocked = readData(mainGUI.grp_tuner, mainGUI.cmd_lock);
    if (tunerLocked.length > 12 && tunerLocked[8] != 0) {
      if (mainGUI.enableQAMModulator)
        mainGUI.qamModulator.showOutputBaudRate(); 
      mainGUI.serialCommunication.setSerialPortTimeout(4000);
      level = readData(mainGUI.grp_tuner, mainGUI.cmd_level);
      if (level.length > 12) {
        setReceiverLevel(Byte.toString(level[8]), level[8]);
      } else {
        setReceiverLevel("N/A", -100);
      } 
    } else {
      setReceiverLevel("N/A", -100);
    } 
    mainGUI.serialCommunication.setSerialPortTimeout(0);
  }
  
  private void setReceiverLevel(String text, int value) {
    JFrame mainGUI = JFrame.getInstance();
    if (mainGUI.enableSatReceiver) {
      // Outside -60 to -30 the bar turns red; the label clamps below -74 and above -20, so -80
      // gives a red bar and the label < -74 while the bar still gets -80.
      if (value != -100 && (value < -60 || value > -30)) {
        mainGUI.satReceiver.inputLeveljProgressBar.setForeground(new Color(
              255, 0, 0));
      } else {
        mainGUI.satReceiver.inputLeveljProgressBar.setForeground(new Color(
              153, 153, 204));
      } 
      if (value != -100 && value < -74) {
        mainGUI.satReceiver.inputLevelValuejLabel.setText("< -74");
      } else if (value != -100 && value > -20) {
        mainGUI.satReceiver.inputLevelValuejLabel.setText("> -20");
      } else {
        mainGUI.satReceiver.inputLevelValuejLabel.setText(text);
      } 
      mainGUI.satReceiver.inputLeveljProgressBar.setValue(value);
    } else if (mainGUI.enableTerReceiver) {
      if (value != -100 && (value < -60 || value > -30)) {
        mainGUI.terReceiver.inputLeveljProgressBar.setForeground(new Color(
              255, 0, 0));
      } else {
        mainGUI.terReceiver.inputLeveljProgressBar.setForeground(new Color(
              153, 153, 204));
      } 
      if (value != -100 && value < -74) {
        mainGUI.terReceiver.inputLevelValuejLabel.setText("< -74");
      } else if (value != -100 && value > -20) {
        mainGUI.terReceiver.inputLevelValuejLabel.setText("> -20");
      } else {
        mainGUI.terReceiver.inputLevelValuejLabel.setText(text);
      } 
      mainGUI.terReceiver.inputLeveljProgressBar.setValue(value);
    } else if (mainGUI.enableCabReceiver) {
      // Cab uses a narrower band, -55 to -35, and clamps at -60 and -30.
      if (value != -100 && (value < -55 || value > -35)) {
        mainGUI.cabReceiver.inputLeveljProgressBar.setForeground(new Color(
              255, 0, 0));
      } else {
        mainGUI.cabReceiver.inputLeveljProgressBar.setForeground(new Color(
              153, 153, 204));
      } 
      if (value != -100 && value < -60) {
        mainGUI.cabReceiver.inputLevelValuejLabel.setText("< -60");
      } else if (value != -100 && value > -30) {
        mainGUI.cabReceiver.inputLevelValuejLabel.setText("> -30");
      } else {
        mainGUI.cabReceiver.inputLevelValuejLabel.setText(text);
      } 
      mainGUI.cabReceiver.inputLeveljProgressBar.setValue(value);
    } else if (mainGUI.enableETT) {
      if (value != -100 && (value < -47 || value > -17)) {
        mainGUI.ett.inputLeveljProgressBar.setForeground(new Color(
              255, 0, 0));
      } else {
        mainGUI.ett.inputLeveljProgressBar.setForeground(new Color(153, 
              153, 204));
      } 
      if (value != -100 && value < -55) {
        mainGUI.ett.inputLeveljLabel.setText("< -55");
      } else if (value != -100 && value > -10) {
        mainGUI.ett.inputLeveljLabel.setText("> -10");
      } else {
        mainGUI.ett.inputLeveljLabel.setText(text);
      } 
      mainGUI.ett.inputLeveljProgressBar.setValue(value);
    } 
  }
  
  public void startTimer() {
    try {
      this.timer.start();
    } catch (NullPointerException npe) {}
    this.stopped = false;
  }
  
  public void stopTimer() {
    logger.fine("ENTRY");
    // Set before stopping the timer, so a tick already dispatched returns without polling.
    this.stopped = true;
    try {
      this.timer.stop();
      // Wait for a running poll to finish, unless called from that poll itself
      while (this.running && !Thread.currentThread().equals(this.workerThread)) {
        // Waiting from the poll's own thread would never end, since running is cleared only in
        // that poll's finally block; an interruption during the sleep lands in the catch and ends
        // the wait.
        Thread.sleep(100L);
      }
    } catch (Exception e) {
      logger.severe("EXCEPTION: " + e);
      logger.finer(Util.getStackTrace(e));
    } 
    logger.fine("EXIT");
  }
  
  public void restartTimer() {
    JFrame mainGUI = JFrame.getInstance();
    // When emu and enableEVA are set and evaVersion is 100, both the timer and stopped are left as
    // they are.
    if (mainGUI.emu && mainGUI.enableEVA && mainGUI.evaVersion == 100)
      return; 
    try {
      // Restart cancels pending ticks and waits the full initial delay, 3000 ms as set by the
      // constructor, before the next one.
      this.timer.restart();
    } catch (NullPointerException npe) {}
    this.stopped = false;
  }
  
  private byte[] readData(byte destination, byte group, byte command) {
    return JFrame.getInstance().readDataIgnoreErrors(destination, group, command);
  }
  
  private byte[] readData(byte group, byte command) {
    return JFrame.getInstance().readDataIgnoreErrors(group, command);
  }
}
