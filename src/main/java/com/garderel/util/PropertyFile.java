package com.garderel.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
* Properties backed by a file, or delegating to a master PropertyFile.
*/
public class PropertyFile extends Properties
{
	String fPath = null;
	File fFile = null; // same as fPath, as a File.
	PropertyFile fMaster = null;
	long fModificationDate = 0L;

	public static final String SEP = System.getProperty("file.separator");
	public static final char SEPCHAR = SEP.charAt(0);
	public static final String DEFAULT_EQSUITE_FOLDER = System.getProperty("user.home") + SEP +
		"eqsuitefiles" + SEP;
	public static final String STREAMS_DIR = DEFAULT_EQSUITE_FOLDER + "streams" + SEP;

	public static final ReentrantLock LOCKER = new ReentrantLock();

protected boolean _changed = false;

public PropertyFile(String path)
{
	setPath(path);
}

/**
* Use this constructor when you have not set the path, but wish to
* use the setMaster() switch later.
*/
public PropertyFile()
{
}

public PropertyFile(PropertyFile master)
{
	setMaster(master);
}

/**
* Execute all the synchronized methods with this lock - manage multiple threads.
*/
protected boolean lock()
	throws InterruptedException
{
	// LOCKER is static, so one lock serialises every PropertyFile in the JVM. A thread that
	// already holds it skips the polling and re-enters through tryLock, which raises the hold
	// count, so every successful lock() needs its own unlock().
	if (LOCKER.isHeldByCurrentThread());
	else if (LOCKER.isLocked())
	{
		int i;
		// Polls for up to 10 × 50 ms, then gives up without calling tryLock. Only if the lock came
		// free does tryLock wait a further 500 ms.
		for(i=0; i<10 && LOCKER.isLocked(); i++)
			Thread.sleep(50);
		if (i > 0)
			System.out.println("I="+i);
		if (LOCKER.isLocked())
		{
			System.out.println("STILL LOCKED");
			return false;
		}
	}

	boolean locked = LOCKER.tryLock(500, TimeUnit.MILLISECONDS);
	return locked;
}

/**
* Unlock the Locker.
*/
protected void unlock()
{
	// This only releases when the current thread holds the lock, so callers may reach it on paths
	// where lock() failed.
	if (LOCKER.isHeldByCurrentThread())
		LOCKER.unlock();
	else
		System.out.println("CANT UNLOCK.  WRONG THREAD");
}

/**
* Override the properties keys() subroutine and return an alphabetically
* sorted version.
*/
@Override
public synchronized Enumeration<Object> keys()
{
	if (fMaster != null)
		return fMaster.keys();

	Enumeration<Object> keysEnum = super.keys();
	try {
		if (lock())
		{
			List<Object> keys = new ArrayList<Object>();
			while(keysEnum.hasMoreElements())
				keys.add(keysEnum.nextElement());
			// The casts require every key to be a String. Otherwise a ClassCastException is
			// thrown.
			Collections.sort(keys, new Comparator<Object>() {
				@Override
				public int compare(Object o1, Object o2)
				{
					String s1 = (String)o1;
					String s2 = (String)o2;
					return s1.compareToIgnoreCase(s2);
				}});
			unlock();
			return Collections.enumeration(keys);
		}
		else
			LogFile.add("Lock timeout PropertyFile.keys()");
	}
	catch (InterruptedException ex)
	{
		LogFile.add("PropertyFile.keys() interrupt:" + ex.getMessage());
	}
	// On lock timeout or interrupt the keys come back unsorted.
	return keysEnum;
}

public String getPath()
{
	return fPath;
}

/**
* This will give the full path, even if a relative path is given.
*/
public String getFullPath()
{
	return fFile.getAbsolutePath();
}

/**
* Set the path.
*/
public final void setPath(String path)
{
try
{
if (lock())
{
	fPath = path;
	fMaster = null;
	fFile = new File(path);
	if (fFile.exists() && fFile.isFile())
		fModificationDate = fFile.lastModified();
}
else
	LogFile.add("Lock timeout PropertyFile.setPath()");
}
catch(InterruptedException ex)
{
	LogFile.add("PropertyFile.setPath() exception:" + ex.getMessage());
	ex.printStackTrace(System.err);
}
unlock();
}

/**
 * A master-backed instance forwards get, put, remove, keys, store and isChanged to the master, and
 * load() is refused.
 */
public final void setMaster(PropertyFile master)
{
	fPath = null;
	fFile = null;
	fMaster = master;
}
	public final PropertyFile getMaster()
	{
		return fMaster;
	}

/**
* Get the eqsuite directive.  the default is ~/eqsuitefiles/
*/
public String getEqSuiteFolder()
{
	String f = getStr("eqsuitefolder", DEFAULT_EQSUITE_FOLDER);
	// For example "/data/eq" becomes "/data/eq/". If that is not an existing directory, the
	// default is used.
	if (!f.endsWith(SEP))
		f = f + SEP;
	File ff = new File(f);
	if (!ff.exists() || !ff.isDirectory())
		f = DEFAULT_EQSUITE_FOLDER;
	return f;
}

/**
* Set in the properties a directive to set the eqsuite folder.
*/
public void setEqSuiteFolder(String path)
{
	put("eqsuitefolder", path);
}

/**
* Stores the property file, then sets its file permissions.
* @param permissions e.g. "rw-rw----" for user read write, group read write
*/
public void store(String permissions)
	throws IOException
{
	store();

	// A master-backed instance has no file, so no permissions are set.
	if (fFile != null)
		FileUtil.chmod(fFile, permissions);
}

public String toString()
{
	String s;
	try
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// With a master fPath is null, so the output has no comment header line.
		if (fMaster != null)
			fMaster.store(bos, fPath);
		else
			store(bos, fPath);
		s = bos.toString();
	}
	catch(IOException e)
	{
		s = "PropertyFile.toString(): " + e.getMessage();
	}
	return s;
}

