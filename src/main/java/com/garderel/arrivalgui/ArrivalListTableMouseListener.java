package com.garderel.arrivalgui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A click on the delete button (column 0) of a row deletes that row's arrival and repaints the
 * table and its friend.
 */
public class ArrivalListTableMouseListener extends MouseAdapter {

	private final ArrivalListTable _table;

	public ArrivalListTableMouseListener(ArrivalListTable table) {
		_table = table;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		int column = _table.columnAtPoint(e.getPoint());
		int row = _table.rowAtPoint(e.getPoint());
		if (row >= 0 && _table.convertColumnIndexToModel(column) == 0) {
			((ArrivalListTableModel) _table.getModel()).deleteRow(row);
			_table.repaint();
		}
	}
}
