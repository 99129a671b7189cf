/*
 * Stores a single host value in a text file named settings under user.dir, joined to it with a
 * backslash. getHOST returns the text after a HOST line. setHOST rewrites that line in place, or
 * replaces the file with a header and a HOST line, and gives up silently on size limits or I/O
 * errors.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class Settings {
		
	private FileInputStream fis;
	private FileOutputStream fos;
	/**
	 * Larger files are refused because both methods read into 1000-byte buffers.
	 */
	private final int MAX_FILE_SIZE = 1000;
	
	public String getHOST() {
		
		byte[]data = new byte[MAX_FILE_SIZE];
		String hostSetting = null;
		
		try{
			File file = new File(System.getProperty("user.dir") + "\\settings");
			if(file.length() > MAX_FILE_SIZE) return "";
			fis = new FileInputStream(file);
		} catch(FileNotFoundException fnfe) {
			return "";
		}
		try{
			fis.read(data);
			fis.close();
			String settings = new String(data, "us-ascii");
			// A newline must precede HOST, so it can never be the first line. For "hdr\nHOST:
			// box\n", start is 3 and the value runs from 10 to the newline at 13, giving box.
			int start = settings.indexOf("\nHOST: ");
			if (start < 0)
				return "";
			int stop = settings.indexOf("\n",start + 1);  
			hostSetting = settings.substring(start + 7, stop);
		} catch (Exception ioe) {
			hostSetting = "";
		}		
		
		return hostSetting;
	}
	
	public void setHOST(String newHost) {
	
		byte[]data = new byte[MAX_FILE_SIZE];
		
		try {
			if(newHost.length() > 100) {  // reject overly long host names
				return;
			}
		} catch (NullPointerException npe) {	
			return;
		}
		
		// The comparison ignores case, so changing only the case of the host writes nothing.
		if(newHost.equalsIgnoreCase(this.getHOST()))
			return;
		
		int fileSize = 0;
		try{
			File file = new File(System.getProperty("user.dir") + "\\settings");			
			if(!file.exists())
				file.createNewFile();
			fileSize = (int)(file.length());
			
			if(fileSize > MAX_FILE_SIZE  - newHost.length()) {  // crude check for sensible size
				return;
			}
			
			fis = new FileInputStream(file);
			fis.read(data);
			fis.close();
			
			// The old contents are read and closed before this stream opens, because opening it
			// truncates the file.
			fos = new FileOutputStream(file);
		} catch(Exception e) {
			return;
		}
		
	String newSettings = null;
	try{		
		String settings = new String(data, 0, fileSize, "us-ascii");	
		// If HOST is absent, start is -1 and substring throws, so the fresh file below is written
		// instead.
		int start = settings.indexOf("HOST: ");
		int stop = settings.indexOf("\n",start + 1);  
		newSettings = settings.substring(0, start).concat("HOST: " + newHost).concat(settings.substring(stop));
		
		} catch (Exception e) {
			// no usable HOST line found: write a fresh settings file
			newSettings = "A2B E-series Controller Software config file\nHOST: ".concat(newHost).concat("\n");
		}
		try {
			fos.write(newSettings.getBytes("us-ascii"));
			fos.close();
			return;
			} catch (Exception ioe) {
				return;
		}
	}
}
