package applets;

import check.CheckURI;

import java.applet.AppletContext;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import netscape.javascript.JSObject;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.util.TypeUtil;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;

import util.SocketPolicyServer;

/**
 * This applet displays a 'stop' button and the server URI. The 'stop' button stops the server.
 * There are three modes of operation so far:
 * <ol>
 * <li>Runs a war file specified by wappen.war.</li>
 * <li>Runs a directory specified by wappen.dir.</li>
 * <li>Runs a directory specified by wappen.dir, with instructions for the server specified by wappen.json.</li>
 * </ol>
 */
public class Main extends JApplet {

	/**
	 * serial uid
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The fixed name of the wappen context.
	 */
	private static final String contextName = "WappenLite";

	/**
	 * The embedded Jetty server.
	 */
	private Server server;

	/**
	 * The socket policy server, when one was started.
	 */
	private SocketPolicyServer policyServer;

	/**
	 * Label to display the server port.
	 */
	private JLabel portLabel;

	@Override
	public void init() {
		// The return value is discarded; the call only makes sure TypeUtil is loaded and
		// initialized before any Jetty setup runs.
		TypeUtil.convertHexDigit((byte) '0');

		JButton stop = new JButton("stop");
		add(stop);

		setLayout(new FlowLayout());

		add(new JLabel("Server Port Number: "));
		portLabel = new JLabel("(not yet started)");
		add(portLabel);

		final JCheckBox toggle = new JCheckBox("Show Server Log");
		toggle.setSelected(false);
		add(toggle);

		final JTextArea error = new JTextArea(20, 80);
		final JScrollPane scroll = new JScrollPane(error);
		add(scroll);
		scroll.setVisible(false);

		// redirect stdout and stderr to the log area
		System.setOut(new JTextAreaStream(error, System.out));
		System.setErr(new JTextAreaStream(error, System.err));

		// check base document URI
		URL baseURL = getDocumentBase();
		try {
			// If the document base fails this check, init stops here, so no server is started and
			// the stop button gets no listener.
			if (!CheckURI.checkURI(baseURL.toURI(), null)) {
				System.err
						.printf("invalid document base URL %s. Please read the WappenLite document and see check/CheckURI.java.%n",
								baseURL);
				System.err.printf("applets.Main#init failure.%n");
				return;
			}
		} catch (URISyntaxException e) {
			e.printStackTrace(System.err);
			System.err.printf("applets.Main#init failure.%n");
			return;
		}

		try {
			// look for configuration parameters
			String config = getParameter("wappen.config");
			if (config != null) {
				// A relative wappen.config is resolved against the page's URL and passed on as an
				// absolute URL string.
				config = new URL(baseURL, config).toExternalForm();
			}
			String json = getParameter("wappen.json");
			String war = getParameter("wappen.war");
			String start = getParameter("wappen.start");
			String target = getParameter("wappen.target");
			String eval = getParameter("wappen.eval");

			String port = getParameter("wappen.port");
			// Zero stays the value when wappen.port is absent or not a number; the connector then
			// takes any free port.
			int portN = 0;
			if (port != null) {
				try {
					portN = Integer.parseInt(port);
				} catch (NumberFormatException e) {
					System.err.printf("wappen.port is specified but cannot be parsed (ignored): %s%n", port);
				}
			}

			if (war != null) {// start the war file
				war = new URL(baseURL, war).toExternalForm();
				if (war.endsWith(".war")) {
					war = "jar:" + war + "!/";
				}
				startServer(war, config, json, start, target, eval, "127.0.0.1", portN, true);
			} else {// start the unpacked dir
				String dir = getParameter("wappen.dir");
				if (dir == null) {
					System.err.println("Either wappen.dir or wappen.war must be specified.");
					return;
				}
				// wappen.dir is used only when wappen.war is absent, and is resolved against the
				// document base the same way.
				dir = new URL(baseURL, dir).toExternalForm();
				startServer(dir, config, json, start, target, eval, "127.0.0.1", portN, true);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			return;
		}
		// These listeners are attached only when parameter handling did not throw; startServer
		// logs its own start failures and returns normally.
		stop.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					server.stop();
				} catch (Exception e1) {
					e1.printStackTrace();
					System.err.printf("could not stop server for some reason!%n");
				}
			}
		});

		toggle.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (toggle.isSelected()) {
					scroll.setVisible(true);
				} else {
					scroll.setVisible(false);
				}
				// setVisible alone leaves the area unplaced: JScrollPane is a validate root.
				validate();
			}
		});
	}

	@Override
	public void destroy() {
		System.out.println("destroy");

		try {
			server.stop();
		} catch (Exception e) {
			e.printStackTrace();
			System.err.printf("could not stop server for some reason!%n");
		}
		if (policyServer != null) {
			policyServer.close();
		}
	}

	/**
	 * Starts the web server.
	 * args[0]:	url of the web directory.
	 * args[1]: url to the start page. "http://127.0.0.1:8080/WappenLite/" will be passed to the pattern as the first argument to form the full URL.
	 * args[2]: the port to use.
	 * 
	 * @param args
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {
		TypeUtil.convertHexDigit((byte) '0');

		final int argCount = args.length;

		String dir = argCount > 0 ? args[0] : null;
		if (dir != null && dir.endsWith(".war")) {
			dir = "jar:" + dir + "!/";
		}

		String start = argCount > 1 ? args[1] : null;
		// "-" lets a caller skip the start page while still passing a port and later arguments.
		if (start != null && start.equals("-")) {
			start = null;
		}

		int port = 0;
		// A missing or unparsable third argument leaves the port at 0, so a free port is chosen.
		try {
			port = Integer.parseInt(args[2]);
		} catch (Exception e) {
		}

		// Only "true" or "yes", in any case, turn on the policy server.
		boolean forcePolicy = argCount > 3 && (args[3].equalsIgnoreCase("true") || args[3].equalsIgnoreCase("yes"));
		// Without a fifth argument, the start URL uses this machine's own address.
		String host = argCount > 4 ? args[4] : InetAddress.getLocalHost().getHostAddress();

		new Main().startServer(dir, null, null, start, null, null, host, port, forcePolicy);
	}

	/**
	 * Starts the server.
	 * 
	 * @param config
	 * @param json
	 * @param url
	 * @param start
	 * @param target
	 * @param eval
	 * @param host
	 * @param port
	 * @param forcePolicy
	 * @throws IOException
	 */
	private void startServer(String url, String config, String json, String start, String target, String eval,
			String host, int port, boolean forcePolicy) throws IOException {
		System.err.printf("startServer: url = %s, port = %d.%n", url, port);

		Resource resource = null;
		if (url != null) {
			try {
				resource = Resource.newResource(url);
			} catch (Exception e1) {
				e1.printStackTrace();
				return;
			}
		}
		// A resource that does not exist is dropped, and the server still starts without a base
		// resource.
		if (resource != null && !resource.exists()) {
			System.err.printf("resource (%s) does not exist.%n", url);
			resource = null;
		}

		// start the server and jetty
		SelectChannelConnector connector = new SelectChannelConnector();

		connector.setPort(port);

		server = new Server();
		server.setConnectors(new Connector[] { connector });

		WebAppContext web = new WebAppContext();
		if (resource != null) {
			web.setBaseResource(resource);
		}
		web.setContextPath(String.format("/%s", contextName));

		// set configuration parameters
		try {
			// config takes precedence over json; documentBase is passed only together with json.
			if (config != null) {
				web.getServletContext().setInitParameter("config", config);
			} else if (json != null) {
				web.getServletContext().setInitParameter("json", json);

				URL documentBase = getDocumentBase();
				if (documentBase != null) {
					web.getServletContext().setInitParameter("documentBase", documentBase.toExternalForm());
				}
			}
		} catch (IllegalStateException e) {
			// setInitParameter may not be allowed
			e.printStackTrace();
			System.err.println(web.getServletContext().toString());
		}

		// Only web.xml processing is enabled for the context.
		web.setConfigurationClasses(new String[] { "org.eclipse.jetty.webapp.WebXmlConfiguration" });

		server.setHandler(web);

		try {
			server.start();
			// The bound port is known only after start, which matters when port 0 asked for a free
			// one.
			final int realPort = server.getConnectors()[0].getLocalPort();

			// The policy server runs only when the port was chosen at run time.
			if (port == 0 && forcePolicy) {
				policyServer = new SocketPolicyServer(realPort);
				policyServer.start();
			}
			// portLabel is null when started from main, since init never ran.
			if (portLabel != null) {
				portLabel.setText(String.format("%d", realPort));
			}

			String urlStr = String.format("http://%s:%d/%s/", host, realPort, contextName);
			System.err.printf("url = %s%n", urlStr);

			if (eval != null) {
				JSObject window = JSObject.getWindow(this);
				// eval is a format pattern; its %s receives the server URL.
				window.eval(String.format(eval, urlStr));
			} else if (start != null) {
				String callStr = String.format(start, urlStr);
				System.err.println(callStr);

				// Bring up the start page in a browser window.
				try {
					AppletContext appContext = getAppletContext();
					System.err.printf("myURL = %s%n", urlStr);
					if (target != null) {
						appContext.showDocument(new URL(getDocumentBase(), callStr), target);
					} else {
						appContext.showDocument(new URL(getDocumentBase(), callStr), "_blank");
					}
				} catch (NullPointerException e) {
					// Outside a browser there is no applet stub, so the applet context calls throw
					// and the desktop browser opens the page instead.
					Desktop.getDesktop().browse(new URI(callStr));
				}
			}
		} catch (Exception e) {
			System.err.println("server failed to start:");
			e.printStackTrace(System.err);
		}
	}
}
