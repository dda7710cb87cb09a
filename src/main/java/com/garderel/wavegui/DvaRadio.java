/*
 * A text-free radio button whose icon is taken from one class-wide icon grid, chosen by the units
 * value and the native flag. The grid is loaded on the first call to setupIcons and then shared by
 * every instance.
 */
package com.garderel.wavegui;

import com.garderel.gui.IconGridReader;

import java.awt.Font;
import java.awt.Insets;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.JRadioButton;

/**
 * for acc, vel, disp radio buttons in channel panels
 * 
 */
public final class DvaRadio extends JRadioButton {

	
	private boolean _inFocus = false;
	private int _units = 1;
	private boolean _native = false;

	private static Icon[][] _icons = null;

	public DvaRadio() {
		super();
		setText("");
		// Empty text and a one-point font keep the label from taking up room beside the icon.
		setFont(new Font("SansSerif", Font.PLAIN, 1));
		setBorder(null);
		setMargin(new Insets(0, 0, 0, 0));
	}

	public void setInFocus(boolean b) {
		_inFocus = b;
	}

	public boolean getInFocus() {
		return _inFocus;
	}

	public void setNative(boolean b) {
		_native = b;
	}

	public boolean getNative() {
		return _native;
	}

	public void setUnits(int units) {
		_units = units;
	}

	public int getUnits() {
		return _units;
	}

	private void loadIcons() {
		URL dvaUrl = getClass().getClassLoader().getResource(
				"com/garderel/graphics/dva.png");
		_icons = IconGridReader.getIcons(dvaUrl, 4, 2, 21, 21);

	}

	private Icon findIcon() {
		if (_icons == null) {
			loadIcons();
		}
		// Units outside 1 to 3 fall back to column 0; for example, units 2 with native set gives
		// _icons[2][1].
		int x = 0;
		if (_units > 0 && _units < 4)
			x = _units;
		int y = _native ? 1 : 0;
		return _icons[x][y];
	}

	public void setupIcons() {
		Icon selected = findIcon();
		setSelectedIcon(selected);
		setIcon(selected);
		// The size is one pixel wider than the icon.
		setSize(selected.getIconWidth() + 1, selected.getIconHeight());
	}
	
}
