/*
 * Applies cell-editor results to event nodes only: valueForPathChanged stores the new text in the
 * EventNode, resets its colour to black and fires nodeChanged, which DBBrowserTree's listener
 * turns into a database rename. Edits on any other node are dropped, so their text never changes.
 */
package com.garderel.databasegui;

import java.awt.Color;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class DBBrowserTreeModel extends DefaultTreeModel {
		
	public DBBrowserTreeModel(TreeNode newRoot) {
		super(newRoot);
	}
	
	public void valueForPathChanged(TreePath path,Object newValue) {
		Object pathComponent = path.getLastPathComponent();
		
		if (pathComponent instanceof EventTreeNode) {
			changeEventTreeNode(pathComponent,newValue);
		}
	}
	
	private void changeEventTreeNode(Object pathComponent,Object newValue) {
		EventTreeNode aNode = (EventTreeNode)pathComponent;

		EventNode sampleData = (EventNode)aNode.getUserObject();
		// newValue is cast to String, so the editor must return a String.
		sampleData.setString((String)newValue);
		sampleData.setColor(Color.black);

		nodeChanged(aNode);
	}
	
	private void changeLocationTreeNode(Object pathComponent,Object newValue) {
		LocationTreeNode aNode = (LocationTreeNode)pathComponent;
		
		LocationNode sampleData = (LocationNode)aNode.getUserObject();
		sampleData.setString((String)newValue);
		sampleData.setColor("black");

		nodeChanged(aNode);
	}
}
