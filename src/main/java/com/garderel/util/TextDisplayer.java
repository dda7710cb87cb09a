package com.garderel.util;

public interface TextDisplayer
{
	/** display text in a text pane
	 */
	public void displayText(String txt);
	/**
	 * Shows txt as an alert under the given title.
	 */
	public void displayAlert(String txt, String title);
}
