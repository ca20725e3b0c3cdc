/*
 * Runs as a daemon thread that answers Flash policy requests on port 843, one connection at a
 * time, each with the same reply naming the web server's port. run binds the socket and then loops
 * on accept until the socket is closed. close may be called from any thread: it sets closed and
 * closes the socket, which makes a blocked accept throw and the loop end. Both fields are
 * volatile, so close works whether it runs before or after run binds.
 */
package util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Answers Flash Player's socket policy file requests on port 843 with a policy that allows access
 * from any domain to the web server's port.
 */
public class SocketPolicyServer extends Thread {

	/**
	 * The port where Flash Player asks for a socket policy file.
	 */
	private static final int POLICY_PORT = 843;

	/**
	 * The policy; %d is the web server's port.
	 */
	private static final String POLICY = "<?xml version=\"1.0\"?><cross-domain-policy>"
			+ "<allow-access-from domain=\"*\" to-ports=\"%d\"/></cross-domain-policy>";

	/**
	 * The web server's port.
	 */
	private final int port;

	/**
	 * The socket on the policy port, once run has bound it.
	 */
	private volatile ServerSocket serverSocket;

	/**
	 * Set by close; run then ends.
	 */
	private volatile boolean closed;

	/**
	 * @param port
	 *            the web server's port.
	 */
	public SocketPolicyServer(int port) {
		this.port = port;
		// A daemon thread does not keep the JVM alive once the other threads end.
		setDaemon(true);
	}

	/**
	 * Answers each connection that sends the request, then closes it.
	 */
	@Override
	public void run() {
		try {
			serverSocket = new ServerSocket(POLICY_PORT);
		} catch (IOException e) {
			System.err.printf("socket policy server cannot listen on port %d: %s%n", POLICY_PORT, e);
			return;
		}
		// close may have run before the socket was bound.
		if (closed) {
			close();
		}
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				InputStream in = socket.getInputStream();
				StringBuilder request = new StringBuilder();
				// Reads until a zero byte or end of stream (read gives -1). The terminating zero
				// byte, as the client sends it, is not kept.
				for (int b = in.read(); b > 0; b = in.read()) {
					request.append((char) b);
				}
				// Only this exact text gets the policy. Anything else is read and the connection
				// is closed with no reply.
				if (request.toString().equals("<policy-file-request/>")) {
					OutputStream out = socket.getOutputStream();
					out.write(String.format(POLICY, port).getBytes("UTF-8"));
					// A trailing zero byte ends the reply; the client reads up to it.
					out.write(0);
					out.flush();
				}
			} catch (IOException e) {
				// Once close has run, accept fails; that ends the loop and is no error.
				if (!closed) {
					System.err.printf("socket policy server: %s%n", e);
				}
			}
		}
	}

	/**
	 * Stops listening, so that run ends.
	 */
	public void close() {
		// Setting closed first means accept's failure is not printed as an error, and a run that
		// has not bound yet closes its socket right after binding.
		closed = true;
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			System.err.printf("socket policy server: %s%n", e);
		}
	}
}
