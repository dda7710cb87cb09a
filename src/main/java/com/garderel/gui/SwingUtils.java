package com.garderel.gui;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

/**
 * Small helpers for Swing component trees.
 */
public class SwingUtils {

	/**
	 * Returns every component below the container, children before their own children.
	 */
	public static List<Component> getAllComponents(Container c) {
		List<Component> list = new ArrayList<>();
		for (Component comp : c.getComponents()) {
			list.add(comp);
			if (comp instanceof Container) {
				list.addAll(getAllComponents((Container) comp));
			}
		}
		return list;
	}
}
