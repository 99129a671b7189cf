/*
 * File chooser filter that shows directories and the files with one extension, in any case.
 */
import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ExampleFileFilter extends FileFilter {

	private String extension;
	private String description;

	public ExampleFileFilter(String extension, String description) {
		this.extension = extension.toLowerCase();
		this.description = description + " (*." + this.extension + ")";
	}

	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith("." + extension);
	}

	public String getDescription() {
		return description;
	}
}
