// Stand-in for the web browser with the Java plug-in that hosts the applet: it hands the applet its
// page URL and parameters, prints the pages it is asked to show and shows the applet in a window.
package browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;

import applets.Main;

/**
 * Applet host. Arguments: the page URL (the document base), then the applet's parameters as
 * name=value.
 */
public class Browser implements AppletStub, AppletContext {

	/**
	 * The URL of the page that holds the applet.
	 */
	private final URL documentBase;

	/**
	 * The applet's parameters.
	 */
	private final Map<String, String> parameters = new HashMap<String, String>();

	/**
	 * Reads the page URL and the parameters.
	 * 
	 * @param args
	 * @throws MalformedURLException
	 */
	private Browser(String[] args) throws MalformedURLException {
		documentBase = new URL(args[0]);
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			parameters.put(pair[0], pair[1]);
		}
	}

	/**
	 * Creates the applet on the page and starts it.
	 * 
	 * @param args
	 * @return the started applet.
	 * @throws MalformedURLException
	 */
	public static Main open(String[] args) throws MalformedURLException {
		Main applet = new Main();
		applet.setStub(new Browser(args));
		applet.init();
		applet.start();
		return applet;
	}

	/**
	 * Shows the applet in a window; closing the window stops the applet and exits.
	 * 
	 * @param args
	 * @throws MalformedURLException
	 */
	public static void main(String[] args) throws MalformedURLException {
		final Main applet = open(args);
		JFrame frame = new JFrame(args[0]);
		frame.add(applet);
		frame.setSize(1000, 500);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		frame.setVisible(true);
	}

	/**
	 * Prints the page and the target, where a browser would open the page.
	 */
	@Override
	public void showDocument(URL url, String target) {
		System.err.printf("showDocument: %s %s%n", url, target);
	}

	/**
	 * The page URL.
	 */
	@Override
	public URL getDocumentBase() {
		return documentBase;
	}

	/**
	 * The page URL, which is the code base too.
	 */
	@Override
	public URL getCodeBase() {
		return documentBase;
	}

	/**
	 * The named parameter, or null.
	 */
	@Override
	public String getParameter(String name) {
		// Names match case-sensitively in this stub, unlike an applet's getParameter in a browser,
		// where parameter names are case-insensitive.
		return parameters.get(name);
	}

	/**
	 * This host.
	 */
	@Override
	public AppletContext getAppletContext() {
		return this;
	}

	/**
	 * The applet is active.
	 */
	@Override
	public boolean isActive() {
		// Always true in this stub, also before start and after stop, unlike a browser, where an
		// applet is active only between start and stop.
		return true;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void appletResize(int width, int height) {
	}

	/**
	 * Does nothing.
	 */
	@Override
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public Image getImage(URL url) {
		return null;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public Applet getApplet(String name) {
		return null;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public Enumeration<Applet> getApplets() {
		return null;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void showDocument(URL url) {
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void showStatus(String status) {
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void setStream(String key, InputStream stream) {
	}

	/**
	 * Does nothing.
	 */
	@Override
	public InputStream getStream(String key) {
		return null;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public Iterator<String> getStreamKeys() {
		return null;
	}
}
