/*
 * Reads the bounds of every screen device and uses them to keep a frame's top-left corner on some
 * screen.
 */
package com.garderel.gui;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JFrame;

public class Screens {

	public static ArrayList<Rectangle> getBounds() {

		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gs = ge.getScreenDevices();
		StringBuilder sb = new StringBuilder();
		ArrayList<Rectangle> boundses = new ArrayList<Rectangle>();
		for (GraphicsDevice g : gs) {
			Rectangle r = g.getDefaultConfiguration().getBounds();
			boundses.add(r);
		}
		return boundses;
	}

	public static boolean isInBounds(int left, int top) {
		ArrayList<Rectangle> rs = getBounds();
		for (Rectangle r : rs) {
			boolean ok = r.contains(left, top);
			if (ok) {
				return true;
			}
		}
		return false;
	}

	public static void positionInBounds(JFrame f, int left, int top, int wid, int hei) {
		boolean onscreen = isInBounds(left, top);
		if (!onscreen) {
			// Only the top-left point is tested; when it lies on no screen the first one is used
			// with a margin, so a 1920x1080 screen at the origin gives a frame at 32,32 sized
			// 1856x984.
			Rectangle r = getBounds().get(0);
			left = r.x + 32;
			top = r.y + 32;
			wid = r.width - 64;
			hei = r.height - 96;
		}
		f.setLocation(left, top);
		f.setSize(wid, hei);
	}

}
