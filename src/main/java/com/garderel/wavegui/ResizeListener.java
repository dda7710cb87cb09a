package com.garderel.wavegui;

/**
 * ResizablePanel acts only on MIN or MAX as the direction.
 */
public interface ResizeListener {
	
	/**
	 * Called when the panel is asked to change size in the given direction.
	 */
	void SizeChanged(int direction);

}
