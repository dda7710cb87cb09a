package com.garderel.fileformat.seisan;

import com.garderel.seismology.Arrival;
import com.garderel.util.SeisCalendar;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.util.LinkedList;

/**
 * Writes a location and its arrivals in copy-paste format.
 */
public class CopyPasteArrivalsWriter {

  /** Field position passed to DecimalFormat when formatting into a buffer. */
  static final FieldPosition fp = new FieldPosition(0);

  /**
   * These formats are shared statics. writeArrivals sets their digit limits again on every call.
   */
  static final DecimalFormat arrivalTimeFormat = new DecimalFormat("00.00");
  static final DecimalFormat arrivalAMLAmpFormat = new DecimalFormat(
      "00.0000000000");
  static final DecimalFormat arrivalMotionFormat = new DecimalFormat("0.000E0");
  static final DecimalFormat arrivalPeriodFormat = new DecimalFormat("00.0");
  static final DecimalFormat arrivalUncertaintyFormat = new DecimalFormat(
      "00.000");
  static final DecimalFormat format2I = new DecimalFormat("00");

  /**
   * Lines end with the platform separator. The readers use readLine, which accepts any of them.
   */
  static final String fn = System.getProperty("line.separator");

  static StringBuffer sb = new StringBuffer();

  static String string = null;

  /**
   * look at a line and tell if it is in this format.
   * 
   * @param line
   *          line to check
   */
  public static boolean isThisFormat(String line) {
    // The match has to start after index 0. A header that is padded with blanks before its final
    // "1" matches.
    if (line.indexOf("    1") > 0)
      return true;

    return false;
  }

  /**
   * write the given arrivals under a placeholder event line.
   */
  public static void write(BufferedWriter bw, LinkedList arrs)
      throws IOException {

    // With nothing to write, the method returns and leaves bw open.
    if (arrs == null || arrs.size() <= 0)
      return;
    Arrival arr0 = (Arrival) arrs.get(0);
    // The placeholder header uses the first arrival's time, a zero position and depth, and agency
    // "XXX".
    writeLocation(bw, arr0.getTime(), 0f, 0f, 0f, "XXX");
    writeComment(bw, "Just arrivals.  Not a real event.");
    writeArrivals(bw, arrs);
    bw.write(fn);
    bw.flush();
    // The caller's writer is closed here.
    bw.close();
  }

  /**
   * Write out the event line.
   * 
   * @param bw
   *          buffered writer
   * @param eventTime
   *          datetime of event
   * @param latitude
   *          event latitude
   * @param longitude
   *          event longitude
   * @param depth
   *          event depth
   * @param authority
   *          agency code, truncated to 3 characters
   * @throws IOException
   */
  protected static void writeLocation(BufferedWriter bw, SeisCalendar eventTime,
      float latitude, float longitude, float depth, String authority)
      throws IOException {

    DecimalFormat d1 = new DecimalFormat("0");
    d1.setMinimumIntegerDigits(1);
    d1.setMaximumIntegerDigits(1);

    DecimalFormat d2 = new DecimalFormat("00");
    d2.setMinimumIntegerDigits(2);
    d2.setMaximumIntegerDigits(2);

    DecimalFormat d3 = new DecimalFormat("000");
    d3.setMinimumIntegerDigits(3);
    d3.setMaximumIntegerDigits(3);

    // A latitude of 12.5 is written as "012.500" and -37.4 as "-37.400", filling columns 24-30.
    DecimalFormat latFmt = new DecimalFormat("##0.000");
    latFmt.setMinimumFractionDigits(3);
    latFmt.setMaximumFractionDigits(3);
    latFmt.setMaximumIntegerDigits(3);
    latFmt.setMinimumIntegerDigits(latitude < 0 ? 2 : 3);

    // A longitude of 45.25 is written as "0045.250" and -45.25 as "-045.250", filling columns 31-38.
    DecimalFormat lonFmt = new DecimalFormat("###0.000");
    lonFmt.setMinimumFractionDigits(3);
    lonFmt.setMaximumFractionDigits(3);
    lonFmt.setMinimumIntegerDigits(longitude < 0 ? 3 : 4);
    lonFmt.setMaximumIntegerDigits(4);

    // A depth of 10 is written as "010.0", filling columns 39-43.
    DecimalFormat depthFmt = new DecimalFormat("##0.0");
    depthFmt.setMinimumIntegerDigits(3);
    depthFmt.setMaximumIntegerDigits(3);
    depthFmt.setMinimumFractionDigits(1);
    depthFmt.setMaximumFractionDigits(1);

    // column 1
    bw.write(" ");
    // columns 2-5
    bw.write("" + eventTime.getYear());
    // column 6
    bw.write(" ");
    // columns 7-8
    bw.write(d2.format(eventTime.getMonth()));
    // columns 9-10
    bw.write(d2.format(eventTime.getDay()));
    // column 11
    bw.write(" ");
    // columns 12-13
    sb = d2.format(eventTime.getHour(), new StringBuffer(), fp);
    bw.write(sb.toString());
    // columns 14-15
    sb = d2.format(eventTime.getMinute(), new StringBuffer(), fp);
    bw.write(sb.toString());
    // column 16
    bw.write(" ");
    // columns 17-18
    sb = d2.format(eventTime.getSecond(), new StringBuffer(), fp);
    bw.write(sb.toString());
    // column 19
    bw.write(".");
    // columns 20
    bw.write(d1.format(eventTime.getMillisecOfSecond() / 100));
    bw.write(" ");
    // col 22
    bw.write("L");
    // col 23
    bw.write(" ");

    // cols 24-30
    bw.write("" + latFmt.format(latitude));
    // cols 31-38
    bw.write("" + lonFmt.format(longitude));
    // cols 39-43
    bw.write("" + depthFmt.format(depth));
    // col 44
    bw.write("S");
    // col 45
    bw.write(" ");
    // cols 46-48
    if (authority.trim().length() != 0) {
      // at most 3 characters fit in the agency field.
      if (authority.trim().length() > 3) {
        bw.write(authority.trim().substring(0, 3));
      } else {
        bw.write("" + authority);
      }
    } else {
      // A blank agency still takes up three columns.
      bw.write("   ");
    }
    // cols 49-51
    bw.write("" + d3.format(0L));
    // cols 52-80
    bw.write(getSpaces(29));
    // col 81
    bw.write("1");
    bw.write(fn);
  }