public void store()
	throws IOException
{
	// The flag is cleared before writing, so it reads false even if the write below throws.
	boolean wasChanged = _changed;
	_changed = false;

	if (fMaster != null)
	{
		fMaster.store();
		return;
	}

	FileOutputStream fos = null;
try
{
	if (lock())
	{
		try
		{
			fos = new FileOutputStream(fPath);
		}
		catch(FileNotFoundException ioe)
		{
			// FileNotFound also returned if write permission is not available.
			File f = new File(fPath);
			// FileOutputStream throws FileNotFoundException both for a missing file and for one
			// without write permission. Creating the file first separates the two, and a second
			// failure is rethrown.
			boolean made;
			try
			{
				made = f.createNewFile();
			}
			catch(IOException ioe3)
			{
				unlock();
				throw ioe3;
			}
			if (!made)
			{
				unlock();
				throw ioe;
			}

			try
			{
				fos = new FileOutputStream(fPath);
			}
			catch(FileNotFoundException ioe2)
			{
				unlock();
				throw ioe2;
			}
		}
		try
		{
			store(fos, fPath);
		}
		catch(IOException ioe)
		{
			String err = ioe.getMessage();
			System.out.println("key="+err);
			ioe.printStackTrace(System.out);
			try
			{
				fos.close();
			}
			catch(IOException ce)
			{
			}
			unlock();
			throw ioe;
		}

		unlock();
		fos.flush();
		fos.close();
	}
	else
	{
		_changed = wasChanged;
		LogFile.add("Lock timeout PropertyFile.store()");
		throw new IOException("Lock timeout PropertyFile.store()");
	}
}
catch(InterruptedException ex)
{
	LogFile.add("PropertyFile.store() interrupt:" + ex.getMessage());
}
}

/**
* @return just the filename without path for display purposes.
*/
public String getPropertyFilename()
{
	String filename = "";

	if (fMaster != null)
		filename = fMaster.getPropertyFilename();
	else
		filename = fFile.getName();

	return filename;
}

private boolean _loading = false;

