/*
 * Turns SQL text into a stream of tokens for a parser, one token per getToken call. The caller
 * passes a bitmask of wanted token types, and the result comes back in the public fields id, type
 * and token. Words are looked up in a static keyword table that is built once. Compound keywords
 * such as "left outer join" are matched one word at a time, with a character bookmark for backing
 * out when the longer form fails. Numbers, quoted strings and operators are read by their own
 * methods. All of them share the read position and the current character c, and setText must be
 * called before any reading.
 */
package com.syretec.javusql.sql;

import com.syretec.javusql.DbsException;
import com.syretec.javux.util.SortMap;

public class DbsTokenizer implements SqlConst
{
	/**
	 * Set only at the end of init, so a partial build is never marked complete.
	 */
	private static boolean bInit=false;
	/**
	 * keywords is consulted by getWord; functions is consulted only through function(), so a
	 * function name such as "count" reaches the caller as a plain word (id 2020).
	 */
	private static SortMap keywords, functions;
	/**
	 * A table entry: id is the token id the tokenizer reports, and type is a bitmask tested
	 * against the caller's requested types.
	 */
	public static class Keyword
	{
		int id;
		int type;
		public Keyword(int i, int t)
		{
			id=i; type=t;
		}
	}
	
	/**
	 * pos is the index of the last char read (-1 before the first read), pos0 is the first char of
	 * the current token, and marked and charmark are bookmarks that a token can be rewound to.
	 */
	private int pos =-1, pos0=0, marked=0, charmark=0;   // text position
	/**
	 * The char at pos, or -1 once reading has passed the end; unread moves pos back but leaves c
	 * unchanged.
	 */
	private int c;                      // current char
	private Keyword key;                // current keyword
	/**
	 * 2040 means nothing recognized and 0 means end of text; words that are not keywords get 2020.
	 */
	public int id=2040;                 // id of current token
	public int type=0;                  // type of current token
	/**
	 * Holds the normalized token: lowercased words, compound words joined by single spaces, and
	 * strings without their quotes.
	 */
	public StringBuffer token;          // current token
	private String text;

	
	private static synchronized void init()
	{
		if (bInit) return;

		// Compound keywords are stored under their words joined by one space. Entries with bit
		// 0x1000 are prefixes only, and entries with bit 0x2000 are valid alone but may also start
		// a longer keyword.
		keywords = new SortMap();

		//A
		keywords.set("add", new Keyword(1020, 512) );
		keywords.set("all", new Keyword(41603, 640) );
		keywords.set("alter", new Keyword(2041, 4096) );
			// Because "alter" is prefix-only, the id 2041 is never returned; getWord either
			// matches "alter table" or reports "alter" as a plain word.
			keywords.set("alter table", new Keyword(1030, 1) );
			keywords.set("alter user", new Keyword(1032, 33554432) );
		keywords.set("and", new Keyword(44801, 64) );
		keywords.set("any", new Keyword(41602, 128) );
		keywords.set("as", new Keyword(1035, 512) );
		keywords.set("asc", new Keyword(1037, 512) );

		//B
		keywords.set("block", new Keyword(1045, 8));
		keywords.set("by", new Keyword(1050, 512) );
		keywords.set("between", new Keyword(42401, 64) );

		//C
		keywords.set("case", new Keyword(1063, 512) );
		keywords.set("column", new Keyword(1065, 512) );
		keywords.set("commit", new Keyword(1067, 4) );
		keywords.set("connect", new Keyword(1070, 4096) );
			keywords.set("connect to", new Keyword(1075, 4) );
		keywords.set("constraint", new Keyword(1080, 1) );
		keywords.set("create", new Keyword(1090, 4096) );
			keywords.set("create database", new Keyword(1100, 4) );
			keywords.set("create table", new Keyword(1110, 1) );
			keywords.set("create user", new Keyword(1112, 33554432) );
		keywords.set("cross", new Keyword(1114, 4096) );
			keywords.set("cross join", new Keyword(1115, 512) );
		keywords.set("current", new Keyword(1115, 512) );
		keywords.set("database", new Keyword(1120, 512) );

		//D
		keywords.set("default", new Keyword(1125, 512) );
		keywords.set("delete", new Keyword(1130, 2) );
		keywords.set("desc", new Keyword(1133, 512) );
		keywords.set("disconnect", new Keyword(1135, 4) );
		keywords.set("distinct", new Keyword(1140, 512) );
		// 8704 is 0x2000 plus 0x200, so a lone "drop" returns 1150, while "drop table" returns
		// 1155.
		keywords.set("drop", new Keyword(1150, 8704) );
			keywords.set("drop table", new Keyword(1155, 1) );
			keywords.set("drop user", new Keyword(1157, 33554432) );
		
		//E
		keywords.set("else", new Keyword(1160, 512) );
		keywords.set("end", new Keyword(1165, 512) );
		keywords.set("escape", new Keyword(42601, 64) );
		keywords.set("exists", new Keyword(41601, 128) );

		//F
		keywords.set("false", new Keyword(1170, 544) );
		keywords.set("fetch", new Keyword(2041, 4096) );
			keywords.set("fetch close", new Keyword(1173, 16777216) );
			keywords.set("fetch meta", new Keyword(1174, 16777216) );
			keywords.set("fetch next", new Keyword(1175, 16777216) );
			keywords.set("fetch schema", new Keyword(1176, 16777216) );
		keywords.set("foreign", new Keyword(2041, 4096) );
			keywords.set("foreign key", new Keyword(1178, 1) );
		keywords.set("from", new Keyword(1180, 512) );

		//G
		keywords.set("grant", new Keyword(1185, 33554432) );
		keywords.set("group", new Keyword(2041, 4096) );
			keywords.set("group by", new Keyword(1190, 512) );

		//H
		keywords.set("having", new Keyword(1200, 512) );

		//I
		keywords.set("is", new Keyword(41501, 8256) );
		// "is not" has only bit 64. Under the default mask it fails the type check, and getWord
		// falls back to the optional prefix "is".
		keywords.set("is not", new Keyword(41502, 64) );
		keywords.set("in", new Keyword(41604, 64) );
		keywords.set("index", new Keyword(1252, 1) );
		keywords.set("inner", new Keyword(1254, 4096) );
			keywords.set("inner join", new Keyword(1255, 512) );
		keywords.set("insert", new Keyword(1260, 8704) );
			keywords.set("insert into", new Keyword(1265, 2) );

		//J
		keywords.set("join", new Keyword(1275, 512) );

		//L
		keywords.set("left", new Keyword(2041, 4096) );
			// "left join" and "left outer join" share id 1280, so the parser sees them as the same
			// token.
			keywords.set("left join", new Keyword(1280, 512) );
			keywords.set("left outer", new Keyword(2041, 4096) );
				keywords.set("left outer join", new Keyword(1280, 512) );
		keywords.set("like", new Keyword(42501, 64) );

		//N
		keywords.set("natural", new Keyword(1295, 512) );
		keywords.set("null", new Keyword(1300, 544) );
		keywords.set("not", new Keyword(44701, 8327) );
			keywords.set("not like", new Keyword(42503, 64) );
			keywords.set("not between", new Keyword(42403, 64) );

		//O
		keywords.set("on", new Keyword(1310, 512) );
		keywords.set("order", new Keyword(2041, 4096) );
			keywords.set("order by", new Keyword(1340, 512) );
		keywords.set("or", new Keyword(44901, 64) );

		//P
		keywords.set("primary", new Keyword(2041, 4096) );
			keywords.set("primary key", new Keyword(1363, 1) );

		//R
		keywords.set("references", new Keyword(1364, 1) );
		keywords.set("revoke", new Keyword(1372, 33554432) );
		keywords.set("right", new Keyword(2041, 4096) );
			keywords.set("right join", new Keyword(1365, 512) );
			keywords.set("right outer", new Keyword(2041, 4096) );
				keywords.set("right outer join", new Keyword(1365, 512) );
		keywords.set("rollback", new Keyword(1375, 4) );

		//S
		keywords.set("select", new Keyword(1370, 2) );
		keywords.set("set", new Keyword(1380, 8704) );
			keywords.set("set autocommit", new Keyword(1385, 4) );
			keywords.set("set connection", new Keyword(1386, 4) );
			keywords.set("set transaction", new Keyword(1387, 4) );
		keywords.set("shutdown", new Keyword(1390, 16777216) );
		keywords.set("some", new Keyword(41602, 128) );

		//T
		keywords.set("table", new Keyword(1400, 8) );
		keywords.set("then", new Keyword(1405, 512) );
		keywords.set("to", new Keyword(1410, 512) );
		keywords.set("true", new Keyword(1420, 544) );

		//U
		keywords.set("union", new Keyword(1430, 512) );
		keywords.set("unique", new Keyword(1440, 1) );
		keywords.set("unknown", new Keyword(1445, 544) );
		keywords.set("update", new Keyword(1450, 2) );
		keywords.set("use", new Keyword(1460, 4) );

		//V
		keywords.set("using", new Keyword(1465, 512) );
		keywords.set("values", new Keyword(1470, 512) );

		//W
		keywords.set("when", new Keyword(1475, 512) );
		keywords.set("where", new Keyword(1480, 512) );


		//  //////////////////////////////////
		//  Datatypes
		//

		keywords.set("tinyint", new Keyword(15010, 16) );
		keywords.set("smallint", new Keyword(15020, 16) );
		keywords.set("bigint", new Keyword(15030, 16) );

		keywords.set("int", new Keyword(15040, 16) );
		keywords.set("integer", new Keyword(15040, 16) );

		keywords.set("decimal", new Keyword(15050, 16) );
		keywords.set("dec", new Keyword(15050, 16) );
		keywords.set("numeric", new Keyword(15050, 16) );
		keywords.set("float", new Keyword(15060, 16) );
		keywords.set("double", new Keyword(15070, 8208) );
			keywords.set("double precision", new Keyword(15070, 16) );
		keywords.set("real", new Keyword(15070, 16) );

		keywords.set("char", new Keyword(15080, 8208) );
		keywords.set("character", new Keyword(15080, 8208) );
		keywords.set("varchar", new Keyword(15090, 16) );
			keywords.set("char varying", new Keyword(15090, 16) );
			keywords.set("character varying", new Keyword(15090, 16) );
		keywords.set("binary", new Keyword(15095, 16) );
		keywords.set("boolean", new Keyword(15100, 16) );
		keywords.set("date", new Keyword(15110, 560) );
		keywords.set("time", new Keyword(15120, 560) );
		keywords.set("datetime", new Keyword(15130, 16) );
		keywords.set("timestamp", new Keyword(15130, 560) );
		keywords.set("interval", new Keyword(1270, 8752) );
			keywords.set("interval day", new Keyword(15140, 16) );
			keywords.set("interval second", new Keyword(15150, 16) );
		keywords.set("autoincrement", new Keyword(15160, 16) );
			keywords.set("integer autoincrement", new Keyword(15160, 16) );


	//special (context-sensitive) operands
		keywords.set("current_date", new Keyword(30210, 2048) );
		keywords.set("current_time", new Keyword(30220, 2048) );
		keywords.set("current_timestamp", new Keyword(30230, 2048) );
		keywords.set("rownum", new Keyword(20010, 2048) );
		keywords.set("dbs_rowptr", new Keyword(20020, 2048) );
		keywords.set("dbs_leftptr", new Keyword(20030, 2048) );
		keywords.set("dbs_rightptr", new Keyword(20040, 2048) );
		keywords.set("dbs_parentptr", new Keyword(20050, 2048) );
		keywords.set("dbs_primaryptr", new Keyword(20060, 2048) );
		keywords.set("dbs_color", new Keyword(20070, 2048) );
		keywords.set("dbs_allocsize", new Keyword(20080, 2048) );


		//  //////////////////////////////////
		//  Functions
		//

		functions = new SortMap();

		//aggregation functions
		functions.set("avg", new Keyword(23010, 1024) );
		functions.set("count", new Keyword(23020, 1024) );
		functions.set("max", new Keyword(23030, 1024) );
		functions.set("min", new Keyword(23040, 1024) );
		functions.set("stddev", new Keyword(23060, 1024) );
		functions.set("stdev", new Keyword(23060, 1024) );
		functions.set("sum", new Keyword(23070, 1024) );

		//number functions
		functions.set("abs", new Keyword(26310, 1025) );
		functions.set("acos", new Keyword(26010, 1025) );
		functions.set("asin", new Keyword(26020, 1025) );
		functions.set("atan", new Keyword(26030, 1025) );
		functions.set("atan2", new Keyword(26040, 1026) );

		functions.set("bitand", new Keyword(26210, 1026) );
		functions.set("bitor", new Keyword(26220, 1026) );
		functions.set("bitxor", new Keyword(26230, 1026) );

		functions.set("ceil", new Keyword(26330, 1025) );
		functions.set("ceiling", new Keyword(26330, 1025) );
		functions.set("cos", new Keyword(26050, 1025) );
		functions.set("exp", new Keyword(26060, 1025) );
		functions.set("floor", new Keyword(26340, 1025) );
		functions.set("ln", new Keyword(26070, 1025) );
		functions.set("pi", new Keyword(26080, 1024) );
		functions.set("pow", new Keyword(26100, 1026) );
		functions.set("power", new Keyword(26100, 1026) );
		functions.set("sign", new Keyword(26350, 1025) );

		functions.set("sin", new Keyword(26110, 1025) );
		functions.set("sqrt", new Keyword(26120, 1025) );
		functions.set("tan", new Keyword(26130, 1025) );

		functions.set("round", new Keyword(27010, 1025) );
		functions.set("trunc", new Keyword(27020, 1025) );


		//string functions
		functions.set("ascii", new Keyword(28010, 1025) );
		functions.set("char_length", new Keyword(28050, 1025) );
		functions.set("character_length", new Keyword(28050, 1025) );
		functions.set("chr", new Keyword(28020, 1025) );

		functions.set("instr", new Keyword(28030, 1026) );
		functions.set("left", new Keyword(28040, 1026) );
		functions.set("len", new Keyword(28050, 1025) );
		functions.set("length", new Keyword(28050, 1025) );
		functions.set("lower", new Keyword(28060, 1025) );
		functions.set("lpad", new Keyword(28070, 1026) );
		functions.set("ltrim", new Keyword(28080, 1025) );
		functions.set("md5", new Keyword(28085, 1025) );

		functions.set("replace", new Keyword(28090, 1027) );
		functions.set("right", new Keyword(28100, 1026) );
		functions.set("rpad", new Keyword(28110, 1026) );
		functions.set("rtrim", new Keyword(28120, 1025) );

		functions.set("substr", new Keyword(28130, 1026) );
		functions.set("substring", new Keyword(28130, 1026) );
		functions.set("trim", new Keyword(28140, 1025) );
		functions.set("upper", new Keyword(28150, 1025) );


		//misc functions
		functions.set("coalesce", new Keyword(29030, 1025) );
		functions.set("decode", new Keyword(29040, 1025) );
		functions.set("nullif", new Keyword(29050, 1026) );


		//special agg functions
		functions.set("group_num", new Keyword(29110, 1025) );
		functions.set("group_row", new Keyword(29120, 1025) );

		//datetime functions
		functions.set("day", new Keyword(30010, 1025) );
		functions.set("extract", new Keyword(30090, 1026) );
		functions.set("hour", new Keyword(30020, 1025) );
		functions.set("minute", new Keyword(30030, 1025) );
		functions.set("month", new Keyword(30040, 1025) );
		functions.set("now", new Keyword(30100, 1024) );
		functions.set("second", new Keyword(30050, 1025) );
		functions.set("year", new Keyword(30060, 1025) );
		functions.set("timezone_hour", new Keyword(30070, 1025) );
		functions.set("timezone_minute", new Keyword(30080, 1025) );

		//conversion functions
		functions.set("cast", new Keyword(30410, 1024) );
		functions.set("to_char", new Keyword(30420, 1025) );
		functions.set("to_date", new Keyword(30430, 1025) );
		functions.set("to_integer", new Keyword(30440, 1025) );
		functions.set("to_timestamp", new Keyword(30450, 1025) );

		//sequence functions
		functions.set("currval", new Keyword(30610, 1025) );
		functions.set("nextval", new Keyword(30620, 1025) );
		functions.set("setval", new Keyword(30630, 1026) );
		// Marked only after both maps are filled, so a second call returns at once.
		bInit=true;
	}

