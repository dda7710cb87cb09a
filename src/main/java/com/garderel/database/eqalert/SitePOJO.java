/*
 * Holds one site's code, email list, emails id, description and a map from level number to
 * priority label.
 */
package com.garderel.database.eqalert;

import java.util.HashMap;

public class SitePOJO
{
	private String code;
	private String emails;
	/**
	 * Both constructors overwrite this default of 1.
	 */
	private int emailsId=1;
	private String description;
	/**
	 * Stays an empty map when the four-argument constructor is used.
	 */
	private HashMap<Integer, String> priorities= new HashMap<Integer, String>();
	
	public SitePOJO(String code, String emails, int emailsId, String description)
	{
		this.code=code;
		this.emails=emails;
		this.emailsId=emailsId;
		this.description=description;
	}
	
	public SitePOJO(String code, String emails, int emailsId, String description,
		HashMap<Integer, String> priorities)
	{
		this.code=code;
		this.emails=emails;
		this.emailsId=emailsId;
		this.description=description;
		this.priorities=priorities;
	}

	public String getCode()
	{
		return code;
	}

	public String getEmails()
	{
		return emails;
	}

	public int getEmailsId()
	{
		return emailsId;
	}
	
	public void setEmailsId(int id)
	{
		emailsId=id;
	}

	public String getDescription()
	{
		return description;
	}

	/**
	 * A null argument is replaced by the three default levels from PrioritiesDB, so this setter
	 * never stores null; a non-null map is kept by reference.
	 */
	public void setPriorities(HashMap<Integer, String> priorities)
	{
		if(priorities==null)
		{
			priorities=PrioritiesDB.getDefaultPriorities();
		}
		this.priorities=priorities;
	}
	
}
