/*
 * An IOException subtype carrying only a message, visible within this package.
 */
package com.garderel.net.ftp;

import java.io.IOException;

class FtpProtocolException extends IOException
{

	FtpProtocolException(String s)
	{
		super(s);
	}
}
