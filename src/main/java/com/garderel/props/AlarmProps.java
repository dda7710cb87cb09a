package com.garderel.props;

import com.garderel.util.PropertyFile;

import java.io.File;
import java.util.LinkedList;

/**
 * AlarmProps handles the properties needed by AlarmServer: email stuff
 */

public class AlarmProps extends PropertyFile
{
    /**
     * Type codes accepted by getRecipients.
     */
    public static final int SMSMESSAGE = 0;
    public static final int LONGMESSAGE = 1;
    public static final int SHORTMESSAGE = 2;

    public AlarmProps(PropertyFile master)
    {
        super(master);
    }
    
    /**
     * Return the local time offset, as set by the admin.
     */
    public double getLocalTimeOffset()
    {
        return getDouble("localtimeoffset", 0.0);
    }

    /**
     * Set the local time offset.
     */
    public void setLocalTimeOffset(double d)
    {
        put("localtimeoffset", ""+d);
    }

    /**
     * Return true if the -alarm files are to be auto-created  
     */
    public boolean getAutoFile()
    {
        return getBoolean("autofile", true);
    }

    /**
     * Set the -alarm files flag .
     */
    public void setAutoFile(boolean b)
    {
        put("autofile", ""+b);
    }

    /**
     * Indexed per-recipient flags. SMS and long messages default to true and short to false, so a
     * recipient with only an address set gets SMS and long messages.
     */
    public boolean getEmailSms(int num)
    {
        return getBoolean("emailactive."+num, true);
    }

    public void setEmailSms(   int num, boolean b)
    {
        put("emailactive."+num, ""+b);
    }

    public boolean getEmailLong(int num)
    {
        return getBoolean("emaillong."+num, true);
    }

    public void setEmailLong( int num, boolean b)
    {
        put("emaillong."+num, ""+b);
    }

    public boolean getEmailShortMessage(int num)
    {
        return getBoolean("emailshort."+num, false);
    }
    
    public void setEmailShortMessage(   int num, boolean b)
    {
        put("emailshort."+num, ""+b);
    }

    public String getEmailRecipient( int num)
    {
        return getStr("emailrecipient."+num, "");
    }

    public void setEmailRecipient(  int num, String s)
    {
        put("emailrecipient."+num, s);
    }

    public String getEmailComment(  int num)
    {
        return getStr("emailrecipientcomment."+num, "");
    }

    public void setEmailComment( int num, String s)
    {
        put("emailrecipientcomment."+num, s);
    }
    
    /**
     * Return a list of network IDs linked to email recipient.
     */
    public LinkedList<Integer> getEmailNetworks(int num)
    {
        LinkedList<Integer> networkIds = new LinkedList<Integer>();
        String s =  getStr("emailnetworks."+num, "");
        // Items are trimmed, so " 3" parses as 3. An unset key splits to one
        // empty item, which gives an empty list.
        String[] array = s.split(",");
        
        for(String str: array)
        {
            try
            {
                int i = Integer.parseInt(str.trim());
                networkIds.add(i);
            }
            catch (NumberFormatException e)
            {
                //not a number just skip it
            }
        }
        return networkIds;
    }

    /**
     * Return the authority identifier for the given email alert set
     */
    public String getAuthority(int num)
    {
        return getStr("authority."+num, "");
    }

    public void setEmailNetworks( int num, String s)
    {
        put("emailnetworks."+num, s);
    }
    
    /**
     * Return a comma-seperated list of all short-messsage recipients.
     */
    public String getShortEmailRecipients()
    {
        return getRecipients(SHORTMESSAGE);
    }
    
    /**
     * Return a comma-seperated list of all SMS recipients.
     */
    public String getSmsEmailRecipients()
    {
        return getRecipients(SMSMESSAGE);
    }
    
    /**
     * Return a comma-seperated list of all long-message recipients.
     */
    public String getLongEmailRecipients()
    {
        return getRecipients(LONGMESSAGE);
    }

    /**
     *  Return the list of all recipients of the given type.
     */
    public String getRecipients(int type)
    {
        String s = "";
        // Only indices 0 to 49 are scanned; recipients stored at 50 or above are never included.
        for(int i=0; i<50; i++)
        {
            String recipient = getEmailRecipient(i).trim();
            
            // Blank or whitespace-only addresses are skipped.
            if(recipient.length() < 1)
            {
                continue;
            }
            
            // Each type matches at most one branch, so an address appears at most once. For
            // example, long flags on recipients 0 "a@x" and 2 "b@y" give "a@x,b@y".
            if(type == SMSMESSAGE
            && getEmailSms(i))
            {
                s += recipient+",";
            }
            if(type == LONGMESSAGE
            && getEmailLong(i))
            {
                s += recipient+",";
            }
            if(type == SHORTMESSAGE
            && getEmailShortMessage(i))
            {
                s += recipient+",";
            }
            
        }
        
        if(s.length() > 0)
        {
            // Drops the trailing comma; an empty result stays "".
            s = s.substring(0, s.length()-1);
        }
        
        return s;
    }

    public String getEmailAddress()
    {
        return getStr("emailrecipient", "");
    }

    public void setEmailAddress(String s)
    {
        put("emailrecipient", s);
    }

    public String getEmailSender()
    {
        return getStr("emailsender", "sender@xyz.com");
    }

