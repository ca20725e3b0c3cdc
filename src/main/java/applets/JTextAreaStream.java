/*
 * Tees printed output: each write goes first to the wrapped stream and then, as text, to the end
 * of the text area, so both show the same output.
 */
package applets;

import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JTextArea;

/**
 * A print stream that passes everything on to the stream it wraps and appends the same text to a
 * text area.
 */
public class JTextAreaStream extends PrintStream {

	/**
	 * The area that shows the text.
	 */
	private final JTextArea area;

	/**
	 * @param area
	 *            the area that shows the text.
	 * @param out
	 *            the stream that gets everything too.
	 */
	public JTextAreaStream(JTextArea area, OutputStream out) {
		// true turns on auto-flush, so println and byte-array writes reach the wrapped stream at
		// once.
		super(out, true);
		this.area = area;
	}

	/**
	 * Writes the bytes on and appends them to the area.
	 */
	@Override
	public void write(byte[] buf, int off, int len) {
		super.write(buf, off, len);
		// The bytes are decoded with the platform's default charset.
		area.append(new String(buf, off, len));
	}

	/**
	 * Writes the byte on and appends it to the area.
	 */
	@Override
	public void write(int b) {
		super.write(b);
		// The cast maps each byte value 0 to 255 to one char, so a multi-byte character written
		// byte by byte shows as several characters in the area.
		area.append(String.valueOf((char) b));
	}
}
