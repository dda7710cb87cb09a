/*
 * Shows one year of an event and location database as a Swing tree that fills itself on demand.
 * The root is the year and its twelve month nodes are built at once. Day nodes are added the first
 * time a month is opened, and event and location nodes are queried when a day leaf is opened.
 * Mouse presses go through detectTreeMenuClick, which either loads nodes through processTreeEvent
 * or shows a popup whose listeners delete events, delete locations or set the best location. Each
 * handler tells levels apart by path count (1 year, 2 month, 3 day, 4 event, 5 location), and all
 * of them act on selectedObject, which each press sets.
 */
package com.garderel.databasegui;

import com.garderel.database.EventDB;
import com.garderel.database.LocationDB;
import com.garderel.database.SeisDB;
import com.garderel.database.StatementChecker;
import com.garderel.util.SeisCalendar;
import com.garderel.util.TextDisplayer;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * The tree is its own drop target; of the DropTargetListener methods, only drop does any work.
 */
public class DBBrowserTree extends JTree implements DropTargetListener {
	/**
	 * These are path counts, not node kinds: year, month, day and event make four components, and
	 * one more is a location.
	 */
	private static final int EVENT_NODE = 4;
	private static final int LOCATION_NODE = 5;
	
	/**
	 * Matches events in the half-open range [first timestamp, second timestamp) that have a
	 * location row equal to their bestlocationcode. An event with no such row is not listed.
	 */
	private static final String EVENTS_SQL =
		"select distinct event.eventcode,dateofevent,eventname,bestlocationcode from event,location "+
		"where event.eventcode = location.eventcode and bestlocationcode = location.locationcode and "+
		"dateofevent >= ? and dateofevent < ? order by dateofevent";
	
	/**
	 * These are 1-based JDBC indexes in the order of EVENTS_SQL's select list, so they must change
	 * whenever that list changes.
	 */
	static final int EVENTCODE_COLUMN = 1;
	static final int DATEOFEVENT_COLUMN = 2;
	static final int EVENTNAME_COLUMN = 3;
	static final int BESTLOCATIONCODE_COLUMN = 4;
	
	private SeisDB fDb = null;
	
	/**
	 * The year shown at the root; addDays uses it to size each month.
	 */
	private int fYear;
	