    public void setEmailSender(String s)
    {
        put("emailsender", s);
    }

    public String getEmailServer()
    {
        String s = getStr("emailserver", "gmail");
        System.out.println("AlarmProps.getEmailServer="+s);
        return s;
    }

    /**
     * Return the email port, or a default based on the email server.
     */
    public String getEmailPort()
    {
        // A null default marks the key as unset. An explicitly stored value, even empty, is
        // returned unchanged.
        String port = getStr("emailport", null);
        
        System.out.println("AlarmProps.getEmailPort="+port+"  "+getPath());
        
        if(port == null)
        {
            String server = getEmailServer();
            // This is a substring match on the listed provider names: any match uses 587, anything
            // else uses 25.
            if(server.contains("gmail")
            || server.contains("outlook")
            || server.contains("yahoo")
            || server.contains("telstra"))
            {
                port = "587";
            }
            else
            {
                port = "25";
            }
        }

        System.out.println("AlarmProps.getEmailPort 2 ="+port);
        return port;
    }

    public void setEmailPort(String port)
    {
        System.out.println("AlarmProps.setEmailPort:"+port);
        put("emailport", port);
    }

    public void setEmailSenderPassword(String s)
    {
        // Stored scrambled; getEmailSenderPassword reverses it.
        put("emailsenderpassword", scramble(s));
    }
    
    public String getEmailSenderPassword()
    {
        // The default is scrambled first so that unscrambling returns the literal "password".
        String s = unscramble(getStr("emailsenderpassword", scramble("password")));
        return s;
    }

    public void setEmailServer(String s)
    {
        put("emailserver", s);
    }
    
    /**
     * Return the report-folder.
     */
    public String getReportFolder()
    {
        return getStr("reportfolder", null);
    }

    /**
     * Set the report-folder.
     */
    public void setReportFolder(String s)
    {
        put("reportfolder", s);
    }

    /**
     * Return the above URL as seen from the internet.
     */
     public String getEqServerUrl()
     {
         String s = getStr("eqserverurl", "http://eqserver.example/");
         
         if(!s.endsWith("/"))
         {
             s += "/";
         }
         return s;
    }
    
    /**
     * Set the above URL.
     */
    public void setEqServerUrl(String s)
    {
        put("eqserverurl", s);
    }

    /**
     * Return the Root directory for the web server on this host
     * by stripping anything after '*webapps*' from reportFolder.
     */
     public String getEqServerRootDir()
     {
         // An unset reportfolder gives an empty string.
         String path = getReportFolder();
         int pos = path == null ? -1 : path.indexOf("webapps");
         if(pos < 0)
         {
             return "";
         }

         // 7 is the length of "webapps". For example, "/opt/srv/webapps/eq/r" gives
         // "/opt/srv/webapps" plus a separator.
         pos +=7;

         return path.substring(0, pos)+File.separator;
     }

    public int getMapWidth()
    {
        return getInt("mapwidth", 600);
    }

    public void setMapWidth(int p)
    {
        put("mapwidth", ""+p);
    }

    public int getMapHeight()
    {
        return getInt("mapheight", 400);
    }

    public int getMapMagPixels()
    {
        return getInt("mapmagpixels", 4);
    }

    public int getLocationRetrySecs()
    {
        return getInt("locationretrysecs", 60);
    }

    public String getSenderNum()
    {
        return getStr("sendernum", "123456");
    }

    public void setSenderNum(String s)
    {
        put("sendernum", s);
    }
    
    public double getGoodStdDev()
    {
        return getDouble("goodstddev", 2.0);
    }

    public void setGoodStdDev(double d)
    {
        put("goodstddev", ""+d);
    }
    
    public void setAlertFilter(String alertName, String filter)
    {
        put("alertFilter."+alertName, ""+filter);
    }
    
    /**
     * Return true if the alerter is turned on.
     */
    public boolean getAlertFilter(String alertName)
    {
        // Any value is treated as on except exactly "-1", "off" or "false", compared
        // case-sensitively. An unset key means on.
        String filter = getStr("alertFilter."+alertName, "1");

        return !filter.equals("-1")
            && !filter.equals("off")
            && !filter.equals("false");  
    }
    
/**
 * Return the number of seconds to wait after alive, before event-alert.
 */
public int getNotificationWindow()
{
    return getInt("notificationwindow", 0);
}

public void setNotificationWindow(int seconds)
{
    put("notificationwindow", ""+seconds);
}    
    
    
/**
 * Return the URL To the latest report
 */
public String getReportUrl()
{
    // An unset reportfolder counts as empty, as in getEqServerRootDir, giving the server URL alone.
    String reportPath = getReportFolder();
    if (reportPath == null) reportPath = "";
    
    //trim path upto 'eqserverdata/', if it exists
    String ending;
    int i = reportPath.indexOf("eqserverdata");
    if(i >= 0)
    {
        ending = reportPath.substring(i);
    }
    else
    {
        ending = reportPath;
    }

    String url = getEqServerUrl()+ending;
    System.out.println(url);

    return url;
}
    
/**
 * Return the location of a shortened URL
 * pointing to the latest reports bundle html page.
 * @return the url
 */   
public String getLatestReportShortUrl()
{
    return getStr("latestreportshorturl", "http://short.example/report");
}
    

}
