/*
 * Reads license records from the support file Licenses.txt and forwards those issued for the
 * connected receiver. Each line is Base64 text that decodes to a little-endian record: a
 * zero-terminated serial number read in 4-byte words, then a 32-bit license value. When the serial
 * matches the receiver's, the whole decoded record is sent as command 90. send runs doSend, prints
 * the stack trace of any I/O failure, and returns needReboot.
 */
package sg.com.pellevio.mrxapi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Base64;
import java.util.logging.Logger;

public class LicenseFile {

	private final MrxReceiver _dev;

	BufferedReader _source;
	private static Charset charset = Charset.forName("UTF-8");
	private static CharsetDecoder charsetDecoder = charset.newDecoder();

	private static Logger logger = Logger.getLogger("sg.venture.com.mrxapi.LicenseFile");

	public LicenseFile(MrxReceiver dev) {
		_dev = dev;
	}

	public boolean send() {
		try {
			doSend();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return needReboot();
	}

	@SuppressWarnings("resource")
	public void doSend() throws IOException {

		Base64.Decoder decoder = Base64.getDecoder();
		ByteBuffer buf = ByteBuffer.allocate(1024);
		buf.order(ByteOrder.LITTLE_ENDIAN);

		String snReceiver = _dev.command.getSerialNumber();

		// With no file, a warning is logged and the loop exits at once, sending nothing.
		_source = openFile();
		if (_source != null) {

			logger.info("License file found");
		} else {

			logger.warning("License file not found");
		}

		for (;;) {

			if (_source == null)
				break;

			String line = _source.readLine();
			if (line == null)
				break;

			buf.clear();
			buf.put(decoder.decode(line));
			buf.flip();
			// The mark at the record start lets the reset below rewind, so command 90 gets the
			// whole record, serial included.
			buf.mark();
			
			String snLicense = getSn(buf);

			int license = buf.getInt();

			buf.reset();

			if (!snReceiver.equals(snLicense))
				continue;
			
			logger.info(String.format("Sending license %08x to receiver", license));
			
			_dev._receiver.sendCommand(90, buf);
		}
	}

	private BufferedReader openFile() {
		
		InputStream stream = SupportFile.open("Licenses.txt");
		if (stream==null)
			return null;
		
		return new BufferedReader(new InputStreamReader(stream));
	}

	private boolean needReboot() {
		return false;
	}

	/**
	 * Example: "ABCDEF" stored as ABCD EF00: the word ABCD has a non-zero top byte, EF00 has a
	 * zero one and ends the copy. The scan from index 4 stops after the zero at 6, so the limit
	 * becomes 6 and "ABCDEF" is decoded.
	 */
	private String getSn(ByteBuffer buf) throws CharacterCodingException {

		ByteBuffer strBuf = ByteBuffer.allocate(1024);
		strBuf.order(ByteOrder.LITTLE_ENDIAN);

		for (;;) {

			if (buf.remaining() < 4)
				break;

			int word = buf.getInt();

			strBuf.putInt(word);

			// The serial number ends with the word whose top byte is zero
			if ((word & ~0xffffff) == 0)
				break;
		}

		strBuf.flip();

		strBuf.position(strBuf.limit() - 4);

		while (strBuf.get() != 0)
			continue;

		strBuf.limit(strBuf.position() - 1);
		strBuf.position(0);
		CharBuffer charBuf = charsetDecoder.decode(strBuf);
		return charBuf.toString();
	}
}
