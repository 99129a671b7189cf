/*
 * Opens an SSH session as user "control" to a given host with JSch, starts an interactive shell
 * channel on it and sends command lines through that channel's streams. connect must run first. It
 * creates the session and the shell streams that write and command use. It also stores the
 * password that worked, keyed by the host key fingerprint. The inner MyUserInfo answers JSch's
 * prompts, first with the stored password for that fingerprint and then through Swing dialogs, and
 * it stops answering once disconnect has set the shared disconnected flag.
 */
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class XportSshShell {
    private static Logger logger = Logger.getLogger(XportSshShell.class.getName());

	private JSch jsch;
	private Session session;
	private Channel channel;
	private OutputStream sshOut;
	private InputStream sshIn;
 	/**
 	 * Starts true and is cleared by connect; isConnected and promptPassword both read it, so after
 	 * disconnect neither reports a connection nor supplies a password.
 	 */
 	private boolean disconnected = true;

	public XportSshShell() {
		jsch=new JSch();
	}

	/**
	 *
	 * @param ip
	 *
	 * @throws JSchException
	 * @throws IOException
	 */
	public void connect(String ip) throws JSchException, IOException {
		logger.fine("ENTRY (" + ip + ")");

		// Cleared before session.connect, because promptPassword runs inside that call and returns
		// false while the flag is set.
		disconnected = false;
		// The host keys accepted so far, kept beside the password storage.
		jsch.setKnownHosts(new File("known_hosts").getAbsolutePath());
		session = jsch.getSession("control", ip, 22);
		UserInfo ui = new MyUserInfo();
		session.setUserInfo(ui);
        Hashtable config = new Hashtable();
        // An unknown or changed host key is shown to the user, who accepts or refuses it.
        config.put("StrictHostKeyChecking", "ask");
        session.setConfig(config);

        // Blocks for up to 90000 ms, and the host key question and the password prompts all run
        // inside this call through MyUserInfo.
        session.connect(90000);

        // save the password used for this host
        String hk = session.getHostKey().getFingerPrint(jsch);
        String pw = ui.getPassword();

        EMUPasswordStorage eps = EMUPasswordStorage.getInstance();
        eps.addPassword(hk, pw);
        eps.store();

		channel = session.openChannel("shell");
		sshIn = channel.getInputStream();
		sshOut = channel.getOutputStream();

		channel.connect();

		logger.fine("EXIT");
	}

	/**
	 *
	 * @return isSession && isConnected
	 */
	public boolean isConnected() {
		logger.fine("" + (session!=null && session.isConnected()));
		return session!=null && session.isConnected() && !disconnected;
	}

	public void disconnect() {
		disconnected = true;
		if (session!=null) {
			session.disconnect();
		}
		if (channel!=null) {
			channel.disconnect();
		}
		channel=null;
		// With session null, isConnected returns false, and getHostKey must wait for the next
		// connect because it dereferences session.
		session=null;
	}

	/**
	 *
	 * @param cmd
	 *
	 * @throws java.io.IOException
	 */
	public void write(String cmd) throws IOException {
		logger.fine("ENTRY");

		// Uses the platform default charset and adds no line ending; command appends the carriage
		// return itself.
		sshOut.write(cmd.getBytes());
		sshOut.flush();

		logger.fine("EXIT");
	}

	/**
	 *
	 * @param cmd
	 */
	public void command(String cmd) {
		logger.fine("ENTRY {" + cmd + "}");

		try
		{
			// The carriage return ends the command line, and the 100 ms pause comes before any
			// reply is read.
			write(cmd+"\r");

			Thread.sleep(100);
			String line = "";
			int ch = 0;
			// The counter is tested before read, so at most 80 bytes are read: the values 80 down
			// to 1 pass, and at 0 the loop stops without reading.
			int counter = 80;
			// A '#' ends the loop without being added to line. Once echo is set, one more byte is
			// still read and dropped before the !echo test ends the loop.
			boolean echo = false;

			// read at most 80 bytes, until the prompt or the echoed command
			while (counter-- != 0 && (ch = sshIn.read()) != '#' && !echo)
			{
				Thread.sleep(1);
				line = line + (new String(new byte[]{(byte)ch}));
				if (ch == '\r') {
					// Only a line equal to the whole command plus its carriage return counts as
					// the echo; every completed line is logged at finest level and then cleared.
					if (line.equals(cmd+"\r")) {
						echo = true;
					}
					logger.finest(line);
					line = "";
				}
			}
		}
		catch(Exception e)
		{
			// Failures, including interrupted sleeps, are logged here, and command still returns
			// normally.
			logger.severe("EXCEPTION: " + e);
			logger.finer(Util.getStackTrace(e));
		}

		logger.fine("EXIT");
	}

	/**
	 *
	 * @return fingerprint of the host key
	 */
	public String getHostKey() {
		HostKey hk = session.getHostKey();

		// An empty string stands for a session with no host key.
		if (hk == null)
			return "";
		return hk.getFingerPrint(jsch);
	}

    public class MyUserInfo implements UserInfo {

        String passwd;
        /**
         * This one field serves every dialog shown by this MyUserInfo, so text typed earlier is
         * still in it next time.
         */
        JTextField passwordField = new JPasswordField(20);
        boolean first = true;

        /**
         *
         * @return passwd
         */
        public String getPassword() {
            return passwd;
        }

        /**
         *
         * @param message
         * @return
         */
        public boolean promptYesNo(String message) {
            Object[] options = {"yes", "no"};
            // Only the "yes" button, at index 0, returns true; closing the dialog yields -1, which
            // counts as no.
            int choice = JOptionPane.showOptionDialog(null, message, "Warning", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]); return choice == 0;
        }

        /**
         *
         * @return null
         */
        public String getPassphrase() {
          return null;
        }

        /**
         *
         * @param message
         * @return true
         */
        public boolean promptPassphrase(String message) {
            return true;
        }

        /**
         *
         * @param message
         * @return
         */
        public boolean promptPassword(String message) {
            HostKey hk = session.getHostKey();
            if (disconnected)
            {
                return false;
            }

            // first try the stored password for this host
            if (first)
            {
                // Only the first call takes the stored password for this fingerprint without
                // asking; each later call shows the dialog below.
                passwd = EMUPasswordStorage.getInstance().getPassword(hk.getFingerPrint(jsch));
                first = false;
                return true;
            }

            Object[] ob = { passwordField };
            int result = JOptionPane.showConfirmDialog(null, ob, "Enter product key", JOptionPane.OK_CANCEL_OPTION);
            if (result == JOptionPane.OK_OPTION) {
                passwd = passwordField.getText();
                return true;
            }
            // Cancel or closing the dialog returns false, which tells JSch to give up on password
            // authentication.
            return false;
        }

        /**
         *
         * @param message
         */
        public void showMessage(String message) {
            JOptionPane.showMessageDialog(null, message);
        }
    }
}
