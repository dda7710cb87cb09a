package com.garderel.props;

import com.garderel.util.PropertyFile;

import java.io.File;
import java.io.IOException;

/**
 * EqAlertProps stores eqAlert preferences,
 * and maintains default properties for simple sensible preferences
 */
public class EqAlertProps extends PropertyFile
{
    static final String PROPSFILE = "eqalert.props";
    
    static final String EMAILSERVER = "smtp.gmail.com";
    static final String EMAILUSER = "";
    static final String EMAILPWD = "";

    static final String DEFAULT = "default";
    
    /**
     * Field initialisers run after the superclass constructor and before the constructor body, so
     * in the path constructor these are built before load().
     */
    public InDirProps _inDirProps = new InDirProps(this);
    
    /**
     * Built with this instance as its master.
     */
    DBProps dbProps = new DBProps(this);

    /**
     * Constructor for the EqAlertProps.
     */
    public EqAlertProps()
    {
        this(PROPSFILE);
    }
    
    /**
     * Constructor for the EqAlertProps using another PropertyFile.
     */
    public EqAlertProps(PropertyFile props)
    {
        super(props);
    }
    
    /**
     * Pass in the path to the preferences file.
     */
    public EqAlertProps(String filepath)
    {
        super(filepath);
        // Any load failure is handled as a missing file: an empty file is created and the defaults
        // below apply. createNewFile does nothing if the file already exists.
        try
        {
            load();
        }
        catch(IOException ioe)
        {
            try
            {
                File f = new File(filepath);
                f.createNewFile();
            }
            catch(IOException ioe2)
            {
                System.out.println("Can't create pref file: "+filepath);
            }
        }

    }

    /**
     * Return the name of the database's driver
     */
    public String getDbDriver()
    {
        // Defaults to SQLite here, whereas DBProps falls back to MySQL.
        return getStr("dbdriver", DBProps.SQLite_DRIVER);
    }
    
    /**
     * Return the database's URL
     */
    public String getDbUrl()
    {
        return getStr("dburl", dbProps.getLiteUrl());
    }

    /**
     * Return the database's USER
     */
    public String getDbUser()
    {
        return getStr("dbuser", "");
    }
    
    /**
     * Return the database's password
     */
    public String getDbPassword()
    {
        // Resolved through the DBProps lookup chain for the current database.
        return dbProps.getPassword();
    }
    
    /**
     * Return the debug flag.
     */
    public boolean getDebug()
    {
        return getBoolean("debug", false);
    }
    
    /**
     * Return the output directory
     */
    public String getOutDir()
    {
        return getStr("outdir", "");
    }
    
    /**
     * Return the InDirProps object.
     */
    public InDirProps getInDirProps()
    {
        return _inDirProps;
    }

    public String getMessage()
    {
        return getStr("message", DEFAULT);
    }

    public void setMessage(String message)
    {
        put("message", message);
    }

    /**
     * Return the flag to enable sending email
     */
    public boolean getEmailEnabled()
    {
        return getBoolean("emailenabled", true);
    }
    
    /**
     * Set the email enabled flag.
     */
    public void setEmailEnabled(boolean enabled)
    {
        put("emailenabled", ""+enabled);
    }
    
    /**
     * Return the email recipients (can be a comma-separated list)
     */
    public String getEmailRecipients()
    {
        String s = getStr("emailrecipients", DEFAULT);
        // Newlines and spaces become commas, and then comma runs are collapsed. For example, "a@x,
        // b@y\nc@z" gives "a@x,b@y,c@z". A leading or trailing space leaves a comma at that end.
        s = s.replace('\n', ',');
        s = s.replace(' ', ',');
        s = s.replace(",,,,", ",");
        s = s.replace(",,,", ",");
        s = s.replace(",,", ",");
        return s;
    }
    
    /**
     * Return the test email recipients (can be a comma-separated list)
     */
    public String getTestEmailRecipients()
    {
        String s = getStr("testemailrecipients", DEFAULT);
        // Same normalisation as getEmailRecipients.
        s = s.replace('\n', ',');
        s = s.replace(' ', ',');
        s = s.replace(",,,,", ",");
        s = s.replace(",,,", ",");
        s = s.replace(",,", ",");
        return s;
    }
    
    /**
     * Set email recipients (can be a comma-separated list)
     */
    public void setEmailRecipients(String recipients)
    {
        put("emailrecipients", recipients);
    }

    /**
     * Set test email recipients (can be a comma-separated list)
     */
    public void setTestRecipients(String recipients)
    {
        put("testemailrecipients", recipients);
    }

