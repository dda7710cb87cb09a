package com.garderel.util;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * makes StringTokenizer easier
 */
public class SeisTokenizer extends StringTokenizer
{
	public SeisTokenizer(String str, String delim, boolean returnTokens) {
		super(str,delim, returnTokens);
	}

	public SeisTokenizer(String str, String delim) {
		super(str,delim);
	}

	public SeisTokenizer(String str) {
		super(str);
	}

	public int nextInt() throws NumberFormatException, NoSuchElementException
	{
		// The token is consumed even when parsing throws NumberFormatException.
		return Integer.parseInt(nextToken());
	}

	public short nextShort() throws NumberFormatException, NoSuchElementException
	{
		return Short.parseShort(nextToken());
	}		

	public double nextDouble() throws NumberFormatException, NoSuchElementException
	{
		return Double.parseDouble(nextToken());
	}		

	public float nextFloat() throws NumberFormatException, NoSuchElementException
	{
		return Float.parseFloat(nextToken());
	}

	/** Returns the next token from this string tokenizer
	 * The default impliementation throws an exception
	 * if there are no more tokens.
	 * @throws NoSuchElementException
	 */
	@Override
	public String nextToken() throws NoSuchElementException
	{
		// Checked here so an exhausted tokenizer throws NoSuchElementException before the parse
		// methods are reached.
		if (!hasMoreTokens()) throw new NoSuchElementException();
		return super.nextToken();
	}
}
