/*
 * Runs the reg command-line tool and scrapes its text output to read Windows registry subkeys or
 * one value's data, returning an empty string on other systems or on failure.
 */
package sg.com.pellevio.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WindowsRegistry {

	/**
	 * Reads the registry through "reg query". For an empty key, the subkey paths separated by
	 * CRLF; for a named value, just its data. "" where that fails or off Windows.
	 */
	public static String readRegistry(String location, String key) {
		if (!System.getProperty("os.name").contains("Win")) return "";
		try {
			ProcessBuilder pb = key.isEmpty() ? new ProcessBuilder("reg", "query", location)
					: new ProcessBuilder("reg", "query", location, "/v", key);
			// Error text is merged into the output; it has no HKEY_ line or value line, so it
			// yields "".
			Process p = pb.redirectErrorStream(true).start();
			InputStream in = p.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// All output is drained before waitFor, so the child never stalls on a full pipe.
			in.transferTo(out);
			p.waitFor();
			String output = out.toString();
			StringBuilder result = new StringBuilder();
			boolean self = true;		// the first key line names the location itself
			for (String line : output.split("\r?\n")) {
				if (key.isEmpty()) {
					if (line.startsWith("HKEY_")) {
						if (!self) result.append(line).append("\r\n");
						self = false;
					}
				} else if (line.trim().startsWith(key)) {
					// At most three parts (name, type, data) keep data with spaces whole: "  Name
					// REG_SZ  two words" gives "two words"; the first line starting with key wins.
					String[] parts = line.trim().split("\\s+", 3);
					if (parts.length == 3) return parts[2];
				}
			}
			return result.toString();
		} catch (IOException | InterruptedException e) {
			return "";
		}
	}
}
