package com.garderel.databasegui;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A location in a DBBrowserTree; its user object is a LocationNode holding the tag.
 */
public class LocationTreeNode extends DefaultMutableTreeNode {
	public LocationTreeNode(String tag) {
		this(tag, false);
	}
	
	public LocationTreeNode(String tag, boolean best) {
		super(new LocationNode(tag, best), false);
	}
}
