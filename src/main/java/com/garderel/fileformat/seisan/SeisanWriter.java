/*
 * Writes seismic event data as fixed-column text lines. writeLocation emits one line for the
 * hypocentre with origin time, position, authority, count, mean residual and ML magnitude.
 * writeArrivals emits one line per active arrival with station, phase, time, amplitude, residual,
 * distance and azimuth. The DecimalFormat fields, fp and sb are static and shared by every call,
 * and writeArrivals resets the digit limits on two of those formats each time it runs.
 */
package com.garderel.fileformat.seisan;

import com.garderel.seismology.Magnitude;
import com.garderel.seismology.hypocenter.ArrivalList;
import com.garderel.seismology.hypocenter.Location;
import com.garderel.seismology.hypocenter.LocationArrival;
import com.garderel.util.SeisCalendar;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.util.LinkedList;

public class SeisanWriter {

    static final FieldPosition fp = new FieldPosition(0);
    static final DecimalFormat arrivalTimeFormat = new DecimalFormat("00.00");
    static final DecimalFormat arrivalAmpFormat = new DecimalFormat("00000.0");
    static final DecimalFormat arrivalMotionFormat = new DecimalFormat("0.000E0"); //particle motion
    static final DecimalFormat arrivalPeriodFormat = new DecimalFormat("00.0");
    static final DecimalFormat format2I = new DecimalFormat("00");
    static final String fn = System.getProperty("line.separator");
    /**
     * Static buffer reassigned on each formatted hour and minute, so its content is shared across
     * all calls.
     */
    static StringBuffer sb = new StringBuffer();
    static String string = null;
    public static final String ARRIVALS_HEADER = " STAT SP IPHASW D HRMM SECON CODA AMPLIT PERI AZIMU VELO AIN AR TRES W  DIS CAZ7";

    public static boolean isThisFormat(final String str) {
        // The index must be greater than zero, so text that starts exactly with "STAT SP IPHASW"
        // is not recognised. ARRIVALS_HEADER has a leading space and matches at index 1.
        if (str.indexOf("STAT SP IPHASW") > 0) {
            return true;
        }
        return false;
    }

    protected static void writeLocation(final BufferedWriter bw, final SeisCalendar eventTime, final Location loc) throws IOException {
        DecimalFormat d1 = new DecimalFormat("0");
        d1.setMinimumIntegerDigits(1);
        d1.setMaximumIntegerDigits(1);
        DecimalFormat d2 = new DecimalFormat("00");
        d2.setMinimumIntegerDigits(2);
        d2.setMaximumIntegerDigits(2);
        bw.write(" ");
        // The year is written without padding, unlike the two-digit month, day, hour, minute and
        // second fields.
        bw.write(String.valueOf(eventTime.getYear()));
        bw.write(" ");
        bw.write(d2.format(eventTime.getMonth()));
        bw.write(d2.format(eventTime.getDay()));
        bw.write(" ");
        bw.write(d2.format(eventTime.getHour()));
        bw.write(d2.format(eventTime.getMinute()));
        bw.write(" ");
        bw.write(d2.format(eventTime.getSecond()));
        bw.write(".");
        // The tenths digit of the milliseconds is written, e.g. 250 writes "2" and 50 writes "0".
        bw.write(d1.format(eventTime.getMillisecOfSecond() / 100));
        bw.write(" ");
        // Only the first character of the source type is written, or nothing if it is empty.
        bw.write(loc._sourceType.substring(0, Math.min(1, loc._sourceType.length())));
        bw.write(" ");
        bw.write(String.format("%7.3f", loc._param.latitude));
        bw.write(String.format("%8.3f", loc._param.longitude));
        bw.write(String.format("%5.1f", loc._param.depth));
        bw.write("S ");
        bw.write(String.format("%3s", loc._authority));
        bw.write(String.format("%3d", loc.numberSg));
        bw.write(String.format("%4.1f", loc._arrivalList.arrivalResidualMean()));
        final LinkedList<Magnitude> mags = loc.getMagnitudes("ML");
        // The magnitude columns are filled only when ML magnitudes exist, otherwise left blank.
        if (mags.size() > 0) {
            bw.write(String.format("%4.1f", loc.getMean("ML")));
            bw.write("L");
            bw.write("   ");
        } else {
            bw.write("        ");
        }
        bw.write("                ");
        bw.write("1");
        bw.write(fn);
    }

