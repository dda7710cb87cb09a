/*
 * Maps a header click to a model column, has the table's ArrivalListTableModel sort on it, then
 * redraws the table.
 */
package com.garderel.arrivalgui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A click on a column header sorts the arrivals by that column.
 */
public class ArrivalListTableHeaderMouseListener extends MouseAdapter {

	private final ArrivalListTable _table;

	public ArrivalListTableHeaderMouseListener(ArrivalListTable table) {
		_table = table;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		int column = _table.getTableHeader().columnAtPoint(e.getPoint());
		// columnAtPoint returns -1 for a point outside every column, so such clicks do nothing.
		if (column >= 0) {
			ArrivalListTableModel model = (ArrivalListTableModel) _table.getModel();
			model.sort(_table.convertColumnIndexToModel(column));
			model.fireTableDataChanged();
			_table.repaint();
		}
	}
}
