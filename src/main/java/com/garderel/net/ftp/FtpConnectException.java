/*
 * Raised by openServer when the welcome reply maps to an error.
 */
package com.garderel.net.ftp;

public
class FtpConnectException extends FtpProtocolException {
    FtpConnectException(String s){
	super(s);
    }
}