	/**
	 * Month node labels indexed by 0-based month. processDayEvent passes the label to
	 * SeisCalendar.parseMonth and subtracts one from the result.
	 */
	private static final String months[] =
		{"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
	
	private DBBrowserTreeModel fDbTreeModel = null;
	private DBBrowserTreeCellEditor fTreeCellEditor = null;
	
	/**
	 * Holds the month nodes by 0-based month, so processMonthEvent can match a node by identity
	 * and expand can find one by index.
	 */
	private DefaultMutableTreeNode fMonthNodes[] = null;
	private DefaultMutableTreeNode fDayNodes[] = null;
	private DefaultMutableTreeNode fRoot = null;
	
	private final EventTreeCellRenderer fRenderer = new EventTreeCellRenderer();
	
	private final JPopupMenu eventPopup = new JPopupMenu("Event");
	private final JPopupMenu locationPopup = new JPopupMenu("Location");
	
	private JMenuItem deleteEventItem;
	private JMenuItem deleteLocationItem;
	private JMenuItem setBestLocationItem;
	
	/**
	 * The node under the last mouse press, or null. The popup listeners and drop act on it, so it
	 * has to be set before any popup appears.
	 */
	private Object selectedObject;
	
	/**
	 * processTreeEvent calls this display with no null check and casts it to EventInterface or
	 * LocationInterface. Clicks therefore need the four-argument constructor and a display that
	 * implements those types.
	 */
	private TextDisplayer td = null;
	
	public DBBrowserTree(int year,SeisDB db) {
		// The root's text is the year as a string; processDayEvent parses it back out of the path
		// text.
		super(new DBBrowserTreeModel(new DefaultMutableTreeNode(""+year)));
		fYear = year;
		fDb = db;
		
		fRoot = (DefaultMutableTreeNode)getModel().getRoot();
		fDbTreeModel = (DBBrowserTreeModel)treeModel;
		
		// Names changed in the cell editor reach the database only through this listener.
		treeModel.addTreeModelListener(new EventNameChangedListener());
		
		fMonthNodes = new DefaultMutableTreeNode[months.length];
		
		// insertNodeInto, unlike add on the node, makes the model fire insert events so the view
		// updates.
		for (int i = 0 ; i < months.length ; i++) {
			fMonthNodes[i] = new DefaultMutableTreeNode(months[i]);
			fDbTreeModel.insertNodeInto(fMonthNodes[i],fRoot,i);
		}
		addMouseListener(new TreeMouseListener());
		
		putClientProperty("JTree.lineStyle","Angled");
		setAlignmentX(Component.LEFT_ALIGNMENT);
		setPreferredSize(new Dimension(500,1024));
		
		// The root starts collapsed; the three-argument constructor may expand it.
		collapseRow(0);
		setEditable(true);
		setCellRenderer(fRenderer);
		fTreeCellEditor = new DBBrowserTreeCellEditor(this, fRenderer);
		setCellEditor(fTreeCellEditor);
		
		deleteEventItem = new JMenuItem("Delete Event");
		deleteEventItem.addActionListener(new DeleteEventListener());
		eventPopup.add(deleteEventItem);
		
		setBestLocationItem = new JMenuItem("Set Best Location");
		setBestLocationItem.addActionListener(new BestLocationListener());
		locationPopup.add(setBestLocationItem);
		
		deleteLocationItem = new JMenuItem("Delete Location");
		deleteLocationItem.addActionListener(new DeleteLocationListener());
		locationPopup.add(deleteLocationItem);
		locationPopup.setVisible(false);
		
		// Dragging uses JTree's own transfer support, and drops come back to this object's drop
		// method.
		setDragEnabled(true);
		setDropTarget(new DropTarget(this,this));
	}
	
	public DBBrowserTree(int year,SeisDB db,boolean expand) {
		this(year,db);
		if (expand) expandRow(0);
	}
	
	public DBBrowserTree(int year, SeisDB db, boolean expand, TextDisplayer tdisp) {
		this(year,db,expand);
		td = tdisp;
	}

	public Object getSelectedObject() {
		return selectedObject;
	}
	
	/**
	 * Adds one node per day, numbered 1 to the month's length; month is 0-based. For example,
	 * February of a leap year gets 29 nodes.
	 */
	private void addDays(int month) {
		GregorianCalendar monthCal = new GregorianCalendar(fYear,month,1);
		int daysInMonth = monthCal.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int i = 1 ; i <= daysInMonth ; i++) {
			fDbTreeModel.insertNodeInto(new DefaultMutableTreeNode(Integer.valueOf(i)),fMonthNodes[month],(i-1));
		}
	}
	
