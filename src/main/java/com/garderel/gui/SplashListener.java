/*
 * Receives clicks on the splash image shown by SplashFrame.
 */
package com.garderel.gui;

public interface SplashListener {
	public void splashClicked();
}
