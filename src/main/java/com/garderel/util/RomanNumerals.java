package com.garderel.util;

/** This static class provides methods for converting
 * arabic to roman numerals
 */
public class RomanNumerals
{
	/**
	 * Parallel tables in descending order, including the subtractive pairs. Greedy matching turns
	 * 1994 into "MCMXCIV".
	 */
	final static  int arabic[] = { 1000,900,500,400,100,90,50,40,10,9,5,4,1};
	final static  String roman[] = {"M","CM","D","CD","C","XC","L","XL","X","IX","V","IV","I"};

	/**
	 * getRoman( int n) returns a roman string representation of the integer
	 */
	public static String getRoman(int n) 
	{
		String out = "";
		boolean neg = n < 0;
		n = Math.abs(n);
		if (n != 0) {
			for(int i = 0; n != 0;++i) {
				while (n >= arabic[i]) {
					n -= arabic[i];
					out += roman[i];
				}
			}
		}
		else { 
			// Zero has no Roman form, so "0" is returned. Negatives get a "-" prefix.
			out = "0";
		}
		if (neg) {out = "-" + out;}
		return out;
	}

	public static void main(String[] args)
	{
		String line = "";
		for(int i = -10; i < 2000; ++i) {
			String rome = getRoman(i);
			line += "[" + i + "=" + rome +"] ";
			if (i % 10 == 0) {
				System.out.println(line);
				line = "";
			}
		}
	}
}
