package com.garderel.database.eqalert;

import java.util.ArrayList;

public class UnitsPOJO
{
	String sitename;
	private String unitsString;
	private float minHz;
	private float maxHz;
	private int id;
	private int emailsId;
	/**
	 * getTests returns this list itself, so changes by callers show here.
	 */
	private ArrayList<TestPOJO> tests = new ArrayList<TestPOJO>();
	
	public UnitsPOJO(String sitename, char units, char accelUnits, float minHz, float maxHz,
		int id)
	{
		// Sites built this way get emailsId 1.
		this(sitename, 1, units, accelUnits, minHz, maxHz, id);
	}
	
	public UnitsPOJO(String sitename, int emailsId, char units, char accelUnits, float minHz,
		float maxHz, int id)
	{
		this.sitename=sitename;
		// The leading "" makes this string concatenation; without it the two chars would be added
		// as ints. Units 'a' and accel 'b' give "ab".
		unitsString=""+units+accelUnits;
		this.minHz=minHz;
		this.maxHz=maxHz;
		this.id=id;
		this.emailsId=emailsId;
	}

	/**
	 * @return the unitsString
	 */
	public String getUnitsString()
	{
		return unitsString;
	}

	/**
	 * @return the units
	 */
	public char getUnits()
	{
		return unitsString.charAt(0);
	}

	/**
	 * @return the accelUnits
	 */
	public char getAccelUnits()
	{
		// Both constructors store two chars, so the blank return only matters if unitsString is
		// ever shorter.
		if(unitsString.length()>1)
		{
			return unitsString.charAt(1);
		}
		return ' ';
	}

	/**
	 * @return the minHz
	 */
	public float getMinHz()
	{
		return minHz;
	}

	/**
	 * @return the maxHz
	 */
	public float getMaxHz()
	{
		return maxHz;
	}

	/**
	 * @return the id
	 */
	public int getId()
	{
		return id;
	}

	/**
	 * @return the tests
	 */
	public ArrayList<TestPOJO> getTests()
	{
		return tests;
	}

	/**
	 * @param tests the tests to set
	 */
	public void setTests(ArrayList<TestPOJO> tests)
	{
		this.tests = tests;
	}

	/**
	 * @return the sitename
	 */
	public String getSitename()
	{
		return sitename;
	}	
	
	public int getEmailsId()
	{
		return emailsId;
	}
}
