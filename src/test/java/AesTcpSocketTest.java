/*
 * Checks AesTcpSocket's byte streams against a peer on a loopback server socket. The peer first
 * reads the 16-byte IV the socket sends, then sets up one decrypting and one encrypting cipher
 * with the same key and IV. It decrypts what the socket writes and compares it with the request.
 * It then encrypts a reply that the socket must read back as plain text.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** AesTcpSocket's streams against a peer that uses the JDK's AES/CFB/NoPadding. */
public class AesTcpSocketTest {

	@Test
	public void streamsAreAesCfbWithTheIvSentFirst() throws Exception {
		// Sixteen ASCII bytes give an AES-128 key.
		byte[] key = "0123456789abcdef".getBytes("us-ascii");
		byte[] request = "a request longer than one sixteen-byte block".getBytes("us-ascii");
		byte[] reply = "the peer's reply, also longer than a block".getBytes("us-ascii");
		// Port 0 lets the system choose a free port, and the backlog of 1 is enough for the single
		// connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			AesTcpSocket socket = new AesTcpSocket("127.0.0.1", server.getLocalPort(), key);
			try (Socket peer = server.accept()) {
				DataInputStream in = new DataInputStream(peer.getInputStream());
				byte[] iv = new byte[16];
				in.readFully(iv);
				Cipher decrypt = Cipher.getInstance("AES/CFB/NoPadding");
				decrypt.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
				// Each direction gets its own cipher, and both start from the IV the socket sent,
				// so the two keystreams stay independent.
				Cipher encrypt = Cipher.getInstance("AES/CFB/NoPadding");
				encrypt.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));

				OutputStream out = socket.getOutputStream();
				// Writing five bytes as an array and the rest one at a time checks that the
				// encryption carries on across separate write calls.
				out.write(request, 0, 5);
				for (int i = 5; i < request.length; i++)
					out.write(request[i]);
				out.flush();
				byte[] received = new byte[request.length];
				in.readFully(received);
				// CFB without padding keeps the length, so reading exactly request.length bytes
				// collects the whole message.
				assertArrayEquals(request, decrypt.doFinal(received));

				peer.getOutputStream().write(encrypt.doFinal(reply));
				InputStream socketIn = socket.getInputStream();
				byte[] got = new byte[reply.length];
				int n = 0;
				// One byte comes through read() and the rest through array reads, which may return
				// fewer bytes than asked, so the loop adds up the counts.
				got[n++] = (byte) socketIn.read();
				while (n < got.length)
					n += socketIn.read(got, n, got.length - n);
				assertArrayEquals(reply, got);
			}
			socket.close();
		}
	}
}
