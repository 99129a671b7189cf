/*
 * Keeps a single EMU object per IP string. Each one pairs an EMUTelnetChannel, used for control
 * commands, with a plain TCP socket whose streams carry receiver data. connect asks for a
 * password, opens the telnet channel on a worker thread behind a modal progress dialog, and then
 * opens the socket with a 500 ms read timeout. getInputStream and getOutputStream return null
 * until a connect call has gone past the socket step; a connect that fails closes the channel
 * again. selectPort and setSerialSpeed remember the last value sent and skip repeats until
 * disconnect.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;

public class EMU
{
    /**
     * Logs method entry and exit at the fine level and failures at severe.
     */
    private static Logger logger = Logger.getLogger( EMU.class.getName() );

	/**
	 * selectPort silently ignores any port number equal to or above this value.
	 */
	public static final int PORTS = 20;

	private String ip;

	private EMUTelnetChannel emucomm;
	private Socket socket;
	private InputStream sockIn;
	private OutputStream sockOut;

	/**
	 * -1 never matches a real request, so the first selectPort or setSerialSpeed call always
	 * reaches the channel.
	 */
	private int selectedPort    = -1;
	private int selectedSpeed   = -1;
	
	/**
	 * Keyed by the IP string passed to getInstance. Hashtable rejects a null key, so a null IP
	 * throws NullPointerException.
	 */
	private static Hashtable instances = new Hashtable();

	/**
	 * Repeated calls with an equal IP string return the same object, so connection state is shared
	 * by all callers.
	 */
	public static EMU getInstance( String ip )
	{
        logger.fine( "ENTRY ("+ip+")" );
		if( !instances.containsKey( ip ))
		{
            logger.finer( "Creating new EMU object" );
			instances.put( ip, new EMU( ip ));
		}

		EMU instance = (EMU)instances.get( ip );
        logger.fine( "RETURN ("+instance+")" );
		return instance;
	}

	private EMU( String ip )
	{
		this.ip     = ip;
		emucomm     = new EMUTelnetChannel( ip );
	}

	/**
	 * Connect EMU to receiver with default receiver port 10001.
	 * @return            True if the connection was made, else false.
	 */
	public boolean connect()
	{
		// Delegates to connect(int) with receiver port 10001.
		return connect( 10001 );
	}

	/**
	 * Connect EMU to receiver.
	 * @param port is the TCP port used for the receiver connection.
	 * @return             True if the connection was made, else false.
	 */
	public boolean connect( int port )
	{
	    logger.fine( "ENTRY ("+port+")" );
		// An open channel means an earlier connect got past the socket step, since a connect
		// that fails closes it again.
		if( emucomm.isConnected() )
		{
            logger.fine( "RETURN (true)" );
			return true;
		}

		// get password
		JPasswordField jpf = new JPasswordField( 10 );
		JOptionPane.showMessageDialog( null, jpf, "Enter password", JOptionPane.INFORMATION_MESSAGE );
		// The typed text is passed on regardless of how the dialog was closed.
		emucomm.setPassword( new String( jpf.getPassword()));

		// open the channel using method "openChannel" (which takes a while)
		// in a swing worker thread
		try
		{
			JProgressBar progressBar = new JProgressBar();
			progressBar.setIndeterminate( true );

			JLabel label = new JLabel( "Note: this will take about one minute..." );
			JOptionPane optionPane = new JOptionPane(
											new Object[] {label, progressBar},
											JOptionPane.PLAIN_MESSAGE,
											JOptionPane.DEFAULT_OPTION,
											null,
											new Object[] { "CANCEL" }
										);
			final JDialog progressBarDialog   =
						optionPane.createDialog(
							null,
							"Connecting to "+ip
							);

			// The window close button is disabled, so the dialog ends only through CANCEL or
			// through the worker's dispose.
			progressBarDialog.setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );
			// open emucomm in worker thread
			SwingWorker worker =
					new SwingWorker()
					{
						public Object construct()
						{
							try
							{
								// Waiting until the dialog is showing ensures the dispose in the
								// finally block closes a visible dialog. If it ran before show(),
								// the modal dialog would open afterwards and block until the user
								// pressed CANCEL.
								while( !progressBarDialog.isShowing() )
								{
									Thread.sleep( 100 );
								}
								emucomm.openChannel();
								return null;
							}
							catch( Exception ex )
							{
								// The failure is returned as the worker's value rather than
								// thrown, so the calling thread can inspect it.
								return ex;
							}
							finally
							{
								progressBarDialog.dispose();
							}
						}
					};

			// start worker thread
			worker.start();
			// show option pane
			progressBarDialog.show();
			// if user cancelled, disconnect and return
			if( optionPane.getValue() == "CANCEL" )
			{
				// Only pressing CANCEL stores "CANCEL" as the pane's value. A dialog closed by the
				// worker leaves a different value and continues below.
				disconnect();
				return false;
			}
			// if user didn't cancel, check if worker thread
			// encountered a problem
			if( worker.getValue() instanceof Exception )
			{
				// Rethrowing sends worker failures into the same catch block as socket errors,
				// giving a single false return path.
				throw( Exception )( worker.getValue() );
			}

			if( socket != null )
			{
				// An earlier socket is closed before the new one replaces it.
				socket.close();
			}

			socket = new Socket( ip, port );
			// A read on sockIn that waits more than 500 ms without data throws
			// SocketTimeoutException.
			socket.setSoTimeout( 500 );
			sockOut = socket.getOutputStream();
			sockIn  = socket.getInputStream();
		}
		catch( Exception e )
		{
            // Any failure in the dialog, worker or socket steps ends here and returns false, with
            // the channel closed so that the next connect starts over.
            logger.severe( "EXCEPTION"+e );
			emucomm.closeChannel();
			logger.finer( Util.getStackTrace( e ));
            logger.fine( "RETURN (false)" );
			return false;
		}

        logger.fine( "RETURN (true)" );
		return true;
	}


	public boolean isConnected()
	{
		return emucomm.isConnected();
	}
	
	public void disconnect()
	{
        logger.fine( "ENTRY" );
		// The channel is closed before the socket, and a failure closing the socket is only
		// printed.
		selectedPort    = -1;
		selectedSpeed   = -1;
		emucomm.closeChannel();
		try
		{
			socket.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
        logger.fine( "EXIT" );
	}

	// I/O streams of the receiver socket
	public OutputStream getOutputStream() throws IOException
	{
        // Returns null until connect has opened the socket.
        logger.fine( "" );
		return sockOut;
	}

	public InputStream getInputStream() throws IOException
	{
        logger.fine( "" );
		return sockIn;
	}


	public void selectPort( int port )
	{
        logger.fine( "ENTRY" );
		if( port >= PORTS )
		{
			return;
		}

		// Repeat selections are skipped, so the channel sees only changes of port.
		if( port == selectedPort )
		{
			System.out.println( "     - port already selected." );
            logger.fine( "EXIT" );
			return;
		}

		selectedPort = port;
		emucomm.selectPort( port );
        logger.fine( "EXIT" );
	}

	public void setSerialSpeed( int speed )
	{
        logger.fine( "ENTRY" );
		// As with selectPort, only a changed speed is forwarded to the channel.
		if( speed == selectedSpeed )
		{
            logger.fine( "EXIT - speed == selectedSpeed" );
			return;
		}
		selectedSpeed   = speed;
		emucomm.setSerialSpeed( speed );
        logger.fine( "EXIT" );
	}

	public void setIP( String ip )
	{
		// Disconnects after retargeting the channel, so the next connect works against the new
		// address; with "" the EMU takes one by DHCP, unknown here, so the old one stays.
		emucomm.setIP( ip );
		if( ip.length() != 0 )
			this.ip = ip;
		disconnect();
	}

	public void changePassword( String newPass )
	{
		emucomm.setNewPassword( newPass );
	}
}
