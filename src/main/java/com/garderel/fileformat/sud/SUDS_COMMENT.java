/*
 * Holds a SUDS comment record, made of four short header fields and a text body, and reads and
 * writes it through the SUDS_IO stream helpers. The body is key=value lines: getSiteStatus and
 * getSensorResponseInfo parse it, while setSiteStatus, setSensorResponse, setFilter and setRemark
 * build or extend it in the same form. The length field must match the UTF-8 byte count of the
 * text, because read uses it to size the body and write sends it in the header. setComment sets
 * length, and the append methods add to it. write always emits the header before the body.
 */
package com.garderel.fileformat.sud;

import com.garderel.sitestatus.SiteStatus;
import com.garderel.util.CountOutputStream;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.ChannelSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

public class SUDS_COMMENT
	extends SUDS_IO
{
	private String		fComment;

	/**
	 * Header fields, read and written in the order refer, item, length, unused; length is the body
	 * size in bytes.
	 */
	public short		refer;
	public short		item;
	public short		length;
	public short		unused;

	/**
	 * Starts with empty text and length 0, so a record that was never read writes a header with no
	 * body.
	 */
	public SUDS_COMMENT()
	{
		fComment		= "";
		refer			= -32767;
		item			= -32767;
		length			= 0;
		unused			= -32767;
	}

	/**
	 * Reads the record at once from is using tag, so stream errors surface from the constructor.
	 */
	public SUDS_COMMENT(InputStream is, SUDS_STRUCTAG tag)
	throws java.io.IOException
	{
		this();
		read(is, tag);
	}

	@Override
	public final void
	read(InputStream iis, SUDS_STRUCTAG tag)
	throws java.io.IOException
	{
		InputStream		is;

		// Read in the structure information into object fields
		is = getStructStream(iis, tag);
		refer = getSH_INT(is);
		item = getSH_INT(is);
		length = getSH_INT(is);
		unused = getSH_INT(is);

		// Read in ASCII text data into fComment
		is = getDataStream(iis, tag);
		// The body is read only after the header because its size comes from length; a negative
		// length makes this allocation throw.
		byte b[] = new byte[length];
		is.read(b, 0, length);
		fComment = new String(b, 0, length, "UTF8");
	}

	@Override
	public String
	toString()
	{
		String		str;

		str = "COMMENT: refer=" + refer + "  item=" + item + "  length=" + length + " " + fComment;
		return str;
	}

	@Override
	public short
	ID()
	{
		return SUDS.COMMENT;
	}

	@Override
	public long
	structSize()
	{
		// The size is found once, by writing the header into a counting stream, and cached in
		// fStructSize; a negative value means not yet computed.
		if (fStructSize < 0)
		{
			try
			{
				CountOutputStream cos = new CountOutputStream();
				writeStruct(cos);
				fStructSize = cos.GetCounter();
			}
			catch(java.io.IOException ioe)
			{
				// If writing throws, fStructSize stays unset and the next call tries again.
				System.out.println("Should never get this Exception in SUDS_COMMENT.StructSize");
			}
		}
		return fStructSize;
	}

	@Override
	public int
	dataSize()
	{
		// This counts the UTF-8 bytes, the same count setComment stores in length.
		return fComment.getBytes(StandardCharsets.UTF_8).length;
	}

	@Override
	public void
	write(OutputStream os)
	throws java.io.IOException
	{
		// Header first, then body, so a reader can take length from the header before reading the
		// text.
		writeStruct(os);
		writeData(os);
	}

	public void
	writeStruct(OutputStream os)
	throws java.io.IOException
	{
		putSH_INT(refer, os);
		putSH_INT(item, os);
		putSH_INT(length, os);
		putSH_INT(unused, os);
	}

	public void
	writeData(OutputStream os)
	throws java.io.IOException
	{
		os.write(fComment.getBytes(StandardCharsets.UTF_8));
	}

	void
	getSensorResponseInfo(ChannelSet group)
	{
		StringTokenizer		tokenizer;
		String				token;

		// Splits on '=' and line breaks but not on spaces, so each key and each value is one
		// token; "Poles=1.0,2.0;3.0,-4.0;\nNormalizingFactor=2.5" gives Poles, the pair list,
		// NormalizingFactor and 2.5.
		tokenizer = new StringTokenizer(fComment, "=\t\n\r");
		while(tokenizer.hasMoreTokens())
		{
			// A failure on one token is reported and the loop goes on with the next token, so one
			// bad entry does not stop the rest.
			try
			{
				token = tokenizer.nextToken();
				token = token.trim();
				if (token.equalsIgnoreCase("Poles") && tokenizer.hasMoreTokens())
				{
					// Consumes the value token, so the loop resumes at the following key.
					ArrayList<double[]> poles = getListOfDoublePairs(tokenizer);
					group.setPoles(poles);
				}
				if (token.equalsIgnoreCase("Zeros") && tokenizer.hasMoreTokens())
				{
					ArrayList<double[]> zeros = getListOfDoublePairs(tokenizer);
					group.setZeros(zeros);
				}
				if (token.equalsIgnoreCase("NormalizingFactor") && tokenizer.hasMoreTokens())
				{
					token = tokenizer.nextToken();
					try
					{
						float f = Float.parseFloat(token);
						group.setNormalizingFactor(f);
					}
					catch(NumberFormatException nfe)
					{
						System.out.println("Error parsing NormalizingFactor " + token);
					}
				}
			}
			catch(Exception e)
			{
				System.err.println("SUDS_COMMENT.getSensorResponseInfo " + e.getMessage());
			}
		}
	}

	/**
	 * Takes the next token as a ';'-separated list of re,im pairs; "1.0,2.0;3.0,-4.0;" gives
	 * {1.0,2.0} and {3.0,-4.0}. Parts without exactly two numbers are skipped, and a number that
	 * fails to parse drops only its own pair.
	 */
	private ArrayList<double[]> getListOfDoublePairs(StringTokenizer tokenizer)
	{
		String nums[];
		ArrayList<double[]> poles = new ArrayList<double[]>();
		String token = tokenizer.nextToken();
		double[] complex;
		nums = token.split(";");
		for(String num: nums)
		{
			String c[] = num.split(",");
			if (c.length == 2)
			{
				try
				{
					complex = new double[2];
					complex[0] = Double.parseDouble(c[0]);
					complex[1] = Double.parseDouble(c[1]);
					poles.add(complex);
				}
				catch(NumberFormatException nfe)
				{
					System.out.println("Error in SUDS_COMMENT getListOfDoublePairs parsing " + token);
				}
			}
		}
		return poles;
	}

	/**
	 * Formats each pair as re,im; in five-digit exponent notation under Locale.ROOT, so the
	 * decimal point is always '.' and cannot clash with the ',' and ';' separators; {1.5, -2.0}
	 * gives "1.50000e+00,-2.00000e+00;". A null list and entries not of length two add nothing.
	 */
	private String getStringOfDoublePairs(ArrayList<double[]> nums)
	{
		StringBuilder sb = new StringBuilder();
		if (nums != null)
		{
			for(double[] num: nums)
			{
				if (num.length == 2)
				{
					sb.append(String.format(Locale.ROOT, "%.5e", num[0]));
					sb.append(",");
					sb.append(String.format(Locale.ROOT, "%.5e", num[1]));
					sb.append(";");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Builds a SiteStatus from the key=value text, or returns null when no key that sets found
	 * appears; UTC, LOC and the sensor keys fill fields but do not count as found by themselves.
	 */
	public SiteStatus
	getSiteStatus()
	{
		SiteStatus				ss;
		StringTokenizer			tokenizer;
		String					token;
		boolean					found;

		ss = new SiteStatus();
		found = false;

		ss.fDataLogger = "Unknown";		// Might be overridden in below parsing

		// Space is not a delimiter, so multi-word keys such as "Serial No" stay whole, and they
		// are matched ignoring case.
		tokenizer = new StringTokenizer(fComment, "=\t\n\r");
		while(tokenizer.hasMoreTokens())
		{
			try
			{
				token = tokenizer.nextToken();
				token = token.trim();
				// Each if is tested in turn against token; once a key matches, token holds its
				// value, so the later tests in the same pass compare that value, not the key.
				if (token.equalsIgnoreCase("Datalogger") && tokenizer.hasMoreTokens())
				{
					token = tokenizer.nextToken();
					ss.fDataLogger = token;
					found = true;
				}
				if (token.equalsIgnoreCase("Serial No") && tokenizer.hasMoreTokens())
				{
					token = tokenizer.nextToken();
					ss.fSerialNo = token;
					found = true;
				}
				if (token.equalsIgnoreCase("Build No") && tokenizer.hasMoreTokens())
				{
					token = tokenizer.nextToken();
					ss.fBuildNo = token;
					found = true;
				}
				if (token.equalsIgnoreCase("Firmware") && tokenizer.hasMoreTokens())
				{
					token = tokenizer.nextToken();
					ss.fFirmware = token;
					found = true;
				}
				if (token.equalsIgnoreCase("Battery voltage") && tokenizer.hasMoreTokens())
				{
					token = tokenizer.nextToken();
					ss.fBatteryVoltage = Double.parseDouble(token);
					found = true;
				}
				if ((token.equalsIgnoreCase("Supply Current") || token.equalsIgnoreCase("Battery Current")) && tokenizer.hasMoreTokens())
				{
					token = tokenizer.nextToken();
					ss.fSupplyCurrent = Double.parseDouble(token);
					found = true;
				}
				if (token.equalsIgnoreCase("Charger Current") && tokenizer.hasMoreTokens())
				{
					token = tokenizer.nextToken();
					ss.fChargerCurrent = Double.parseDouble(token);
					found = true;
				}
				if (token.equalsIgnoreCase("Total bytes") && tokenizer.hasMoreTokens())
				{
					token = tokenizer.nextToken();
					ss.fTotalBytes = Integer.parseInt(token);
					found = true;
				}
				if (token.equalsIgnoreCase("Percent free") && tokenizer.hasMoreTokens())
				{
					token = tokenizer.nextToken();
					ss.fPercentFree = Double.parseDouble(token);
					found = true;
				}
				if (token.equalsIgnoreCase("Temperature") && tokenizer.hasMoreTokens())
				{
					token = tokenizer.nextToken();
					ss.fTemperature = Double.parseDouble(token);
					found = true;
				}
				if ((token.equalsIgnoreCase("Sync time") || token.equalsIgnoreCase("Date Of Sync")) && tokenizer.hasMoreTokens())
				{
					token = tokenizer.nextToken().trim();
					try
					{
						// A numeric value is taken as seconds and scaled to milliseconds, so 1000
						// becomes 1000000; any other text, such as the date and time setSiteStatus
						// writes, goes to the text-parsing constructor, and that path leaves found
						// unchanged.
						long msecs = Long.parseLong(token) * 1000;
						ss.fSyncTime = new SeisCalendar(msecs);
						found = true;
					}
					catch (NumberFormatException nfe)
					{
						ss.fSyncTime = new SeisCalendar(token);
					}
				}
				if (token.equalsIgnoreCase("Sync") && tokenizer.hasMoreTokens())
				{
					token = tokenizer.nextToken();
					ss.setSync(Double.parseDouble(token));
					found = true;
				}
				if ((token.equalsIgnoreCase("IP Address") || token.equalsIgnoreCase("PPP IP Address")) && tokenizer.hasMoreTokens())
				{
					token = tokenizer.nextToken();
					ss.fIPAddress = token.trim();
					found = true;
				}
				// Matches by prefix, so "Time is OK, TCXO control voltage=1.2" yields the combined
				// token "Time is OK, TCXO control voltage", which sets fTimeOK to 1 and takes 1.2
				// as fTcxoVolts.
				if (token.startsWith("Time is OK") || token.equalsIgnoreCase("Time OK"))	// Note "startsWith"
				{
					ss.fTimeOK = 1;
					String []bits = token.split(",");
					if (bits.length > 1 && bits[1].trim().equalsIgnoreCase("TCXO control voltage") && tokenizer.hasMoreTokens())
					{
						String next = tokenizer.nextToken();
						ss.fTcxoVolts = Double.parseDouble(next);
					}
					found = true;
				}
				if (token.equalsIgnoreCase("TCXO control voltage") && tokenizer.hasMoreTokens())
				{
					String next = tokenizer.nextToken();
					ss.fTcxoVolts = Double.parseDouble(next);
					found = true;
				}
				if (token.equalsIgnoreCase("Time is NOT OK") || token.equalsIgnoreCase("Time NOT OK"))
				{
					ss.fTimeOK = 0;
					found = true;
				}
				if (token.equalsIgnoreCase("Time") && tokenizer.hasMoreTokens())
				{
					token = tokenizer.nextToken().trim();
					ss.fTime = new SeisCalendar(token);
					found = true;
				}
				if (token.equalsIgnoreCase("STA time") && tokenizer.hasMoreTokens())
				{
					token = tokenizer.nextToken();
					ss.fSta = Double.parseDouble(token);
					found = true;
				}
				if (token.equalsIgnoreCase("LTA time") && tokenizer.hasMoreTokens())
				{
					token = tokenizer.nextToken();
					ss.fLta = Double.parseDouble(token);
					found = true;
				}
				if (token.equalsIgnoreCase("UTC"))
				{
					token = tokenizer.nextToken();
					ss.setUTCStart(token);
				}
				if (token.equalsIgnoreCase("LOC"))
				{
					token = tokenizer.nextToken();
					ss.setLocalStart(token);
				}
				if (token.equalsIgnoreCase("SensorA") && tokenizer.hasMoreTokens())
				{
					token = tokenizer.nextToken();
					// A value such as "X,123" splits into a sensor name and a serial number;
					// having a serial number here also sets the logger to Echo Pro.
					String aa[] = token.split(",");
					ss.fSensorA = aa[0];
					if (aa.length > 1)
					{
						ss.fSensorASerialNo = aa[1];
						ss.fDataLogger = "Echo Pro";
					}
				}
				if (token.equalsIgnoreCase("SensorASerial") && tokenizer.hasMoreTokens())
				{
					token = tokenizer.nextToken();
					ss.fSensorASerialNo = token;
				}
				if (token.equalsIgnoreCase("SensorB") && tokenizer.hasMoreTokens())
				{
					token = tokenizer.nextToken();
					String bb[] = token.split(",");
					ss.fSensorB = bb[0];
					if (bb.length > 1)
					{
						ss.fSensorBSerialNo = bb[1];
					}
				}
				if (token.equalsIgnoreCase("SensorBSerial") && tokenizer.hasMoreTokens())
				{
					token = tokenizer.nextToken();
					ss.fSensorBSerialNo = token;
				}
				// While the logger is still empty or Unknown, a token containing "filter" in any
				// case sets Echo Pro, and otherwise one containing "TCXO control voltage" sets
				// Echo.
				if ((ss.fDataLogger.length() == 0 || ss.fDataLogger.equals("Unknown")) && token.toLowerCase().contains("filter"))
				{
					ss.fDataLogger = "Echo Pro";
				}
				else if ((ss.fDataLogger.length() == 0 || ss.fDataLogger.equals("Unknown")) && token.contains("TCXO control voltage"))
				{
					ss.fDataLogger = "Echo";
				}
			}
			catch(Exception e)
			{
				// A parse failure is printed and the loop continues, so fields filled before it
				// are kept.
				System.err.println("SUDS_COMMENT.getSiteStatus " + e.getMessage());
			}
		}

		// && binds before ||, so Gecko is chosen when the logger is empty, or when it is Unknown
		// and the IP address is localhost.
		if (ss.fDataLogger.length() == 0 || ss.fDataLogger.equals("Unknown") && ss.fIPAddress != null && ss.fIPAddress.equals("localhost"))
		{
			ss.fDataLogger = "Gecko";
		}

		if (!found)
		{
			ss = null;
		}
		return ss;
	}

	/**
	 * Replaces the whole comment with one key=value line per field, in the forms getSiteStatus
	 * reads back; a null ss leaves the comment unchanged. Text fields are written only when
	 * non-empty, the six numeric fields always.
	 */
	public void
	setSiteStatus(SiteStatus ss)
	{
		String		str;

		if (ss != null)
		{
			// Just catenate the various site status items on a line each in the comment line
			// Changes here must be reflected in getSiteStatus above.
			str = "";
			if (ss.fDataLogger != null && ss.fDataLogger.length() > 0)
			{
				str += "DataLogger=" + ss.fDataLogger + "\n";
			}
			if (ss.fSerialNo != null && ss.fSerialNo.length() > 0)
			{
				str += "Serial No=" + ss.fSerialNo + "\n";
			}
			if (ss.fFirmware != null && ss.fFirmware.length() > 0)
			{
				str += "Firmware=" + ss.fFirmware + "\n";
			}
			if (ss.fBuildNo != null && ss.fBuildNo.length() > 0)
			{
				str += "Build No=" + ss.fBuildNo + "\n";
			}
			str += "Battery Voltage=" + ss.fBatteryVoltage + "\n";
			str += "Supply Current=" + ss.fSupplyCurrent + "\n";
			str += "Charger Current=" + ss.fChargerCurrent + "\n";
			str += "Total Bytes=" + ss.fTotalBytes + "\n";
			str += "Percent Free=" + ss.fPercentFree + "\n";
			str += "Temperature=" + ss.fTemperature + "\n";
			if (ss.fSyncTime != null)
			{
				// Sync Time is written as date and time text, which getSiteStatus cannot parse as
				// seconds and so hands to the text constructor.
				str += "Sync Time=" + ss.fSyncTime.getDateText("") + " " + ss.fSyncTime.getTimeText(true, 1) + "\n";
			}
			str += "Sync=" + ss.getSync() + "\n";
			if (ss.fIPAddress != null && ss.fIPAddress.length() > 0)
			{
				str += "IP Address=" + ss.fIPAddress + "\n";
			}
			if (ss.fTime != null)
			{
				str += "Time=" + ss.fTime.getDateTimeText("-", true, 0) + "\n";
			}
			// fTimeOK values other than 0 and 1 write no time-state line.
			if (ss.fTimeOK == 0)
			{
				str += "Time NOT OK\n";
			}
			if (ss.fTimeOK == 1)
			{
				str += "Time OK\n";
			}
			// A negative fTcxoVolts writes no line.
			if (ss.fTcxoVolts >= 0.0)
			{
				str += "TCXO control voltage=" + ss.fTcxoVolts + "\n";
			}
			if (ss.fUTCStart != null)
			{
				str += "UTC=" + ss.getUTCStartStr() + "\n";
			}
			if (ss.fLocalStart != null)
			{
				str += "LOC=" + ss.getLocalStartStr() + "\n";
			}
			if (ss.fSensorA != null && ss.fSensorA.length() > 0)
			{
				str += "SensorA=" + ss.fSensorA + "\n";
			}
			if (ss.fSensorASerialNo != null && ss.fSensorASerialNo.length() > 0)
			{
				str += "SensorASerial=" + ss.fSensorASerialNo + "\n";
			}
			if (ss.fSensorB != null && ss.fSensorB.length() > 0)
			{
				str += "SensorB=" + ss.fSensorB + "\n";
			}
			if (ss.fSensorBSerialNo != null && ss.fSensorBSerialNo.length() > 0)
			{
				str += "SensorBSerial=" + ss.fSensorBSerialNo +"\n";
			}

			// setComment also sets length to the byte count of the new text.
			setComment(str);
		}
	}

	public void
	setComment(String comment)
	{
		fComment = comment;
		// length counts the UTF-8 bytes that writeData writes and read decodes. The (short) cast
		// wraps past 32767 bytes. The append methods below add to length the same way.
		length = (short)fComment.getBytes(StandardCharsets.UTF_8).length;
	}

	public String
	getComment()
	{
		return fComment;
	}

	/**
	 * Returns the first number after the first case-sensitive "Filter" in the text, which is the
	 * loPass argument setFilter wrote; "Filter 0.5 40.0" gives 0.5. No Filter, no following token,
	 * or a token that does not parse each give 0.
	 */
	public float
	getHighPassHz()
	{
		int				index;
		float			hz;
		String			filterStr;
		String			hzStr;
		StringTokenizer	toker;

		index = fComment.indexOf("Filter");
		if (index < 0)
		{
			return 0.0f;
		}
		// 6 is the length of "Filter", so parsing starts just after the word.
		filterStr = fComment.substring(index+6);
		toker = new StringTokenizer(filterStr, " \t\n");
		hzStr = toker.hasMoreTokens() ? toker.nextToken() : null;
		if (hzStr != null)
		{
			try
			{
				hz = Float.parseFloat(hzStr);
			}
			catch (NumberFormatException nfe)
			{
				return 0.0f;
			}
			return hz;
		}
		return 0.0f;
	}

	/**
	 * Same search as getHighPassHz, but it skips the first number and returns the second; "Filter
	 * 0.5 40.0" gives 40.0, and a missing or unparsable second number gives 0.
	 */
	public float
	getLowPassHz()
	{
		int				index;
		float			hz;
		String			filterStr;
		String			hzStr;
		StringTokenizer	toker;

		index = fComment.indexOf("Filter");
		if (index < 0)
		{
			return 0.0f;
		}
		filterStr = fComment.substring(index+6);
		toker = new StringTokenizer(filterStr, " \t\n");
		hzStr = toker.hasMoreTokens() ? toker.nextToken() : null;
		if (hzStr != null)
		{
			hzStr = toker.hasMoreTokens() ? toker.nextToken() : null;
			if (hzStr != null)
			{
				try
				{
					hz = Float.parseFloat(hzStr);
				}
				catch (NumberFormatException nfe)
				{
					return 0.0f;
				}
				return hz;
			}
		}
		return 0.0f;
	}

	/**
	 * Appends a Filter line rather than replacing the text; float text is ASCII, so the line's
	 * char count equals the UTF-8 bytes it adds to length.
	 */
	public void
	setFilter(float loPass, float hiPass)
	{
		String			hzStr;

		hzStr = "Filter " + loPass + " " + hiPass + "\n";
		fComment += hzStr;
		length += hzStr.length();
	}

	/**
	 * Flattens the remark to one line, turning CR and LF into '.' and tab into space, so
	 * getRemark, which reads to the line end, returns it whole; a null or empty remark adds
	 * nothing.
	 */
	public void
	setRemark(String remark)
	{
		String			full;

		if (remark != null && remark.length() > 0)
		{
			// For now we eliminate any line-feeds etc.
			remark = remark.trim();									// e.g., get rid of leading \r\n
			remark = remark.replace('\r', '.');
			remark = remark.replace('\t', ' ');
			remark = remark.replace('\n', '.');
			full = "Remark=" + remark + "\n";
			fComment += full;
			length += full.getBytes(StandardCharsets.UTF_8).length;
		}
	}

	/**
	 * Appends Poles and Zeros lines only when they are non-empty, and always a NormalizingFactor
	 * line, in the form getSensorResponseInfo parses; Locale.ROOT number text is ASCII, so the
	 * char count matches the bytes added to length.
	 */
	void
	setSensorResponse(ChannelSet group)
	{
		String			full;
		if (group != null)
		{
			String poles = getStringOfDoublePairs(group.getPoles());
			String zeros = getStringOfDoublePairs(group.getZeros());
			String normalizing = String.format(Locale.ROOT, "%.5e", group.getNormalizingFactor());
			
			full = "";
			if (!poles.isEmpty())
				full += "Poles=" + poles + "\n";
			if (!zeros.isEmpty())
				full += "Zeros=" + zeros + "\n";
			full += "NormalizingFactor=" + normalizing + "\n";
			fComment += full;
			length += full.length();
		}
	}

	/**
	 * Only the first Remark= entry is found; with none, an empty string is returned.
	 */
	public String
	getRemark()
	{
		int				index;
		String			filterStr;
		String			remark;
		StringTokenizer	toker;

		index = fComment.indexOf("Remark=");
		if (index < 0)
		{
			return "";
		}
		filterStr = fComment.substring(index+7);
		toker = new StringTokenizer(filterStr, "\n\r");
		// The rest of the line after "Remark=" is returned, e.g. "Remark=hello
		// world" gives "hello world". If nothing follows, nextToken throws.
		remark = toker.nextToken();
		return remark;
	}
}
