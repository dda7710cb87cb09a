/*
 * Extends a combo box so that each change of the selected index makes the box blink.
 */
package com.garderel.gui.changeblink;

import javax.swing.JComboBox;

public class BlinkComboBox extends JComboBox {
	private final ChangeBlink _blinker = new ChangeBlink();
	
	public void setSelectedIndex(int i) {
		int old = getSelectedIndex();
		if (old != i) {
			super.setSelectedIndex(i);
			_blinker.start(this);
		}
	}
}
