package com.garderel.databasegui;

import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Edits an event's name in place; DBBrowserTreeModel stores the new name. Other nodes are not
 * editable.
 */
public class DBBrowserTreeCellEditor extends DefaultTreeCellEditor {
	public DBBrowserTreeCellEditor(JTree tree, DefaultTreeCellRenderer renderer) {
		super(tree, renderer);
	}
	
	@Override
	public boolean isCellEditable(EventObject event) {
		// A click edits the node under the mouse; a key or timer edits the selected node.
		TreePath path = tree.getSelectionPath();
		if (event instanceof MouseEvent) {
			path = tree.getPathForLocation(((MouseEvent)event).getX(), ((MouseEvent)event).getY());
		}
		return path != null && path.getLastPathComponent() instanceof EventTreeNode && super.isCellEditable(event);
	}
}
