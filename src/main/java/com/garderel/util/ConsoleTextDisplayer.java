/*
 * Sends displayed text and alerts to standard output; color requests are ignored.
 */
package com.garderel.util;

import java.awt.Color;

//=================================================================
/** implements TextDisplayer to send output to the Java console
 * 
 */

public class ConsoleTextDisplayer implements TextDisplayer {

	public void setColor(Color col) {
		
	}

	@Override
	public void displayText(String text) {
		System.out.println(text);
	}

	@Override
	public void displayAlert(String from, String message) {
		// The sender is framed by triple asterisks, e.g. "*** Net *** down".
		System.out.println("*** " + from + " *** " + message);
	}


}
