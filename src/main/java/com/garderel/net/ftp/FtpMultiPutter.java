package com.garderel.net.ftp;

import com.garderel.util.UrlUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

public class FtpMultiPutter extends FtpPutter implements Runnable
{

	private ArrayList<UrlUser> _sites = null;
	private FtpPutter[] _putters = null;
	private FtpPutterOutboxes _outboxes = null;
	private boolean _isRunning = false;

	public void setSites(ArrayList<UrlUser> sites)
	{
		_sites = sites;
	} // setSites

	public void setOutboxes(FtpPutterOutboxes boxes)
	{
		_outboxes = boxes;
	} // setOutboxes

	public void putFiles() throws IOException
	{
		// The array only grows; when it does, existing putters are kept and new slots added. Index i
		// always pairs site i with outbox folder i.
		if ((_putters == null) || (_putters.length < _sites.size()))
		{
			_putters = (_putters == null) ? new FtpPutter[_sites.size()] : Arrays.copyOf(_putters, _sites.size());
		}

		for (int i = 0; i < _sites.size(); i++)
		{
			UrlUser uu = _sites.get(i);
			if ((uu.fUrl == null) || (uu.fUrl.trim().length() <= 0) || (!uu.fEnabled))
			{
				continue;
			}
			if (_putters[i] == null)
			{
				_putters[i] = new FtpPutter();
			}
			_putters[i].setUrlUser(uu);
			_putters[i].setFolder(_outboxes.getFolder(i).getPath());
			// Returns at once; uploads run on each putter's own thread, so putFiles does not wait
			// for them.
			_putters[i].putFilesThread();
		}
	} // putFiles

	//--------------------------------------------------------------
	// Implements the Runable interface
	//--------------------------------------------------------------

	public void run()
	{
		// A second run while one is active returns immediately.
		if (_isRunning)
		{
			return;
		}
		_isRunning = true;
		try
		{
			putFiles();
		} catch (IOException ioe)
		{
			display(ioe.getMessage()); // log statement
			System.out.println("run exception:" + ioe.getMessage());
		} finally
		{
			_isRunning = false;
		}
	} // run

	public void setBlackList(LinkedList<String> sitenames)
	{
		for (UrlUser url : _sites)
		{
			// All sites share this one list.
			url.blackList = sitenames;
		}
	}
} // end of FtpMultiPutter
