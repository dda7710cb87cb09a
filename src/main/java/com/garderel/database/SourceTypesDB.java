/*
 * Appends eleven one-letter seismic source-type codes and their descriptions to the caller's lists
 * in matching order, so the entry at index i in keys pairs with index i in descriptions.
 */
package com.garderel.database;

import java.util.ArrayList;
import java.util.Arrays;

public class SourceTypesDB
{
	public static void getCodes ( ArrayList<String> keys, ArrayList<String> descriptions )
	{
		String k[] = {"U", "L", "R", "T", "B", "C", "N", "M",  "E", "P",
		                "V" };
		
		String d[] = { "Unknown", "Local", "Regional", "Telesism", "Blast",
		           "Coal", "Nuclear", "Mine", "Explosion", "Probable Explosion",
		           "Volcanic" };

		keys.addAll( Arrays.asList( k ) );
		descriptions.addAll( Arrays.asList ( d ) );
		}
}
