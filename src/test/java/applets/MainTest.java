/*
 * Tests the program end to end. Each test starts a real server, either through Main.main on a port
 * it picks or through the Browser host with a page URL and parameters. It then makes HTTP requests
 * and reads the applet's Swing components by index. request folds each answer into one string for
 * the asserts. url and log take the port and the log text from components 2 and 4, so the tests
 * depend on the content pane's order.
 */
package applets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import browser.Browser;

/**
 * Tests the program's jobs through Main, started by Main.main and by the applet host.
 */
public class MainTest {

	/**
	 * The URL of the example web app.
	 */
	private static final String EXAMPLE = new File("example").toURI().toString();

	/**
	 * What the example's hello.txt answers.
	 */
	private static final String HELLO = "200 text/plain Hello from the example web app.\n";

	/**
	 * The folder of the page that holds the applet.
	 */
	@Rule
	public TemporaryFolder page = new TemporaryFolder();

	/**
	 * Main.main serves a file over HTTP and through /view; View refuses unsafe paths and answers POST
	 * like GET.
	 */
	@Test
	public void mainServesFolder() throws Exception {
		String url = main(EXAMPLE);
		assertEquals(HELLO, request("GET", url + "hello.txt"));
		assertEquals(HELLO, request("GET", url + "view?path=hello.txt"));
		assertEquals(HELLO, request("POST", url + "view?path=hello.txt"));
		// Each case must get 403: a leading slash, a backslash (%5C), a .. segment, .. before a
		// backslash, and no path parameter at all.
		for (String path : new String[] { "?path=/x", "?path=%5Cx", "?path=a/../b", "?path=..%5Cx", "" }) {
			assertEquals(path, "403", request("GET", url + "view" + path));
		}
	}