	/**
	 * For example, after "select" (type 2), typeOf(3) is true and typeOf(4) is false.
	 */
	public boolean typeOf(int t) { return (0!=(type&t)); }

	/**
	 * The name is lowercased to match the table, so "COUNT" finds the same entry as "count".
	 */
	public Keyword function(String name)
	{ return (Keyword)functions.get(name.toLowerCase()); }

	/**
	 * Returns the raw source slice from pos0 through pos, clamped to the text end. Unlike token,
	 * it keeps the original case and the quotes.
	 */
	public String tokenToFullString()
	{ return text.substring(pos0, Math.min(pos+1, text.length())); }

	/**
	 * On a bad number this reports syntax error 12001 (12000 + 1001 - 1000).
	 */
	public int tokenToInt() throws DbsException
	{
		try { return Integer.parseInt(token.toString()); }
		catch (NumberFormatException e) { throwSyntaxError(12000, 1001);}
		// Java cannot see that throwSyntaxError always throws, so a return statement is still
		// required.
		return 0;
	}

	/**
	 * The static tables are built here before any instance can read; text stays unset until
	 * setText is called.
	 */
	public DbsTokenizer()
	{
		init();
		token = new StringBuffer(200);
	}

	public void setText(String t)
	{
		// pos starts at -1 so the first read lands on index 0.
		pos = -1; pos0=0; marked=0; charmark=0;
		id=2040; type=0;
		c = 0;
		text = t;
	}

