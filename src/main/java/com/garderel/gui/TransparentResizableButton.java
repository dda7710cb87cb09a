package com.garderel.gui;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;

/**
 * Transparent button which will get brighter when mouse is over it.
 * To work properly, eg on a menu in which buttons butt up against each other, they
 * will have to be added to a panel as each button does not know
 * about all other buttons. The panel will add mouse listeners and
 * call override setOpacity for each button in the panel.
 */
public class TransparentResizableButton extends ResizableButton implements MouseListener {

	private float currentOpacity;
	/**
	 * Panel whose buttons all brighten together; it must be set, because mouse events call it.
	 */
	private TransparentButtonPanel parent;

	public TransparentResizableButton(int initialSize, MultiResolutionIcon icon, float opacity, TransparentButtonPanel parent) {
		super(initialSize, icon);
		setOpaque(false);
		currentOpacity = opacity;
		this.parent = parent;
		addMouseListener(this);
	}

	/**
	 * Only stores the value; the panel repaints after setting every button.
	 */
	public void setOpacity(float opacity) {						// Set the opacity below 1.0 if not moused over
		if (currentOpacity != opacity) {
			currentOpacity = opacity;
		}
	}

	@Override
	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		// Alpha applies to this button's painting only; resetting it to 1.0 keeps later painting
		// on the same Graphics from being faded.
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, currentOpacity));
		super.paintComponent(g2);
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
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

	@Override
	public void mouseEntered(MouseEvent e) {
		// Entering any one button brightens every button in the panel.
		parent.showHideButtons(true);
	}

	@Override
	public void mouseExited(MouseEvent e) {
		// Leaving a button for another part of the panel keeps the buttons bright.
		if (stillInPanel(e.getPoint())) {						// Mouse has left our button but may still be on panel
			return;
		}
		parent.showHideButtons(false);
	}

	/**
	 * Checks if the mouse cursor is still inside a button's
	 * parent panel as its bounds change, as often can happen.
	 */
	private boolean stillInPanel(Point2D p) {
		Rectangle r = parent.getBounds();				// Get parent panel's bounds
		// Shrinks the bounds by 1 pixel on each side, e.g. 100x40 at 0,0 becomes 1,1 and 98x38, so
		// a point on the edge counts as outside.
		Rectangle bounds = new Rectangle(r.x + 1, r.y + 1, r.width - 2, r.height - 2);
		// Move the point from this button's coordinates into the panel's parent's coordinates
		Point q = new Point((int) p.getX() + getX() + r.x, (int) p.getY() + getY() + r.y);
		return bounds.contains(q);
	}
}
