/*
 * Opens a named support file from the folder holding the jar or class directory this class was
 * loaded from. If no such file exists, it opens a classpath resource with the same name. open
 * wraps doOpen and returns null if either step throws.
 */
package sg.com.pellevio.mrxapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;

public class SupportFile {
	
	public static InputStream open(String fileName) {
		try {
			return (new SupportFile()).doOpen(fileName);
		} catch (UnsupportedEncodingException | FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public InputStream doOpen(String fileName) throws UnsupportedEncodingException, FileNotFoundException {
		String path = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
		
		String os = System.getProperty("os.name");
		if (os.contains("Win")) {
			// This drops the leading slash of a path such as "/C:/app/lib/mrx.jar".
			path = path.substring(1);
		}
		Path filePath = Paths.get(path);
		filePath = filePath.getParent();
		filePath = filePath.resolve(fileName);
		// Percent escapes such as %20 for a space are decoded only after the name is resolved.
		String decodedPath = URLDecoder.decode(filePath.toString(), "UTF-8");
		
		File file = new File(decodedPath);
		InputStream stream = null;
		if(file.exists()) {
			stream = new FileInputStream(file); 
		} else {
			// Only the file name is used here, looked up relative to this class's package; this
			// gives null if no such resource exists.
			stream = getClass().getResourceAsStream(file.getName());
		}
		
		return stream;
	}
}
