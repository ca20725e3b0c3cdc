package util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A folder whose files servlets.View serves.
 */
public interface IContext {

	/**
	 * Writes the content of a file to out.
	 * 
	 * @param path
	 *            the file's path, relative to the context's folder.
	 * @param out
	 * @throws IOException
	 */
	void view(String path, OutputStream out) throws IOException;
}