public void load()
	throws IOException
{
	// Properties.load() fills the map through put(). While _loading is set, put() leaves _changed
	// alone, so a fresh load does not count as an edit.
	_loading = true;
	if (fMaster != null)
	{
		IOException ioe = new IOException("This is a slave to a master propertyfile. You cant load!");
		ioe.printStackTrace(System.out);
		_loading = false;
		throw ioe;
	}
try
{
	if (lock())
	{
		try
		{
			// The map is cleared before reading, so a missing or unreadable file leaves it empty
			// and an empty file is created in its place.
			clear();
			try (FileInputStream fis = new FileInputStream(fPath))
			{
				load(fis);
				_changed = false;
			}
		}
		catch(IOException ioe)
		{
			System.out.println("fPath="+fPath);
			File f = new File(fPath);
			try
			{
				f.createNewFile();
			}
			catch(IOException ex)
			{
				LogFile.add("Unable to make propertyFile - fPath=" + fPath + " "+ex.getMessage());
				LogFile.add(ioe.getStackTrace());
			}
		}
		unlock();
	}
	else
	{
		LogFile.add("Lock timeout PropertyFile.load()");
		unlock();
	}
}
catch(InterruptedException ex)
{
	LogFile.add("PropertyFile.load() interrupt:" + ex.getMessage());
}
	_loading = false;
}

public String getFilename()
{
	return fPath;
}

/**
 * This is shared by all instances and records the key last read under the lock. A get() that times
 * out reports it as the likely holder.
 */
private static String _lockedKey = "NOTLOCKED";

@Override
public synchronized Object get(Object key)
{
	Object result = null;
	try
	{
		if (fMaster != null)
			result = fMaster.get(key);
		else if (lock())
		{
		try {
			_lockedKey = key.toString();
			if ( _lockedKey.contains(",,,") )
			{
				Exception e = new Exception("[" + _lockedKey + "]");
				System.out.println(e.getMessage());
				e.printStackTrace(System.out);
			}
			// With neither a path nor a master, get() always returns null.
			if (fPath != null)
				result = super.get(key);
		}
		finally
		{
			try
			{
				unlock();
				_lockedKey = "UNLOCKED [" + _lockedKey + "]";
			}
			catch(Exception e)
			{
				System.out.println(key + " cannot be unlocked.");
				_lockedKey = "UNLOCK FAIL [" + _lockedKey + "] " + e.getMessage();
				LogFile.add(_lockedKey);
				LogFile.addStackTrace();
			}
		}
		}
		else
		{
			try
			{
				LogFile.add("Lock timeout PropertyFile.get(" + key + "). Locked by [" + _lockedKey + "]");
				LogFile.addStackTrace();
				// On lock timeout the value is still read, only without holding the lock.
				if (fMaster != null)
					result = fMaster.get(key);
				else if (fPath != null)
					result = super.get(key);
			}
			finally
			{
				unlock();
				_lockedKey = _lockedKey + " (timeout unlocked)";
			}
		}
	}
	catch(InterruptedException ex)
	{
		LogFile.add("PropertyFile.get(" + key + ") interrupt:" + ex.getMessage());
	}
	return result;
}
/**
* Put the value quoted.
*/
public void putWithQuotes(String key, String value)
{
	if (!value.startsWith("\""))
		value = "\""+value;
	if (!value.endsWith("\""))
		value = value + "\"";
	put(key, value);
}

/**
* Get the string and remove the leading and trailing quotes, if you wish
*/
public String getWithoutQuotes(String key, String defaultStr)
{
	// If the key is absent, defaultStr must not be null.
	String s = getStr(key, defaultStr);
	if (s.startsWith("\""))
		s = s.substring(1);
	if (s.endsWith("\""))
		s = s.substring(0, s.length()-1);
	return s;
}

