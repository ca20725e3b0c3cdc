/*
 * Serves each file by resolving its path against one folder URL and streaming the bytes to the
 * caller.
 */
package util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.eclipse.jetty.util.IO;

/**
 * A context whose folder is a URL.
 */
public class URLContext extends AbstractContext {

	/**
	 * The folder's URL.
	 */
	private final URL folder;

	/**
	 * @param folder
	 *            the folder's URL.
	 */
	public URLContext(URL folder) {
		this.folder = folder;
	}

	/**
	 * Copies the file at the path, relative to the folder, to out.
	 */
	@Override
	public void view(String path, OutputStream out) throws IOException {
		// Resolution follows URL rules: the folder must end in a slash or its last segment is
		// replaced, and a path starting with / leaves the folder's path.
		try (InputStream in = new URL(folder, path).openStream()) {
			IO.copy(in, out);
		}
	}
}
