package com.garderel.eqwave.events;

import com.garderel.seismology.hypocenter.Location;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Offers the events that eqServer already holds near a new location: the location is added to
 * the selected one, or saved as a new event. showDialog returns ADD, NEW or CANCEL.
 */
public class ExistingEventsDialog
{
    public static final int ADD = 0, NEW = 1, CANCEL = 2;

    private final ArrayList<Location> _locs;
    private final JList<String> _list;
    private final JCheckBox _preferred = new JCheckBox("Set as the preferred location of the event", true);
    private int _choice = CANCEL;

    public ExistingEventsDialog(ArrayList<Location> locs)
    {
        _locs = locs;
        String[] rows = new String[locs.size()];
        for (int i = 0; i < rows.length; i++)
        {
            Location l = locs.get(i);
            rows[i] = String.format("%d  %s  M%.1f  %s", l._eventCode,
                    l.getTime().getDateTimeText("-", true, 1), l._locationMag, l._place);
        }
        _list = new JList<>(rows);
        _list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _list.setSelectedIndex(0);
    }

    public int showDialog()
    {
        JPanel panel = new JPanel(new BorderLayout(0, 6));
        panel.add(new JLabel("eqServer has these events near this location:"), BorderLayout.NORTH);
        panel.add(new JScrollPane(_list), BorderLayout.CENTER);
        panel.add(_preferred, BorderLayout.SOUTH);
        String[] options = {"Add to Event", "New Event", "Cancel"};
        _choice = JOptionPane.showOptionDialog(null, panel, "Existing Events",
                JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        if (_choice < 0) _choice = CANCEL;
        return _choice;
    }

    /**
     * The code of the chosen event, or -1 when the location is to be a new event.
     */
    public int getEventCode()
    {
        int i = _list.getSelectedIndex();
        if (_choice != ADD || i < 0) return -1;
        return _locs.get(i)._eventCode;
    }

    public boolean getPreferred()
    {
        return _preferred.isSelected();
    }
}
