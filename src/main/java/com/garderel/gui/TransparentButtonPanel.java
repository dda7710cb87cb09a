/*
 * Raises every child to full opacity while the mouse is over the panel and drops them to the
 * configured transparency when it leaves; visible TransparentResizableButton children take the
 * value through setOpacity, all other children through the alpha of their foreground colour.
 */
package com.garderel.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

public class TransparentButtonPanel extends JPanel implements MouseListener {

	float transparency;

	public TransparentButtonPanel(float transparency) {
		this.transparency = transparency;
		addMouseListener(this);
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		showHideButtons(true);
	}

	@Override
	public void mouseExited(MouseEvent e) {
		showHideButtons(false);
	}

	@Override
	public void mouseClicked(MouseEvent me) {
	}

	@Override
	public void mousePressed(MouseEvent me) {
	}

	@Override
	public void mouseReleased(MouseEvent me) {
	}

	public void showHideButtons(boolean highlight) {
		float opacity = transparency;
		if (highlight) {
			opacity = 1.0f;
		}
		showHideButtons(opacity);
	}

	public void showHideButtons(float opacity) {
		for (Component c : getComponents()) {
			if ((c instanceof TransparentResizableButton) && (c.isVisible())) {
				TransparentResizableButton button = (TransparentResizableButton) c;
				button.setOpacity(opacity);
			} else {
				// Eg, label
				Color fore = c.getForeground();
				// Transparency 0.4 gives alpha (int) (0.4 * 255) = 102.
				Color col = new Color(fore.getRed(), fore.getGreen(), fore.getBlue(), (int) (opacity * 255));
				c.setForeground(col);
			}
		}
		// setOpacity only stores the value, so the repaint makes buttons draw with it.
		repaint();
	}
}
