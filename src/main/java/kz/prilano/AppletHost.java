package kz.prilano;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.FileReader;
import java.io.Reader;
import java.net.URL;

import javax.swing.JFrame;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Example host: does a web page's part and no more. It loads the applet with the system
 * properties as its parameters, shows it in a window when INIT_TYPE is set and not 0, and runs
 * each script argument with Rhino, the applet bound as "applet", as a page's script calls it.
 */
public class AppletHost {

	public static void main(String[] args) throws Exception {
		final TumarCSP applet = new TumarCSP();
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}
			public URL getDocumentBase() {
				return null;
			}
			public URL getCodeBase() {
				return null;
			}
			public String getParameter(String name) {
				return System.getProperty(name);
			}
			public AppletContext getAppletContext() {
				return null;
			}
			public void appletResize(int width, int height) {
			}
		});
		applet.init();
		applet.start();
		String initType = System.getProperty("INIT_TYPE");
		boolean isWindow = initType != null && !initType.equals("0");
		if (isWindow) {
			JFrame frame = new JFrame("TumarCSP");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(applet);
			frame.pack();
			frame.setVisible(true);
		}
		Context context = Context.enter();
		try {
			// as on a page, the applet's strings, numbers and booleans come back as the script's own
			context.getWrapFactory().setJavaPrimitiveWrap(false);
			Scriptable scope = context.initStandardObjects();
			ScriptableObject.putProperty(scope, "applet", Context.javaToJS(applet, scope));
			for (String script : args) {
				try (Reader reader = new FileReader(script)) {
					context.evaluateReader(scope, reader, script, 1, null);
				}
			}
		} finally {
			Context.exit();
		}
		if (!isWindow)
			applet.destroy();
	}
}
