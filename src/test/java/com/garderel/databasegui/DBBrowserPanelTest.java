/*
 * Drives the database browser panel on screen against the shared test database, and each test is
 * skipped when there is no display. The data tests clear a day, insert locations through
 * LocationDB, then build a panel in a frame with browse, which steps the panel to each day on the
 * event thread and hands back the tree model's root. Nodes are reached by index: the root's
 * children are months counted from 0, and a month's children are days counted from 0, so 9 July is
 * getChildAt(6).getChildAt(8). Clicks are synthetic mouse events, popup items are found by their
 * text, and the Display keeps the codes the panel reports.
 */
package com.garderel.databasegui;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.garderel.database.EventDB;
import com.garderel.database.LocationDB;
import com.garderel.database.SeisDB;
import com.garderel.database.TestDatabase;
import com.garderel.gui.SwingUtils;
import com.garderel.util.SeisCalendar;
import com.garderel.util.TextDisplayer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.sql.Connection;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/** The database browser panel over MariaDB (needs a display, which .ci/run starts). */
class DBBrowserPanelTest {
	/** The TextDisplayer of the README's example, recording the codes of the clicked nodes. */
	static class Display implements TextDisplayer, EventInterface, LocationInterface {
		/**
		 * The last codes the panel handed over; both stay 0 until the panel sets them.
		 */
		int event, location;
		public void displayText(String text) {}
		public void displayAlert(String text, String title) {}
		public void setEventCode(int code) { event = code; }
		public void setLocationCode(int code) { location = code; }
	}

