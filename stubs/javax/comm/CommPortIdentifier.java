/*
 * Stand-in for the javax.comm port identifier, which no package registry serves. It hands on to
 * jSerialComm: the ports that library finds, plus the paths named in the system property
 * serial.ports (comma-separated), so that a socat pseudo-terminal can stand for a serial port.
 */
package javax.comm;

import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {

	public static final int PORT_SERIAL = 1;

	private String name;

	private CommPortIdentifier(String name) {
		this.name = name;
	}

	public static Enumeration getPortIdentifiers() {
		Vector<CommPortIdentifier> ports = new Vector<CommPortIdentifier>();
		// The named paths come first: the program keeps only the first 16 ports it is given.
		for (String path : System.getProperty("serial.ports", "").split(","))
			if (path.trim().length() > 0)
				ports.add(new CommPortIdentifier(path.trim()));
		for (com.fazecast.jSerialComm.SerialPort port : com.fazecast.jSerialComm.SerialPort.getCommPorts())
			ports.add(new CommPortIdentifier(port.getSystemPortPath()));
		return ports.elements();
	}

	public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
		Enumeration ports = getPortIdentifiers();
		while (ports.hasMoreElements()) {
			CommPortIdentifier port = (CommPortIdentifier) ports.nextElement();
			if (port.getName().equals(name))
				return port;
		}
		throw new NoSuchPortException();
	}

	public String getName() {
		return name;
	}

	public int getPortType() {
		return PORT_SERIAL;
	}

	public SerialPort open(String owner, int ms) throws PortInUseException {
		com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
		// jSerialComm's openPort(int) takes a sleep after each settings change, not a wait for the
		// owner, so ms is not handed on.
		if (!port.openPort())
			throw new PortInUseException();
		return new SerialPort(port);
	}
}
