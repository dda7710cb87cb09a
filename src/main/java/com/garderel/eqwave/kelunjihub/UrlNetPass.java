/*
 * Holds a url, net and password, and turns them into and back from one comma-separated property
 * string. The password is passed through RPChange.to both ways, keyed on "url.net", so both
 * directions need the same url and net. A url, net or password containing a comma splits into more
 * than three pieces and is not read back.
 */
package com.garderel.eqwave.kelunjihub;

import com.garderel.fileformat.gecko.RPChange;

//------------------------------------------------------------------------
public class UrlNetPass 
{
	String _url = "";
	String _net = "";
	String _pass = "";
	
	//------------------------------------------------------------------------
	public UrlNetPass(String url, String net, String pass)
	{
		_url = url;
		_net = net;
		_pass = pass;
	}
	
	//------------------------------------------------------------------------
	public String toPropsString()
	{
		String k = _url + "." + _net;
		// The password is passed through RPChange.to, keyed on "url.net". The fields are comma
		// separated, as fromPropString reads them.
		String s = _url + "," + _net + "," + RPChange.to(_pass, k);
		return s;
	}
	
	//------------------------------------------------------------------------
	public void fromPropString(String s)
	{
		String[] strs = s.split(",");
		if (strs.length==3)
		{
			_url = strs[0];
			_net = strs[1];
			String k = _url + "." + _net;
			// The key is rebuilt from the fields just read, so it matches the key used when the
			// string was written.
			_pass = RPChange.to(strs[2], k);
		}
		else
			System.out.println("Can't decode UrlNetPass prop: ["+s+"]");
	}

}
