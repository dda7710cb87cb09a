package com.garderel.databasegui;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * An event in a DBBrowserTree; its user object is an EventNode holding the name.
 */
public class EventTreeNode extends DefaultMutableTreeNode {
	public EventTreeNode(String name) {
		super(new EventNode(name));
	}
}
