/*
 * Wraps one KelunjihubConn so it can run on its own thread, with a KHDialog acting as its
 * displayer, state observer and source of connection settings. The constructor wires the dialog in
 * as displayer and sets an initial port. run() copies host, port and id from the dialog and then
 * enters the connection loop. Every other method passes straight through to the same connection
 * object, which holds the shared site, file and byte-count state.
 */
package com.garderel.eqwave.kelunjihub;

import com.garderel.fileformat.gecko.KelunjihubConn;
import com.garderel.fileformat.gecko.RasboraPacket;

import java.util.LinkedList;

//----------------------------------------------------------------
public class ServerConnection implements Runnable 
{
	KHDialog _dialog = null;
	/**
	 * Created with this object and never replaced, so every delegating method below works on the
	 * same connection that run() loops on.
	 */
	KelunjihubConn _kh = new KelunjihubConn();

	//------------------------------------------------------------
	public ServerConnection(KHDialog d)
	{
		_dialog = d;
		// The dialog is given to the connection as displayer here, before any thread is started.
		_kh.setDisplayer(_dialog);
		_kh.setPort(d.getPort());
	}
	
	//------------------------------------------------------------
	@Override
	public void run() 
	{
		// Change kelunjihubconn values according to values in dialog
		_kh.setHost(_dialog.getUrl());
		// The port is read again here even though the constructor set it, so port, host and id
		// edits made in the dialog before the thread starts are the ones used.
		_kh.setPort(_dialog.getPort());
		_kh.setId(_dialog.getId());
		// Set just before loop(), so state changes during the loop are reported to the dialog.
		_kh.setStateObserver(_dialog);
		// Do kelunjihubconn loop...
		_kh.loop();
	
	}

	//------------------------------------------------------------
	public void disconnect() {  	    _kh.disconnect();	}

	//------------------------------------------------------------
	public void setSNP(String s, String n, String p)
	{  	    _kh.setSNP(s, n, p);	}

	//------------------------------------------------------------
	public LinkedList<String> getSites()
	{  	    return _kh.getSites();	}

	//------------------------------------------------------------
	public String getSiteInfo()
	{  	    return _kh.getSiteInfo();	}

	//------------------------------------------------------------
	public String getSiteSS(String site)
	{  	    return _kh.getSiteSS(site);	}

	//------------------------------------------------------------
	public void setRequestedFile(String f)
	{  	    _kh.setRequestedFile(f);	}

	//------------------------------------------------------------
	public void setPacketsToSend(LinkedList<RasboraPacket> packets)
	{  	    _kh.setPacketsToSend(packets);	}

	//------------------------------------------------------------
	public byte[] getGottenFileBytes() { return _kh.getGottenFileBytes(); }
	
	//------------------------------------------------------------
	public int getTotalBytes() { return _kh.getTotalBytes(); }
	
	//------------------------------------------------------------
	public int getCurrentBytes() { return _kh.getCurrentBytes(); }
	
};