	/**
	 * Fills the day node at the end of path with event nodes for the day starting at c, then fills
	 * each event with its location nodes. A wait cursor shows while it runs, and the connection is
	 * always released at the end.
	 */
	private void addEvents(SeisCalendar c,TreePath path) throws SQLException {
		Cursor oldCursor = getCursor();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		PreparedStatement events = null;
		PreparedStatement locations = null;
		try {
		Connection conn = fDb.connect();
		
		events = conn.prepareStatement(EVENTS_SQL);
		// Each push is matched by a pop, either in the normal flow or in the finally block.
		StatementChecker.push(events,"DBBrowserTree.addEvents");
		
		Timestamp stamp = c.getTimestamp();
		events.setTimestamp(1,stamp);
		
		// The upper bound is exclusive and one day later: midnight of the 5th to midnight of the
		// 6th covers only the 5th.
		SeisCalendar nextDay = new SeisCalendar(c);
		nextDay.addDays(1);
		stamp = nextDay.getTimestamp();
		
		events.setTimestamp(2,stamp);
		
		ResultSet events_rs = events.executeQuery();
		
		String eventName;
		int eventCode,bestLocationCode;
		
		boolean foundFlag = false;
		LinkedList eventList = new LinkedList();
		while (events_rs.next()) {
			foundFlag = true;
			eventName = events_rs.getString(EVENTNAME_COLUMN);
			eventCode = events_rs.getInt(EVENTCODE_COLUMN);
			bestLocationCode = events_rs.getInt(BESTLOCATIONCODE_COLUMN);
			EventTreeNode eventNode = new EventTreeNode(eventName);
			EventNode node = (EventNode)eventNode.getUserObject();
			node.setEventCode(eventCode);
			node.setBestLocationCode(bestLocationCode);
			// Inserting at index 0 reverses the query's date order, so the day's latest event is
			// shown first.
			fDbTreeModel.insertNodeInto(eventNode,(DefaultMutableTreeNode)path.getLastPathComponent(),0);
			// Events are kept here so their locations can be read after the event result set is
			// closed, reusing one prepared statement.
			eventList.add(eventNode);
		}
		events_rs.close();
		events.close();
		StatementChecker.pop(events);
		// Setting the variable to null marks the statement as already popped and closed, so the
		// finally block leaves it alone.
		events = null;
		
		locations = conn.prepareStatement(
			"select locationCode,dateOfEvent,longitude,latitude,depth,authority,initials,sdArrivalResiduals,locationDate,placeName,earthModel,revision "+
			"from location where eventCode = ? order by revision");
		
		StatementChecker.push(locations,"DBBrowserTree.addEvents 2");
		
		Iterator iter = eventList.iterator();
		while (iter.hasNext()) {
			EventTreeNode eventNode = (EventTreeNode)iter.next();
			EventNode node = (EventNode)eventNode.getUserObject();
			eventCode = node.getEventCode();
			bestLocationCode = node.getBestLocationCode();
			
			locations.setInt(1,eventCode);
			// try-with-resources closes each location result set before setInt runs the statement
			// again for the next event.
			try (ResultSet locationTable = locations.executeQuery()) {
				while (locationTable.next()) {
					int locCode = locationTable.getInt("locationCode");
					String locatedTime;
					
					java.sql.Timestamp stamp2 = locationTable.getTimestamp("locationDate");
					// A null locationDate becomes a single space, so the tag keeps its field
					// layout.
					if (stamp2 == null)
						locatedTime = " ";
					else
						locatedTime = new SeisCalendar(stamp2).getDateText("-").substring(2);
					
					stamp2 = locationTable.getTimestamp("dateOfEvent");
					String dateOfEvent = new SeisCalendar(stamp2).getDateTimeText("-",false,0);
		
					// The tag reads v<revision> <initials> <located> <earthModel> "<event time>
					// <placeName>".
					String locationTag = "v"+locationTable.getString("revision")+" "+locationTable.getString("initials")+
						" "+locatedTime+" "+locationTable.getString("earthModel")+
						" \""+dateOfEvent+" "+locationTable.getString("placeName")+"\"";
					
					LocationTreeNode locationTreeNode;
					// Only the row whose code equals the event's bestlocationcode gets the
					// best-location marking; BestLocationListener can move it later.
					if ( locCode == bestLocationCode) {
						locationTreeNode = new LocationTreeNode(locationTag,true);
					}
					else {
						locationTreeNode = new LocationTreeNode(locationTag);
					}
					((LocationNode)locationTreeNode.getUserObject()).setLocationCode(locCode);
					// Inserting at 0 reverses revision order, so the highest revision appears
					// first under its event.
					fDbTreeModel.insertNodeInto(locationTreeNode,eventNode,0);
				}
			}
		}
		locations.close();
		StatementChecker.pop(locations);
		locations = null;
		
		// The placeholder leaf stops the day being a leaf, so it is not queried again.
		// DeleteEventListener recognises the placeholder by this exact text.
		if (!foundFlag) {
			fDbTreeModel.insertNodeInto(new DefaultMutableTreeNode("No Events."),
				(DefaultMutableTreeNode)path.getLastPathComponent(),0);
		}
		
		}
		finally {
			// Restores the cursor and pops and closes whatever an exception left open. The nested
			// finally calls disconnect even if a close throws.
			setCursor(oldCursor);
			if (events != null) StatementChecker.pop(events);
			if (locations != null) StatementChecker.pop(locations);
			try {
				if (events != null) events.close();
				if (locations != null) locations.close();
			}
			finally {
				fDb.disconnect();
			}
		}
	}
	