	/**
	 * Main.main serves a .war.
	 */
	@Test
	public void mainServesWar() throws Exception {
		File war = page.newFile("app.war");
		// The war copies hello.txt and web.xml from example/ byte for byte, so its answer must
		// equal HELLO.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war))) {
			for (String name : new String[] { "hello.txt", "WEB-INF/web.xml" }) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(Files.readAllBytes(new File("example", name).toPath()));
			}
		}
		assertEquals(HELLO, request("GET", main(war.toURI().toString()) + "view?path=hello.txt"));
	}

	/**
	 * The applet shows its port, opens the start page in the target, logs, and stops the server.
	 */
	@Test
	public void appletServesAndStops() throws Exception {
		// wappen.start's %s is filled with the server URL, as the showDocument line checked below
		// shows.
		Main applet = Browser.open(new String[] { EXAMPLE, "wappen.dir=.", "wappen.start=%sindex.html",
				"wappen.target=_self" });
		String url = url(applet);
		assertTrue(log(applet).contains("showDocument: " + url + "index.html _self"));
		assertEquals(HELLO, request("GET", url + "view?path=hello.txt"));

		// The applet is packed in a frame so that its components get a layout and sizes before the
		// height check.
		JFrame frame = new JFrame();
		frame.add(applet);
		frame.pack();
		((JCheckBox) component(applet, 3)).doClick();
		assertTrue(component(applet, 4).isVisible() && component(applet, 4).getHeight() > 0);

		((JButton) component(applet, 0)).doClick();
		try {
			request("GET", url + "hello.txt");
			fail("server still runs");
		} catch (ConnectException e) {
		}
	}

	/**
	 * Without a target the start page opens in _blank; wappen.eval gets the server URL instead.
	 */
	@Test
	public void appletOpensStartPage() throws Exception {
		Main applet = Browser.open(new String[] { EXAMPLE, "wappen.war=.", "wappen.start=%sindex.html" });
		// (?s) lets . match newlines, so the line may sit anywhere in the log; the port is
		// unknown, hence \d+.
		assertTrue(log(applet).matches("(?s).*showDocument: http://127.0.0.1:\\d+/WappenLite/index.html _blank.*"));
		// With wappen.eval, the script with %s replaced by the server URL goes to JSObject.eval,
		// which logs it.
		applet = Browser.open(new String[] { EXAMPLE, "wappen.dir=.", "wappen.eval=open('%s')" });
		assertTrue(log(applet).matches("(?s).*eval: open\\('http://127.0.0.1:\\d+/WappenLite/'\\).*"));
	}

	/**
	 * /view serves the folder that wappen.json or a config file names, and answers 400 for a config
	 * that cannot be read or parsed.
	 */
	@Test
	public void appletViewsRoot() throws Exception {
		page.newFolder("files");
		Files.write(page.newFile("files/a.txt").toPath(), "a".getBytes());
		// conf.json names files without a trailing slash, and bad.json is cut short so it cannot
		// be parsed.
		Files.write(page.newFile("conf.json").toPath(), "{\"root\":\"files\"}".getBytes());
		Files.write(page.newFile("bad.json").toPath(), "{".getBytes());
		// The json value ends in a slash and conf.json's root does not; both must reach
		// files/a.txt.
		assertEquals("200 text/plain a", view("wappen.json={\"root\":\"files/\"}"));
		assertEquals("200 text/plain a", view("wappen.config=conf.json"));
		assertEquals("400", view("wappen.config=missing.json"));
		assertEquals("400", view("wappen.config=bad.json"));
	}

	/**
	 * A page of another host starts no server.
	 */
	@Test
	public void appletRefusesOtherHost() throws Exception {
		// The page is on another host, so no server starts and the port label keeps its first
		// text.
		Main applet = Browser.open(new String[] { "http://example.org/", "wappen.dir=" + EXAMPLE });
		assertEquals("(not yet started)", ((JLabel) component(applet, 2)).getText());
		assertTrue(log(applet).contains("invalid document base URL http://example.org/"));
	}

	/**
	 * Starts Main.main on a free port.
	 * 
	 * @return the web app's URL.
	 */
	private static String main(String webApp) throws IOException {
		int port;
		// Binding port 0 lets the system pick a free port. The socket is closed again before
		// Main.main binds that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Main.main(new String[] { webApp, "-", String.valueOf(port) });
		return "http://127.0.0.1:" + port + "/WappenLite/";
	}

	/**
	 * Starts the applet on the page in the temporary folder, serving example/, and views a.txt.
	 * 
	 * @return what {@link #request(String, String)} returns.
	 */
	private String view(String parameter) throws IOException {
		// The temporary folder is the page, holding the files folder, conf.json and bad.json that
		// appletViewsRoot writes.
		Main applet = Browser.open(new String[] { page.getRoot().toURI().toString(), "wappen.dir=" + EXAMPLE,
				parameter });
		return request("GET", url(applet) + "view?path=a.txt");
	}

	/**
	 * The web app's URL, with the port that the applet shows.
	 */
	private static String url(Main applet) {
		// The port label, component 2, holds only the port number.
		return "http://127.0.0.1:" + ((JLabel) component(applet, 2)).getText() + "/WappenLite/";
	}

	/**
	 * The applet's i-th component: stop button, label, port label, log toggle, log area.
	 */
	private static Component component(Main applet, int i) {
		return applet.getContentPane().getComponent(i);
	}

	/**
	 * The text in the applet's log area.
	 */
	private static String log(Main applet) {
		return ((JTextArea) ((JScrollPane) component(applet, 4)).getViewport().getView()).getText();
	}

	/**
	 * @return the status code, then, when it is not an error, the content type and the body.
	 */
	private static String request(String method, String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		// For a status of 400 or more, getInputStream would throw, so only the code is returned.
		if (connection.getResponseCode() >= 400) {
			return String.valueOf(connection.getResponseCode());
		}
		try (InputStream in = connection.getInputStream()) {
			// The \A delimiter makes next return the whole body as one token; an empty body would
			// make next throw.
			return connection.getResponseCode() + " " + connection.getContentType() + " "
					+ new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}
}
