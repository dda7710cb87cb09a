package com.garderel.database.eqalert;

public class TestPOJO
{
	private int priority;
	/**
	 * No method in this class sets isTrue or id, so they stay false and 0.
	 */
	private boolean isTrue=false;
	private int waveNum;
	private double min;
	private double max;
	private int id;
	private String extraMessage=null;
	
	/**
	 * min and max are stored as given; their order is not checked.
	 */
	public TestPOJO(int priority, int waveNum, double min, double max)
	{
		this.priority=priority;
		this.waveNum=waveNum;
		this.min=min;
		this.max=max;
	}

	/**
	 * @return the extraMessage
	 */
	public String getExtraMessage()
	{
		return extraMessage;
	}

	/**
	 * @param msg the extraMessage to set
	 */
	public void setExtraMessage(String msg)
	{
		this.extraMessage = msg;
	}

	/**
	 * @return the priority
	 */
	public int getPriority()
	{
		return priority;
	}

	/**
	 * @return the isTrue
	 */
	public boolean isIsTrue()
	{
		return isTrue;
	}

	/**
	 * @return the waveNum
	 */
	public int getWaveNum()
	{
		return waveNum;
	}

	/**
	 * @return the min
	 */
	public double getMin()
	{
		return min;
	}

	/**
	 * @return the max
	 */
	public double getMax()
	{
		return max;
	}

	/**
	 * @return the id
	 */
	public int getId()
	{
		return id;
	}

}
