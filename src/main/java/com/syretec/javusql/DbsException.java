/*
 * An SQLException whose numbered form prints "Error " followed by group plus number minus 1000, so
 * group 5800 and number 1001 give "Error 5801. " and then the message.
 */
package com.syretec.javusql;

import java.sql.SQLException;

public class DbsException extends SQLException {

	public DbsException(String msg) {
		super(msg);
	}

	public DbsException(int grp, int no, String msg) {
		super("Error " + String.valueOf(grp + no - 1000) + ". " + msg);
	}

}