@Override
public synchronized Object put(Object key, Object value)
{
	Object v = null;

	String valstr;
	if ( value instanceof String)
		valstr = (String)value;
	else
		valstr = ""+value;

	try
	{
		if (lock())
		{
		if (fMaster != null)
		{
			unlock();
			// The ",,," marker is set after put() releases the lock. A get() whose key contains it
			// dumps a stack trace.
			_lockedKey = ",,,";
			// The previous value is returned only when delegating to a master. Otherwise this
			// returns null.
			v = fMaster.put(key, valstr);
		}
		if (fPath != null)
		{
			// Every value is stored as a String, so the typed getters can cast the result of
			// get().
			Object prev = super.put(key, valstr);
			if (!_loading)
			{
				// Rewriting an equal value does not mark the file as changed.
				if (prev == null || !valstr.equals(prev.toString()) )
					_changed = true;
			}
			unlock();
			_lockedKey = ",,,";
		}
		// neither master nor path: release the lock taken above
		if (fMaster == null && fPath == null)
			unlock();
		}
		else
		{
			LogFile.add("Lock timeout PropertyFile.put(" + key + "=" + valstr + ")" );
			// On lock timeout the value is still stored, only without holding the lock.
			if (fMaster != null)
				v = fMaster.put(key, valstr);
			else if (fPath != null)
			{
				Object prev = super.put(key, valstr);
				if (!_loading && (prev == null || !valstr.equals(prev.toString())))
					_changed = true;
			}
		}
	}
	catch(InterruptedException ex)
	{
		LogFile.add("PropertyFile.put(" + key + "=" + valstr + ") interrupt:" + ex.getMessage());
	}

	return v;
}


@Override
public synchronized Object remove(Object key)
{
	if (fMaster != null)
		return fMaster.remove(key);

	// remove() and containsKey() do not take LOCKER.
	Object val = super.remove(key);
	if (val != null)
		_changed = true;
	return val;
}

public boolean isChanged()
{
	if (fMaster != null)
		return fMaster.isChanged();

	return _changed;
}

public char getChar(String key, char defaultChar)
{
	// Unlike the other getters, this does not trim, so a leading space is returned as the char.
	String s = (String)get(key);
	char c;
	if (s != null && s.length() > 0)
		c = s.charAt(0);
	else
		c = defaultChar;
	return c;
}

public String getStr(String key, String defaultStr)
{
	String s = (String)get(key);
	if (s != null)
		return s.trim();
	return defaultStr;
}

/**
* Return a string array using SPACE ","  "\t" delimitters
*/
public String[] getStrArray(String key)
{
	String s = getStr(key, "");
	// Runs of delimiters count as one. An absent or blank key gives a zero-length array.
	StringTokenizer toker = new StringTokenizer(s, " ,\t");
	int n = toker.countTokens();
	String[] strs = new String[n];
	for(int i=0; i<n; i++)
		strs[i] = toker.nextToken();
	return strs;
}

/**
* Return a float array using SPACE ","  "\t" delimitters as defined by getStrArray
*/
public float[] getFloatArray(String key)
{
	String[] strs = getStrArray(key);
	float[] f = new float[strs.length];
	for(int i=0; i<strs.length; i++)
	{
		try
		{
			f[i] = Float.parseFloat(strs[i]);
		}
		catch(NumberFormatException nfe)
		{
			// Unparseable tokens become this marker value. For example "1.5, x 3" gives {1.5,
			// -1e8, 3}.
			f[i] = -100000000.0f;
		}
	}
	return f;
}

public int getInt(String key, int defaultInt)
{
	String s = (String)get(key);

	if (s != null)
	{
		try
		{
			// Surrounding whitespace is trimmed before parsing. Bad numbers fall back to the
			// default.
			int i = Integer.parseInt(s.trim());
			return i;
		}
		catch(NumberFormatException e)
		{
			System.out.println(e.getMessage());
			return defaultInt;
		}
	}
	return defaultInt;
}

public long getLong(String key, long defaultLong)
{
	String s = (String)get(key);

	if (s != null)
	{
		try
		{
			long i = Long.parseLong(s.trim());
			return i;
		}
		catch(NumberFormatException e)
		{
			System.out.println(e.getMessage());
			return defaultLong;
		}
	}
	return defaultLong;
}

