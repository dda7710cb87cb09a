package com.garderel.vectorsumgui;

import javax.swing.JFrame;

/**
 * The frame of a vector sum plot. Closing it disposes of it only, so the program that opened it
 * goes on running.
 */
public class VectorApplicationFrame extends JFrame {

	public VectorApplicationFrame(String title) {
		super(title);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}
}
