package com.garderel.wave;

import java.util.Comparator;

/** Class to order SeisItems blocks/event/waveforms alphanumeric. */
public class SeisItemComparator implements Comparator<SeisItem> {
	public int compare(SeisItem o1, SeisItem o2) {
		// Orders by name, then by parent name; items without a parent come first.
		int n = o1.getName().compareTo(o2.getName());
		// if tie, use parent names
		if (n==0 && (o1.fParent!=null || o2.fParent!=null)) {
			if (o1.fParent==null) return -1;
			if (o2.fParent==null) return 1;
			n = o1.fParent.getName().compareTo(o2.fParent.getName());
		}
		return n;
	};
}
