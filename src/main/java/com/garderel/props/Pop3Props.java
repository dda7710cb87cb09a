/*
 * Stores numbered POP3 account settings, each field under its own key ending in the account index,
 * so the host of account 0 sits under "pop3url.0".
 */
package com.garderel.props;

import com.garderel.util.PropertyFile;

public class Pop3Props extends PropertyFile
{

public Pop3Props(String filename)
{	super(filename);
}


public Pop3Props(PropertyFile master)
{	super(master);
}


public boolean getUse(int num)
{
	// An account with no "pop3active" entry counts as active.
	return getBoolean("pop3active." + num, true);
}



public void setUse(boolean use, int num)
{
	put("pop3active." + num, "" + use);
}



public String getUrl(int num)
{	return getStr("pop3url." + num, "mail.mailhost.example");
}
public void setUrl(String pop3url, int num)
{	put("pop3url." + num, pop3url);
}



public String getUsername(int num)
{	return getStr("pop3user." + num, "");
}
public void setUsername(String user, int num)
{	put("pop3user." + num, user);
}




public String getPassword(int num)
{	return unscramble(getStr("pop3password." + num, ""));
}
public void setPassword(String pass, int num)
{	put("pop3password." + num, scramble(pass));
}



public String getOutpath(int num)
{	return getStr("pop3outpath." + num, "");
}
public void setOutpath(String outpath, int num)
{	put("pop3outpath." + num, outpath);
}


}