	/**
	 * Presses the button 5 px into the node's row, halfway down, by dispatching the event straight
	 * to the tree. The node's path must be showing, because getPathBounds returns null for a path
	 * under a collapsed parent and the next line would then throw. The event is marked as a popup
	 * trigger only for BUTTON3, so only a right press can open the node's menu.
	 */
	static void press(DBBrowserTree tree, DefaultMutableTreeNode node, int modifiers, int button) {
		Rectangle r = tree.getPathBounds(new TreePath(node.getPath()));
		tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), modifiers,
			r.x + 5, r.y + r.height / 2, 1, button == MouseEvent.BUTTON3, button));
	}

	/**
	 * Looks at every component under c and returns the first showing JMenuItem whose text matches
	 * exactly, so an item that is not on screen is never matched; returns null when nothing
	 * matches.
	 */
	static JMenuItem item(Container c, String text) {
		for (Component child : SwingUtils.getAllComponents(c)) {
			if (child instanceof JMenuItem && ((JMenuItem)child).getText().equals(text) && child.isShowing()) {
				return (JMenuItem)child;
			}
		}
		return null;
	}

	@Test
	void aDaysEventsAreListedAndABestLocationIsSet() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// The test day is cleared first, so rows left by an earlier run cannot shift the child
		// indexes checked below.
		SeisDB db = TestDatabase.open();
		Connection conn = db.connect();
		TestDatabase.clearDay("1998-07-09", conn);
		// Event code 0 makes a new event, whose code is read back. The second put reuses that
		// code, so Alpha gets two locations, v1 by AB and v2 by CD, while Beta at 20:00 becomes a
		// separate event.
		int first = LocationDB.put(0, new SeisCalendar("1998-07-09 10:00:00"), -41, 174, 10, 3, "ML", "AB", "TST", "test", "I", "Alpha", null, conn);
		int event = LocationDB.getEventCode(first, conn);
		int second = LocationDB.put(event, new SeisCalendar("1998-07-09 10:00:02"), -41, 174, 11, 3, "ML", "CD", "TST", "test", "I", "Alpha", null, conn);
		LocationDB.put(0, new SeisCalendar("1998-07-09 20:00:00"), -42, 173, 10, 3, "ML", "AB", "TST", "test", "I", "Beta", null, conn);

		Display display = new Display();
		JFrame frame = new JFrame("Database");
		// The panel gets its own SeisDB from a second open, while conn stays with the test for the
		// database checks.
		DBBrowserPanel panel = new DBBrowserPanel(0, display, TestDatabase.open());
		DefaultMutableTreeNode day = (DefaultMutableTreeNode)browse(frame, panel, "1998-07-09").getChildAt(6).getChildAt(8);
		DBBrowserTree tree = (DBBrowserTree)panel.getComponent(0);
		// Latest event first, and within an event the highest revision first.
		assertEquals("Beta", day.getChildAt(0).toString());
		DefaultMutableTreeNode alpha = (DefaultMutableTreeNode)day.getChildAt(1);
		assertEquals("Alpha", alpha.toString());
		DefaultMutableTreeNode v2 = (DefaultMutableTreeNode)alpha.getChildAt(0);
		DefaultMutableTreeNode v1 = (DefaultMutableTreeNode)alpha.getChildAt(1);
		assertTrue(v2.toString().startsWith("v2 CD "), v2.toString());
		assertTrue(((LocationNode)v1.getUserObject()).isBestLocation());

		// All of this runs in one event-thread task. The path is expanded first so that v2 has
		// bounds. The left press selects v2 and sends its codes to the Display, the right press
		// opens the popup, and its item is clicked before invokeAndWait returns.
		SwingUtilities.invokeAndWait(() -> {
			tree.expandPath(new TreePath(alpha.getPath()));
			press(tree, v2, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
			press(tree, v2, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
			item(frame.getLayeredPane(), "Set Best Location").doClick();
		});
		// The Display now holds v2's event and location codes, and the database stores v2's
		// location as the best one. The node objects follow as well: v2 gains the flag and v1
		// loses it.
		assertEquals(event, display.event);
		assertEquals(second, display.location);
		assertEquals(second, EventDB.getBestLocationCode(event, conn));
		assertTrue(((LocationNode)v2.getUserObject()).isBestLocation());
		assertFalse(((LocationNode)v1.getUserObject()).isBestLocation());
		// the renderer is shared with the painting, so it is asked on the event thread
		Color[] colour = new Color[1];
		SwingUtilities.invokeAndWait(() -> colour[0] = tree.getCellRenderer()
			.getTreeCellRendererComponent(tree, v2, false, false, true, 0, false).getForeground());
		// A best location is drawn in red.
		assertEquals(Color.red, colour[0]);
		SwingUtilities.invokeAndWait(frame::dispose);
		db.disconnect();
	}

	/** Opens a browser on the days, in order, and returns its year tree's root. */
	static DefaultMutableTreeNode browse(JFrame frame, DBBrowserPanel panel, String... days) throws Exception {
		// The frame is shown and the days are visited inside one invokeAndWait, so every gotoDate
		// runs after the panel is in a visible frame and before the root is read on the test
		// thread.
		SwingUtilities.invokeAndWait(() -> {
			frame.add(new JScrollPane(panel));
			frame.setSize(600, 800);
			frame.setVisible(true);
			for (String day : days) {
				panel.gotoDate(new SeisCalendar(day + " 00:00:00"));
			}
		});
		return (DefaultMutableTreeNode)((DBBrowserTree)panel.getComponent(0)).getModel().getRoot();
	}

	@Test
	void anEventAtMidnightIsListedUnderItsOwnDayOnly() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		SeisDB db = TestDatabase.open();
		Connection conn = db.connect();
		// Both days are cleared, because an event at midnight could turn up under either one.
		TestDatabase.clearDay("1997-05-06", conn);
		TestDatabase.clearDay("1997-05-07", conn);
		LocationDB.put(0, new SeisCalendar("1997-05-07 00:00:00"), -41, 174, 10, 3, "ML", "AB", "TST", "test", "I", "Midnight", null, conn);

		JFrame frame = new JFrame("Database");
		DefaultMutableTreeNode may = (DefaultMutableTreeNode)browse(frame, new DBBrowserPanel(0, new Display(), TestDatabase.open()),
			"1997-05-06", "1997-05-07").getChildAt(4);
		// May is index 4. The 6th (index 5) holds only the placeholder node, so the event at
		// 00:00:00 on the 7th is not counted into the day before.
		assertEquals("No Events.", may.getChildAt(5).getChildAt(0).toString());
		assertEquals("Midnight", may.getChildAt(6).getChildAt(0).toString());
		SwingUtilities.invokeAndWait(frame::dispose);
		db.disconnect();
	}

	@Test
	void aDayOfALaterMonthIsListedAfterAnEarlierMonthWasOpened() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		SeisDB db = TestDatabase.open();
		Connection conn = db.connect();
		TestDatabase.clearDay("1997-08-04", conn);
		LocationDB.put(0, new SeisCalendar("1997-08-04 12:00:00"), -41, 174, 10, 3, "ML", "AB", "TST", "test", "I", "August", null, conn);

		JFrame frame = new JFrame("Database");
		// February is opened first. August is month index 7 and the 4th is day index 3, and its
		// event must still be listed after the earlier month was loaded.
		DefaultMutableTreeNode august = (DefaultMutableTreeNode)browse(frame, new DBBrowserPanel(0, new Display(), TestDatabase.open()),
			"1997-02-01", "1997-08-04").getChildAt(7);
		assertEquals("August", august.getChildAt(3).getChildAt(0).toString());
		SwingUtilities.invokeAndWait(frame::dispose);
		db.disconnect();
	}

	@Test
	void aRightClickOnThePanelOffersToAddAYear() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		JFrame frame = new JFrame("Database");
		DBBrowserPanel panel = new DBBrowserPanel(0, new Display(), TestDatabase.open());
		// No rows are set up here; browse only puts the panel into a visible frame.
		browse(frame, panel, "1997-01-01");
		SwingUtilities.invokeAndWait(() -> {
			// on a click the button is already up, so only getButton() names it
			panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
				5, 5, 1, false, MouseEvent.BUTTON3));
			// The popup is looked for in the frame's layered pane, where Swing places a
			// lightweight popup that fits inside the window. The check runs in the same
			// event-thread task as the click.
			assertNotNull(item(frame.getLayeredPane(), "Add Year"));
		});
		SwingUtilities.invokeAndWait(frame::dispose);
	}
}