	/**
	 * DefaultMutableTreeNode equality is identity, so only the twelve stored month nodes match.
	 * Any other node does nothing.
	 */
	private void processMonthEvent(TreePath path) {
		for (int i = 0 ; i < 12 ; i++) {
			if (path.getLastPathComponent().equals(fMonthNodes[i])) {
				addDays(i);
				return;
			}
		}
	}
	
	/**
	 * Rebuilds the date from the path text. The parent path prints as "[yyyy, Mar]", so splitting
	 * on the comma and stripping the brackets gives the year and the month label, and the day node
	 * prints its own number.
	 */
	private void processDayEvent(TreePath path) {
		StringTokenizer st = new StringTokenizer(path.getParentPath().toString(),",");
		String yearStr = st.nextToken();
		yearStr = yearStr.replace('[',' ');
		yearStr = yearStr.trim();
		
		String monthStr = st.nextToken();
		monthStr = monthStr.replace(']',' ');
		monthStr = monthStr.trim();
		
		String dayStr = path.getLastPathComponent().toString();
		dayStr = dayStr.trim();
		
		int yr = Integer.parseInt(yearStr);
		int month = SeisCalendar.parseMonth(monthStr);
		int day = Integer.parseInt(dayStr);
		
		SeisCalendar cal = new SeisCalendar();
		// parseMonth's result is reduced by one for Calendar's 0-based months. The time is set to
		// midnight with zero milliseconds so it is the day's lower bound.
		cal.set(yr,month - 1,day,0,0,0);
		cal.setMillisecOfSecond(0);
		
		// Only a leaf day is queried. Once events or the placeholder are inserted, repeated clicks
		// add nothing.
		if (!((DefaultMutableTreeNode)path.getLastPathComponent()).isLeaf()) return;
		try {
			addEvents(cal,path);
		}
		catch (java.sql.SQLException e) {
			JOptionPane.showMessageDialog(null,
				"Failed to get events from database.\n"+
				"Check your database properties for correct:\n"+
				"- driver,\n"+
				"- host, and\n"+
				"- database.",
				"Database Error",
				JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * month and day are 1-based. month less one is the index of the month node under the root,
	 * whichever other months are expanded.
	 */
	public void expand(int month,int day) {
		// The root must be expanded so that row 0 is the year and its months are reachable.
		expandRow(0);
		TreePath mn = new TreePath(fMonthNodes[month-1].getPath());
		expandPath(mn);
		
		TreePath year = this.getPathForRow(0);
		
		DefaultMutableTreeNode monthNode =(DefaultMutableTreeNode)((DefaultMutableTreeNode)year.getLastPathComponent()).getChildAt(month-1);
		// Days are created only once, when the month has no children yet.
		if (monthNode.isLeaf()) {
			processMonthEvent(mn);
		}

		try {
			// If day is larger than the month's length, getChildAt throws and the empty catch
			// skips expanding and scrolling.
			DefaultMutableTreeNode dayNode = (DefaultMutableTreeNode)((DefaultMutableTreeNode)mn.getLastPathComponent()).getChildAt(day-1);
			TreePath dayPath = new TreePath(dayNode.getPath());
			
			if (dayNode.isLeaf()) {
				processDayEvent(dayPath);
			}
			expandPath(dayPath);
			scrollPathToVisible(dayPath);
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * Presses away from any node go to the parent container. A button-1 press without button 2,
	 * button 3, Ctrl or Alt loads and selects through processTreeEvent. Any other press records
	 * the node and shows the event or location popup for its depth, and nothing at depths 1 to 3.
	 */
	private void detectTreeMenuClick(MouseEvent e) {
		TreePath selPath = getPathForLocation(e.getX(),e.getY());
		if (selPath == null) {
			this.getParent().dispatchEvent(e);
			return;
		}
		
		int modx = e.getModifiersEx();
		
		boolean mouse1 = true;
		if ((modx & MouseEvent.BUTTON2_DOWN_MASK) != 0) mouse1 = false;
		if ((modx & MouseEvent.BUTTON3_DOWN_MASK) != 0) mouse1 = false;
		if ((modx & MouseEvent.CTRL_DOWN_MASK) != 0) mouse1 = false;
		if ((modx & MouseEvent.ALT_DOWN_MASK) != 0) mouse1 = false;
		
		if (mouse1) {
			processTreeEvent(e);
			return;
		}
		
		selectedObject = selPath.getLastPathComponent();
		if (selPath.getPathCount() == EVENT_NODE) {
			eventPopup.show(e.getComponent(),e.getX(),e.getY());
		}
		else if (selPath.getPathCount() == LOCATION_NODE) {
			locationPopup.show(e.getComponent(),e.getX(),e.getY());
		}
	}
	
	private void processTreeEvent(MouseEvent e) {
		TreePath path = getPathForLocation(e.getX(),e.getY());
		
		if (path == null) {
			return;
		}
		
		selectedObject = path.getLastPathComponent();
		// The depth decides the action: a month loads its days, a day loads its events, and an
		// event or location sends its codes to the display.
		switch(path.getPathCount()) {
			case 1:
				td.displayText(" ");
				break;
			
			case 2:
				if (((DefaultMutableTreeNode)selectedObject).isLeaf()) {
					processMonthEvent(path);
				}
				td.displayText(" ");
				break;
				
			case 3:
				td.displayText("Searching database....");
				processDayEvent(path);
				td.displayText("Done.");
				break;
				
			case EVENT_NODE:
				td.displayText(" ");
				
				Object evtObject = ((DefaultMutableTreeNode)selectedObject).getUserObject();
				// The placeholder node sits at event depth but holds a String, hence the check.
				if (evtObject instanceof EventNode) {
					int thisEventCode = ((EventNode)evtObject).getEventCode();
					((EventInterface)td).setEventCode(thisEventCode);
				}
				break;
			
			case LOCATION_NODE:
				td.displayText(" ");
				int thisLocationCode = ((LocationNode)((DefaultMutableTreeNode)selectedObject).getUserObject()).getLocationCode();
				((LocationInterface)td).setLocationCode(thisLocationCode);
				
				// A location's parent is its event, so both codes reach the display.
				int thisEventCode = ((EventNode)((DefaultMutableTreeNode)((DefaultMutableTreeNode)selectedObject).getParent()).getUserObject()).getEventCode();
				((EventInterface)td).setEventCode(thisEventCode);
				break;
		}
	}
	
	public void dragEnter(DropTargetDragEvent e) {
		
	}
	
	public void dragOver(DropTargetDragEvent e) {
	}
	
	public void dragExit(DropTargetEvent e) {
		
	}
	
	/**
	 * Accepts only when the last pressed node is a location and the pointer is over an event or
	 * anything below one. Path component 3 is then the target event, so dropping on a location
	 * moves to that location's event. The database changes first, and the tree only if that
	 * succeeds.
	 */
	public void drop(DropTargetDropEvent e) {
		Object src = getSelectedObject();
		if (src == null || !(src instanceof LocationTreeNode)) {
			e.rejectDrop();
			return;
		}
		
		int locCode = ((LocationNode)((LocationTreeNode)src).getUserObject()).getLocationCode();
		
		Point p = e.getLocation();
		TreePath path = getPathForLocation(p.x,p.y);
		if (path == null || path.getPathCount() < EVENT_NODE) {
			e.rejectDrop();
			return;
		}
		
		Object dest = path.getPathComponent(3);
		if (dest == null || !(dest instanceof EventTreeNode)) {
			e.rejectDrop();
			return;
		}
		
		EventTreeNode destEvent = (EventTreeNode)dest;
		int eventCode = ((EventNode)destEvent.getUserObject()).getEventCode();
		
		try {
			Connection conn = fDb.connect();
			LocationDB.changeEventCode(locCode,eventCode,conn);
			fDb.disconnect();
			
			// The old parent is reloaded after the removal and the target after the add. Dropping
			// on the location's own event puts it last among its siblings.
			EventTreeNode parentNode = (EventTreeNode)((DefaultMutableTreeNode)selectedObject).getParent();
			parentNode.remove((MutableTreeNode)selectedObject);
			fDbTreeModel.reload(parentNode);
			destEvent.add((MutableTreeNode)selectedObject);
			fDbTreeModel.reload(destEvent);
		}
		catch (SQLException ex) {
			fDb.disconnect();
			JOptionPane.showMessageDialog(null,
				"Failed to move location.\n"+ex.toString(),
				"Move Location Error",
				JOptionPane.ERROR_MESSAGE);
			// On failure the tree is left untouched and the drop is refused.
			e.rejectDrop();
			return;
		}
		
		e.acceptDrop(DnDConstants.ACTION_MOVE);
		e.dropComplete(true);
	}
	
	public void dropActionChanged(DropTargetDragEvent e) {
		
	}
	
	public class DeleteEventListener implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			// The popup only appears at event depth, so the node is an event or the placeholder,
			// which is skipped by its text. Only YES deletes; NO and CANCEL do nothing.
			if (selectedObject != null) {
				if (((DefaultMutableTreeNode)selectedObject).getUserObject().toString().equals("No Events."))
					return;
				
				int choice = JOptionPane.showConfirmDialog(null,"Confirm Deletion from database.",
					"Delete Event",JOptionPane.YES_NO_CANCEL_OPTION);
				
				if (choice == JOptionPane.YES_OPTION) {
					try {
						Connection conn = fDb.connect();
						EventDB.deleteEvent(((EventNode)((DefaultMutableTreeNode)selectedObject).getUserObject()).getEventCode(),conn);
						DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)((DefaultMutableTreeNode)selectedObject).getParent();
						((DefaultMutableTreeNode)selectedObject).removeAllChildren();
						parentNode.remove((MutableTreeNode)selectedObject);
						fDbTreeModel.reload(parentNode.getRoot());
					}
					catch(SQLException sqle) {
						JOptionPane.showMessageDialog(null,
							"Failed to delete event.\n"+sqle.toString(),
							"Delete Event Error",
							JOptionPane.ERROR_MESSAGE);
					}
					// Runs after both success and failure, but only when YES was chosen.
					fDb.disconnect();
				}
			}
		}
	}
	
	public class BestLocationListener implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			// Saves the new best location first, then clears the marking on every sibling and
			// colours the chosen node red.
			if (selectedObject != null) {
				DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)((DefaultMutableTreeNode)selectedObject).getParent();
				
				int eventCode = ((EventNode)parentNode.getUserObject()).getEventCode();
				int locationCode = ((LocationNode)((DefaultMutableTreeNode)selectedObject).getUserObject()).getLocationCode();
				
				try {
					Connection conn = fDb.connect();
					EventDB.setBestLocation(eventCode,locationCode,conn);
					unsetBestLocation(parentNode);
					
					((LocationNode)((DefaultMutableTreeNode)selectedObject).getUserObject()).setBestLocation(true);
					((LocationNode)((DefaultMutableTreeNode)selectedObject).getUserObject()).setColor("red");
					fDbTreeModel.reload(parentNode);
				}
				catch(SQLException e) {
					JOptionPane.showMessageDialog(null,
						"Failed to set best location.\n"+e.toString(),
						"Set Best Location Error",
						JOptionPane.ERROR_MESSAGE);
				}
				fDb.disconnect();
			}
		}
		