public double getDouble(String key, double defaultDouble)
{
	String s = (String)get(key);
	double d;
	if (s != null && s.length()>0)
	{
		try
		{
			d =  Double.parseDouble(s.trim());
		}
		catch(NumberFormatException e)
		{
			d = defaultDouble;
		}
	}
	else
		d = defaultDouble;
	return d;
}

public float getFloat(String key, float defaultFloat)
{
	String s = (String)get(key);
	float f;
	if (s != null && s.length()>0)
	{
		try
		{
			f =  Float.parseFloat(s.trim());
		}
		catch(NumberFormatException e)
		{
			f = defaultFloat;
		}
	}
	else
		f = defaultFloat;
	return f;
}

public boolean getBoolean(String key, boolean defaultBool)
{
	String s = (String)get(key);
	if (s != null)
	{
		String ss = s.trim().toLowerCase();
		// Only "true" or "on", in any case, give true. Any other present value gives false rather
		// than the default.
		return ss.equals("true") || ss.equals("on");
	}
	return defaultBool;
}

public SeisCalendar getSeisCalendar(String key, SeisCalendar defaultCal)
{
	String s = (String)get(key);
	SeisCalendar cal;
	if (s != null)
	{
		try
		{
			cal = new SeisCalendar(s);
		}
		catch(NumberFormatException e)
		{
			cal = defaultCal;
		}
	}
	else
		cal = defaultCal;
	return cal;
}

public void setSeisCalendar(String key, SeisCalendar cal)
{
	put(key, cal.getDateTimeText("", true, 3));
}

/**
* Wrap a string in quotes.
*/
public static String scramble(String clear)
{
	// A null input gives "", not "\"null\"".
	if (clear == null)
		return "";

	String scram = "\"" + clear + "\"";
	return scram;
}

public static String unscramble(String scram)
{
	if (scram == null)
		return "";

	String clear = scram;
	// Quoted values, as written by scramble(), are only unwrapped. Others go through the byte
	// transform below.
	if (clear.startsWith("\"") && clear.endsWith("\""))
	{
		clear = clear.substring(1, clear.length()-1);
	}
	else
	{
		byte[] b = scram.getBytes();
		for(int i=0; i<b.length; i++)
		{
			if (b[i] > 'u')
				b[i] -= 0x5f;
			b[i] += 9;
		}

		// swap each byte with its mirror position, over the full length
		for(int i=0; i<b.length; i++)
		{
			byte temp = b[i];
			b[i] = b[b.length-i-1];
			b[b.length-i-1] = temp;
		}

		try
		{
			clear = new String(b, 0, b.length, "UTF8");
		}
		catch(UnsupportedEncodingException e) {}
	}

	return clear;
}

/**
* See if the property file modification time has changed since the last check.
* Only reports once the file is more than 20 seconds old.
* @return true=file modification time changed.
*/
public boolean isModified()
{
	boolean modded = false;

	if (fFile != null)
	{
		long newMod = fFile.lastModified();
		if (newMod > 0L)
		{
			long now = System.currentTimeMillis();
			long delta = now - newMod;
			// A file modified within the last 20 s is not reported yet, and the stored date is not
			// updated either, so the change shows on a later call.
			if (delta > 20000L)
			{
				modded = (newMod != fModificationDate);
				fModificationDate = newMod;
			}
		}
	}
	return modded;
}

/**
* Backup this properties file. it writes it to a filename like
* name.1; older backups shift up to name.2 ... name.4.
*/
public void backup()
{
try
{
	if (lock())
	{
		try
		{
			// Rotates .3→.4, .2→.3 and .1→.2, then copies the current file to .1, keeping at most
			// four backups.
			for(int i=3; i>=1; i--)
			{
				String oldName = fPath + "." + i;
				String newName = fPath + "." + (i+1);
				File newFile = new File(newName);
				if (newFile.exists())
					newFile.delete();
				File oldFile = new File(oldName);
				oldFile.renameTo(newFile);
			}
			File oldFile = new File(fPath);
			File newFile = new File(fPath + ".1");
			FileUtil.copyFile(oldFile, newFile);
		}
		catch(IOException e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace(System.out);
		}
		unlock();
	}
	else
		LogFile.add("Lock timeout PropertyFile.backup()");
}
catch(InterruptedException ex)
{
	LogFile.add("PropertyFile.backup() interrupt:" + ex.getMessage());
}
}


