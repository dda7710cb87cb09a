package com.garderel.eqwave.events;

import com.garderel.seismology.hypocenter.Location;

import javax.swing.JOptionPane;

/**
 * Confirms that eqServer saved a location, with the place name that it gave the event.
 */
public class EventSavedDialog
{
    private final Location _loc;

    public EventSavedDialog(Location loc)
    {
        _loc = loc;
    }

    public void showDialog()
    {
        String event = _loc._eventCode >= 0 ? "event " + _loc._eventCode : "a new event";
        JOptionPane.showMessageDialog(null, String.format(
                "<html>Location saved to eqServer as %s.<br>%s<br>%s  M%.1f</html>", event, _loc._place,
                _loc.getTime().getDateTimeText("-", true, 1), _loc._locationMag),
                "Event Saved", JOptionPane.INFORMATION_MESSAGE);
    }
}
