/*
 * Stand-in for the javax.comm serial port, handing on to an open jSerialComm port. The receive
 * timeout becomes jSerialComm's semi-blocking read timeout, so a read that times out throws an
 * IOException, as the EMU socket's read does.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

	public static final int PARITY_NONE = com.fazecast.jSerialComm.SerialPort.NO_PARITY;

	private com.fazecast.jSerialComm.SerialPort port;

	SerialPort(com.fazecast.jSerialComm.SerialPort port) {
		this.port = port;
	}

	public InputStream getInputStream() throws IOException {
		return port.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return port.getOutputStream();
	}

	public void enableReceiveTimeout(int ms) throws UnsupportedCommOperationException {
		if (!port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, ms, 0))
			throw new UnsupportedCommOperationException();
	}

	public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity)
			throws UnsupportedCommOperationException {
		if (!port.setComPortParameters(baud, dataBits, stopBits, parity))
			throw new UnsupportedCommOperationException();
	}

	public void close() {
		port.closePort();
	}
}
