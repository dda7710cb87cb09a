/*
 * One-shot Swing timer that remembers when it is due, so changeDelayIfSooner can move a running
 * countdown earlier but never later; millisecsToGo gives -1 when stopped.
 */
package com.garderel.util;

import java.awt.event.ActionListener;

import javax.swing.Timer;

public class SeisTimer extends Timer
{
	long fTimeDue = 0;
	/** contructs a retriggerable timer.
	 *  delays of delayms then calls listener
	 */
	public SeisTimer(int delayms, ActionListener listener) 
	{
		super(delayms, listener);
		fTimeDue = System.currentTimeMillis() + delayms;
		this.setRepeats(false);
	}
	public void changeDelay(int newDelay)
	{
		stop();
		fTimeDue = System.currentTimeMillis() + newDelay;
		this.setInitialDelay(newDelay);
		start();
	}
	public int changeDelayIfSooner(int newDelay)
	{
		long timeNow = System.currentTimeMillis();
		long due = timeNow + newDelay;
		// With 3000 ms left, a newDelay of 1000 restarts at 1000, while 5000 keeps the timer and
		// returns about 3000; a stopped timer always restarts.
		if (due < fTimeDue || !this.isRunning()) {
			changeDelay(newDelay);
			return newDelay;
		}
		return (int)(fTimeDue - timeNow);
	}
	public long millisecsToGo()
	{
		long togo = -1;
		if (isRunning()) {
			long msec = System.currentTimeMillis();
			togo = fTimeDue - msec;
		}
		return togo;
	}
}
