/*
 * Device stand-in: answers for the units this program controls and for the EMU, the Ethernet
 * serial server, since those are devices and not software. It is not a model of any unit: each
 * unit is a data file of hex entries (see README), answered by the rules below, and every line
 * and frame it receives or sends is printed in hex.
 *
 *   --emu [--password PW] UNIT...   EMU on 127.0.0.1: control lines on TCP 23, data on TCP 10001,
 *                                   the units in slots 1.. ("-" leaves a slot empty)
 *   --serial PATH UNIT              one unit on PATH, one end of a socat pseudo-terminal pair
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Turns each unit's hex data file into reply entries keyed by group and command (or into a
 * register map, for a unit whose file has reg lines), and feeds incoming bytes through receive,
 * which keeps an incomplete tail in pending across calls. A long frame starting with 1B is checked
 * by length and CRC and answered from the entry whose key equals its payload; failing that, the
 * longest key that is a prefix of the payload turns it into a write that stores the rest as the
 * new value and echoes the payload, followed by any then frames. A short frame with a zero XOR
 * reads or writes one register. The EMU's control thread sets the shared selected slot, which the
 * data thread then reads through pump to pick the unit to answer.
 */
public class DeviceStandIn {

	/** Every line and frame, in order, as printed. */
	public static final List<String> log = java.util.Collections.synchronizedList(new ArrayList<String>());

	static void log(String line) {
		log.add(line);
		System.out.println(line);
	}

	static byte[] parseHex(String text) {
		String[] parts = text.trim().split("\\s+");
		if (parts.length == 1 && parts[0].isEmpty())
			return new byte[0];
		byte[] data = new byte[parts.length];
		for (int i = 0; i < parts.length; i++)
			data[i] = (byte) Integer.parseInt(parts[i], 16);
		return data;
	}

