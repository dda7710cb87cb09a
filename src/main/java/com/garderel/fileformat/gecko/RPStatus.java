/*
 * Decodes and encodes the 24-byte status payload that gives later sample packets their base time,
 * sample rate and position. The time is a count of seconds from _genesis, turned into a calendar
 * after the leap-second byte is subtracted. Coordinates travel as integers scaled by 1e7.
 */
package com.garderel.fileformat.gecko;

import com.garderel.fileformat.ByteSwap;
import com.garderel.util.SeisCalendar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Message = s32JulianSec, s32Relongitude, s32Relatitude,
 * u16OutSampFreq, u16GPSStatus, u8Flags, u8units, u8unused, u8leap,
 * f32ChanSensitivity
 */
public class RPStatus  extends RasboraPacket {
    protected int       _timesec;
    protected SeisCalendar _timeCal;
    protected double    _longitude;
    protected double    _latitude;
    protected short     _rateHz;
    protected short     _gain;
    protected byte      _flags;
    protected byte      _units;
    protected byte      _unused;
    protected byte      _leapSeconds;
    protected float     _sensitivity;
    /**
     * Shared base for every status time; getCal and RasboraFile.write both measure from it, so
     * changing it shifts read and written times alike.
     */
    protected static final SeisCalendar _genesis = new SeisCalendar("20000101 0000 0.000");

    public RPStatus() {
        _messageId = STATUS;
    }

    @Override
    protected void readPayload(InputStream is)  throws IOException {
        _timesec = ByteSwap.getSwapInt(is);
        int longInt = ByteSwap.getSwapInt(is);
        // Scaled by 1e7: a raw value of 1234567890 gives 123.456789 degrees.
        _longitude = longInt/1e7;
        int latInt = ByteSwap.getSwapInt(is);
        _latitude = latInt/1e7;
        _rateHz = ByteSwap.getSwapShort(is);
        _gain = ByteSwap.getSwapShort(is);
        _flags = (byte)is.read();
        _units = (byte)is.read();
        _unused = (byte)is.read();
        _leapSeconds = (byte)is.read();
        _sensitivity = ByteSwap.getSwapFloat(is);
        // With _timesec 1000 and 18 leap seconds the calendar is built from 982 seconds; _timesec
        // itself keeps the raw value, so writePayload sends back what was read.
        _timeCal = getCal(_timesec-_leapSeconds);

        //skip the rest
        int remaining = (_payloadLength & 0xFFFF)-24;
        // Payloads longer than the 24 decoded bytes are consumed here, so that the stream lands on
        // the trailing xor32 field.
        if(remaining > 0) {
            byte[] dummy = new byte[remaining];
            is.read(dummy);
        }
    }

    @Override
    protected String getPayloadString() {
        return "_timesec="+_timesec+" = "+_timeCal+
                    " _longitude="+_longitude+
                    " _latitude="+_latitude+
                    " _rateHz="+_rateHz+
                    " _gain="+_gain+
                    " _flags="+_flags+
                    " _units="+_units+
                    " _leapSeconds="+_leapSeconds+
                    " _sensitivity="+_sensitivity;
    }

 // Julian seconds since year 2000
    public SeisCalendar getCal(int timestamp) {
         SeisCalendar cal = new SeisCalendar(_genesis);
         cal.addSeconds(timestamp);
         return cal;
    }

    @Override
    protected void writePayload(OutputStream os)  throws IOException {
        ByteSwap.putSwapInt(_timesec, os);
        // Rounding reverses the 1e7 scaling done on read; the writes total 24 bytes, matching the
        // fixed length RasboraFile.write puts in the header.
        ByteSwap.putSwapInt((int) Math.round(_longitude * 1e7), os);
        ByteSwap.putSwapInt((int) Math.round(_latitude * 1e7), os);
        ByteSwap.putSwapShort(_rateHz, os);
        ByteSwap.putSwapShort(_gain, os);
        os.write(_flags);
        os.write(_units);
        os.write(_unused);
        os.write(_leapSeconds);
        ByteSwap.putSwapFloat(_sensitivity, os);
    }
}
