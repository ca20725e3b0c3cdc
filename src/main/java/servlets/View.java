package servlets;

import java.io.IOException;
import java.io.OutputStream;
import java.net.FileNameMap;
import java.net.URLConnection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import util.AbstractContext;
import util.IContext;

/**
 * This servlet is only meant for viewing (but not saving) a given file.
 * 
 */
public class View extends HttpServlet {
	/**
	 * serial uid
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * super.init is not called, so getServletConfig() returns null for this servlet.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
	}

	/**
	 * View of a file. See {@link IContext#view(String, OutputStream)}.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// get the file to view
		String path = request.getParameter("path");

		// sanitizing the path & safety check to avoid directory traversal vulnerability
		if (!safePath(path)) {
			System.err.printf("Invalid path %s%n", path);
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid path");
			return;
		}

		FileNameMap fileNameMap = URLConnection.getFileNameMap();
		// The content type is guessed from the file name only.
		String type = fileNameMap.getContentTypeFor(path);
		response.setContentType(type);

		// The context is looked up per request; without one the file cannot be served.
		IContext context = AbstractContext.getCurrentContext(request);
		if (context == null) {
			System.err.println("Save: context initialization failure!");
			response.sendError(HttpServletResponse.SC_BAD_REQUEST,
					"<span style='color:red'>Context not ready.</span>");
			return;
		}

		OutputStream out = response.getOutputStream();
		context.view(path, out);
	}

	/**
	 * Checks the safety of a given path to avoid directory traversal vulnerability.
	 * 
	 * @param path
	 * @return true if the path is safe, false otherwise.
	 */
	private boolean safePath(String path) {
		// a missing path is not safe
		if (path == null) {
			return false;
		}

		// path cannot start with '/' or '\'
		if (path.startsWith("/") || path.startsWith("\\")) {
			// Paths starting with either separator are refused.
			return false;
		}

		// path cannot have '..' as a part
		String[] dirs = path.split("/|\\\\");
		for (String dir : dirs) {
			if (dir.equals("..")) {
				return false;
			}
		}

		return true;
	}

	/**
	 * post delegates work to get.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		// POST behaves exactly like GET, including the path check.
		doGet(request, response);
	}
}
