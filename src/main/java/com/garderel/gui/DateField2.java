package com.garderel.gui;

import com.garderel.gui.checkedtext.NumTextField;
import com.garderel.util.SeisCalendar;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Label;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A date field is just five text fields in a panel, showing
 * the date and the hour and minute
 * ( no second) separated by a colon.
 *
 */
public class DateField2 extends JPanel {

    NumTextField fYearField = new NumTextField(2001d, 4, 0, true);
    NumTextField fMonthField = new NumTextField(1d, 2, 0, true);
    NumTextField fDayField = new NumTextField(1d, 2, 0, true);

    /**
     * Hour and minute are separate fields here, unlike the hhmm field in DateField.
     */
    NumTextField fHourField = new NumTextField(0d, 2, 0, true);
    NumTextField fMinuteField = new NumTextField(0d, 2, 0, true);


    /** Creates a new date field showing the current UTC time */
    public DateField2() {

        init();
        setDate(new SeisCalendar().getUtcTime());
    }

    final void init() {

        removeAll();

        // Zero gaps keep the separator labels tight against the fields.
        setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        fYearField.setMin(0.0);
        fYearField.setMax(9999.0);
        fMonthField.setMin(1.0);
        fMonthField.setMax(12.0);
        fDayField.setMin(1.0);
        fDayField.setMax(31.0);
        fHourField.setMin(0.0);
        fHourField.setMax(23.0);
        fMinuteField.setMin(0.0);
        fMinuteField.setMax(59.0);

        // Zero margins keep each field only as wide as its digits.
        Insets inset = new Insets(0,0,0,0);
        fYearField.setMargin(inset);
        fMonthField.setMargin(inset);
        fDayField.setMargin(inset);
        fHourField.setMargin(inset);
        fMinuteField.setMargin(inset);

        add(fYearField);
        add(new Label("-"));
        add(fMonthField);
        add(new Label("-"));
        add(fDayField);

        add(new JLabel("   "));

        add(fHourField);
        add(new Label(":"));
        add(fMinuteField);
    }


    /* Shows a time, ie., the year, month, day, hour and min in the fields. */
    public final void setDate(SeisCalendar cal) {

        fYearField.setValue(cal.getYear());
        fMonthField.setValue(cal.getMonth());
        fDayField.setValue(cal.getDay());

        fHourField.setValue(cal.getHour());
        fMinuteField.setValue(cal.getMinute());
    }


    /* Returns this date field in form of a SeisCalendar, or null if the fields are invalid */
    public SeisCalendar getDate() {

        // Returns null if any field or setter throws IllegalArgumentException.
        SeisCalendar cal = new SeisCalendar();

        try {
            cal.setYear( fYearField.getInt());
            cal.setMonth( fMonthField.getInt());
            cal.setDay( fDayField.getInt());

            cal.setHour( fHourField.getInt());
            cal.setMinute (fMinuteField.getInt());

        } catch (IllegalArgumentException iae) {
            cal = null;
        }
        return cal;
    }

}