    /**
     * Return the email address to send from
     */
    public String getEmailSender()
    {
        String s = getStr("emailsender", DEFAULT);
        // "default" is a sentinel that reads back as "", so an address literally equal to
        // "default" cannot be stored.
        if(s.equals(DEFAULT))
        {
            s = "";
        }
        return s;
    }
    
    /**
     * Set the email sender to send from.
     */
    public void setEmailSender(String s)
    {
        if(s.equals(""))
        {
            // Writes the sentinel for an empty sender, the inverse of getEmailSender.
            s = DEFAULT;
        }
        put("emailsender", s);
    }

    
    /**
     * Return the server name used to send email
     */
    public String getEmailServer()
    {
        return getStr("emailserver", EMAILSERVER);
    }
    
    /**
     * Return the server port used to connect to email server.
     */
    public String getEmailPort()
    {
        // Fixed default of 587 here; AlarmProps instead derives its default from the server name.
        return getStr("emailport", "587");
    }
    
    /**
     * Set the email server host to use.
     */
    public void setEmailServer(String s)
    {
        put("emailserver", s);
    }

    /**
     * Set the email server port to use.
     */
    public void setEmailPort(String s)
    {
        put("emailport", s);
    }

    /**
     * Set the password for this email sender (obfuscated)
     */
    public void setEmailSenderPassword(String s)
    {
        if(s.equals(""))
        {
            // An empty password is stored as the scrambled sentinel and read back as "".
            s = DEFAULT;
        }
        put("emailsenderpassword", scramble(s));
    }
    
    /**
     * Get the password for this email sender (deobfuscated)
     */
    public String getEmailSenderPassword()
    {
        String s = unscramble(getStr("emailsenderpassword", scramble(DEFAULT)));
        if(s.equals(DEFAULT))
        {
            s = "";
        }
        return s;
    }
    
    /**
     * Return the emailAlert status email recipients
     * @return the emailAlert status email recipients
     */
    public String getStatusEmails()
    {
        return getStr("statusemails", "status@eqalert.example");
    }
    
    /**
     * Return the emailAlert status message
     * @return the emailAlert running message
     */
    public String getStatusMessage()
    {
        return getStr("statusmessage", "eqAlert is currently running");
    }

    /**
     * Return the emailAlert status subject
     * @return the emailAlert running subject
     */
    public String getStatusSubject()
    {
        return getStr("statussubject", "eqAlert is running");
    }
    
    /**
     * Return the first hour in the day to send a status msg
     * @return the hour of day
     */
    public int getStatusHour()
    {
        // Hour of day, interpreted in getLocalTimezone, which defaults to UTC.
        return getInt("statushour", 9);
    }
    
    /**
     * Return the local timezone to use to calc second since midnight for status msg.
     */
    public String getLocalTimezone()
    {
        return getStr("localtimezone", "UTC");
    }
    
    /**
     * Return the directory used to stored atachments, with trailing separator
     */
    public String getAttachmentsDirectory()
    {
        // Callers expect a trailing separator. The default is relative to the working directory.
        return getStr("attachmentsdir", "tmp/");
    }

    public void setEventsEnabled(boolean enabled){put("eventsenabled", ""+enabled);}
    public void setEventNumTriggers(int n){put("eventnumtriggers", ""+n);}
    public void setEventSeconds(int secs){put("eventseconds", ""+secs);}

    /**
     * Event grouping is off by default, with defaults of 1 trigger within 30 seconds.
     */
    public boolean getEventsEnabled(){return getBoolean("eventsenabled", false);}
    public int getEventNumTriggers(){return getInt("eventnumtriggers", 1);}
    public int getEventSeconds(){return getInt("eventseconds", 30);}

    public boolean getSingleTrigEnabled(){return getBoolean("singletrigenabled", false);}
    public boolean getPeakTrigEnabled(){return getBoolean("peaktrigenabled", false);}
    public boolean getEventTrigEnabled(){return getBoolean("eventtrigenabled", false);}
    public boolean getWaveTrigEnabled(){return getBoolean("wavetrigenabled", false);}
    
    public String getResponsePath()
    {
        return getStr("responsedir", "/eqsuite/response/");
    }
    
    public void setSingleTrigEnabled(boolean set)
    {
        put("singletrigenabled", ""+set);
    }
    
    public void setPeakTrigEnabled(boolean set)
    {
        put("peaktrigenabled", ""+set);
    }

    public void setWaveTrigEnabled(boolean set)
    {
        put("wavetrigenabled", ""+set);
    }

    public void setEventTrigEnabled(boolean set)
    {
        put("eventtrigenabled", ""+set);
    }
}
