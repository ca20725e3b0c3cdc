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

/**
 * Tests the socket policy server as Main.main starts it.
 */
public class SocketPolicyServerTest {

	/**
	 * The policy names the port where the server answers HTTP.
	 */
	@Test
	public void policyNamesServerPort() throws Exception {
		Main.main(new String[] { new File("example").toURI().toString(), "-", "0", "yes" });
		for (int i = 0;; i++) {
			try (Socket socket = new Socket("127.0.0.1", 843)) {
				socket.getOutputStream().write("<policy-file-request/>\0".getBytes("UTF-8"));
				String policy = new Scanner(socket.getInputStream(), "UTF-8").useDelimiter("\0").next();
				Matcher port = Pattern.compile("to-ports=\"(\\d+)\"").matcher(policy);
				assertTrue(policy, port.find());
				URL url = new URL("http://127.0.0.1:" + port.group(1) + "/WappenLite/hello.txt");
				assertEquals(200, ((HttpURLConnection) url.openConnection()).getResponseCode());
				return;
			} catch (ConnectException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}
}
