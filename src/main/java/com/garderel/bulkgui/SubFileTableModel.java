/*
 * Swing table model that lists a bulk file's sub-files in one column, each row being its
 * SubFileInfo's toString text. setSubFiles can swap the list later and tells listeners that the
 * whole table changed.
 */
package com.garderel.bulkgui;

import com.garderel.fileformat.bulk.SubFileInfo;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * One row per sub-file of a bulk file, showing its name, type and size.
 */
public class SubFileTableModel extends AbstractTableModel {

	private ArrayList<SubFileInfo> fSubFiles;

	public SubFileTableModel(ArrayList<SubFileInfo> subFiles) {
		fSubFiles = subFiles;
	}

	public void setSubFiles(ArrayList<SubFileInfo> subFiles) {
		fSubFiles = subFiles;
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		// A null list shows as an empty table rather than failing.
		return fSubFiles == null ? 0 : fSubFiles.size();
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public String getColumnName(int column) {
		return "File - type - size";
	}

	@Override
	public Object getValueAt(int row, int column) {
		return fSubFiles.get(row).toString();
	}
}
