/*
 * Lets the default renderer set up the label first, then recolours its text from the node's user
 * object. An EventNode gives its own Color, and a LocationNode gives its colour string.
 */
package com.garderel.databasegui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws events and locations in their node's colour, so the best location of an event shows red.
 */
public class EventTreeCellRenderer extends DefaultTreeCellRenderer {
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		Object node = ((DefaultMutableTreeNode)value).getUserObject();
		if (node instanceof EventNode) {
			setForeground(((EventNode)node).getColor());
		}
		else if (node instanceof LocationNode) {
			// Only the exact lowercase string "red" gives red; any other value, null included,
			// draws black.
			setForeground("red".equals(((LocationNode)node).getColor()) ? Color.red : Color.black);
		}
		return this;
	}
}