	/** CRC-32/MPEG-2: polynomial 04C11DB7, initial value FFFFFFFF, no reflection, no final xor. */
	static int crc32mpeg2(byte[] data, int length) {
		int crc = 0xFFFFFFFF;
		for (int i = 0; i < length; i++) {
			crc ^= (data[i] & 0xFF) << 24;
			for (int bit = 0; bit < 8; bit++)
				crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		return crc;
	}

	static class Entry {
		byte[] key;
		byte[] value;
		/** Follow-up frames: group, command, payload. */
		List<byte[]> then = new ArrayList<byte[]>();
	}

	/** One unit: its entries by group and command, or its registers for a short-frame unit. */
	public static class Unit {
		public final String name;
		final Map<Integer, List<Entry>> entries = new HashMap<Integer, List<Entry>>();
		final Map<Integer, Integer> registers = new TreeMap<Integer, Integer>();
		private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

		public Unit(String file) throws IOException {
			name = new java.io.File(file).getName();
			BufferedReader in = new BufferedReader(new FileReader(file));
			Entry last = null;
			for (String line; (line = in.readLine()) != null;) {
				line = line.replaceAll("#.*", "").trim();
				if (line.isEmpty())
					continue;
				String[] sides = line.split("=", -1);
				String left = sides[0].trim();
				byte[] value = parseHex(sides[1]);
				if (left.startsWith("reg ")) {
					registers.put(Integer.parseInt(left.substring(4).trim(), 16), value[0] & 0xFF);
				} else if (left.startsWith("then ")) {
					byte[] head = parseHex(left.substring(5));
					byte[] frame = Arrays.copyOf(head, 2 + value.length);
					System.arraycopy(value, 0, frame, 2, value.length);
					last.then.add(frame);
				} else {
					int bracket = left.indexOf('[');
					byte[] head = parseHex(bracket < 0 ? left : left.substring(0, bracket));
					last = new Entry();
					last.key = bracket < 0 ? new byte[0] : parseHex(left.substring(bracket + 1, left.indexOf(']')));
					last.value = value;
					entries.computeIfAbsent(((head[0] & 0xFF) << 8) | (head[1] & 0xFF), k -> new ArrayList<Entry>()).add(last);
				}
			}
			in.close();
		}

		/** The value now held for a group, command and key; null if there is no such entry. */
		public synchronized byte[] value(int group, int command, byte... key) {
			for (Entry e : entries.getOrDefault((group << 8) | command, new ArrayList<Entry>()))
				if (Arrays.equals(e.key, key))
					return e.value;
			return null;
		}

		public synchronized int register(int address) {
			return registers.get(address);
		}

		/** Takes received bytes and returns the bytes to send back. */
		public synchronized byte[] receive(byte[] data, int length, String where) {
			pending.write(data, 0, length);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = pending.toByteArray();
			int pos = 0;
			while (pos < buf.length) {
				int used = registers.isEmpty() ? longFrame(buf, pos, out, where) : shortFrame(buf, pos, out, where);
				if (used == 0)
					break;
				pos += used;
			}
			pending.reset();
			pending.write(buf, pos, buf.length - pos);
			return out.toByteArray();
		}

		/** Bytes used from pos: 0 to wait for more, 1 to skip a byte that starts no frame. */
		private int longFrame(byte[] buf, int pos, ByteArrayOutputStream out, String where) {
			if (buf[pos] != 0x1B)
				return 1;
			if (buf.length - pos < 4)
				return 0;
			int size = Util.decode(buf, pos + 1, 3) + 4;
			if (size < 12 || size > 70000)
				return 1;
			if (buf.length - pos < size)
				return 0;
			byte[] frame = Arrays.copyOfRange(buf, pos, pos + size);
			log(where + " " + name + " <- " + Util.toHexString(frame));
			if (crc32mpeg2(frame, size - 4) != Util.decode(frame, size - 4, 4)) {
				log(where + " " + name + " bad CRC, no reply");
				return size;
			}
			byte[] payload = Arrays.copyOfRange(frame, 8, size - 4);
			List<Entry> list = entries.get(Util.decode(frame, 6, 2));
			Entry match = null;
			boolean write = false;
			for (Entry e : list == null ? new ArrayList<Entry>() : list) {
				if (Arrays.equals(e.key, payload)) {
					match = e;
					write = false;
					break;
				}
				if (payload.length > e.key.length && Arrays.equals(e.key, Arrays.copyOf(payload, e.key.length))
						&& (match == null || e.key.length > match.key.length)) {
					match = e;
					write = true;
				}
			}
			if (match == null) {
				log(where + " " + name + " no entry, no reply");
				return size;
			}
			if (write)
				match.value = Arrays.copyOfRange(payload, match.key.length, payload.length);
			send(out, frame[5], frame[6], frame[7], write ? payload : match.value, where);
			for (byte[] then : match.then)
				send(out, frame[5], then[0], then[1], Arrays.copyOfRange(then, 2, then.length), where);
			return size;
		}

		private void send(ByteArrayOutputStream out, byte source, byte group, byte command, byte[] payload, String where) {
			byte[] frame = new byte[12 + payload.length];
			frame[0] = 0x1B;
			Util.encode(payload.length + 8, frame, 1, 3);
			frame[4] = source;
			frame[5] = 0x01;
			frame[6] = group;
			frame[7] = command;
			System.arraycopy(payload, 0, frame, 8, payload.length);
			Util.encode(crc32mpeg2(frame, frame.length - 4), frame, frame.length - 4, 4);
			log(where + " " + name + " -> " + Util.toHexString(frame));
			out.write(frame, 0, frame.length);
		}

		/** Short frames: 02 22 OP A1 A0 DD 00 00 03 XOR. */
		private int shortFrame(byte[] buf, int pos, ByteArrayOutputStream out, String where) {
			if (buf[pos] != 0x02)
				return 1;
			if (buf.length - pos < 10)
				return 0;
			byte xor = 0;
			for (int i = 0; i < 10; i++)
				xor ^= buf[pos + i];
			if (buf[pos + 1] != 0x22 || buf[pos + 8] != 0x03 || xor != 0)
				return 1;
			log(where + " " + name + " <- " + Util.toHexString(Arrays.copyOfRange(buf, pos, pos + 10)));
			int address = buf[pos + 4] & 0xFF;
			byte[] reply;
			switch (buf[pos + 2]) {
			case 'x':
				reply = new byte[] { 'A', (byte) (int) registers.getOrDefault(address, 0) };
				break;
			case 'w':
				registers.put(address, buf[pos + 5] & 0xFF);
				reply = new byte[] { 'A', buf[pos + 5] };
				break;
			case 'r':
				reply = new byte[] { 'A' };
				break;
			default:
				return 10;
			}
			if (reply.length == 2)
				reply = new byte[] { 'A', reply[1], (byte) ('A' ^ reply[1]) };
			log(where + " " + name + " -> " + Util.toHexString(reply));
			out.write(reply, 0, reply.length);
			return 10;
		}
	}

	/** Hands what comes from in to the unit that units gives now, and its replies to out. */
	static void pump(InputStream in, OutputStream out, java.util.function.Supplier<Unit> units, String where) {
		byte[] buf = new byte[4096];
		try {
			for (int n; (n = in.read(buf)) != -1;) {
				Unit unit = units.get();
				if (unit == null) {
					log(where + " no unit selected <- " + Util.toHexString(Arrays.copyOf(buf, n)));
					continue;
				}
				byte[] reply = unit.receive(buf, n, where);
				out.write(reply);
				out.flush();
			}
		} catch (IOException e) {
			log(where + " closed: " + e.getMessage());
		}
	}

	// The EMU
	public static final Unit[] slots = new Unit[20];
	public static volatile int selected = -1;
	public static volatile String password = "admin";
	public static volatile int speed = 115200;
	public static volatile String ipAddress = "";
	public static volatile boolean dhcp = true;

	/** One control connection: a batch starts with the password line and ends with "exit". */
	static void control(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
		boolean awaitingPassword = true, refused = false;
		for (String line; (line = in.readLine()) != null;) {
			String state = refused ? "ignored" : "ok";
			if (awaitingPassword && !line.equals("exit")) {
				awaitingPassword = false;
				refused = !line.equals(password);
				state = refused ? "wrong password" : "password";
			} else if (line.equals("exit")) {
				awaitingPassword = true;
				refused = false;
			} else if (!refused) {
				if (line.startsWith("set select ")) {
					int n = Integer.parseInt(line.substring(11).trim());
					selected = n % 2 == 0 ? n / 2 : 10 + (n - 1) / 2;
				} else if (line.startsWith("speed "))
					speed = Integer.parseInt(line.substring(6).trim());
				else if (line.startsWith("password  "))
					password = line.substring(10);
				else if (line.startsWith("ip address "))
					ipAddress = line.substring(11).trim();
				else if (line.equals("no ip address"))
					ipAddress = "";
				else if (line.equals("dhcp") || line.equals("no dhcp"))
					dhcp = line.equals("dhcp");
			}
			byte[] bytes = line.getBytes("ISO-8859-1");
			log("EMU control <- " + Util.toHexString(bytes) + "  \"" + (state.contains("password") ? "***" : line) + "\" " + state);
		}
	}

	static void serve(int port, java.util.function.Consumer<Socket> handler) throws IOException {
		ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					new Thread(() -> handler.accept(socket)).start();
				}
			} catch (IOException e) {
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	public static void startEmu(String[] unitFiles) throws IOException {
		for (int i = 0; i < unitFiles.length && i < slots.length; i++)
			slots[i] = unitFiles[i].equals("-") ? null : new Unit(unitFiles[i]);
		serve(23, socket -> {
			try {
				control(socket);
			} catch (IOException e) {
			}
		});
		serve(10001, socket -> {
			try {
				pump(socket.getInputStream(), socket.getOutputStream(), () -> selected < 0 ? null : slots[selected], "EMU data");
			} catch (IOException e) {
			}
		});
		log("EMU on 127.0.0.1 ports 23 and 10001, " + unitFiles.length + " slot(s)");
	}

	public static Unit startSerial(String path, String unitFile) throws IOException {
		Unit unit = new Unit(unitFile);
		InputStream in = new FileInputStream(path);
		OutputStream out = new FileOutputStream(path);
		Thread thread = new Thread(() -> pump(in, out, () -> unit, "serial " + path));
		thread.setDaemon(true);
		thread.start();
		log("serial " + path + ": " + unit.name);
		return unit;
	}

	public static void main(String[] args) throws Exception {
		List<String> emuUnits = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--serial")) {
				startSerial(args[i + 1], args[i + 2]);
				i += 2;
			} else if (args[i].equals("--emu"))
				emuUnits = new ArrayList<String>();
			else if (args[i].equals("--password"))
				password = args[++i];
			else if (emuUnits != null)
				emuUnits.add(args[i]);
		}
		if (emuUnits != null)
			startEmu(emuUnits.toArray(new String[0]));
		Thread.currentThread().join();
	}
}
