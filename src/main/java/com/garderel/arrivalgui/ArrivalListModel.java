/*
 * Adapts a SeisItem's arrivals to a Swing ListModel, where each element is an arrival's trimmed
 * short string. Each lookup copies the item's arrivals, sorts the copy with Arrival.sort and
 * indexes into it, so positions follow the current sort order. The size is the arrival count, or
 * zero with no item.
 */
package com.garderel.arrivalgui;

import com.garderel.seismology.Arrival;
import com.garderel.wave.SeisItem;
import com.garderel.wave.WaveArrival;

import java.util.AbstractList;
import java.util.LinkedList;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

public class ArrivalListModel<E> implements ListModel {
	SeisItem fItem = null;
	int fPreviousSize = 0;
	
	
	public ArrivalListModel(SeisItem item) {
		fItem = item;
	}

	public void setSeisItem(SeisItem item) {
		fItem = item;
	}
	
	public SeisItem getSeisItem() {
		return fItem;
	}
	/**
	 * Returns null when no item is set; an index outside 0 to size-1 makes LinkedList.get throw
	 * IndexOutOfBoundsException.
	 */
	public WaveArrival getArrivalAt(int index) {
		WaveArrival arr = null;
		if (fItem != null) {
			AbstractList<Arrival> v = fItem.getArrivals();
			
			LinkedList<Arrival> list = new LinkedList<Arrival>(v);
			
			Arrival.sort(list);
			
			// The cast requires every arrival held by the item to be a WaveArrival.
			arr = (WaveArrival)list.get(index);
		}		
		return arr;
	}
	
	@Override
	public Object getElementAt(int index) {
		WaveArrival arr = getArrivalAt(index);
		
		if (arr != null) {
			return arr.getShortString().trim();
		}
		
		return null;
	}

	@Override
	public int getSize() {
		int s = 0;
		
		if (fItem != null) {
			AbstractList v = fItem.getArrivals();
			s = v.size();
		}
		return s;
	}

	@Override
	public void addListDataListener(ListDataListener ll) {
		
	}

	@Override
	public void removeListDataListener(ListDataListener ll) {
		
	}

}