    protected static void writeArrivals(final BufferedWriter bw, final ArrivalList arrs) throws IOException {

        format2I.setMinimumIntegerDigits(2);
        format2I.setMaximumIntegerDigits(2);

        arrivalTimeFormat.setMinimumIntegerDigits(2);
        arrivalTimeFormat.setMaximumIntegerDigits(2);
        arrivalTimeFormat.setMinimumFractionDigits(2);
        arrivalTimeFormat.setMaximumFractionDigits(2);

        // Inactive arrivals are skipped entirely and produce no line.
        for (LocationArrival arr : arrs) {
            if (arr.isActive()) {
                bw.write(" ");
                // The station code is padded to 5 columns. A longer code gets no padding, because
                // getSpaces returns an empty string for a count of zero or less.
                bw.write(arr.getSeismograph().getCode() + getSpaces(5 - arr.getSeismograph().getCode().length()));
                bw.write("   ");
                bw.write(arr.getOnset());
                String phase = arr.getPhaseName().toUpperCase();
                // A phase of up to 4 characters is padded and followed by the first-motion column.
                // A longer phase is padded to 8 and takes over the first-motion column, so the
                // line width stays the same.
                if (phase.length() <= 4) {
                    bw.write(phase + getSpaces(4 - phase.length()));
                    bw.write("  ");
                    bw.write(getFirstMotion(arr));
                    bw.write(" ");
                } else {
                    bw.write(phase + getSpaces(8 - phase.length()));
                }
                sb = format2I.format(arr.getTime().getHour(), new StringBuffer(), fp);
                bw.write(sb.toString());
                sb = format2I.format(arr.getTime().getMinute(), new StringBuffer(), fp);
                bw.write(sb.toString());
                int secs = arr.getTime().getSecond();
                int msecs = arr.getTime().getMillisecOfSecond();
                // Seconds and milliseconds are combined, e.g. 7 s and 450 ms give 7.45, which is
                // written as "07.45".
                float floatSec = secs + msecs / 1000.0f;
                bw.write(" ");
                bw.write(String.valueOf(arrivalTimeFormat.format(floatSec)));
                bw.write(" ");
                bw.write("    ");

                switch (arr.getPhaseName()) {
                    case "AML":
                        // AML amplitudes are scaled by 1e6, e.g. 0.0000012 becomes "00001.2". The
                        // other amplitude phases below are scaled by 1e9.
                        bw.write(String.valueOf(arrivalAmpFormat.format(arr.amplitude * 1000000f)));
                        bw.write("     ");
                        break;
                    case "S-Amp":
                    case "IVmB_BB":
                    case "IVMs_BB":
                    case "PEAK":
                    case "MAX":
                        bw.write(String.valueOf(arrivalAmpFormat.format(arr.amplitude * 1000000000f)));
                        bw.write(" ");
                        // The PERI column holds the period in seconds, so 5 Hz writes "00.2".
                        bw.write(String.valueOf(arrivalPeriodFormat.format(arr.getPeriod())));
                        break;
                    default:
                        bw.write("            ");
                        break;
                }

                bw.write("           ");
                bw.write(String.format("%4.0f", arr.getAngleOfIncidence()));
                bw.write("   ");
                bw.write(String.format("%5.2f", arr.getResidual()));
                bw.write("  ");
                bw.write(String.format("%5.0f", arr.getDistance()));
                bw.write(" ");
                // The azimuth is converted from radians to whole degrees.
                bw.write(String.format("%3.0f", Math.toDegrees(arr.getAzimuth())));
                bw.write(" ");
                bw.write(fn);
            }
        }
    }

    private static String getSpaces(final int n) {
        StringBuffer sb = new StringBuffer(n);
        for (int i = 0; i < n; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * A '+' maps to "C" and a '-' maps to "D". Any other symbol gives a single blank, so the
     * column width is kept.
     */
    private static String getFirstMotion(final LocationArrival arr) {
        String firstMotion = " ";
        char firstMotionSymbol = arr.getFirstMotion();
        if (firstMotionSymbol == '+') {
            firstMotion = "C";
        }
        if (firstMotionSymbol == '-') {
            firstMotion = "D";
        }
        return firstMotion;
    }
}
