package com.garderel.props;

import com.garderel.util.PropertyFile;

/**
 * DBProps manages database preferences
 */
public class DBProps extends PropertyFile
{
    public final static String JAVU_URL_PREFIX = "jdbc:javusql://";
    public final static String JAVU_DRIVER = "com.syretec.javusql.Driver";
    
    public final static String SQLite_URL_PREFIX = "jdbc:sqlite://";
    public final static String SQLite_DRIVER = "org.sqlite.JDBC";

    public final static String MYSQL_URL_PREFIX = "jdbc:mysql://";
    public final static String MYSQL_DRIVER = "com.mysql.cj.jdbc.Driver";
    
    public final static int MYSQL_LOCAL_PORT = 3306;
    public final static int MYSQL_SSH_TUNNEL_BASE_PORT = 34060;

    
    public DBProps(String filename)
    {
        super(filename);
    }
    
    public DBProps(PropertyFile master)
    {
        super(master);
    }
    
    /**
     * Return the driver string to use.
     */
    public String getDriver()
    {
        return getDriver(getCurrent());
    }

    /**
     * Get the driver string to use for a particular db number, or a default.
     */
    public String getDriver(int i)
    {
        // Lookup order: dbdriver.N, then jdbcDriver, then dbdriver, then the MySQL driver.
        String base = getStr("jdbcDriver", null);
        if(base == null)
        {
            base = getStr("dbdriver", null);
        }
        if(base == null)
        {
            base = MYSQL_DRIVER;
        }
        return getStr("dbdriver."+i, base);
    }
    
    /**
     * Set the driver string for the current database.
     */
    public void setDriver(String str)
    {
        setDriver(str, getCurrent());
    }

    /**
     * Set the nth driver string to use.
     */
    public void setDriver(String str, int i)
    {
        put("dbdriver."+i, str);
    }

    /**
     * Return the url string to use.
     */
    public String getUrl()
    {
        return getUrl(getCurrent());
    }

    /**
     * Get the url string for a particular db number or a default.
     */
    public String getUrl(int i, String defaultUrl)
    {
        String str = null;
        
        // For backwards compatibility
        if(i==0)
        {
            // Database 0 prefers the plain dburl key. While dburl is set, a value written by
            // setUrl(str, 0) to dburl.0 is not returned here.
            str = getStr("dburl", null);
        }
        
        if(str == null)
        {
            str = getStr("dburl."+i, defaultUrl);
        }
        return str;
    }

    /**
     * Get the url string to use for a particular db number.
     */
    public String getUrl(int i)
    {
        return getUrl(i, "");
    }

    /**
     * Set the url string to use.
     */
    public void setUrl(String str)
    {
        setUrl(str, getCurrent());
    }

    /**
     * Set the nth url string to use.
     */
    public void setUrl(String str, int i)
    {
        put("dburl."+i, str);
    }

    /**
     * Return the user string to use.
     */
    public String getUser()
    {
        return getUser(getCurrent());
    }

    /**
     * Get the user string for a particular db number or a default.
     */
    public String getUser(int i)
    {
        // Lookup order: dbuser.N, then dbuser, then user. An empty value counts as unset.
        String base = getStr("dbuser", "");
        if(base.length() == 0)
        {
            base = getStr("user", "");
        }
        return getStr("dbuser."+i, base);
    }

    /**
     * Set the user string to use.
     */
    public void setUser(String str)
    {
        setUser(str, getCurrent());
    }

    /**
     * Set the nth user string to use.
     */
    public void setUser(String str, int i)
    {
        put("dbuser."+i, str);
    }

    /**
     * Return the password string to use.
     */
    public String getPassword()
    {
        return getPassword(getCurrent());
    }

    /**
     * Get the password string for a particular db number or a default.
     */
    public String getPassword(int i)
    {
        // The plain dbpassword and entropy keys are taken as stored. dbpass and password are
        // scrambled first, so the unscramble below returns them as written.
        String base = getStr("dbpassword", "");
        if(base.length() == 0)
        {
            base = scramble(getStr("dbpass", ""));
        }
        if(base.length() == 0)
        {
            base = getStr("entropy", "");
        }
        if(base.length() == 0)
        {
            base = scramble(getStr("password", ""));
        }
        String pass = getStr("dbpassword."+i, base);
        // A value starting with "..." is used literally without unscrambling. For example,
        // "...abc" gives "abc".
        if(pass.startsWith("..."))
        {
            pass = pass.substring(3);
        }
        else
        {
            pass = unscramble(getStr("dbpassword."+i, base));
        }
        return pass;
    }

    /**
     * Set the password string to use.
     */
    public void setPassword(String str)
    {
        setPassword(str, getCurrent());
    }

    /**
     * Set the nth password string to use.
     */
    public void setPassword(String str, int i)
    {
        // Always scrambled on write, matching the unscramble in getPassword.
        put("dbpassword."+i, scramble(str));
    }

    /**
     * Set the current DB  the nth db, defaults to first.
     */
    public void setCurrent(int i)
    {
        put("currentdb", ""+i);
    }

    /**
     * Return the current DB, defaults to first.
     */
    public int getCurrent()
    {
        // With no currentdb key, database 0 is used.
        return getInt("currentdb", 0);
    }

    /**
     * Return the javu string for the database.
     */
    public String getJavuUrl()
    {
        // The file name is appended with no separator added.
        return JAVU_URL_PREFIX+getEqSuiteFolder()+"eqsuite.dbs";
    }
    
    /**
     * Return the lite string for the database.
     */
    public String getLiteUrl()
    {
        return SQLite_URL_PREFIX+getEqSuiteFolder()+"eqsuitelite.db";
    }
    
    
    /**
     * Get the mysql port number we need to connect to, if it's mysql.
     */
    public int getMySQLPort(int index)
    {
        int port = 0;
        
        String url = getUrl(index);
        
        if(url.startsWith(MYSQL_URL_PREFIX))
        {
            String str = url.substring(MYSQL_URL_PREFIX.length());
            String[] pieces = str.split("[:/]+");
            
            if(pieces.length == 3)
            {
                String portStr = pieces[1];
                try
                {
                    port = Integer.parseInt(portStr);
                }
                catch(NumberFormatException nfe)
                {
                    System.out.println("Not a MySQL Port number: "+portStr+" from "+url);
                }
            }
        }
        
        // Returns 0 for non-MySQL URLs, URLs without exactly host, port and database, or a port
        // that is not a number.
        return port;
    }
    
}