  /**
   * Write out the comment note line.
   * <p>
   * 
   * @param bw
   *          where to write result
   * @throws IOException
   *           error while writing file
   */
  protected static void writeComment(BufferedWriter bw, String comment)
      throws IOException {
    // The comment is capped at 70 characters. A leading blank, padding up to 78 and a final "1"
    // make the line 80 characters long.
    if (comment.length() > 70) {
      comment = comment.substring(0, 70);
    }
    String full = " " + comment + getSpaces(78 - comment.length()) + "1";
    bw.write(full);

    bw.write(fn);
  } // end of writeComment method

  /**
   * write out one line per arrival.
   * 
   * @param bw
   *          buffered writer
   * @param arrs
   *          list of arrivals to write
   * @throws IOException
   *           error processing file
   */
  protected static void writeArrivals(BufferedWriter bw, LinkedList arrs)
      throws IOException {

    format2I.setMinimumIntegerDigits(2);
    format2I.setMaximumIntegerDigits(2);
    arrivalTimeFormat.setMinimumIntegerDigits(2);
    arrivalTimeFormat.setMaximumIntegerDigits(2);
    arrivalTimeFormat.setMinimumFractionDigits(2);
    arrivalTimeFormat.setMaximumFractionDigits(2);

    // arrivals
    float floatSec;
    int secs, msecs;

    Arrival arr;
    for (Object obj : arrs) {
      arr = (Arrival) obj;

      // col 1
      bw.write(" ");
      // cols 2-6
      String sitecode = arr.getSiteCode();
      // Site codes are padded to five columns.
      bw.write(sitecode + getSpaces(Math.max(0, 5 - sitecode.length())));
      // cols 7 and 8
      bw.write("  ");
      // col 9
      bw.write(arr.getFirstMotion());
      // col 10
      bw.write(arr.getOnset());
      // cols 11-18
      bw.write(arr.getPhaseName() + getSpaces(8 - arr.getPhaseName().length()));
      // cols 19-20
      sb = format2I.format(arr.getTime().getHour(), new StringBuffer(), fp);
      bw.write(sb.toString());
      secs = arr.getTime().getSecond();
      msecs = arr.getTime().getMillisecOfSecond();
      // 7 s and 250 ms give 7.25, which is written as "07.25".
      floatSec = secs + msecs / 1000f;
      // cols 21-22
      sb = format2I.format(arr.getTime().getMinute(), new StringBuffer(), fp);
      bw.write(sb.toString());
      // col 23
      bw.write(" ");
      // cols 24-28
      bw.write("" + arrivalTimeFormat.format(floatSec));
      // col 29-32
      bw.write("    ");

      // The phase decides what goes in columns 33 onward.
      switch (arr.getPhaseName()) {
      case "MAX":
        // cols 33-40
        bw.write("" + arrivalMotionFormat.format(arr.amplitude));
        // col 41
        bw.write(" ");
        // cols 42-45
        bw.write("" + arrivalPeriodFormat.format(arr.frequency));
        break;
      case "AML":
        // cols 33-45
        bw.write("" + arrivalAMLAmpFormat.format(arr.amplitude));
        // col 46
        bw.write(" ");
        break;
      case "S-Amp":
      case "IVmB_BB":
      case "IVMs_BB":
      case "PEAK":
        // cols 33-40
        bw.write("" + arrivalMotionFormat.format(arr.amplitude));
        // col 41
        bw.write(" ");
        // cols 42-45
        bw.write("" + arrivalPeriodFormat.format(arr.frequency));
        break;
      case "P":
      case "S":
        // cols 33-34
        bw.write("  ");
        // cols 35-40
        bw.write(arrivalUncertaintyFormat.format(arr.getTimeUnc()));
        // cols 41-45
        bw.write("     ");
        break;
      default:
        // Other phases leave 13 blanks.
        bw.write("             ");
      }
      // cols 46-79
      bw.write(getSpaces(34));

      // col 80
      bw.write("4");
      bw.write(fn);
    }

  }

  private static String getSpaces(int n) {
    StringBuffer sb = new StringBuffer(n);
    for (int i = 0; i < n; i++) {
      sb.append(' ');
    }
    return sb.toString();
  }
}
