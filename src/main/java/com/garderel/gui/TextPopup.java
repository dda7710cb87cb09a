/*
 * A panel with a small caption over large bold white text, shown briefly in a translucent rounded
 * window centred on the parent container. displayText sets both labels and starts a new thread
 * whose run builds the window, keeps it up for one second and disposes it, so each call makes its
 * own thread and window and re-adds this panel to it.
 */
package com.garderel.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.geom.RoundRectangle2D;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Creates a temporary overlay window in the centre of 
 * a window to display text. An example might be 'Show
 * current latitude and longitude at center of map'.
 */
public class TextPopup extends JPanel implements Runnable {
	
	JLabel textLabelSmall = new JLabel();
	JLabel textLabel = new JLabel();
	Container parentWindow;
	private static final Font SMALL_FONT = new Font("Arial", Font.PLAIN, 11);
	private static final Font FONT = new Font("Arial", Font.BOLD, 30);
	private static final int w = 300;
	private static final int h = 140;
	
	public TextPopup(Container parent) {
		parentWindow = parent;			// Need to know window size to arrange position
		// Inside the 300x140 size this leaves about 200x46 pixels for the labels.
		setBorder(new EmptyBorder(44, 50, 50, 50));
		setPreferredSize(new Dimension(w, h));
		setSize(getPreferredSize());
		textLabel.setForeground(Color.white);
		textLabel.setFont(FONT);
		textLabelSmall.setForeground(Color.white);
		textLabelSmall.setFont(SMALL_FONT);
		textLabelSmall.setBorder(new EmptyBorder(0, 0, 4, 0));
		JPanel p = new JPanel();
		setBackground(Color.darkGray);
		p.setBackground(Color.darkGray);
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		textLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		textLabelSmall.setAlignmentX(Component.CENTER_ALIGNMENT);
		p.setAlignmentX(Component.CENTER_ALIGNMENT);
		p.add(textLabelSmall);
		p.add(textLabel);
		add(p, BorderLayout.CENTER);
	}
	
	public void displayText(String smallText, String text) {
		textLabelSmall.setText(smallText);
		textLabel.setText(text);
		Thread t = new Thread(this);
		t.start();
	}

	@Override
	public void run() {
		Dimension size = getSize();
		// Centres on the parent: a parent 800 wide at x 100 gives (800 - 300) / 2 + 100 = 350.
		int x = (parentWindow.getSize().width - size.width) / 2 + parentWindow.getX();
		int y = (parentWindow.getSize().height - size.height) / 2 + parentWindow.getY();
		final JFrame f = new JFrame();		// Create undecorated borderless window for popup
		f.add(this);
		// Must precede setOpacity and setShape, which AWT allows only on undecorated frames.
		f.setUndecorated(true);
		f.setBackground(Color.darkGray);
		f.setLocation(x, y);
		f.setOpacity(0.7f);
		// Corner arcs of 25 pixels on a shape matching the 300x140 panel.
		f.setShape(new RoundRectangle2D.Double(0,0,w,h,25,25));
		f.setSize(getPreferredSize());
		f.setFocusable(false);
		f.setVisible(true);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ex) {
			Logger.getLogger(TextPopup.class.getName()).log(Level.SEVERE, null, ex);
		}	
		f.dispose();
	}
}
