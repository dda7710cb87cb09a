/*
 * Flashes a component's background between a highlight colour and its own colour for a fixed
 * number of ticks, using a single-thread scheduled executor for each run; all shared state is
 * guarded by this object's monitor.
 */
package com.garderel.gui.changeblink;

import java.awt.Color;
import java.awt.Component;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ChangeBlink {
	private int _numBlinks = 6;
	private int _millisecs = 500;
	private Color _blinkColor = Color.YELLOW;
	private Color _normalColor = null;
	private int _blinkCount = 0;
	private Component _component = null;
	private ScheduledExecutorService _executor = null;
	
	public ChangeBlink() {

	}
	
	/**
	 * Restarting while a run is active stops the old executor and puts back the old component's
	 * saved colour first, so the new run never saves the highlight colour as the normal one.
	 */
	public synchronized void start(Component c) {
		if (_executor != null && !_executor.isShutdown()) {
			_executor.shutdownNow();
			_component.setBackground(_normalColor);
		}
		_component = c;
		_normalColor = _component.getBackground();
		_blinkCount = 0;
		final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		_executor = executor;
		// With 6 blinks and a 500 ms period, ticks 1, 3 and 5 (at 0, 1000 and 2000 ms) show
		// yellow, ticks 2 and 4 show the normal colour, and tick 6 (at 2500 ms) restores the
		// colour and stops.
		executor.scheduleAtFixedRate(new Runnable() {
			public void run() {                
				synchronized (ChangeBlink.this) {
				// Drops a tick that was already queued on an executor which a later start call has
				// replaced.
				if (executor != _executor) {
					return;
				}
				_blinkCount++;
				if (_blinkCount >= _numBlinks) {
					_component.setBackground(_normalColor);
					executor.shutdown();
				} else if (_blinkCount/2*2 != _blinkCount) {  // odd
					_component.setBackground(_blinkColor);  // blink color
				} else {   // even
					_component.setBackground(_normalColor); // normal color
				}
				}
			}
		}, 0, _millisecs, TimeUnit.MILLISECONDS);
	}
}
