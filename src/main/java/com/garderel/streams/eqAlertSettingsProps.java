/*
 * Stores alert settings in a property file under keys of the form pgm.<uid>.<field>, with three
 * tests per entry under pgm.<uid>.<test>.<field>. An entry exists exactly when its station key is
 * present, so UID scans, deletion and new-UID allocation all test that key over UIDs 0 to 998. put
 * writes an entry, and get rebuilds one, using defaults for absent keys. putAll replaces the whole
 * stored set. Site lookups read every entry back through get and turn the enabled tests of the
 * matching entry into unit and test POJOs.
 */
package com.garderel.streams;

import com.garderel.database.eqalert.TestPOJO;
import com.garderel.database.eqalert.UnitsPOJO;
import com.garderel.util.PropertyFile;

import java.util.ArrayList;

public class eqAlertSettingsProps extends PropertyFile
{
	/**
	 * Exclusive bound, so every UID loop runs from 0 to 998.
	 */
	public static final int MAX_UID=999;

	public eqAlertSettingsProps(PropertyFile master)
	{
		super(master);
	}

	public ArrayList<Integer> getUIDs()
	{
		return (getUIDs(null));
	}

	/**
	 * Without a site code every present UID is returned. With one, an entry matches when its
	 * station value contains the code as a substring, so "AB" also matches a station "XAB".
	 */
	public ArrayList<Integer> getUIDs(String siteCode)
	{
		String k, v;
		ArrayList<Integer> l = new ArrayList<Integer>();
		int i;

		for (i = 0; i < MAX_UID; i++)
		{
			k = "pgm." + i + ".station";
			if(containsKey(k))
			{
				if(siteCode ==null)
				{
					l.add(i);
				}
				else
				{
					v = getStr(k, null);
					if(v!=null && v.contains(siteCode))
				{	l.add(i);}
				}
			}
		}
		return (l);
	}

	/**
	 * Returns the lowest UID that has no station key, or -1 when all 999 slots are in use.
	 */
	public int getNewUID()
	{
		String k;
		int i;

		for (i = 0; i < MAX_UID; i++)
		{
			k = "pgm." + i + ".station";
			if (!containsKey(k)) return (i);
		}
		return (-1);
	}

	/**
	 * Everything stored is removed first, so afterwards the stored set holds only the given
	 * entries. An entry with a negative UID gets the lowest free slot at the moment it is reached,
	 * and that already counts the entries written earlier in this loop.
	 */
	public void putAll(ArrayList<eqAlertSettings> ee)
	{
		deleteAll();
		for(eqAlertSettings e : ee)
		{
			if(e.getUID() < 0)
			{ e.setUID(getNewUID());}
			put(e);
		}
	}

	public void deleteAll()
	{
		for (int i = 0; i < MAX_UID; i++) delete(i);
	}

	public void delete(int uid)
	{
		String prefix = "pgm." + uid + ".";
		Object o = remove(prefix + "station");
		// The station key marks the entry as present. When it is absent, the other keys of this
		// UID are left as they are.
		if (o == null) return;
		remove(prefix + "emailrecipients");
		for (int i = 0; i < 3; i++)
		{
			String testPrefix = prefix + i + ".";
			remove(testPrefix + "units");
			remove(testPrefix + "accelunits");
			remove(testPrefix + "highpass");
			remove(testPrefix + "lowpass");
			remove(testPrefix + "trigger");
			remove(testPrefix + "triggerenabled");
			remove(testPrefix + "message");
		}
	}

	/**
	 * Every value is stored as its string form, and triggerenabled becomes "true" or "false".
	 */
	public void put(eqAlertSettings e)
	{
		String prefix = "pgm." + e.getUID() + ".";
		put(prefix + "station", e.station);
		put(prefix + "emailrecipients", e.emailRecipients + "");
		for (int i = 0; i < 3; i++)
		{
			String testPrefix = prefix + i + ".";
			put(testPrefix + "units", e.tests[i].units + "");
			put(testPrefix + "accelunits", e.tests[i].accelUnits + "");
			put(testPrefix + "highpass", e.tests[i].highPass + "");
			put(testPrefix + "lowpass", e.tests[i].lowPass + "");
			put(testPrefix + "trigger", e.tests[i].trigger + "");
			put(testPrefix + "triggerenabled", e.tests[i].isEnabled()+"");
			put(testPrefix + "message", e.tests[i].message + "");
		}
	}

