/*
 * Checks each branch of checkURI with one URI each: the file scheme, both local names, an extra
 * listed host, another host, another scheme, and an http URI without a host.
 */
package check;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;

import org.junit.Test;

/**
 * Tests the document base rules.
 */
public class CheckURITest {

	/**
	 * Pages of this machine and listed hosts pass; other hosts, schemes and no host fail.
	 */
	@Test
	public void rules() throws Exception {
		assertTrue(CheckURI.checkURI(new URI("file:/tmp/page.html"), null));
		assertTrue(CheckURI.checkURI(new URI("http://localhost:8000/"), null));
		assertTrue(CheckURI.checkURI(new URI("https://127.0.0.1/page.html"), null));
		assertTrue(CheckURI.checkURI(new URI("http://intranet/"), new String[] { "intranet" }));
		assertFalse(CheckURI.checkURI(new URI("http://example.org/"), null));
		assertFalse(CheckURI.checkURI(new URI("ftp://localhost/"), null));
		// This URI has no authority, so its host is null and no trusted name matches.
		assertFalse(CheckURI.checkURI(new URI("http:/page.html"), null));
	}
}
