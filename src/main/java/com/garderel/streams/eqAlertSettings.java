package com.garderel.streams;

/**
 * The PGM-alert settings of one station, as eqAlertSettingsProps stores them: the email
 * recipients and three tests, each a trigger level on the filtered vector sum in its units.
 */
public class eqAlertSettings
{
	public String station = "";
	public String emailRecipients = "";
	public TestParams[] tests = { new TestParams(), new TestParams(), new TestParams() };
	/** -1 until stored: eqAlertSettingsProps.putAll then gives it a free uid */
	private int uid = -1;

	public int getUID()
	{
		return uid;
	}

	public void setUID(int uid)
	{
		this.uid = uid;
	}

	public String getStation()
	{
		return station;
	}

	public static class TestParams
	{
		/** 'd', 'v' or 'a', as in MotionUnits.UNITSCHAR */
		public char units = 'a';
		/** 'g' for g, 'm' for m/s/s */
		public char accelUnits = 'g';
		public float highPass, lowPass, trigger;
		public String message = "";
		private boolean enabled = false;

		public boolean isEnabled()
		{
			return enabled;
		}

		public void setEnabled(boolean enabled)
		{
			this.enabled = enabled;
		}

		public char getUnits()
		{
			return units;
		}

		public char getAccelUnits()
		{
			return accelUnits;
		}

		public float getHiPass()
		{
			return highPass;
		}

		public float getLowPass()
		{
			return lowPass;
		}

		public float getTrigger()
		{
			return trigger;
		}

		public String getMessage()
		{
			return message;
		}
	}
}
