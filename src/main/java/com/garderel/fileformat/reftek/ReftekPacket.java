package com.garderel.fileformat.reftek;

import com.garderel.util.SeisCalendar;

import java.io.IOException;
import java.io.InputStream;

/**
 * Standard packet info common to all Reftek packets.
 *
 * First 16 bytes of data is a fixed header. This is extracted into the
 * following fields:
 *
 * _experimentNumber _time _byteCount _packetSequence
 *
 * Each packet could contain more information. This is parsed by subclasses
 *
 */
public class ReftekPacket {

    public String _packetType = null;
    public int _experimentNumber = 0;
    public SeisCalendar _time = null;
    public String _unitId = null;
    public int _byteCount = 0;
    public int _packetSequence = 0;

    public ReftekPacket() {
    }

    /**
     * Reads the next reftek packet from the input stream and returns the
     * proper type of ReftekPacket read in. Throws an IOException if a full
     * packet can't be read.
     */
    public ReftekPacket readPacket(InputStream is) throws IOException {
        // Packets are a fixed 1024 bytes. Reading continues until the packet is full; hitting end of
        // stream first throws.
        byte[] b = new byte[1024];
        int n = 0;
        int r;
        while (n < 1024 && (r = is.read(b, n, 1024 - n)) > 0) {
            n += r;
        }
        if (n != 1024) {
            throw new IOException("Error reading Reftek Packet");
        }
        return readPacket(b);
    }

    /**
     * Returns the proper type of ReftekPacket for the 1024 packet bytes b,
     * read in from b.
     */
    public ReftekPacket readPacket(byte[] b) throws IOException {
        ReftekPacket p = null;

        String packetType = "" + (char) b[0] + (char) b[1];

        switch (packetType) {
            case "DT":
                p = new DTPacket();
                break;
            case "EH":
                p = new EHPacket();
                break;
            case "ET":
                p = new ETPacket();
                break;
            case "AD":
                p = new ADPacket();
                break;
            case "CD":
                p = new CDPacket();
                break;

            case "DS":
                p = new DSPacket();
                break;
            case "OM":
                p = new OMPacket();
                break;
            case "SH":
                p = new SHPacket();
                break;
            case "SC":
                p = new SCPacket();
                break;
            case "FD":
                p = new FDPacket();
                break;

            default:
                // Unknown codes become type "XX", so the original two characters are not kept.
                p = new XXPacket();
        }
        p.read(b);
        return p;
    }

    /**
     * Reads the fields common to all Reftek Packets: experiment number,
     * time, byte count and packet sequence.
     *
     * @param b packet bytes
     */
    protected void readHeader(byte[] b) throws IOException {
        _experimentNumber = bcd(b[2]);

        // Two BCD digits: 70-99 become 1970-1999 and 0-69 become 2000-2069. The second test sees
        // the already adjusted year, so 70 stays 1970.
        int year = bcd(b[3]);
        if (year >= 70 && year <= 99) {
            year += 1900;
        }
        if (year >= 0 && year <= 70) {
            year += 2000;
        }
        // Fields straddle nibbles. Bytes 6-11 = 12 31 45 93 01 23 (hex) give day 123,
        // 14:59:30.123.
        int doy = bcd(b[6]) * 10 + bcdHigh(b[7]);
        int hour = bcdLow(b[7]) * 10 + bcdHigh(b[8]);
        int minute = bcdLow(b[8]) * 10 + bcdHigh(b[9]);
        int second = bcdLow(b[9]) * 10 + bcdHigh(b[10]);
        int milli = bcdLow(b[10]) * 100 + bcd(b[11]);
        _time = new SeisCalendar();
        _time.setYear(year);
        _time.setDayOfYear(doy);
        _time.setHour(hour);
        _time.setMinute(minute);
        _time.setSecond(second);
        _time.setMillisecOfSecond(milli);

        // Four BCD digits each, 0-9999.
        _byteCount = bcd(b[12], b[13]);
        _packetSequence = bcd(b[14], b[15]);
    }

    @Override
    public String toString() {
        String s = _packetType
                + "\nExperiment Number = " + _experimentNumber
                + "\nTime = " + _time.getDateTimeText(3)
                + "\nPacket Sequence = " + _packetSequence
                + "\nUnit ID = " + _unitId;
        return s;
    }

