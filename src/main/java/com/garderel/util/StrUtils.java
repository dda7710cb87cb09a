package com.garderel.util;

public class StrUtils
{
	/** replace all occurrences of key in str */
	public static String replace(String str, String key, String replacement)
	{
		return FindReplace.replace(str, key, replacement);
	}
}
