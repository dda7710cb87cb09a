package com.garderel.wave;

import com.garderel.util.SeisCalendar;

import java.util.HashMap;
import java.util.Iterator;

/** HashMap to contain Blocks/Events/Waveforms that automatically sets parent
for let hierarchy works and allows cloning */
public class SeisHash extends HashMap<String, SeisItem> {
	/**
	 * Becomes the parent of every item added through addItem.
	 */
	SeisItem fOwner;

	/* Construction */
	public SeisHash (SeisItem owner) {
		super();
		this.fOwner = owner;
	}
	/* Parameter functions */
	/** Set the parent object for all these parent.Children
		- used in contructors etc. */
	public void setParent (SeisItem anObj) {
    // Reparents all children without changing fOwner, so later addItem calls still use fOwner.
    Iterator it = this.values().iterator();
		while (it.hasNext()) {
			SeisItem thisChild = (SeisItem)it.next();
			thisChild.setParent(anObj);
		}
	}

	/** Add more items. */
	public synchronized void addItem (SeisItem obj) {
		if (obj!=null) {
			// The parent is set before insertion. Items are keyed by name, so a second item with
			// the same name replaces the first.
			obj.setParent(this.fOwner);
			this.put(obj.getName(), obj);
		} else System.out.println("null obj in SeisHash.addItem()");
	}

	/** Returns a clone of all individual objects in hash using
		clone() method of object. All parents are correctly set.
		Data objects will be cloned.
		Hash itself cloned using new SeisHash. */
	public synchronized Object clone() {
		// The copy shares the same owner. Each cloned child is reparented to it through addItem.
		SeisHash newObj = new SeisHash(this.fOwner);

		Iterator it = this.values().iterator();
		while (it.hasNext()) {
			SeisItem thisObj = (SeisItem)it.next();
			SeisItem newChild = thisObj.clone();
			newObj.addItem(newChild);
		}
		return newObj;
	}
	/** Returns a partial clone of all individual objects in hash using
		clone(start/stop) method of object. All parents are correctly set.
		Data objects will be cloned that are in the range start/stop.
		Hash itself cloned using new SeisHash. */
	public synchronized Object clone(SeisCalendar start, SeisCalendar stop) {
		SeisHash newObj = new SeisHash(this.fOwner);

		Iterator it = this.values().iterator();
		while (it.hasNext()) {
			SeisItem thisObj = (SeisItem)it.next();
			SeisItem newChild = (SeisItem)thisObj.clone(start, stop);
			// A null child clone is not stored. addItem only prints a message.
			newObj.addItem(newChild);
		}
		return newObj;
	}

} // End SeisHash.
