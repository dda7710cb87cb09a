/*
 * Callback contract, itself an ActionListener, for actions on an event: relocating, magnitude
 * averaging, depth control, view toggling, model choice, summaries, file name and saving.
 */
package com.garderel.wavegui;

import java.awt.event.ActionListener;

public interface EventListener extends ActionListener {

    public abstract void updateLocation();

    public abstract void updateAvgMagnitude();

    public abstract void toggleDepthLock(boolean locked);

    public abstract void changeEventDepth(int code, boolean up);

    public abstract void toggleEventView(boolean on);

    public abstract void setModel(String s);

    public abstract String editLocationSettings();

    public abstract String getEventSummary();

    public abstract String getFileName();

    public abstract void saveEvent();
    

}
