package com.garderel.util;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * A class in charge of only quit the program when it has expired, in which case
 * it shows an alert and quits. Any developer is welcome to not use this, and
 * just ignore the time limiting aspect. Governs the fLimit static object.
 */

public class TimeLimitManager implements Runnable {
	/**
	 * Read once when this class is loaded; later property changes are not seen.
	 */
	protected static final TimeLimit fLimit = new TimeLimit();
	protected JFrame fTimeFrame = null;

	/**
	 * Check whether the program has expired or not and if needed, alert the user
	 * and quit. Otherwise announce the expiration date and stop showing it after
	 * 8 seconds.
	 */
	public void test() {
		// A missing or unparsable limit exits here as well. So in the else branch getDate is
		// non-null.
		if (!fLimit.isOK()) {
			JOptionPane.showMessageDialog(null, "Trial Period Expired.  Quitting.",
					"Expired", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		} else if (!fLimit.isForever()) {
			SeisCalendar cal = fLimit.getDate();
			String str;
			str = "This Demo will Expire on ";
			str = str + cal.getDateText("-");
			fTimeFrame = new JFrame();
			JLabel lab = new JLabel(str);
			fTimeFrame.getContentPane().add(lab);
			fTimeFrame.pack();
			fTimeFrame.setLocation(300, 240);
			fTimeFrame.setVisible(true);
			// The thread uses this object's run to raise and then hide the notice frame.
			Thread t = new Thread(this, "TimeLimitManager.test");
			t.start();
		}
	}

	/**
	 * Brings the small frame to the front every half second for 8 seconds, then
	 * removes it, if it is still showing.
	 */
	public void run() {
		// bring to front every 0.5 seconds for 8 seconds
		try {
			// 16 passes of 500 ms keep the frame raised for about 8 seconds.
			for (int i = 0; i < 16; i++) {
				Thread.sleep(500);
				if (fTimeFrame != null)
					fTimeFrame.toFront();
			}
		} catch (InterruptedException e) {
		}
		// Runs even after an interrupt, so the frame is always hidden.
		if (fTimeFrame != null) {
			fTimeFrame.setVisible(false);
			fTimeFrame = null;
		}
	}
}
