/*
 * Shows all arrivals in an ArrivalListTable over an ArrivalListTableModel inside a scroll pane. It
 * offers the same public methods as ArrivalListPanel, though deleteSelected and setCommentsChannel
 * do nothing here and getComment returns an empty string. buildGUI creates the model and the
 * table, installs a button renderer and mouse listeners on the table and its header, and sets the
 * column widths. refresh repaints the friend component and tells the model that all of its data
 * has changed.
 */
package com.garderel.arrivalgui;

import com.garderel.wave.Channel;
import com.garderel.wave.SeisItem;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Displays a table containing all arrivals.
 */
public class ArrivalListTablePanel extends JPanel {

	private ArrivalListTable arrivalTable = null;
	private ArrivalListTableModel tableModel = null;
	private JScrollPane scrollPanel = null;
	private SeisItem item = null;
	private java.awt.Component friend = null;

	public ArrivalListTablePanel(SeisItem item, java.awt.Component friend) {
		this.item = item;
		this.friend = friend;
		buildGUI();
	}

	public void deleteSelected() {
	}

	public String getComment() {
		return "";
	}

	public void refresh() {
		if (friend != null) {
			friend.repaint();
		}
		tableModel.fireTableDataChanged();
	}

	public void setCommentsChannel(Channel chan) {
	}

	/**
	 * The table gets the new friend too, so its own repaints reach that component.
	 */
	public void setFriend(java.awt.Component friend) {
		this.friend = friend;
		arrivalTable.setFriend(friend);
	}

	/**
	 * After construction the model already exists, so this normally swaps the model's item and
	 * refreshes the view.
	 */
	public void setSeisItem(SeisItem item) {
		this.item = item;
		if (tableModel == null) {
			tableModel = new ArrivalListTableModel(item);
		} else {
			tableModel.setSeisItem(item);
			refresh();
		}
	}

	private void buildGUI() {

		tableModel = new ArrivalListTableModel(item);
		arrivalTable = new ArrivalListTable(tableModel, friend);

		// The table's default JButton renderer is handed to JTableButtonRenderer, which replaces
		// it for button cells.
		TableCellRenderer tcr = arrivalTable.getDefaultRenderer(JButton.class);
		JTableButtonRenderer tbr = new JTableButtonRenderer(tcr);
		arrivalTable.setDefaultRenderer(JButton.class, tbr);
		arrivalTable.addMouseListener(new ArrivalListTableMouseListener(arrivalTable));

		arrivalTable.setDragEnabled(false);
		arrivalTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

		arrivalTable.getTableHeader().setReorderingAllowed(false);

		// The delete column is fixed at 24 pixels, the time column is capped at 200 pixels and
		// cannot be resized, and the station column is capped at 70 pixels.
		// AUTO_RESIZE_LAST_COLUMN gives any spare width to the phase column.
		TableColumnModel cm = arrivalTable.getColumnModel();

		cm.getColumn(0).setPreferredWidth(24);
		cm.getColumn(0).setMaxWidth(24);
		cm.getColumn(0).setResizable(false);

		cm.getColumn(1).setPreferredWidth(200);
		cm.getColumn(1).setMaxWidth(200);
		cm.getColumn(1).setResizable(false);

		cm.getColumn(2).setPreferredWidth(70);
		cm.getColumn(2).setMaxWidth(70);
		cm.getColumn(2).setResizable(true);

		arrivalTable.getTableHeader().addMouseListener(
				new ArrivalListTableHeaderMouseListener(arrivalTable));

		// The model sets the button to 14 by 16 pixels, so rows are 16 + 2 = 18 pixels high.
		int hh = tableModel.deleteButton.getHeight()+2;
		arrivalTable.setRowHeight(hh);

		scrollPanel = new JScrollPane(arrivalTable);
		scrollPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		setLayout(new BorderLayout());
		add(scrollPanel, BorderLayout.CENTER);
		setSize(550, 600);
	}

	public void deleteAllArrivals() {
		// tell the model to delete all of the arrivals in the table and update the
		// display
		tableModel.deleteAllRows();
		// This follows the row-deletion event fired by deleteAllRows, so the whole table is
		// redrawn.
		tableModel.fireTableDataChanged();
	}
}
