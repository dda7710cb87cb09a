package com.garderel.util;

import java.util.Enumeration;
import java.util.Properties;

//=======================================================
public class FindReplace {

	/** replace all occurrences of key in str for new replacement 
	 * 
	 * @param key
	 * @return str with all replaced
	 */
	static String replace(String str, String key, String replacement)
	{	StringBuffer 	buff = new StringBuffer(str);
		int 	 		keyLen = key.length();

		// A null replacement leaves str unchanged.
		if (replacement == null)
		{	System.out.println("key with null:" + key);
			return str;
		}
		int 			replaceLen = replacement.length();
		int pos;

		for (pos = 0; pos >= 0; )
		{	pos = nextKey(buff, key, pos);
			if (pos >= 0)
			{	buff.replace(pos, pos+keyLen, replacement);
				// Resuming after the replacement keeps a replacement that contains the key from
				// being replaced again.
				pos  += replaceLen;  // next char after the replacement
			}	
		}
		return buff.toString();
	}	
	
	/** replace from Properties
	 * 
	 * @param str
	 * @param props keys to replace with their values
	 * @return str with all replaced
	 */
	static String replace(String str, Properties props)
	{	Enumeration e = props.keys();
		while (e.hasMoreElements())
		{	String key = (String)e.nextElement();
			String replacement = props.getProperty(key);
			str = replace(str, key, replacement);
		}
		return str;
	}	

	
	//====================================<
	public static int nextKey(StringBuffer buff, String key, int pos)
	{	char key0 = key.charAt(0);
		int keyLen = key.length(); 
		// max is exclusive: buffer length 10 and key length 3 give start positions 0 to 7.
		int max = buff.length() - keyLen + 1;
		
		for (int i=pos; i<max; i++)
		{	
			if (buff.charAt(i) == key0)
			{	String sub = buff.substring(i, i+keyLen);
				// The first character must match exactly; the rest ignores case, so key "Ab"
				// matches "AB" but not "aB".
				if (sub.equalsIgnoreCase(key))
					return i;
			}		
		}
		return -1;
	}	
}
