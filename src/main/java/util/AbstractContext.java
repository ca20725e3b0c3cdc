/*
 * Turns the web app's init parameters into one folder URL and wraps it in a URLContext. Any read,
 * parse or URL failure is printed to standard error and gives null rather than an exception.
 */
package util;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.util.ajax.JSON;

/**
 * A context built from the web app's init parameters.
 */
public abstract class AbstractContext implements IContext {

	/**
	 * Builds the context of the web app that answers the request. The folder is the "root" member of
	 * the JSON object read from the URL in the init parameter "config", or else given as text in
	 * "json"; it is relative to the config file's URL, or for "json" to "documentBase". Without
	 * config and json, or without "root", the folder is the web app itself.
	 * 
	 * @param request
	 * @return the context, or null when the config cannot be read or parsed.
	 */
	public static IContext getCurrentContext(HttpServletRequest request) {
		// getSession creates a session when the request has none; here it is used only to reach
		// the servlet context.
		ServletContext servletContext = request.getSession().getServletContext();
		String config = servletContext.getInitParameter("config");
		String json = servletContext.getInitParameter("json");
		try {
			URL folder = servletContext.getResource("/");
			if (config != null || json != null) {
				// With only json, the base is documentBase, so a relative root resolves against
				// the page. Without documentBase, new URL fails and the method returns null.
				URL base = new URL(config != null ? config : servletContext.getInitParameter("documentBase"));
				Object root;
				try (Reader reader = config != null ? new InputStreamReader(base.openStream(), "UTF-8")
						: new StringReader(json)) {
					// A top level that is not a JSON object fails the cast, and like a parse error
					// ends in null.
					root = ((Map<?, ?>) JSON.parse(reader)).get("root");
				}
				if (root != null) {
					// The regex adds a slash unless one already ends the name, so files and files/
					// both become files/. With base file:/p/conf.json that gives file:/p/files/,
					// and paths then resolve inside it rather than beside it.
					folder = new URL(base, root.toString().replaceFirst("/?$", "/"));
				}
			}
			return new URLContext(folder);
		} catch (Exception e) {
			System.err.printf("context: %s%n", e);
			return null;
		}
	}
}
