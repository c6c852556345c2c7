package any.common;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Reads in the platform's default charset and puts the given character in place of each byte
 * sequence it cannot decode, so that a file with a stray byte still reads whole.
 */
public class InputFixableStreamReader extends InputStreamReader {
	public InputFixableStreamReader(InputStream in, char replacement){
		super(in,Charset.defaultCharset().newDecoder()
			.onMalformedInput(CodingErrorAction.REPLACE)
			.onUnmappableCharacter(CodingErrorAction.REPLACE)
			.replaceWith(String.valueOf(replacement)));
	}
}
