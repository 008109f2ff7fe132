/*
 * Static helpers: a pause in seconds over Sleep, a listing of one package's resource files that
 * works whether classes run from a directory or from a jar, and a bit count.
 */
package sg.com.pellevio.common;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class Utils {

	public static void pause(double seconds) {
		// Truncates to whole milliseconds: 0.0015 s sleeps 1 ms.
		Sleep.sleep((int) (seconds * 1000));
	}

	/**
	 * The resources in the package's classpath folder, from a classes directory or a jar. Jar
	 * entries come back as Files holding just their names; never null.
	 */
	public static ArrayList<File> getFilesForPackage(Package pkg) {
		ArrayList<File> files = new ArrayList<File>();
		String path = pkg.getName().replace('.', '/');
		try {
			// The location is where Utils itself was loaded from, so the package must sit in the
			// same classes folder or jar.
			File location = new File(Utils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			if (location.isDirectory()) {
				File[] list = new File(location, path).listFiles(File::isFile);
				if (list != null) {
					for (File f : list) files.add(f);
				}
			} else {
				try (JarFile jar = new JarFile(location)) {
					Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements()) {
						String name = entries.nextElement().getName();
						// Keeps direct children only: the name starts with "path/", has no later
						// slash and is longer than the folder entry itself; for a/b, "a/b/x.csv"
						// is kept while "a/b/c/y" and "a/b/" are not.
						if (name.startsWith(path + "/") && name.indexOf('/', path.length() + 1) < 0
								&& name.length() > path.length() + 1) {
							files.add(new File(name.substring(path.length() + 1)));
						}
					}
				}
			}
		} catch (URISyntaxException | IOException e) {
		}
		// A failure to locate or read the source returns the files found so far, possibly none.
		return files;
	}

	public static int numBitsSet(int value) {
		return Integer.bitCount(value);
	}
}