	public String getText() { return text; }
// /////////////////////////////////////////////////

	int read() { pos++;
		// Each read past the end still moves pos forward and sets c to -1.
		if (pos >= text.length()) { c=-1;return -1;}
		c=text.charAt(pos);
		return c; }
	/**
	 * Only pos moves back; callers rely on c still holding the look-ahead char.
	 */
	void unread() { pos--; }
	void reset() { pos=-1; }
	/**
	 * Bookmark used by getWord to rewind after a failed compound keyword.
	 */
	void markChar() { charmark=pos; }
	void unreadMarked() { pos=charmark; }
	void markToken() { marked=pos; }
	void ungetMarked() { pos=marked; }
	/**
	 * Rewinds to just before the token's first char, so the next getToken reads the same token
	 * again.
	 */
	void ungetToken() { pos=pos0-1; }
	
	public String getRest()
	{
		// Returns the text after the last char read, or "" once pos has reached the last index.
		return (pos+1>=text.length()) ? "" : text.substring(pos+1);
	}

	/* ///////////////////////////////////////////
		figures out next token, results are in properties id & type
		input: requested token types in parameter
		output: id, type, token,
			pos - position of last read char
			pos0 - position of first token char
			key - keyword definition
	*/

	//  possibility to query token datatype from parser
	int getToken() throws DbsException {return getToken(0xffffffbf);}
	/**
	 * Only datatype keywords are recognized; other words come back as 2020.
	 */
	int getTokenDatatype() throws DbsException {return getToken(16);}