	/**
	 * Always returns an object, even for an absent UID. Missing keys fall back to units 'a', accel
	 * units 'g', zero filter and trigger values, and empty text.
	 */
	public eqAlertSettings get(int uid)
	{
		eqAlertSettings e = new eqAlertSettings();

		String prefix = "pgm." + uid + ".";
		e.station = getStr(prefix + "station", "");
		e.emailRecipients = getStr(prefix + "emailrecipients", "");
		for (int i = 0; i < 3; i++)
		{
			String testPrefix = prefix + i + ".";
			e.tests[i].units = getChar(testPrefix + "units", 'a');
			e.tests[i].accelUnits = getChar(testPrefix + "accelunits", 'g');
			e.tests[i].highPass = getFloat(testPrefix + "highpass", 0F);
			e.tests[i].lowPass = getFloat(testPrefix + "lowpass", 0F);
			e.tests[i].trigger = getFloat(testPrefix + "trigger", 0F);
			// When its key is missing, only test 0 defaults to enabled.
			e.tests[i].setEnabled(getBoolean(testPrefix + "triggerenabled", i == 0));
			e.tests[i].message = getStr(testPrefix + "message", "");
		}
		e.setUID(uid);
		return (e);
	}

	public ArrayList<eqAlertSettings> getAll()
	{
		ArrayList<eqAlertSettings> ee = new ArrayList<eqAlertSettings>();
		ArrayList<Integer> uids = getUIDs();
		eqAlertSettings e;
		for(int uid : uids)
		{
			e = get(uid);
			ee.add(e);
		}
		return(ee);
	}

	public ArrayList<eqAlertSettings> getAll(String siteCode)
	{
		ArrayList<eqAlertSettings> ee = new ArrayList<eqAlertSettings>();
		ArrayList<Integer> uids = getUIDs(siteCode);
		eqAlertSettings e;
		for(int uid : uids)
		{
			e = get(uid);
			ee.add(e);
		}
		return(ee);
	}

	/**
	 * Unlike getUIDs(String), this matches the station exactly. It returns the first match in UID
	 * order, or null.
	 */
	public eqAlertSettings getSite(String siteCode)
	{
		ArrayList<Integer> uids = getUIDs();
		eqAlertSettings e;
		for(int uid : uids)
		{
			e = get(uid);
			if(e.getStation().equals(siteCode))
			{
				return(e);
			}

		}
		return(null);
	}

	/**
	 * Pairs the units and test POJOs built for one enabled test.
	 */
	public class UnitTestPOJO
	{
		public UnitsPOJO units;
		public TestPOJO test;
	}
	public ArrayList<UnitTestPOJO> getUnitTestsForSite(String siteCode)
	{
		eqAlertSettings e = getSite(siteCode);
		ArrayList<UnitTestPOJO> ut = new ArrayList<>();
		if(e!=null)
		{
			for(int i=0; i<3; i++)
			{
				eqAlertSettings.TestParams test = e.tests[i];
				// Only enabled tests reach the POJOs below, so the priority passed on is 1 for
				// each of them.
				int priority = test.isEnabled() ? 1:-1;

				if(test.isEnabled())
				{
					UnitTestPOJO utp = new UnitTestPOJO();
					// Both POJOs share the id uid + test index * 1000; for example, UID 5 test 2
					// gives 2005. Since UIDs stay below 999, the ids of different tests never
					// collide.
					utp.units = new UnitsPOJO(siteCode,test.getUnits(),test.getAccelUnits(),
																		test.getHiPass(),test.getLowPass(),
																		e.getUID()+i*1000);
					utp.test = new TestPOJO(priority, e.getUID()+i*1000,
																	test.getTrigger(),
																	9.999999E06);
					utp.test.setExtraMessage(test.getMessage());
					ut.add(utp);
				}
			}
		}
		return(ut);
	}


	/**
	 * Null when no entry matches the site exactly.
	 */
	public String getEmailRecipients(String siteCode)
	{
		eqAlertSettings eq = getSite(siteCode);
		String email=null;
		if(eq!=null)
		{email = eq.emailRecipients;}

		return(email);
	}
}
