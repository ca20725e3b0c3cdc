/*
 * Decides whether a page may start the local server from the page URI's scheme and host alone;
 * port, path and query play no part.
 */
package check;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks the URL of the page that starts the applet. The applet starts a server that serves files of
 * this machine, so only a page of this machine may start it.
 */
public class CheckURI {

	/**
	 * The rules: a <code>file:</code> URI passes; an <code>http</code> or <code>https</code> URI
	 * passes when its host is <code>localhost</code>, <code>127.0.0.1</code> or one of
	 * <code>hosts</code>; anything else (another host, another scheme, no host) fails.
	 * 
	 * @param uri
	 *            the page's URI.
	 * @param hosts
	 *            further trusted host names, or null for none.
	 * @return true if the page may start the server.
	 */
	public static boolean checkURI(URI uri, String[] hosts) {
		String scheme = uri.getScheme();
		if ("file".equalsIgnoreCase(scheme)) {
			return true;
		}
		// A relative URI has a null scheme, and equalsIgnoreCase gives false for null, so it fails
		// here.
		if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
			return false;
		}
		List<String> trusted = new ArrayList<String>(Arrays.asList("localhost", "127.0.0.1"));
		if (hosts != null) {
			trusted.addAll(Arrays.asList(hosts));
		}
		// The match is exact and case-sensitive, so LOCALHOST fails. A URI without an authority,
		// such as http:/page.html, has a null host, which matches nothing unless hosts itself
		// holds null.
		return trusted.contains(uri.getHost());
	}
}
