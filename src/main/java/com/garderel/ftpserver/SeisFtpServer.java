package com.garderel.ftpserver;

import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Wraps an Apache FtpServer that serves one configured user from one base directory on one port.
 */
public class SeisFtpServer 
{
	/**
	 * Method codes stored under ftpmethod and mirrored by the settings panel's radio button names.
	 */
	public static final int DISABLED = 0;
	public static final int EXTERNAL = 1;
	public static final int EMBEDDED = 2;
	public static final int FTP_PORT = 21;
	/**
	 * Used as the default off Windows, where ports below 1024 usually need elevated rights.
	 */
	public static final int ALT_FTP_PORT = 2121;

    private boolean _enabled = false;
    FtpServerFactory _serverFactory = new FtpServerFactory();
    ListenerFactory _listenerFactory = new ListenerFactory();
    FtpServer _server = null;
    UserManager _users = new PropertiesUserManagerFactory().createUserManager();
    BaseUser _user = null;
    String _dir = "";
    int _port = FTP_PORT;
    Listener _listener;
    
    
    public SeisFtpServer( )     
    {
        _serverFactory.setUserManager(_users);    

        // Anonymous logins are refused and total logins are capped at 50. After 3 failed logins
        // the connection is dropped, with a delay applied between failures.
        ConnectionConfigFactory ccf = new ConnectionConfigFactory();
        ccf.setAnonymousLoginEnabled(false);
        ccf.setMaxLoginFailures(3);
        ccf.setLoginFailureDelay(30);
        ccf.setMaxLogins(50);
        _serverFactory.setConnectionConfig(ccf.createConnectionConfig());
    }    
    
    /**
     * Must run before the first start, because start builds the server from the port set here. The
     * user gets write access and may hold at most maxUsers sessions at once, with no per-address
     * limit.
     */
    public void init(boolean enabled, String dir, int port, String user, String pwd, int maxIdle, int maxUsers) throws FtpException
    {
		setEnabled(enabled);
		setBaseDir(dir);
		setPort(port);
               
        _user = new BaseUser();                        
        _user.setName(user);
        
        
        _user.setPassword(pwd);               
        // Depends on setBaseDir having run above; calling it later does not change this user's
        // home directory.
        _user.setHomeDirectory(_dir);    
        _user.setMaxIdleTime(maxIdle);    
        _user.setEnabled(true);
        List<Authority> authorities = new ArrayList<Authority>();
        authorities.add(new WritePermission());        
        authorities.add(new ConcurrentLoginPermission(maxUsers, Integer.MAX_VALUE));        
        _user.setAuthorities(authorities);

        _users.save(_user);
    }

    public static int getDefaultPort(){
		boolean iswin = System.getProperty("os.name").toLowerCase().contains("windows");
		return (iswin) ? FTP_PORT : ALT_FTP_PORT;
	}
	
    public void setBaseDir(String dir){
        _dir = dir;
    }
    
    public void setEnabled(boolean en){
        _enabled = en;
    }
    
    public boolean isEnabled(){
        return _enabled;
    }
    
    public void setPort(int port){
        _port = port;
    }
    
    public int getPort(){
        return _port;
    }
    
    /**
     * The server is built on the first start and again on the first start after each stop. A later
     * setPort therefore has no effect on an existing server. Errors are printed to standard output
     * and not thrown, and if building fails, the start attempt below fails too and is only printed.
     */
    public void start() throws FtpException
    {
        if (!running()){
            if (_server == null){
                try {           
                    _listenerFactory.setPort(_port);
                    // replace the default listener          
                    _listener = _listenerFactory.createListener();
                    // Registering under the name "default" replaces the factory's built-in
                    // listener, so only the configured port is opened.
                    _serverFactory.addListener("default", _listener);        
                    _server = _serverFactory.createServer();                    
                } catch(Throwable t){
                    System.out.println( "FTP Server Factory fail: " + t.getMessage());   
                    t.printStackTrace(System.out);                    
                }                
            }
            
            try {
                _server.start();
            } catch(Throwable t){
                System.out.println( "FTP Server start fail. port " + getPort() + ": " + t.getMessage());   
                t.printStackTrace(System.out);                    
            }            
        }
    }
    
    /**
     * Drops the server object, so a later start builds a new one instead of restarting this
     * stopped instance.
     */
    public void stop(){
        if (_server != null) {
            _server.stop();
            _server = null;
            // The stopped server shut down the thread pool of the factory's context, so the next
            // server is built from a fresh factory with the same users and connection settings.
            FtpServerFactory factory = new FtpServerFactory();
            factory.setUserManager(_users);
            factory.setConnectionConfig(_serverFactory.getConnectionConfig());
            _serverFactory = factory;
        }
    }
    
    public boolean running(){
        return _server != null && !_server.isStopped();
    }   
}
