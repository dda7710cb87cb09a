package com.garderel.arrivalgui;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws a JButton cell value as the button itself; any other value goes to the default renderer.
 */
public class JTableButtonRenderer implements TableCellRenderer {

	private final TableCellRenderer _defaultRenderer;

	public JTableButtonRenderer(TableCellRenderer defaultRenderer) {
		_defaultRenderer = defaultRenderer;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		if (value instanceof JButton) {
			return (JButton) value;
		}
		return _defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}
