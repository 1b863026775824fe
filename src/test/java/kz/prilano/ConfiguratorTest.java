/*
 * Drives the applet's configurator GUI end to end. A key with a certificate is enrolled in profile
 * conf, and the applet is shown in a frame. The test then reads the profile and key tables,
 * selects the profile, opens the key popup with a right click, and deletes first the key and then
 * the profile, checking both the tables and the applet API. All Swing actions run through
 * invokeAndWait, and the frame is disposed in finally even when an assertion fails.
 */
package kz.prilano;

import static kz.prilano.TestCa.*;
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ConfiguratorTest {
	List<JTable> tables = new ArrayList<JTable>();

	/**
	 * Walks depth-first in component order and does not descend into tables; the test relies on
	 * the profile table coming before the key table.
	 */
	void findTables(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTable)
				tables.add((JTable) child);
			else if (child instanceof Container)
				findTables((Container) child);
		}
	}

	/**
	 * Reads a private field declared on the object's exact class; inherited fields are not found
	 * and throw NoSuchFieldException.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	// the menu item captioned text, at any depth
	static JMenuItem item(MenuElement menu, String text) {
		for (MenuElement e : menu.getSubElements()) {
			if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText()))
				return (JMenuItem) e;
			// Every element is searched, so items inside nested submenus are found too.
			JMenuItem found = item(e, text);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Returns the first row whose column 0 equals value, or -1 if there is none.
	 */
	static int row(JTable t, String value) {
		for (int i = 0; i < t.getRowCount(); i++)
			if (value.equals(t.getValueAt(i, 0)))
				return i;
		return -1;
	}

	@Test
	public void tablesShowProfilesAndKeysAndMenusDelete() throws Exception {
		final TumarCSP a = new TumarCSP();
		a.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return "INIT_TYPE".equals(name) ? "1" : null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		// Enrolled before init(), so the profile already exists when the applet fills its tables.
		String req = a.genKeyAndGetPKCS10("CN=Conf,O=Test", "", "conf", "pwd", GOST, "file", path("conf.bin"));
		assertTrue(a.importPKCS7(issue(req), "conf", "pwd"));
		final JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			a.init();
			frame.add(a);
			frame.setSize(900, 600);
			frame.setVisible(true);
		});
		try {
			// Tables are collected only after the frame is shown.
			findTables(a.getContentPane());
			final JTable profiles = tables.get(0), keys = tables.get(1);
			final int p = row(profiles, "conf");
			assertEquals("Tumar", profiles.getValueAt(p, 1));
			assertEquals("Файловая система", profiles.getValueAt(p, 2));
			assertEquals(path("conf.bin"), profiles.getValueAt(p, 3));
			// Selecting the profile row is what fills the key table checked next.
			SwingUtilities.invokeAndWait(() -> profiles.setRowSelectionInterval(p, p));
			assertEquals(1, keys.getRowCount());
			assertEquals("Ключ и сертификат", keys.getValueAt(0, 0));
			assertEquals("Новый", keys.getValueAt(0, 2));
			// The last column shows the key's SN, the same text that info type 0 of the API
			// returns.
			assertEquals(a.getCertificatesInfo("conf", "pwd", 0, "", false, false, ","), keys.getValueAt(0, 3));

			Object conf = field(a, "configurator");
			SwingUtilities.invokeAndWait(() -> {
				Point at = keys.getCellRect(0, 0, true).getLocation();
				// A press of the right button with popupTrigger set, one pixel inside cell (0,0).
				keys.dispatchEvent(new MouseEvent(keys, MouseEvent.MOUSE_PRESSED, 0, 0, at.x + 1, at.y + 1, 1, true, MouseEvent.BUTTON3));
			});
			// The menu item is taken from the popup menu held in the configurator's private field.
			final JMenuItem deleteKey = item((MenuElement) field(conf, "popupMenuKeysTable"), "Удалить ключ");
			SwingUtilities.invokeAndWait(() -> deleteKey.doClick());
			assertEquals(0, keys.getRowCount());
			// The deletion shows both in the table and in the key count reported by the API.
			assertEquals(Integer.valueOf(0), a.getKeysCount("conf", "pwd"));

			final JMenuItem deleteProfile = item((MenuElement) field(conf, "popupMenuProfileTable"), "Удалить профайл");
			SwingUtilities.invokeAndWait(() -> deleteProfile.doClick());
			assertEquals(-1, row(profiles, "conf"));
			assertFalse(a.getProfileNames(",").contains("conf://"));
		} finally {
			frame.dispose();
		}
	}
}