	/**
	 * The no-argument overload passes 0xffffffbf, which clears bit 0x40. Under that mask, binary
	 * operators such as "and" or "=" are not recognized, "-" and "+" become sign operators, and a
	 * leading "." may start a number.
	 */
	int getToken(int rqtype) throws DbsException
	{
		token.setLength(0);
		key = null;
		// After this call, c is the token's first non-blank char and pos is its index.
		skipNextWsp();
		pos0=pos;
		id = 2040;
		type = 0;

		// At end of text, id 0 skips the operator step below.
		if (c==-1) id = 0;

		if ((c>=0x41 && c<=0x5a) || (c>=0x61 && c<=0x7a) || c==0x5f )// alpha, _
			return id=getWord(rqtype);
		// Numbers and strings are tried only when constants (0x20) are requested.
		if ( (rqtype&0x20)!=0 )
		{
			if ((c>=0x30 && c<=0x39) ||  //number
				((rqtype&0x40)==0 && c==0x2e))  //or a decimal point
				id=getNumber();
			 else if (c==0x22 || c==0x27)  // " '
				id=getString();
		}
		// Covers single chars that getNumber rejects, such as a lone ".".
		if (id==2040) id=getOperator(rqtype);
		return id;
	}

	/* figures out int&float token, results are
		in properties token, id & type
	*/
	int getNumber()
	{
		// Trace "1.5e-3": digits and the first "." set isFloat; "e" after a digit sets isExp. A
		// following sign is appended through the shared step, giving token "1.5e-3" and id 2011,
		// while "12" gives 2010.
		boolean isDigit = false, isExp = false, isFloat = false;
		while (true)
		{
			if ((c>=0x30 && c<=0x39)) isDigit=true;
			else if (c==0x2e && !isFloat) isFloat=true;
			else if ((c==0x45 || c==0x65) && isDigit && !isExp)
			{ isExp=true; isFloat=true; token.append((char)c); read(); 
				// When no sign follows the exponent, the char just read is examined again as a
				// possible digit.
				if (c!=0x2d && c!=0x2b) continue;
			}
			else break;
			
			token.append((char)c);
			read();
		}
		// No digit was read, so the position and c are restored to the token start and 2040 is
		// returned; getToken then treats the char as an operator.
		if (!isDigit) { pos=pos0; c=text.charAt(pos); token.setLength(0); return 2040; }
		
		// Steps back off the first non-number char so that the next read returns it.
		unread();
		type=32;
		return isFloat? 2011 : 2010;
	}

