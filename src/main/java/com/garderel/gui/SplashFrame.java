/*
 * Shows a splash image from a cached file, downloading it first if missing, in an undecorated
 * always-on-top window for a fixed time, then closes and downloads the image again so the next
 * start shows a fresh copy. run does the whole sequence and blocks its thread while the splash is
 * up; clicks on the image are passed to the SplashListener.
 */
package com.garderel.gui;

import com.garderel.util.PropertyFile;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class SplashFrame extends JFrame implements Runnable, ActionListener {
	public static final String HOME_DIR = System.getProperty("user.home") + System.getProperty("file.separator");
	public static final String SPLASH = "splash.png";
	public static final String SPLASH_URL = "http://media.splashhost.example/images/splash.png";
	public static final String SPLASH_PATH = PropertyFile.DEFAULT_EQSUITE_FOLDER + SPLASH;
	public static final String SPLASH_DEFAULT_PACKAGE_URL = "com/garderel/graphics/" + SPLASH;
	/**
	 * Display time in milliseconds, five seconds.
	 */
	private static final long DURATION = 5000;
	
	private final SplashListener listener;

	public SplashFrame(SplashListener listener) {
		this.listener = listener;
	}
	
	private boolean createSplashScreen() {
		File f = new File(SPLASH_PATH);
		if (!f.exists()) {
			fetchImage();
		}
		// Checked again because the download may have failed.
		if (!f.exists()) {
			return false;		// Give up.
		}
        // A button rather than a label, so a click reaches actionPerformed.
        JButton splashLabel = new JButton(new ImageIcon(SPLASH_PATH));
		splashLabel.setBackground(new Color(0, 0, 0, 0));
		splashLabel.setBorderPainted(false);
		splashLabel.addActionListener(this);
		splashLabel.setFocusable(false);
        add(splashLabel);
        setSize(splashLabel.getPreferredSize());
        // Must come before setVisible, since AWT refuses to change decoration once the window is
        // displayable.
        setUndecorated(true);
		setBackground(new Color(0,0,0,0));
        setLocationRelativeTo(null);
        setVisible(true);
		setAlwaysOnTop(true);
        repaint();
		return true;
    }
	
	public void close() {
		setVisible(false);
		dispose();		
	}
	
	@Override
    public void run() {
		boolean splashCreated = createSplashScreen();
		if (!splashCreated) {
			System.out.println("Unable to create splash screen");
			JOptionPane.showMessageDialog(this, "Unable to connect to the internet");
			// Without an image the whole application exits here.
			System.exit(0);
		}			
		
        try {
            Thread.sleep(DURATION);
        } catch (InterruptedException ex) {
            Logger.getLogger(SplashFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
		
		close();
		fetchImage();		// Will run after splash closed. User will see next one next time.
    }
	
	/**
	 * Fetch the splash image from SPLASH_URL into SPLASH_PATH.
	 */
	public void fetchImage() {
		AdBanner.fetchImage(SPLASH_URL, SPLASH_PATH, SPLASH_DEFAULT_PACKAGE_URL);
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		if (listener != null) {
			// Dropping always-on-top lets whatever the listener opens appear above the splash.
			setAlwaysOnTop(false);
			listener.splashClicked();
		}
	}
}
