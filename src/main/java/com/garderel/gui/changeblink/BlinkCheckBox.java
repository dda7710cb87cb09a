/*
 * Extends a check box so that each call to setSelected that actually changes the state makes the
 * box blink.
 */
package com.garderel.gui.changeblink;

import javax.swing.JCheckBox;

public class BlinkCheckBox extends JCheckBox {
	private final ChangeBlink _blinker = new ChangeBlink();
	
	public void setSelected(boolean b) {
		boolean old = isSelected();
		if (old != b) {
			super.setSelected(b);
			_blinker.start(this);
		}
	}
}