    protected String asStr(SeisCalendar cal) {
        // Null, from a blank or unparsable time field, prints as an empty string.
        String s = "";
        if (cal != null) {
            s = cal.getDateTimeText(3);
        }
        return s;
    }

    /**
     * Reads the header and then the type specific contents of the packet.
     *
     * @param b packet bytes
     */
    public void read(byte[] b) throws IOException {
        readHeader(b);
        readGuts(b);
    }

    /**
     * reads data that is specialized for a particular reftek packet type.
     *
     * @param b packet bytes
     */
    public void readGuts(byte[] b) {
        // Subclasses override this; only the base class prints the reminder.
        System.out.println("OVERRIDE ReftekPacket!");
    }

    /**
     * convert signed bcd byte b to decimal int i.e. b = 0 to 99 return =
     * 10*bcdHigh(b) + bcdLow(b)
     */
    public static int bcd(byte b) {
        // Nibbles above 9 are not rejected: 0x1A gives 1*10 + 10 = 20.
        return bcdHigh(b) * 10 + bcdLow(b);
    }

    public static int bcdHigh(byte b) {
        // Masking after sign extension keeps negative bytes in 0-15.
        return (b & 240) >> 4;
    }

    public static int bcdLow(byte b) {
        return b & 15;
    }

    public static int bcd(byte b1, byte b2) {
        int high = bcd(b1);
        int low = bcd(b2);
        // 0x12, 0x34 gives 1234.
        return high * 100 + low;
    }

    public static int bcd(byte[] b, int offset, int len) {
        int n = 0;
        for (int i = 0; i < len; i++) {
            // Two digits per byte, so more than 4 bytes can exceed int range.
            n *= 100;
            n += bcd(b[offset + i]);
        }
        return n;
    }

    public static String idNo(byte b1, byte b2) {
        // %X prints a negative byte unsigned, so bytes 0x9A and 0x0F give "9A0F".
        return String.format("%02X%02X", b1, b2);
    }

    /**
     * taking bytes that represent string characters and converting to a String
     * without additional processing.
     */
    public static String bytesToString(byte[] b, int offset, int len) {
        String s = "";
        for (int i = offset; i < offset + len; i++) {
            // Each byte becomes one char with no charset decoding. Bytes above 0x7F sign-extend to
            // U+FF80-U+FFFF.
            s += (char) b[i];
        }
        return s;
    }

    public static int bytesToStringInt(byte[] b, int offset, int len) {
        String s = bytesToString(b, offset, len);
        int i;
        try {
            // A blank or unparsable field gives 0 plus a console message, so 0 cannot be told
            // apart from a real zero.
            i = Integer.parseInt(s.trim());
        } catch (NumberFormatException nfe) {
            System.out.println("Convert " + s + " to int failed");
            i = 0;
        }
        return i;
    }

    public static SeisCalendar bytesToStringCal(byte[] b, int offset, boolean hasMilli) {
        int len = 14;
        if (hasMilli) {
            len = 16;
        }
        String s = bytesToString(b, offset, len);
        SeisCalendar cal = null;
        // Layout is YYYYDDDHHMMSS plus mmm, 14 or 16 characters. A blank field, or one with
        // leading or trailing spaces, returns null.
        if (s.trim().length() == len) {
            try {
                int year = Integer.parseInt(bytesToString(b, offset, 4).trim());
                if (year >= 70 && year <= 99) {
                    year += 1900;
                }
                if (year >= 0 && year <= 70) {
                    year += 2000;
                }
                int doy = Integer.parseInt(bytesToString(b, offset + 4, 3).trim());
                int hour = Integer.parseInt(bytesToString(b, offset + 7, 2).trim());
                int minute = Integer.parseInt(bytesToString(b, offset + 9, 2).trim());
                int second = Integer.parseInt(bytesToString(b, offset + 11, 2).trim());
                int milli = 0;
                if (hasMilli) {
                    milli = Integer.parseInt(bytesToString(b, offset + 13, 3).trim());
                }
                cal = new SeisCalendar();
                cal.setYear(year);
                cal.setDayOfYear(doy);
                cal.setHour(hour);
                cal.setMinute(minute);
                cal.setSecond(second);
                cal.setMillisecOfSecond(milli);
            } catch (NumberFormatException nfe) {
                System.out.println("Convert " + s + " to Cal failed. " + nfe.getMessage());
                cal = null;
            }
        }
        return cal;
    }
}
