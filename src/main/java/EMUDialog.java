/*
 * Modal dialog that asks for the EMU's host name or address. The constructor fills the field
 * from the settings file and shows the dialog; OK stores the entered host there again. getHost
 * gives the host, or the literal "" (callers compare with ==) on Cancel, on closing the window or
 * for an empty field.
 */
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class EMUDialog extends JDialog
{
    private JTextField hostjTextField;
    private String host = "";
    private Settings settings = new Settings();

    public EMUDialog(Dialog owner)
    {
        super(owner, "EMU", true);
        initComponents();
    }

    public EMUDialog(Frame owner)
    {
        super(owner, "EMU", true);
        initComponents();
    }

    public String getHost()
    {
        return host;
    }

    private void initComponents()
    {
        getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(6, 6, 6, 6);
        getContentPane().add(new JLabel("EMU host name or IP address:"), gridBagConstraints);

        hostjTextField = new JTextField(settings.getHOST(), 15);
        gridBagConstraints.gridy = 1;
        getContentPane().add(hostjTextField, gridBagConstraints);

        JPanel buttonjPanel = new JPanel(new FlowLayout());
        JButton okjButton = new JButton("OK");
        JButton canceljButton = new JButton("Cancel");
        buttonjPanel.add(okjButton);
        buttonjPanel.add(canceljButton);
        gridBagConstraints.gridy = 2;
        getContentPane().add(buttonjPanel, gridBagConstraints);

        ActionListener okListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                String entered = hostjTextField.getText().trim();
                if(entered.length() > 0)
                {
                    host = entered;
                    settings.setHOST(host);
                }
                dispose();
            }
        };
        okjButton.addActionListener(okListener);
        hostjTextField.addActionListener(okListener);
        canceljButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                dispose();
            }
        });
        getRootPane().setDefaultButton(okjButton);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }
}
