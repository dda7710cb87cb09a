/*
 * Table model that shows a SeisItem's arrivals in four columns: a shared delete button, the
 * arrival time, the site code and a formatted phase and amplitude string. Each row lookup builds a
 * freshly sorted copy of the item's arrivals, and sort(col) chooses the ordering through the
 * static Arrival.sortBy. deleteRow and deleteAllRows remove arrivals from the item and fire
 * row-deletion events so the table updates.
 */
package com.garderel.arrivalgui;

import com.garderel.seismology.Arrival;
import com.garderel.wave.CountConverter;
import com.garderel.wave.SeisItem;
import com.garderel.wave.WaveArrival;

import java.awt.Color;
import java.awt.Font;
import java.net.URL;
import java.util.AbstractList;
import java.util.LinkedList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.table.AbstractTableModel;

public class ArrivalListTableModel extends AbstractTableModel {

	private static final int COLUMN_COUNT = 4;
	private static final String[] columnNames = {"", "Time", "Station", "Phase"};

	/**
	 * One button instance is returned for every row of column 0. Its height also sets the row
	 * height in ArrivalListTablePanel.
	 */
	public final JButton deleteButton = new JButton();
	private final Font deleteFont = new Font("SansSerif", Font.PLAIN, 8);

	private SeisItem item;

	public ArrivalListTableModel(SeisItem item) {
		this.item = item;

		deleteButton.setSize(14,16);
		deleteButton.setFont(deleteFont);
		deleteButton.setForeground(Color.RED);

		ClassLoader cl = this.getClass().getClassLoader();
		// The icon is loaded as a class-path resource through this class's loader.
		URL iconUrl = cl.getResource("com/garderel/graphics/redx.png");
		ImageIcon icon = new ImageIcon(iconUrl);
		deleteButton.setIcon(icon);
	}

	public void setSeisItem(SeisItem item) {
		this.item = item;
	}

	public SeisItem getSeisItem() {
		return item;
	}

	@Override
	public int getColumnCount() {
		return COLUMN_COUNT;
	}

	@Override
	public int getRowCount() {
		int s = 0;
		
		if (item != null) {
			AbstractList v = item.getArrivals();
			s = v.size();
		}
        return s;
	}

	@Override
	public Object getValueAt(int row, int column) {
		switch (column) {
			case 0:
				return deleteButton;
			case 1:
				return getArrivalAt(row).getTime();
			case 2:
				return getArrivalAt(row).getSiteCode();
			case 3:
				return formatArrival(getArrivalAt(row));
			default:
				return null;
		}
	}

	/**
	 * The phase is padded to five characters. Units 'A'/'a' and 'V'/'v' go through CountConverter
	 * with 3 or 2 as its second argument. Other units print a non-positive amplitude as 18 blanks.
	 * Otherwise 123.45 prints as "    123.5" and 0.25 as "0.250000000". A frequency of 2.7 is
	 * truncated to "    2 Hz".
	 */
	private String formatArrival(WaveArrival arrival) {
        String str = String.format("%5s ", arrival.getOnsetMotionPhase());
		
		switch (arrival.ampunits) {
			case 'A':
			case 'a':
                str += new CountConverter().getValueString(arrival.amplitude, 3);
				break;
			case 'V':
			case 'v':
                str += new CountConverter().getValueString(arrival.amplitude, 2);
				break;
			default:
                if (arrival.amplitude <= 0) {
                    str += "                  ";
                } else {
                    String form = "%9.1f";
                    if (arrival.amplitude < 1) {
                        form = "%.9f";
                    }
                    str += String.format(form, arrival.amplitude) ;
            
                    if (arrival.frequency > 0) {
                        str += String.format("%5d Hz", ((int)arrival.frequency));
                    } else {
                        str += "         ";
                		}
                }
                break;
		}
		return str;
	}

	/**
	 * The class comes from row 0's value, so column 0 reports JButton and selects the JButton
	 * renderer installed by the panel.
	 */
	@Override
	public Class getColumnClass(int column) {
		return getValueAt(0, column).getClass();
	}

	private WaveArrival getArrivalAt(int index) {
		WaveArrival arr = null;

		if (item != null) {
			AbstractList<Arrival> v = item.getArrivals();

			LinkedList<Arrival> list = new LinkedList<Arrival>(v);

			Arrival.sort(list);

			arr = (WaveArrival) list.get(index);
		}
		return arr;
	}

	@Override
	public String getColumnName(int column) {
		// A column outside 0 to 3 gets an empty header.
		if ((column >= 0) && (column < getColumnCount())) {
			return columnNames[column];
		} else {
			return "";
		}
	}

	public void deleteRow(int rowIndex) {
		// rowIndex refers to the sorted order, which is the same order getValueAt displays.
		WaveArrival arrivalToDelete = getArrivalAt(rowIndex);

		item.removeArrival(arrivalToDelete);

		fireTableRowsDeleted(rowIndex, rowIndex);
	}

	public void deleteAllRows() {
		// The count is read before removal so that the deletion event covers the rows the table
		// had.
		int numRows = getRowCount();
		item.removeArrivals();
		if (numRows > 0) {
			fireTableRowsDeleted(0, numRows - 1);
		}
	}

	/**
	 * Changes the sort criteria for the list of arrivals.
	 *
	 * @param col the column to sort by
	 */
	public void sort(int col) {
		// Columns 1, 2 and 3 map to sortBy values 0, 1 and 2, and any other column leaves the
		// setting unchanged. The field is static on Arrival, so the setting is shared beyond this
		// model. It takes effect on the next row lookup.
		if (col == 1)
			Arrival.sortBy = 0;
		else if (col == 2)
			Arrival.sortBy = 1;
		else if (col == 3)
			Arrival.sortBy = 2;
	}
}
