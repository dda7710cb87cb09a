/*
 * Collects settings to send to a Gecko as a Properties map whose keys are wrapped in double
 * quotes. The putWithQuotesIfChanged overloads compare each new value with the matching plain key
 * in an older Properties set. They add the value only when it differs, or always when there is no
 * older set, and they skip UNSET sentinel values. Every write goes through put, which echoes each
 * pair to standard output, and toString renders the collected pairs in Properties store format.
 */
package com.garderel.props;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

/**
 * <p>Title: GeckoSettingsUpdateProps</p>
 * <p/>
 * <p>Description: contains a bunch of parameter changes to send to a Gecko</p>
 *
 */
public class GeckoSettingsUpdateProps extends Properties {
    /**
     * Sentinels meaning no value: the int and index ones are Integer.MIN_VALUE, and the float one
     * is Float.MIN_VALUE, the smallest positive float.
     */
    public static int UNSET_INT = Integer.MIN_VALUE;
    public static float UNSET_FLOAT = Float.MIN_VALUE;
    public static int UNSET_INDEX = Integer.MIN_VALUE;

    public void putWithQuotesIfChanged(Properties oldprops, String key, String val) {
        if (key!=null) {
        if (val != null) {
            if ((oldprops == null) || (!oldprops.getProperty(key, "").equals(val))) {
                putWithQuotes(key, val);
            }
        }
        }
    }

    public void putWithQuotesIfChanged(Properties oldprops, String key, boolean b) {
        // Booleans are sent as 1 or 0 and compared in that form, so an older stored value of true
        // does not match and is resent as 1.
        String val = b ? "1" : "0";
        if (oldprops!=null) {
         String oldVal = oldprops.getProperty(key, "");
         if (!oldVal.equals(val)) { putWithQuotes(key, val); }
      } else {
         putWithQuotes(key, val);
      }

   }

    public void putWithQuotesIfChanged(Properties oldprops, String key, int i) {
        if (i != UNSET_INT) {
            String val = "" + i;
            if ((oldprops == null) || (!oldprops.getProperty(key, "").equals(val))) {
                putWithQuotes(key, val);
            }
        }
    }

    public void putWithQuotesIfChanged(Properties oldprops, String key, float f, int decplaces) {
        if (f != UNSET_FLOAT) { // don't put values for unset values

            if (oldprops == null) {
                String s = String.format(Locale.ROOT, "%." + decplaces + "f", f);
                putWithQuotes(key, s);
            } else { // old prop != null
                // A missing or unparseable old value becomes Float.MAX_VALUE, which makes the
                // difference large enough that the new value is sent.
                String old = oldprops.getProperty(key, ""+Float.MAX_VALUE);
                float oldf;
                try {
                    oldf = Float.parseFloat(old);
                } catch (NumberFormatException nfe) {
                    oldf = Float.MAX_VALUE;
                }
                // only changes larger than the last shown decimal place count
                double pow = -decplaces;
                // The threshold is 0.9 of one unit in the last shown decimal place. With 2 places
                // it is 0.009, so an old 1.50 and a new 1.504 differ by 0.004 and nothing is put,
                // while 1.51 differs by 0.01 and is sent as 1.51.
                float rattle = 0.9f * (float) Math.pow(10, pow);
                float delta = Math.abs(oldf - f);

                if (delta >= rattle) {
                    String s = String.format(Locale.ROOT, "%." + decplaces + "f", f);
                    putWithQuotes(key, "" + s);
                }
            }
        } // else don't put UNSET values in
    }

    /**
     * Uses the same change test as the String overload, but the value is also quoted and is
     * neither trimmed nor mapped from on/off.
     */
    public void putWithQuotesOnValueIfChanged(Properties oldprops, String key, String val) {
        if (val != null) {
            if (oldprops!=null) {
               String oldval = oldprops.getProperty(key, "");
               if (!oldval.equals(val)) {
                putWithQuotesOnValue(key, val);
            }
            } else {
             putWithQuotesOnValue(key, val);
         }
        }
    }


    public void putWithQuotes(String key, String val) {
        // Values are trimmed, and on/off are rewritten as 1/0 before storing; the key is quoted
        // but the value is not.
        val = val.trim();
        if (val.equals("on")) { val = "1"; }
        if (val.equals("off")) { val = "0"; }
        put("\"" + key + "\"", val);
    }

    public void putWithQuotesOnValue(String key, String val) {
        put("\"" + key + "\"", "\"" + val + "\"");
    }


    /**
     * Overloads Properties.put for String pairs, so every quoted write above passes through here
     * and is echoed before storing; returns the previous value for that key.
     */
    public String put(String key, String val) {
        System.out.println("GECKO UPDATE: "+key+"="+val);
        return (String) super.put(key, val);
    }

    @Override
    public String toString() {
        String s;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // store writes the given header as a comment line, plus a timestamp comment, ahead of
            // the pairs.
            store(bos, "GeckoSettingsUpdateProps");
            s = bos.toString();
        } catch (IOException e) {
            s = "PropertyFile.toString(): e.getMessage()";
        }
        return s;
    }
}
