/*
 * Parses session and connection control statements. parseSCL starts from the tokenizer's current
 * token, already read by the caller, and picks a branch that sets a type code and fields on a new
 * DbsSCLStatement. Every branch is then checked for extra text.
 */
package com.syretec.javusql.sql;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.query.DbsSCLStatement;
import com.syretec.javusql.query.DbsStatement;

/**
* Parser for SQL statements
**/

public class SqlSCL extends SqlDML
{
	DbsStatement parseSCL() throws DbsException
	{
		DbsSCLStatement sclStatement=new DbsSCLStatement();
		if (t.id==1100||t.id==1075)
		{
			sclStatement.type=262145;
			// Appends "c" for 1100 or "o" for 1075 to any fmode already stored, defaulting to
			// empty.
			String fmode=sclStatement.p.getProperty("fmode", "");
			if (t.id==1100)
				fmode+="c";
			else
				fmode+="o";
			sclStatement.p.put("fmode", fmode);
			t.getToken();
			if (t.id!=2030) t.throwSyntaxError(12400,1001);
			sclStatement.fileName=t.token.toString();
			// Any token other than 0 must be an alias name, optionally preceded by 1035.
			if (t.getToken()!=0)
			{
				if (t.id==1035) t.getToken();
				if (t.id!=2020) t.throwSyntaxError(12400,1002);
				sclStatement.alias=t.token.toString();
			}
		}
		else if (t.id==1135)
		{
			sclStatement.type=262146;
			t.getToken();
			// The target is 41603 for all connections, 1115 for the current one, or a name.
			if (t.id==41603)
				sclStatement.all=true;
			else if (t.id==1115)
				sclStatement.current=true;
			else if (t.id==2020)
				sclStatement.alias=t.token.toString();
			else
				throw new DbsException(6500, 1003, "Wrong connection name: "+t.tokenToFullString());
		}
		else if (t.id==1386)
		{
			sclStatement.type=262150;
			t.getToken();
			if (t.id!=2020) throw new DbsException(6500, 1009, "Wrong connection name: "+t.tokenToFullString());
			sclStatement.alias=t.token.toString();
		}
		else if (t.id==1385)
		{
			sclStatement.type=262149;
			t.getToken();
			// Only "off", in any case, disables autocommit; any other word enables it.
			sclStatement.autocommit=!t.token.toString().equalsIgnoreCase("off");
		}
		else if (t.id==1387)
		{
			sclStatement.type=262151;
			t.getToken();
			if (!t.token.toString().equalsIgnoreCase("isolation")) t.throwSyntaxError(12400,1005);
			t.getToken();
			if (!t.token.toString().equalsIgnoreCase("level")) t.throwSyntaxError(12400,1006);
			t.getToken();
			// Only "serializable" (8) and "read committed" (2) are accepted; any other level is a
			// syntax error.
			if (t.token.toString().equalsIgnoreCase("serializable"))
				sclStatement.transactionIsolation=8;
			else if (t.token.toString().equalsIgnoreCase("read")) 
			{
				t.getToken();
				if (!t.token.toString().equalsIgnoreCase("committed")) t.throwSyntaxError(12400,1008);
				sclStatement.transactionIsolation=2; 
			} 
			else t.throwSyntaxError(12400,1007);
		}
		else if (t.id==1375) 
			sclStatement.type=262148;
		else if (t.id==1067) 
			sclStatement.type=262147;
		else
			t.throwSyntaxError(12400,1004);
		// This runs after every branch, including the bare 1375 and 1067 forms.
		checkExtraText();
		return sclStatement;
	}
}
