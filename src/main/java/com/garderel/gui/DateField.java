/*
 * Edits a single date and time in numeric text fields for year, month, day, a combined hour-minute
 * value and optional seconds, laid out under a format caption. setDate writes a SeisCalendar into
 * the fields, and getDate builds a new UTC calendar back from them. When local time is shown,
 * setDate shifts by the zone offset it saved and getDate shifts back by the same amount. Enter on
 * any field runs actionPerformed, which rebuilds the date and tells a registered StateObserver
 * when it differs from the last one seen.
 */
package com.garderel.gui;

import com.garderel.gui.checkedtext.NumTextField;
import com.garderel.util.SeisCalendar;
import com.garderel.util.StateObserver;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A date field is just five text fields in a panel, showing
 * date - time - criteria, and allowing the user to enter these
 * things.
 *
 */
@SuppressWarnings({"SameParameterValue", "FieldCanBeLocal", "MismatchedQueryAndUpdateOfCollection", "ResultOfMethodCallIgnored"})
public class DateField extends JPanel implements ActionListener {
    // State code handed to the StateObserver when an edit changes the date.
    public static final int DATE_CHANGED = 0x7b51;
    NumTextField fYearField = new NumTextField(2001d, 4, 0, true);
    NumTextField fMonthField = new NumTextField(1d, 2, 0, true);
    NumTextField fDayField = new NumTextField(1d, 2, 0, true);
    // Hour and minute share one field as hh*100+mm, so 14:05 shows as 1405.
    NumTextField fHourMinuteField = new NumTextField(0d, 4, 0, true);
    NumTextField fSecondField = new NumTextField(0d, 6, 3, true);
    JLabel fParamLabel = new JLabel("");
    JLabel fTimeZoneLabel = new JLabel("");
    boolean fShowLocalTime = false;
    // Zone offset in minutes, taken from the calendar last passed to setDate and used by getDate
    // to undo the local-time shift.
    int fTzMinutes = 0;
    String fTzText = "";
    boolean fHasSeconds = true;
    boolean fValidCalendar = true;

    /** Creates a new date field showing seconds */
    public DateField() {
        this(true);
    }

    public DateField(boolean hasSecs) {

        fHasSeconds = hasSecs;
        init();
        setDate(new SeisCalendar().getUtcTime());
    }

    public DateField(SeisCalendar cal, boolean hasSecs) {

        fHasSeconds = hasSecs;
        init();
        setDate(cal);
    }

    final void init() {

        // Clearing first lets setHasseconds call init again to rebuild the layout with or without
        // the seconds field.
        removeAll();

        setLayout(new BorderLayout());
        JPanel bot = new JPanel(new FlowLayout(FlowLayout.LEFT));

        if (fHasSeconds) {
            fParamLabel = new JLabel("  yyyy mm dd hh mm ss.sss");
        } else {
            fParamLabel = new JLabel("  yyyy mm dd hh mm");
        }

        Font fon = new Font("Dialog", 0, 12);
        fParamLabel.setFont(fon);

        fYearField.setMin(0.0);
        fYearField.setMax(9999.0);
        fMonthField.setMin(1.0);
        fMonthField.setMax(12.0);
        fDayField.setMin(1.0);
        fDayField.setMax(31.0);
        fHourMinuteField.setMin(0.0);
        fHourMinuteField.setMax(2359.0);
        fSecondField.setMin(0.0);
        fSecondField.setMax(59.999);

        bot.add(fYearField);
        bot.add(fMonthField);
        bot.add(fDayField);

        bot.add(new JLabel("  "));

        bot.add(fHourMinuteField);

        fYearField.addActionListener(this);
        fMonthField.addActionListener(this);
        fDayField.addActionListener(this);
        fHourMinuteField.addActionListener(this);

        // Without seconds the field is neither shown nor listened to, and getDate uses zero
        // seconds instead.
        if (fHasSeconds) {
            fSecondField.addActionListener(this);
            bot.add(fSecondField);
        }

        bot.add(fTimeZoneLabel);


        add(fParamLabel, BorderLayout.NORTH);
        add(bot, BorderLayout.SOUTH);
    }


