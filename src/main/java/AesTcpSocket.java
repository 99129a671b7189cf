/*
 * Wraps a TCP socket so both of its streams pass each byte through an AES keystream in
 * cipher-feedback style: AES/ECB encrypts a 16-byte register, the result is XORed with the data,
 * and each ciphertext byte is fed back into the register. Both streams start from the same locally
 * generated IV.
 */
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Socket whose streams are encrypted byte by byte in a CFB-like mode built on
 * AES/ECB. The random IV is written to the peer before any payload.
 */
public class AesTcpSocket extends Socket {
  private MyCipherInputStream is;
  
  private MyCipherOutputStream os;
  
  /**
   * Used by the input stream only; the output stream gets its own instance built in the
   * constructor.
   */
  private Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
  
  public AesTcpSocket(String ip, int port, byte[] key) throws UnknownHostException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
    super(ip, port);
    SecretKeySpec sks = new SecretKeySpec(key, "AES");
    this.cipher.init(Cipher.ENCRYPT_MODE, sks);
    byte[] iv = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
    // Each stream has a Cipher of its own, as one may be read while the other is written.
    Cipher outCipher = Cipher.getInstance("AES/ECB/NoPadding");
    outCipher.init(Cipher.ENCRYPT_MODE, sks);
    this.is = new MyCipherInputStream(super.getInputStream(), this.cipher, iv);
    this.os = new MyCipherOutputStream(super.getOutputStream(), outCipher, iv);
  }
  
  public InputStream getInputStream() {
    return this.is;
  }
  
  public OutputStream getOutputStream() {
    return this.os;
  }
  
  private class MyCipherInputStream extends FilterInputStream {
    private Cipher cipher;
    
    /**
     * Bytes still unused in the current keystream block; 0 forces a fresh block on the next byte,
     * so the very first byte always triggers one.
     */
    private int pos = 0;
    
    private byte[] curIV;
    
    public MyCipherInputStream(InputStream is, Cipher cipher, byte[] iv) {
      super(is);
      this.cipher = cipher;
      this.curIV = iv;
    }
    
    private byte decrypt(byte b) {
      // A new keystream block is produced every 16 bytes
      if (this.pos == 0) {
        try {
          this.curIV = this.cipher.doFinal(this.curIV);
        } catch (Exception e) {
          e.printStackTrace();
        } 
        this.pos = 16;
      } 
      // Index 16 - pos runs 0 to 15: pos 16 gives index 0, pos 1 gives index 15, after which pos 0
      // starts the next block.
      byte b2 = (byte)(this.curIV[16 - this.pos] ^ b);
      // Feed the ciphertext byte back into the register
      this.curIV[16 - this.pos--] = b;
      return b2;
    }
    
    public int read(byte[] b, int off, int len) throws IOException {
      // A result of -1 or 0 skips the loop and is returned unchanged, so end of stream passes
      // straight through.
      int l = this.in.read(b, off, len);
      for (int i = 0; i < l; i++)
        b[off + i] = decrypt(b[off + i]); 
      return l;
    }
    
    public int read() throws IOException {
      int i = this.in.read();
      if (i == -1)
        return -1; 
      byte b = decrypt((byte)(i & 0xFF));
      // Masking keeps the result in 0 to 255, so a decrypted byte of 0xFF is not mistaken for end
      // of stream.
      return b & 0xFF;
    }
  }
  
  private class MyCipherOutputStream extends FilterOutputStream {
    private Cipher cipher;
    
    private int pos = 0;
    
    private byte[] curIV;
    
    public MyCipherOutputStream(OutputStream os, Cipher cipher, byte[] iv) {
      super(os);
      this.cipher = cipher;
      this.curIV = iv;
      try {
        // Written to the underlying stream directly, not through encrypt, so the register and pos
        // are untouched.
        this.out.write(this.curIV);
      } catch (Exception e) {}
    }
    
    private byte encrypt(byte b) {
      // A new keystream block is produced every 16 bytes
      if (this.pos == 0) {
        try {
          this.curIV = this.cipher.doFinal(this.curIV);
        } catch (Exception e) {
          e.printStackTrace();
        } 
        this.pos = 16;
      } 
      // The compound XOR both stores the ciphertext byte in the register as feedback and returns
      // it.
      return this.curIV[16 - this.pos--] ^= b;
    }
    
    public void write(int b) throws IOException {
      this.out.write(encrypt((byte)b));
    }
    
    public void write(byte[] b, int off, int len) throws IOException {
      // Encrypting into a copy leaves the caller's array untouched and sends the whole range in
      // one write.
      byte[] tmp = new byte[len];
      for (int i = 0; i < len; i++)
        tmp[i] = encrypt(b[off + i]); 
      this.out.write(tmp);
    }
  }
}
