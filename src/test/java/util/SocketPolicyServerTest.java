/*
 * Starts the applet's policy server and waits for it to answer, then destroys the applet and
 * starts Main.main with its own policy server. Finally it checks that the port named in the policy
 * is where HTTP really answers. policyPort retries a refused connection every 100 ms for up to 51
 * tries, since the server binds in its own thread after open or main has returned.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import applets.Main;
import browser.Browser;

/**
 * Tests the socket policy server as the applet and Main.main start it.
 */
public class SocketPolicyServerTest {

	/**
	 * destroy ends the applet's policy server, so Main.main's takes port 843; the policy names the
	 * port where the server answers HTTP.
	 */
	@Test
	public void policyNamesServerPort() throws Exception {
		Main applet = Browser.open(new String[] { new File("example").toURI().toString(), "wappen.dir=." });
		policyPort();
		applet.destroy();
		// With port 0 the HTTP port is known only from the policy, so the request below proves
		// that the policy names it.
		Main.main(new String[] { new File("example").toURI().toString(), "-", "0", "yes" });
		URL url = new URL("http://127.0.0.1:" + policyPort() + "/WappenLite/hello.txt");
		assertEquals(200, ((HttpURLConnection) url.openConnection()).getResponseCode());
	}

	/**
	 * Asks port 843 for the policy until it answers.
	 * 
	 * @return the port that the policy names.
	 */
	private static String policyPort() throws Exception {
		for (int i = 0;; i++) {
			try (Socket socket = new Socket("127.0.0.1", 843)) {
				// The request ends in a zero byte, which ends the server's read loop; the reply is
				// then read up to its own zero byte.
				socket.getOutputStream().write("<policy-file-request/>\0".getBytes("UTF-8"));
				String policy = new Scanner(socket.getInputStream(), "UTF-8").useDelimiter("\0").next();
				Matcher port = Pattern.compile("to-ports=\"(\\d+)\"").matcher(policy);
				assertTrue(policy, port.find());
				return port.group(1);
			} catch (ConnectException e) {
				// The 51st refused connection is rethrown, after about five seconds in all.
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}
}
