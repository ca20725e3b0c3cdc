// Stand-in for the Java plug-in's netscape.javascript.JSObject, which only a web browser supplies:
// its window prints the script that a browser would run in the page.
package netscape.javascript;

import java.applet.Applet;

/**
 * Stand-in for the browser window of the page that holds an applet.
 */
public class JSObject {

	/**
	 * Returns the window of the page that holds the applet.
	 * 
	 * @param applet
	 * @return the window.
	 */
	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	/**
	 * Prints the script, which a browser would run in the page.
	 * 
	 * @param script
	 * @return null, as no script runs here.
	 */
	public Object eval(String script) {
		System.err.printf("eval: %s%n", script);
		return null;
	}
}