    private StateObserver _stateObserver = null;
    public void setStateObserver(StateObserver so) {
        _stateObserver = so;
    }

    /* Shows a time, ie., the year, month, day, hour, min, sec in the fields.
     * The fields will contain an integer or floating point value.
     * When local time is shown, the time is shifted by the time zone offset of cal. */
    public final void setDate(SeisCalendar cal) {

        // Milliseconds to minutes: an offset of 3600000 ms gives 60, so 10:00 UTC displays as 1100
        // in local mode.
        fTzMinutes = cal.getZoneMillisecs()/60000;
        fTzText = cal.getTimeZoneOffsetStr();

        // Works on a copy so the caller's calendar is not shifted.
        SeisCalendar t =  new SeisCalendar(cal);
        if (fShowLocalTime) t.addMinutes(fTzMinutes);

        fYearField.setValue(t.getYear() );
        fMonthField.setValue(t.getMonth());
        fDayField.setValue(t.getDay() );
        fHourMinuteField.setValue(  t.getHour()*100+t.getMinute());

        if (fHasSeconds)  fSecondField.setValue(t.getFloatSec());
    }

    /** Shows seconds in panel if hasSecs==true */
    public void setHasseconds(boolean hasSecs) {
        fHasSeconds = hasSecs;
        init();
    }

    public boolean getHasseconds() {
        return fHasSeconds;
    }

    /* Returns this date field in form of a SeisCalendar with time in UTC, or null if the fields are invalid */
    public SeisCalendar getDate() {

        SeisCalendar cal = new SeisCalendar();
        // The flag is reset on each call, so isValidCalendar reports the outcome of the latest
        // getDate.
        fValidCalendar = true;

        try {
            cal.setYear( fYearField.getInt());
            cal.setMonth( fMonthField.getInt());
            cal.setDay( fDayField.getInt());

            int time = fHourMinuteField.getInt();
            // Splits the combined value: 1405 / 100 = 14 hours and 1405 % 100 = 5 minutes.
            cal.setHour(time/100);
            cal.setMinute (time%100);

            if (fHasSeconds) {
                cal.setSecond( fSecondField.getFloat());
            } else{
                cal.setSecond( 0.0);
            }

            if ( fShowLocalTime) {
                cal.addMinutes( -fTzMinutes) ;
            }

        } catch (IllegalArgumentException iae) {

            // A field or calendar setter that rejects its value ends the read; the method returns
            // null and the date is marked invalid.
            fValidCalendar = false;
            cal = null;
        }
        return cal;
    }

    /** Whether the date is valid */
    public boolean isValidCalendar() {
        return fValidCalendar;
    }
    public boolean isOK() { return isValidCalendar(); }

    public void hideMinute() {
        int hour = fHourMinuteField.getInt()/100;
        fHourMinuteField.setValue(hour*100);
        fParamLabel.setText("yyyy mm dd hh");
    }


    public void showLocalTime( boolean local) {

        // The date is read while the old mode is still set, so it comes back as UTC; if the fields
        // are invalid, the mode and the zone label stay unchanged.
        SeisCalendar c = getDate();
        if (c == null) return;
        fShowLocalTime = local;
        setDate(c);

        if (local)  fTimeZoneLabel.setText(fTzText);
        else  fTimeZoneLabel.setText("UTC");
    }

    /** test */
    public static void main (String args[] ) {

        JFrame testFrame = new JFrame("Test Date field");
        testFrame.setSize(500,500);

        testFrame.getContentPane().add(new DateField() );
        testFrame.setVisible(true);
    }

    private SeisCalendar _previousDate = null;
    public void actionPerformed(ActionEvent e) {
        if (_stateObserver != null) {
            SeisCalendar newDate = this.getDate();
            // The first event after an observer is set only records the date; later events notify
            // only when a valid date differs from the previous one.
            if (newDate != null && _previousDate != null && !newDate.equals(_previousDate)) {
                _stateObserver.setState(this.DATE_CHANGED);
            }
            _previousDate = newDate;
        }
    }
}
