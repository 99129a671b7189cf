/*
 * Drives one EMU's telnet console on port 23 by writing fixed command scripts to a raw socket,
 * with sleeps between writes in place of reading any replies. The caller creates it with an
 * address, sets the password, then calls openChannel. Every command method does nothing until a
 * socket exists. Each one logs in by sending the stored password, enters enable mode, sends its
 * commands and exits. setIP also replaces emuIP, so a channel opened later targets the new
 * address.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Handles telnet communication with one EMU
 */
public class EMUTelnetChannel {

    private String password = null;
    private String emuIP = null;
    private static final int port = 23;
    private static final String CRLF = "\r\n";
    /**
     * Null while no channel is open; isConnected and every command method test this.
     */
    Socket s = null;

    public EMUTelnetChannel(String _ip) {
        emuIP = _ip;
    }

    public void setPassword(String _pass) {
        password = new String(_pass);
    }

    public boolean openChannel() {
        try {
            s = new Socket(emuIP, port);
        } catch (Exception e) {
            s = null;
            return false;
        }
        // A Socket built this way is already connected or has thrown, so this path normally
        // returns true.
        if (!s.isConnected()) {
            return false;
        }
        return true;
    }

    public void closeChannel() {
        try {
            if (s != null)
                s.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Cleared even when close throws, so isConnected reports false afterwards.
        s = null;
    }

    /**
     * The parameter hides the static telnet port field inside this method.
     */
    public void selectPort(int port) {
        if (isConnected()) {
            try {
                // The pauses give the console time to handle the login lines before exit is sent.
                Thread.sleep(250);
                String cmd = password + CRLF;
                cmd += "enable" + CRLF;
                cmd += "cpm" + CRLF;
                // Ports below 10 map to even values and ports from 10 up to odd ones. For example,
                // 3 becomes 6 and 12 becomes (12-10)*2+1 = 5.
                cmd += "set select " + (port < 10 ? port * 2 : (port - 10) * 2 + 1) + CRLF;
                s.getOutputStream().write(cmd.getBytes());
                Thread.sleep(250);
                cmd = "exit" + CRLF;
                s.getOutputStream().write(cmd.getBytes());
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void setSerialSpeed(int speed) {
        if (isConnected()) {
            try {
                Thread.sleep(250);
                String cmd = password + CRLF;
                cmd += "enable" + CRLF;
                cmd += "line 1" + CRLF;
                cmd += "speed " + speed + CRLF;
                s.getOutputStream().write(cmd.getBytes());
                Thread.sleep(250);
                cmd = "exit" + CRLF;
                s.getOutputStream().write(cmd.getBytes());
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void setNewPassword(String newPass) {
        if (isConnected()) {
            try {
                Thread.sleep(250);
                String cmd = password + CRLF;
                cmd += "enable" + CRLF;
                cmd += "config" + CRLF;
                cmd += "password  " + newPass + CRLF;
                s.getOutputStream().write(cmd.getBytes());
                Thread.sleep(250);
                cmd = "exit" + CRLF;
                // The stored password is replaced only after this write returns. An IOException
                // keeps the old one for later logins.
                s.getOutputStream().write(cmd.getBytes());
                // update password..
                password = new String(newPass);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Unlike the other commands, this one sends each line separately and flushes it, then waits 1
     * to 2 seconds. A null ip throws NullPointerException, which neither catch clause handles.
     */
    public void setIP(String ip) {
        if (isConnected()) {
            // first: login to emu
            try {
                OutputStream os = s.getOutputStream();
                Thread.sleep(1000);
                // password
                String cmd = password + CRLF;
                os.write(cmd.getBytes());
                os.flush();
                Thread.sleep(1000);

                // enable mode
                cmd = "enable" + CRLF;
                os.write(cmd.getBytes());
                os.flush();
                Thread.sleep(1000);
                cmd = "config" + CRLF;
                os.write(cmd.getBytes());
                os.flush();
                Thread.sleep(1000);
                cmd = "if 1" + CRLF;
                os.write(cmd.getBytes());
                os.flush();
                Thread.sleep(1000);
                // A non-empty address switches the interface to a static address. An empty one
                // turns DHCP back on and removes the static address.
                if (!ip.equals("") && ip.length() != 0) {
                    cmd = "no dhcp" + CRLF;
                    os.write(cmd.getBytes());
                    os.flush();
                    Thread.sleep(2000);
                    cmd = "ip address " + ip + CRLF;
                    os.write(cmd.getBytes());
                    os.flush();
                    Thread.sleep(2000);
                    // Only later connections use the new address; this socket stays bound to the
                    // old one.
                    emuIP = ip;
                } else {
                    cmd = "dhcp" + CRLF;
                    os.write(cmd.getBytes());
                    os.flush();
                    Thread.sleep(2000);
                    cmd = "no ip address" + CRLF;
                    os.write(cmd.getBytes());
                    os.flush();
                    Thread.sleep(2000);
                }

                // Saves the settings, then the two exits back out of the interface and config
                // levels entered above.
                cmd = "write" + CRLF;
                os.write(cmd.getBytes());
                os.flush();
                Thread.sleep(2000);
                cmd = "exit" + CRLF;
                os.write(cmd.getBytes());
                os.flush();
                Thread.sleep(2000);
                cmd = "exit" + CRLF;
                os.write(cmd.getBytes());
                os.flush();
                Thread.sleep(2000);
                // The reload prompt is answered with yes, so the device restarts with the saved
                // settings.
                cmd = "reload" + CRLF;
                os.write(cmd.getBytes());
                os.flush();
                Thread.sleep(2000);
                cmd = "yes" + CRLF;
                os.write(cmd.getBytes());
                os.flush();
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Tests only that a socket object exists, not that the remote end is still open.
     */
    public boolean isConnected() {
        return s != null;
    }
}
