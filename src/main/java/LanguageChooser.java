/*
 * Shows a modal dialog for picking an audio or subtitle language from a flat table of pairs, with
 * the long name at each even index and its short code at the following odd index. The constructor
 * stores the table, builds the widgets, then fills three labels according to the current code and
 * the audio/subtitle flag. The caller has to make the dialog visible itself; because it is modal,
 * that call returns only after OK, Cancel or the window close hides and disposes it. The caller
 * then reads selectedLanguage, which holds a table entry or the empty string.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class LanguageChooser extends JDialog
{
  String header = "<html><font face='Dialog' color='#000000' size='2'><p>This dialog lets you set a language other than those<br>being broadcasted at the moment. Choose from the<br>list below or enter a valid 3 letter code.</p></font></html>";
  String[] languageTable;
  String[] languageTableCopy;
  String language;
  /**
   * Result read by the caller after the dialog closes; it stays "" after Cancel, after a window
   * close, or when OK finds no matching table entry.
   */
  public String selectedLanguage="";
  private JButton languageChooserCanceljButton;
  private JButton languageChooserOKjButton;
  private JComboBox languageChooserjComboBox;
  private JLabel languageCurrentjLabel;
  private JLabel languageHeaderjLabel;
  private JLabel languageWarningjLabel;


  public LanguageChooser(String[] in_languageTable, String in_language, Frame in_parent, boolean audioOrSubtitle)
  {
    super(in_parent, true);
    // Must be assigned before initComponents, whose combo-filling loop reads this table.
    languageTableCopy=in_languageTable;
    initComponents();
    // Runs after initComponents, whose pack() has already sized the dialog, so the centring uses
    // the real size.
    setLocationRelativeTo(in_parent);
    // Passing null for in_language throws here, because getLongLanguageCode calls equalsIgnoreCase
    // on it.
    languageCurrentjLabel.setText("<html><font face='Dialog' color='#0000ff' size='2'><p>Current language: "+getLongLanguageCode(in_language)+"</p></font></html>");
    // True selects the audio wording and false the subtitle wording; in both cases the code "xxx"
    // replaces the looked-up name written just above.
    if (audioOrSubtitle==true) {
      if (in_language.equalsIgnoreCase("xxx")==true) {
        languageCurrentjLabel.setText("<html><font face='Dialog' color='#0000ff' size='2'><p>Current language: Any</p></font></html>");
      }
      languageWarningjLabel.setText("<html><font face='Dialog' color='#000000' size='2'><p><b>NOTE:</b> If the audio language specified here isn't<br>broadcasted, the device will output the default language.</p></font></html>");
    } else {
      if (in_language.equalsIgnoreCase("xxx")==true) {
        languageCurrentjLabel.setText("<html><font face='Dialog' color='#0000ff' size='2'><p>Current language: None</p></font></html>");
      }
      languageWarningjLabel.setText("<html><font face='Dialog' color='#000000' size='2'><p><b>NOTE:</b> If the subtitle language specified here isn't<br>broadcasted, the device won't show any subtitles at all.</p></font></html>");
    }
  }

  
  private void initComponents() {//GEN-BEGIN:initComponents
    languageChooserjComboBox = new JComboBox<>();
    languageChooserOKjButton = new JButton();
    languageChooserCanceljButton = new JButton();
    languageHeaderjLabel =new JLabel();
    languageCurrentjLabel = new JLabel();
    languageWarningjLabel = new JLabel();
    GridBagConstraints gridBagConstraints;

    // Rows run from 0 for the header, 1 for the warning, 2 for the current language, 3 for the
    // combo box and 4 for the two buttons, whatever order the components are added in.
    getContentPane().setLayout(new GridBagLayout());

    setTitle("Language");
    setName("Language");
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
        closeDialog(evt);
      }
    });

    // Editable, so the user can type a code that is not in the list; the OK handler checks the
    // text against every table entry.
    languageChooserjComboBox.setEditable(true);
    languageChooserjComboBox.setFont(new Font("Dialog", 0, 11));
    languageChooserjComboBox.setForeground(new Color(1, 1, 1));
    languageChooserjComboBox.setMaximumRowCount(12);
    // Stepping by 2 lists only the long names at even indexes; the codes can still be typed.
    for (int x=0;x<languageTableCopy.length;x+=2) {
      languageChooserjComboBox.addItem(languageTableCopy[x]);
    }
    languageChooserjComboBox.setMaximumSize(new Dimension(140, 20));
    languageChooserjComboBox.setMinimumSize(new Dimension(140, 20));
    languageChooserjComboBox.setPreferredSize(new Dimension(140, 20));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.gridwidth = 2;
    // The 50-pixel bottom inset keeps a gap between the combo box and the button row.
    gridBagConstraints.insets = new Insets(0, 0, 50, 0);
    getContentPane().add(languageChooserjComboBox, gridBagConstraints);

    languageChooserOKjButton.setFont(new Font("Dialog", 0, 11));
    languageChooserOKjButton.setForeground(new Color(1, 1, 1));
    languageChooserOKjButton.setText("OK");
    languageChooserOKjButton.setMaximumSize(new Dimension(80, 25));
    languageChooserOKjButton.setMinimumSize(new Dimension(80, 25));
    languageChooserOKjButton.setPreferredSize(new Dimension(80, 25));
    languageChooserOKjButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        languageChooserOKjButtonActionPerformed(evt);
      }
    });

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 4;
    // Equal weights on OK and Cancel split the spare width between the two columns.
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(0, 10, 10, 0);
    getContentPane().add(languageChooserOKjButton, gridBagConstraints);

    languageChooserCanceljButton.setFont(new Font("Dialog", 0, 11));
    languageChooserCanceljButton.setForeground(new Color(1, 1, 1));
    languageChooserCanceljButton.setText("Cancel");
    languageChooserCanceljButton.setMaximumSize(new Dimension(80, 25));
    languageChooserCanceljButton.setMinimumSize(new Dimension(80, 25));
    languageChooserCanceljButton.setPreferredSize(new Dimension(80, 25));
    languageChooserCanceljButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        languageChooserCanceljButtonActionPerformed(evt);
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(0, 0, 10, 10);
    getContentPane().add(languageChooserCanceljButton, gridBagConstraints);

    languageHeaderjLabel.setFont(new Font("Dialog", 0, 11));
    languageHeaderjLabel.setForeground(new Color(1, 1, 1));
    languageHeaderjLabel.setText(header);
    languageHeaderjLabel.setMaximumSize(new Dimension(320, 50));
    languageHeaderjLabel.setMinimumSize(new Dimension(320, 50));
    languageHeaderjLabel.setPreferredSize(new Dimension(320, 50));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(10, 10, 10, 10);
    getContentPane().add(languageHeaderjLabel, gridBagConstraints);

    languageCurrentjLabel.setFont(new Font("Dialog", 0, 11));
    languageCurrentjLabel.setForeground(new Color(1, 1, 1));
    languageCurrentjLabel.setMaximumSize(new Dimension(320, 15));
    languageCurrentjLabel.setMinimumSize(new Dimension(320, 15));
    languageCurrentjLabel.setPreferredSize(new Dimension(320, 15));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(10, 10, 10, 10);
    getContentPane().add(languageCurrentjLabel, gridBagConstraints);

    languageWarningjLabel.setFont(new Font("Dialog", 0, 11));
    languageWarningjLabel.setForeground(new Color(1, 1, 1));
    languageWarningjLabel.setMaximumSize(new Dimension(320, 35));
    languageWarningjLabel.setMinimumSize(new Dimension(320, 35));
    languageWarningjLabel.setPreferredSize(new Dimension(320, 35));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(0, 10, 0, 10);
    getContentPane().add(languageWarningjLabel, gridBagConstraints);

    // Sizes the dialog from the preferred sizes set above.
    pack();
  }//GEN-END:initComponents
  private void languageChooserCanceljButtonActionPerformed(ActionEvent evt) {
    // Clears any earlier result, so a dialog that is reused still reports no choice after Cancel.
    selectedLanguage="";
    closeDialog(null);
  }
  /**
   * Compares the combo text, ignoring case, with every table entry, names and codes alike, and
   * stores the table's own spelling of the first match. With {"English","eng","German","ger"},
   * typing "ENG" matches index 1 and yields "eng", choosing "German" yields "German", and "fra"
   * leaves "".
   */
  private void languageChooserOKjButtonActionPerformed(ActionEvent evt) {
    selectedLanguage="";
    for (int x=0;x<languageTableCopy.length;x++) {
      if (((String)languageChooserjComboBox.getSelectedItem()).equalsIgnoreCase(languageTableCopy[x])==true) {
        selectedLanguage=languageTableCopy[x];
        break;
      }
    }
    closeDialog(null);
  }
  /**
   * Searches only the odd (code) slots and returns the name just before the matching code. With
   * the table above, "GER" matches index 3 and returns "German"; an unknown code is returned
   * unchanged. The table length must be even, or x+1 runs past the end.
   */
  private String getLongLanguageCode(String in_language) {
    for (int x=0;x<languageTableCopy.length;x+=2) {
      if (in_language.equalsIgnoreCase(languageTableCopy[x+1])==true) {
        return languageTableCopy[x];
      }
    }
    return in_language;
  }
  
  /**
   * Shared by both buttons and the window-close listener; hiding the dialog ends the caller's
   * blocking modal call, and dispose releases its native resources.
   */
  private void closeDialog(WindowEvent evt) {
    setVisible(false);
    dispose();
  }

}