public int getTrialDaysToGo(int days)
{
	// Zero or negative days always give 99999.
	if (days <= 0)
		return 99999;

	String key = "template.2";
	String emptyVal = "love";

	SeisCalendar now = new SeisCalendar();
	String val = getStr(key, scramble(emptyVal));
	val = unscramble(val);

	int togo;
	try
	{
		SeisCalendar cal = new SeisCalendar(val);
		cal.addDays(days);
		togo = now.deltaDays(cal);
	}
	catch(NumberFormatException e)
	{
		// On first use no date is stored, so the current date is saved in quotes and the full
		// period is returned.
		if (val.equals(emptyVal))
		{
			val = now.getDateTimeText("", true, 3);
			val = scramble(val);
			put(key, val);
			togo = days;
		}
		else
			togo = -1; // Invalid Key!
	}

	// Any result beyond the trial length is reported as -1.
	if (togo > days)
		togo = -1; // invalid key!
	return togo;
}

@Override
public synchronized boolean containsKey(Object key)
{
	if (fMaster == null)
		return super.containsKey(key);
	else
		return fMaster.containsKey(key);
}

public static void main(String arg[])
{
	String s = unscramble("i\\\\k('[kX");
	System.out.println("<" + s + ">");
}

/**
 * Get the path, but fix up path separators.  e.g. change \ to SEPCHAR.
 */
public String getPath(String key, String deflt)
{
	String path = getStr(key, deflt);

	path = fixPathSeparators(path);

	return path;
}

public static String fixPathSeparators(String path)
{
	// Both separator styles are mapped to the platform one. For example, "a/b\\c" becomes "a/b/c"
	// on Unix.
	String p2 = path.replace('/', SEPCHAR);

	p2 = p2.replace('\\', SEPCHAR);

	return p2;
}

/**
 * Sometimes quotes are put on strings like rockpickfile="getpeaks.pk", but 
 * when you getProperty("rockpickfile") you wont get getpeaks.pk. It will keep
 * those quotes.  This removes a leading and trailing quote and trims the string.
 */
public static String trimQuotes(String s)
{
	String ss = s;
	// Null passes through unchanged. Only one quote is stripped from each end, and trimming
	// happens after the quotes are removed.
	if (ss != null)
	{
		if (ss.startsWith("\""))
			ss = ss.substring(1);
		if (ss.endsWith("\""))
			ss = ss.substring(0, ss.length()-1);
		ss = ss.trim();
	}
	return ss;
}

public static Properties trimAllQuotes(Properties props)
{
	Properties p = new Properties();
	Set<Object> keys = props.keySet();
	for(Object key : keys)
	{
		String keyStr = (String)key;
		String val = props.getProperty(keyStr);
		String trimKey = trimQuotes(keyStr);
		String trimVal = trimQuotes(val);
		p.put(trimKey, trimVal);
	}
	return p;
}

public static String addQuotes(String s)
{
	// Existing quotes are stripped first, so they are never doubled.
	String ss = trimQuotes(s);
	ss = "\"" + ss + "\"";
	return ss;
}

/**
 * Get a set of just the keys in the properties.
 */
public Set<Object> keySet()
{
	if (fMaster != null)
		return fMaster.keySet();
	else
		return super.keySet();
}

/**
 * Find all the keys that start with a certain keyword.
 * @param keyword something like "DB" looks for DB, DB2 (case sensitive).
 * @return list of all keys that start with that word (could be an empty list).
 */
public ArrayList<String> keysStartWith(String keyword)
{
	ArrayList<String> keys = new ArrayList<String>();
	Set<Object> set = keySet();
	for(Object o : set)
	{
		String s = (String)o;
		if (s.startsWith(keyword))
			keys.add(s);
	}
	return keys;
}

}
