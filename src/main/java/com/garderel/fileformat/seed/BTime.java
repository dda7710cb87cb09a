/*
 * Converts between a 10-byte binary time field and the calendar fields inherited from
 * SeisCalendar. set unpacks the bytes into year, day of year, time of day and fraction of a
 * second, and get packs the current fields into a new 10-byte array with the same layout.
 */
package com.garderel.fileformat.seed;

import com.garderel.fileformat.ByteSwap;
import com.garderel.util.SeisCalendar;

public class BTime extends SeisCalendar {

    public BTime() {
        super();
    }

    public BTime(byte[] timeArr) {
        super();
        set(timeArr);
    }

    public BTime(SeisCalendar cal) {
        super(cal);
    }

    /**
     * Layout: year at bytes 0-1, day of year at 2-3, hour, minute and second as single bytes 4-6,
     * byte 7 unused, and ten-thousandths of a second at 8-9.
     */
    public final void set(byte[] timeArr) {
        boolean swap = false;
        short year = ByteSwap.getBytesToShort(timeArr[0], timeArr[1], swap);
        // an implausible year means the fields are in the other byte order
        if (year<1900 || year>3000) {
            // The byte order chosen from the year is also used for the day-of-year and fraction
            // fields.
            swap = true;
            year = ByteSwap.getBytesToShort(timeArr[0], timeArr[1], swap);
        }
        short doy = ByteSwap.getBytesToShort(timeArr[2], timeArr[3], swap);
        short hour = (short)timeArr[4];
        short minute = (short)timeArr[5];
        short second = (short)timeArr[6];
        short tenthou = ByteSwap.getBytesToShort(timeArr[8], timeArr[9], swap);

        // Construct BTime from the elements
        setYear(year);
        setDayOfYear(doy);
        setHour(hour);
        setMinute(minute);
        setSecond(second);
        // A stored 1234 ten-thousandths becomes 123400 microseconds.
        setMicrosecOfSecond(tenthou*100);
    }

    public byte[] get() {
        byte[] arr = new byte[10];
        System.arraycopy(ByteSwap.getShortBytes(getYear()), 0, arr, 0, 2);
        System.arraycopy(ByteSwap.getShortBytes(getDayOfYear()), 0, arr, 2, 2);
        arr[4] = (byte)getHour();
        arr[5] = (byte)getMinute();
        arr[6] = (byte)getSecond();
        arr[7] = 0;
        // Integer division drops finer precision, so 123456 microseconds are written as 1234.
        System.arraycopy(ByteSwap.getShortBytes(getMicrosecOfSecond()/100), 0, arr, 8, 2);
        return arr;
    }
}