	/*
	  gets character
	*/
	void skipNextWsp() { read(); skipWsp(); 
	}

	/**
	 * Covers only space, tab, CR and LF.
	 */
	void skipWsp() { while (c==' ' || c=='\t' || c=='\r' || c=='\n') read(); }


	// reads a word; compound keywords are matched word by word
	int getWord(int rqtype) throws DbsException
	{
		// first becomes false once a compound prefix has been read, optKey keeps a keyword that is
		// valid alone, and firstLen is the length of the first prefix word.
		boolean first=true;
		Keyword optKey = null;
		int firstLen=0;

		while (c!=-1) 
		{
			// Only ASCII letters are folded to lowercase, so table keys must be lowercase.
			if (c>=0x41 && c<=0x5a) c+=0x61-0x41;  // we use only lowercases
			while ((c>=0x61 && c<=0x7a) || (c>=0x30 && c<=0x39) ||
				c==0x5f)  //letter, digit or _
			{	token.append((char)c);
				read();
				if (c>=0x41 && c<=0x5a) c+=0x61-0x41;
			}
			// Leaves pos on the word's last char while c still holds the following char.
			unread();

			// get possible keyword
			key = (Keyword)keywords.get(token.toString());
			if (key==null) break;
			// A keyword whose type is not requested is reported as a plain word.
			if ((key.type&rqtype)==0) { key = null; break; }
			// A keyword without prefix bits ends the word and is returned as is.
			if ((key.type&0x3000)==0) break;

			// Trace "drop x": the bookmark points after "drop", "drop x" is not found, and the
			// method rewinds and returns drop's id.
			if ((key.type&0x2000)!=0) { markChar(); optKey=key; }
			else
			{
				// Trace "left x": firstLen becomes 4, "left x" is not found, and the token is cut
				// back to "left" and returned as a word (2020).
				if (firstLen==0) { markChar(); firstLen=token.length(); }
			}
			key = null;
			first=false;
			// The table's compound keys are joined by exactly one space, whatever whitespace the
			// source has.
			token.append(' ');
			skipNextWsp();
		}

		// key is non-null only when the loop broke on a keyword without prefix bits.
		if (key!=null) { type=key.type; return key.id; }
		if (!first)
		{
			// Rewinds to the end of the word that last set the bookmark, so the next token starts
			// after it.
			unreadMarked();
			if (optKey!=null){ key=optKey; type=key.type; return key.id; }
			else { token.setLength(firstLen); }
		}
		return 2020;
	}

