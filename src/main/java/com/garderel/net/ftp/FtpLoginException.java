/*
 * Signals a login failure as a protocol exception carrying a message.
 */
package com.garderel.net.ftp;

public class FtpLoginException extends FtpProtocolException
{
	FtpLoginException(String s)
	{
		super(s);
	}
}
