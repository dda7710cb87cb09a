/*
 * Formats numbers and strings with one fixed printf pattern in the US locale, so decimals use a
 * point whatever the machine's locale. The pattern's last character decides how a number is
 * converted first. An 'f' pattern turns a long into a double, and a 'd' pattern rounds a double to
 * a long, so either numeric overload works with either kind of pattern. The format methods only
 * call form.
 */
package com.garderel.util;

import java.util.Locale;

/** A printf-style formatter for fixed-width columns: one pattern, formatted
 * with form() or format(). The presets are named from their pattern. */
public class SeisFormat
{
	/**
	 * The platform line separator, for ending formatted lines.
	 */
	public static final String fn = System.getProperty("line.separator");

	public static final SeisFormat d02 = new SeisFormat("%02d");
	public static final SeisFormat d06 = new SeisFormat("%06d");
	public static final SeisFormat d3 = new SeisFormat("%3d");
	public static final SeisFormat d4 = new SeisFormat("%4d");
	public static final SeisFormat d5 = new SeisFormat("%5d");
	public static final SeisFormat d6 = new SeisFormat("%6d");
	public static final SeisFormat d9 = new SeisFormat("%9d");
	public static final SeisFormat f1 = new SeisFormat("%.1f");
	public static final SeisFormat f2 = new SeisFormat("%.2f");
	public static final SeisFormat f3 = new SeisFormat("%.3f");
	public static final SeisFormat f9 = new SeisFormat("%.9f");
	public static final SeisFormat f31 = new SeisFormat("%3.1f");
	public static final SeisFormat f41 = new SeisFormat("%4.1f");
	public static final SeisFormat f42 = new SeisFormat("%4.2f");
	public static final SeisFormat f61 = new SeisFormat("%6.1f");
	public static final SeisFormat f62 = new SeisFormat("%6.2f");
	public static final SeisFormat f72 = new SeisFormat("%7.2f");
	public static final SeisFormat f81 = new SeisFormat("%8.1f");
	public static final SeisFormat f82 = new SeisFormat("%8.2f");
	public static final SeisFormat f93 = new SeisFormat("%9.3f");
	public static final SeisFormat f94 = new SeisFormat("%9.4f");
	public static final SeisFormat f104 = new SeisFormat("%10.4f");
	public static final SeisFormat f112 = new SeisFormat("%11.2f");
	public static final SeisFormat s2 = new SeisFormat("%-2s");
	public static final SeisFormat s4 = new SeisFormat("%-4s");
	public static final SeisFormat s5 = new SeisFormat("%-5s");
	public static final SeisFormat s9 = new SeisFormat("%-9s");

	private final String fPattern;
	private final char fConversion;

	public SeisFormat(String printfPattern)
	{
		fPattern = printfPattern;
		// The conversion is taken from the last character, so the pattern must end in its
		// conversion letter; an empty pattern throws here.
		fConversion = printfPattern.charAt(printfPattern.length() - 1);
	}

	public String form(long x)
	{
		// For example, f2 given 3 yields '3.00' rather than failing, as %f would with a long.
		return String.format(Locale.US, fPattern, fConversion == 'f' ? (Object) (double) x : (Object) x);
	}

	public String form(double x)
	{
		// For example, d3 given 2.6 rounds to 3 and yields '  3'.
		return String.format(Locale.US, fPattern, fConversion == 'd' ? (Object) Math.round(x) : (Object) x);
	}

	public String form(String x)
	{
		// The string presets left-align and pad; for example, s4 given 'AB' yields 'AB  '.
		return String.format(Locale.US, fPattern, x);
	}

	public String format(long x)
	{
		return form(x);
	}

	public String format(double x)
	{
		return form(x);
	}

	public String format(String x)
	{
		return form(x);
	}
}
