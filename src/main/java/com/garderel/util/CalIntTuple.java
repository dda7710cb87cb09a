/*
 * Pairs a calendar time with an integer count, so events falling in the same day and hour can be
 * tallied in one object.
 */
package com.garderel.util;

//===============================================================
/** a SeisCalendar tuple with a count
 * 
 */

public class CalIntTuple {
	SeisCalendar	cal = new SeisCalendar();
	int 			count = 0;
	

	public  CalIntTuple(SeisCalendar c)
	{	cal.set(c);
	}
	
	public  CalIntTuple(SeisCalendar c, int n)
	{	cal.set(c);
		count = n;
	}
	
	public void inc()
	{	count++;
	}
	
	/** return true if the same day and hour
	 * 
	 */
	public boolean isSameHour(SeisCalendar cal2)
	{	if (	cal2 == null)
			return false;
		// Minutes and seconds are ignored; only getDay and getHour of both calendars must match.
		if (		cal2.getDay() == 	cal.getDay() 
				&& 	cal2.getHour() == 	cal.getHour())
			return true;
		return false;
	}
	
	public long getCalMillisec()
	{	return cal.getMillisec();
	}
	
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
	
}
