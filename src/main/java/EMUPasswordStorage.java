/*
 * Keeps per-host passwords in a properties file named "storage" in the working directory, loaded
 * when the single shared instance is first created. Each password is AES-encrypted with a key
 * parsed from the host key's colon-separated hex fields and filed under the Base64 SHA-1 digest of
 * the host key string. addPassword and getPassword work only on the in-memory copy, so store must
 * be called to write changes to disk; errors are printed and swallowed.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.iharder.Base64;

/**
 * Handles storage for EMU admin passwords.
 * Singleton!
 */
public class EMUPasswordStorage {
    
    /**
     * Created lazily by the first getInstance call and returned by every later call.
     */
    private static EMUPasswordStorage instance = null;
    
    /**
     * Maps the Base64 SHA-1 digest of a host key to the Base64 ciphertext of its password.
     */
    private Properties storage;
    
    private MessageDigest sha;
    /**
     * One Cipher object is shared; each add or get call re-initialises it with that host's key
     * before use.
     */
    private Cipher aes;
    
    public static EMUPasswordStorage getInstance() {
        if (instance == null)
            instance = new EMUPasswordStorage();
        return instance;
    }
    
    private EMUPasswordStorage() {
        storage = new Properties();
        
        try {
            // A missing or unreadable file is printed and skipped, which leaves the storage empty.
            FileInputStream in = new FileInputStream("storage");
            storage.load(in);
            in.close();
        } catch(Exception e) { e.printStackTrace(); }
        
        try {
            sha = MessageDigest.getInstance("SHA-1");
            aes = Cipher.getInstance("AES");
        } catch (Exception e) { e.printStackTrace(); }
    }
    
    public void store() {
        try { 
            FileOutputStream out = new FileOutputStream("storage");
            storage.store(out, "A2BController Storage");
            out.close();
        } catch(Exception e) { e.printStackTrace(); }
    }
    
    /**
     * Each colon-separated field is parsed as hex and cut to its low 8 bits, so "0a:1f" gives the
     * bytes 0x0a and 0x1f. The field count sets the key length, so AES init succeeds only with 16,
     * 24 or 32 fields.
     */
    private SecretKeySpec aesKey(final String hostKey) {
        final String[] s = hostKey.split("\\:");
        final byte[] kb = new byte[s.length];
        for (int i = 0; i < s.length; i++) {
            final int b = Integer.parseInt(s[i], 16);
            kb[i] = (byte)b;
        }

        final SecretKeySpec skeySpec = new SecretKeySpec(kb, "AES");
        return skeySpec;
    }
    
    public void addPassword(final String hostKey, final String password) {
        try { 
            aes.init(Cipher.ENCRYPT_MODE, aesKey(hostKey));
            // Replaces any earlier entry for the same host key, since the property name depends
            // only on the host key.
            storage.put(Base64.encodeBytes(sha.digest(hostKey.getBytes() )), Base64.encodeBytes(aes.doFinal(password.getBytes())));
        } catch (Exception e) { e.printStackTrace(); }
    }
    
    public String getPassword(final String hostKey) {
        // A host with no stored entry yields the empty string.
        String pw = storage.getProperty(Base64.encodeBytes(sha.digest(hostKey.getBytes() )), "");
        if (pw != "")
            try { 
                aes.init(Cipher.DECRYPT_MODE, aesKey(hostKey));
                pw = new String(aes.doFinal(Base64.decode(pw)));
            } catch (Exception e) { e.printStackTrace(); }
        return pw;
    }
};