	/* get string without the quotes, process as constant
	result is in token, type is set to constant.
	a doubled quote stands for one quote char, quoted parts separated
	only by whitespace are joined.
	!!! both ' and " behave as '             !!!!!!!!!!!!!!!!
	*/
	int getString() throws DbsException
	{
		// c0 is the opening quote, and only that same quote char closes or continues the string.
		int c0=c;
		while (true)
		{
			// Text that ends before the closing quote raises syntax error 12003.
			if (read()==-1) throwSyntaxError(12000, 1003);
			if (c==c0)
			{
				// Reads ahead: a second c0 falls through and appends a single quote, so 'it''s'
				// gives it's.
				read();
				if (c!=c0)
				{
					skipWsp();
					// Another part in the same quote char after blanks continues the same string,
					// so 'ab' 'cd' gives abcd.
					if (c==c0) continue;
					else unread();
					type=32;
					return 2030;
				}
			}
			// Reached for ordinary chars and for the second quote of a doubled pair.
			token.append((char)c);
		}
	}

	int getOperator(int rqtype) throws DbsException
	{
		// The first char is recorded even when nothing matches, so an unknown char is still
		// visible in token with id 2040.
		token.append((char)c);
		// first operators that depend on parse type
		if (c==0x2a && (rqtype&0x140)!=0)  // *
		{ type=320; return 41201;}
		else if (c==0x28 && (rqtype&0x140)!=0)
		{
			// Looks ahead for "(+)", which yields id 40101 and the token "(+)".
			read();
if (c==0x2b) {read();
if (c==0x29) { token.append("+)"); type=320; return 40101;}
else unread(); }
// Together with the unread above, this puts pos back on "(" whether or not a "+" followed.
unread();
			type=256; return 3010;
		}
		else if ( (rqtype&0x100)!=0 )
		{
			// Punctuation bit: "(", ")" and "," map to 3010, 3020 and 3070.
			type=256;
			switch (c)
			{
				case 0x28: return 3010;
				case 0x29: return 3020;
				case 0x2c: return 3070;
				default:;
			}
			// Nothing matched, so type is cleared before the operator checks.
			type=0;
		}
		// One- and two-char operators; each look-ahead that does not match is unread so the char
		// is not consumed.
		if ( (rqtype&0x40)!=0 )              //"= < >"
		{
			type=64;
			switch (c)
			{
				case 0x3d:
					read();
					// Both "=" and "==" give 43601.
					if (c==0x3d) { token.append((char)c); return 43601; }
					else unread();
					return 43601;
				case 0x3c:
					read();
					if (c==0x3d) { token.append((char)c); return 43604; }
					// "<>" and "!=" share id 43606.
					if (c==0x3e) { token.append((char)c); return 43606; }
					else unread();
					return 43602;
				case 0x3e:
					read();
					if (c==0x3d) { token.append((char)c); return 43605; }
					else unread();
					return 43603;

				// A "!" without "=" falls to type 0 and id 2040.
				case 0x21: // !=
					read();
					if (c==0x3d) { token.append((char)c); return 43606; }
					else unread();
					break;
				case 0x2E: //.
					return 3080;
				case 0x25: // %
					return 41203;
				case 0x5e:
					return 41101;
				case 0x2b: // +
					return 41301;
				case 0x2d: // -
					return 41302;
				case 0x2F: // /
					return 41202;
				case 0x7c: // ||
					read();
					if (c==0x7c) { token.append((char)c); return 41401; }
					else unread();
					break;
				default:;
			}
			// A lone "|" ends up here as unrecognized.
			type=0; 
		}
		else
		{
			// Without bit 0x40, "-" and "+" are reported as sign operators of type 128.
			type=128;
			switch (c)
			{
				case 0x2d: return 40201;
				case 0x2b: return 40202;
				default:;
			}
			type=0; 
		}
		// No operator matched; the caller sees 2040 with the char in token.
		return 2040;
	}

	/**
	 * Always throws. The message gives a 1-based position and brackets the current token with
	 * markers.
	 */
	public void throwSyntaxError(int grp, int number) throws DbsException
	{
		// For example, grp 12000 and number 1003 give "12003".
		String s=Integer.toString(grp+number-1000);
		// The token start lies past the text, so the marker is placed at the end.
		if (pos0>=text.length()) throw new DbsException("Syntax error " +s+ " at character "+Integer.toString(pos0+1)+". \n"+
			text.substring(0,pos0)+"->>>[end of text]<<<-");
		// The token runs to the end of the text, so everything from pos0 is bracketed.
		if (pos>=text.length())  throw new DbsException("Syntax error " +s+ " at character "+Integer.toString(pos0+1)+". \n"+
			text.substring(0,pos0)+">>>>"+text.substring(pos0)+"<<<<");
		else       throw new DbsException("Syntax error " +s+" at character "+Integer.toString(pos0+1)+". \n"+
			text.substring(0,pos0)+">>>>"+text.substring(pos0,pos+1)+"<<<<"+text.substring(pos+1));
	}
}