		/**
		 * Every child of an event holds a LocationNode, so the cast covers all the children.
		 */
		private void unsetBestLocation(DefaultMutableTreeNode eventNode) {
			for (int i = 0 ; i < eventNode.getChildCount() ; i++) {
				if (((LocationNode)((DefaultMutableTreeNode)eventNode.getChildAt(i)).getUserObject()).isBestLocation()) {
					((LocationNode)((DefaultMutableTreeNode)eventNode.getChildAt(i)).getUserObject()).setBestLocation(false);
					((LocationNode)((DefaultMutableTreeNode)eventNode.getChildAt(i)).getUserObject()).setColor("black");
				}
			}
		}
	}
	
	public class DeleteLocationListener implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			if (selectedObject != null) {
				int locationCode = ((LocationNode)((DefaultMutableTreeNode)selectedObject).getUserObject()).getLocationCode();
				
				JComponent mnu = (JComponent)ae.getSource();
				
				// The best location cannot be deleted; the user must pick another one first.
				if (((LocationNode)((DefaultMutableTreeNode)selectedObject).getUserObject()).isBestLocation()) {
					JOptionPane.showMessageDialog(mnu,
						"Cannot delete best location.\n"+"Assign best location to another location and try again.",
						"Delete Location Error",
						JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				int choice = JOptionPane.showConfirmDialog(mnu,"Confirm Deletion from database.",
					"Delete Location",JOptionPane.YES_NO_CANCEL_OPTION);
				
				if (choice == JOptionPane.YES_OPTION) {
					try {
						Connection conn = fDb.connect();
						LocationDB.deleteLocation(locationCode,conn);
						EventTreeNode parentNode = (EventTreeNode)((DefaultMutableTreeNode)selectedObject).getParent();
						parentNode.remove((MutableTreeNode)selectedObject);
						fDbTreeModel.reload(parentNode);
					}
					catch(SQLException e) {
						e.printStackTrace(System.out);
						JOptionPane.showMessageDialog(mnu,
							"Failed to delete location.\n"+e.toString(),
							"Delete Location Error",
							JOptionPane.ERROR_MESSAGE);
					}
					fDb.disconnect();
				}
			}
		}
	}
	
	public class TreeMouseListener implements MouseListener {		
		public void mouseClicked(MouseEvent e) {
			final TreePath selPath = getPathForLocation(e.getX(),e.getY());
			// A double-click on a location is passed to the parent container; other double-clicks
			// are ignored here.
			if ( (selPath != null) && (e.getClickCount() == 2) ) {
				if (selPath.getPathCount() == LOCATION_NODE) {
					DBBrowserTree.this.getParent().dispatchEvent(e);
				}
			}
		}
		
		public void mouseEntered(MouseEvent me) {
		}
		
		public void mouseExited(MouseEvent me) {
		}
		
		public void mousePressed(MouseEvent me) {
			// Popups and loading start on press, not on click.
			detectTreeMenuClick (me);
		}
		
		public void mouseReleased(MouseEvent me) {
		}
	}
	
	public class EventNameChangedListener implements TreeModelListener {
		
		public void treeNodesChanged(TreeModelEvent tme) {
			final TreePath path = tme.getTreePath();
			DefaultMutableTreeNode selectedObject = (DefaultMutableTreeNode)path.getLastPathComponent();
			try {
				// A change fired for a node gives its parent's path and the node's index, so the
				// edited node is that child.
				final int index = tme.getChildIndices()[0];
				selectedObject = (DefaultMutableTreeNode)selectedObject.getChildAt(index);
			}
			catch (NullPointerException e) {
				// no child indices: the changed node is the path's last component
			}
			
			// Only event nodes are renamed in the database, but a connection is opened and closed
			// for any change.
			try {
				final Connection conn = fDb.connect();
				
				Object obj = selectedObject.getUserObject();
				if (obj instanceof EventNode) {
					// string() returns the text the model stored in changeEventTreeNode.
					EventDB.setEventName(((EventNode)obj).getEventCode(), ((EventNode)obj).string(),conn);
				}
			}
			catch (java.sql.SQLException e) {
				JOptionPane.showMessageDialog(null,
					"Failed to rename event.\n"+e.toString(),
					"Rename Event Error",
					JOptionPane.ERROR_MESSAGE);
			}
			fDb.disconnect();
		}
		
		public void treeNodesInserted(TreeModelEvent tme) {
		}
		
		public void treeNodesRemoved(TreeModelEvent tme) {
		}
		
		public void treeStructureChanged(TreeModelEvent tme) {
		}
	}
}
