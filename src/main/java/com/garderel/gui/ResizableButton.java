/*
 * A borderless, unfocusable button that shows one entry of an array of MultiResolutionIcon
 * versions and remembers a small or big size index; changeVersion and setIcons pick the shown icon
 * through the stored version index.
 */
package com.garderel.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.border.LineBorder;

public class ResizableButton extends JButton {

	public static final int SMALL_INDEX = 0;
	public static final int BIG_INDEX = 1;
	private MultiResolutionIcon icons[];
	private int size = SMALL_INDEX;
	private int version = SMALL_INDEX;
	private boolean fixed = false;
	private int fixedPixels = 40;

	/**
	 * Wraps the icon in a one-element array at SMALL_INDEX, so 0 is then the only valid version.
	 */
	public ResizableButton(int initialSize, MultiResolutionIcon icons) {
		this(SMALL_INDEX, initialSize, new MultiResolutionIcon[]{icons});
	}

	public ResizableButton(int initialVersion, int initialSize, MultiResolutionIcon icons[]) {
		super(icons[initialVersion]);
		this.icons = icons;
		size = initialSize;
		version = initialVersion;
		this.setContentAreaFilled(false);
		this.setBorder(new LineBorder(Color.black, 0));
		setFocusable(false);
		setBorderPainted(false);
		setFocusPainted(false);
	}

	public void fixSize(boolean big) {
		fixed = false;
		resize(big);
		// Stores 1 for big and 0 otherwise, the BIG_INDEX and SMALL_INDEX values, so
		// isCorrectIconSize(big) then returns true.
		size = big ? 1 : 0;
		fixed = true;
	}

	public static ImageIcon brighterIcon(ImageIcon icon, float scale) {
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
				BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.createGraphics();
		icon.paintIcon(null /* not used */, g, 0, 0);
		g.dispose();

		// Multiplies the colour components of the copy in place, so scale 1.2 turns 100 into 120;
		// results past 255 are clipped.
		RescaleOp op = new RescaleOp(scale, 0f, null);
		image = op.filter(image, image);

		return new ImageIcon(image);
	}

	public void resize(boolean big) {
	}

	public boolean isCorrectIconSize(boolean big) {
		int index = big ? 1 : 0;
		return size == index;
	}

	/**
	 * Sets the icon to the desired version.
	 */
	public void changeVersion(int newVersion) {
		if (version != newVersion) {
			version = newVersion;
			setIcon(icons[version]);
		}
	}

	public void setIcons(MultiResolutionIcon[] newIcons) {
		if (newIcons != icons) {
			// Uses the current version as index, so newIcons must be at least that long.
			setIcon(newIcons[version]);
			icons = newIcons;
		}
	}
}
