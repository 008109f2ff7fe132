/*
 * Wraps a text reply as a CommandResponse. fromBytes decodes the remaining bytes as UTF-8 and
 * trims surrounding whitespace. toBytes wraps the string's bytes in the platform's default
 * charset.
 */
package sg.com.pellevio.mrxapi.frames;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class StringResponse
	implements CommandResponse
{
	private static Charset charset = Charset.forName("UTF-8");
	private static CharsetDecoder decoder = charset.newDecoder();

	private String string;
	
	public StringResponse()
	{
		string = new String();
	}
	
	public StringResponse(String s)
	{
		string = s;
	}

	@Override
	public ByteBuffer toBytes()
	{
		ByteBuffer bb = ByteBuffer.wrap(string.getBytes());
		return bb;
	}

	@Override
	public void fromBytes(ByteBuffer data)
	{
		try
		{
			// decode consumes all remaining bytes. If they are not valid UTF-8, the exception is
			// swallowed and the previous string is kept and then trimmed.
			string = decoder.decode(data).toString();
		}
		catch ( CharacterCodingException e )
		{
		}

		// Strip leading and trailing whitespace
		string = string.trim();
	}

	/**
	 * Returns a string
	 */
	@Override
	public String toString()
	{
		return string;
	}

	@Override
	public int length()
	{
		return string.length();
	}

}
