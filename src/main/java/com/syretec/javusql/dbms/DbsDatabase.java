/*
 * Opens a single database file, keeps its tables in a name-keyed map and writes their combined
 * schema text back to the file whenever tables are created, dropped or replaced. Callers open the
 * database first, through the mode-string or boolean open, and close it last; the other methods
 * rely on the open file and the tables map. Concurrency is coordinated on the database object's
 * monitor: schema and database share or exclusive locks are taken in loops that block in
 * hangSession, and they are released through methods that wake all waiters. A lazily opened
 * temporary database holds metadata pseudo tables, which are rebuilt after schema changes, and a
 * lazily created dbs_sequences table backs named sequence values.
 */
package com.syretec.javusql.dbms;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsVariant;
import com.syretec.javusql.expressions.ExpCommitParam;
import com.syretec.javusql.expressions.ExpComparison;
import com.syretec.javusql.expressions.ExpIndexComparison;
import com.syretec.javusql.expressions.ExpLiteral;
import com.syretec.javusql.file.DbsFile;
import com.syretec.javusql.query.DbsDMLStatement;
import com.syretec.javusql.sql.DbsSql;
import com.syretec.javux.util.SortMap;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * A database stored in a file. A database file
 * contains one or more tables each containing rows.
 */
public class DbsDatabase
{

	DbsFile file;
	/**
	 * Count of sessions added through addSession minus those removed through removeSession;
	 * nothing here checks it against zero.
	 */
	int sessions = 0;

	public String dbPath;
	/**
	 * Maps table name to DbsTable; methods walk it by position through size and value, and the
	 * schema text follows that order.
	 */
	public SortMap tables;
	/**
	 * Created on the first getTempDatabase call and closed with this database; it holds the
	 * dbs_get_ pseudo tables.
	 */
	DbsDatabase tempDatabase;
	private String stringEncoding;

	/**
	 * Lock state guarded by this object's monitor: schema share locks are held per statement,
	 * database share locks per session, and each exclusive lock by at most one session, null when
	 * free.
	 */
	Vector schShareLocks = new Vector(); // DbsDMLStatement
	Vector dbShareLocks = new Vector(); // DbsSession
	DbsSession schExclLock;
	DbsSession dbExclLock;
	public DbsAuth auth;

	/**
	 * helps to issue unique sequence values.
	 * created when first sequence invoked
	 */
	DbsTable seqTable;

	/**
	 * helps to access seqTable fast
	 */
	DbsLocalTI seqTI;

	/**
	 * helps to access seqTable fast
	 */
	DbsVariant seqParam;
	/**
	 * helps to access seqTable fast
	 */
	DbsVariant[] seqUParam;
	/**
	 * helps to access seqTable fast
	 */
	int[] seqUCols;

	public void open( String dbPath, String fmode, int ltimeout )
		throws DbsException
	{
		// Mode letters: 'c' allows creating, 'o' together with 'c' also allows opening an existing
		// file, 'v' deletes an existing file first, and 'd' is passed on as delete-on-exit.
		// Without 'c' the file must already exist; with 'c' alone it must not exist.
		boolean create = fmode.indexOf( 'c' ) != -1;
		boolean open = !create || fmode.indexOf( 'o' ) != -1;
		boolean overwrite = fmode.indexOf( 'v' ) != -1;
		boolean deleteOnExit = fmode.indexOf( 'd' ) != -1;

		File f = new File( dbPath );
		// An existing file is opened rather than created when opening is allowed; after an
		// overwrite delete, the create flag stays as the mode set it.
		if ( f.exists() )
		{
			if ( f.isDirectory() )
				throw new DbsException
					( 4100
					, 1011
					, "Wrong file path: " + dbPath );
			else if ( overwrite )
				f.delete();
			else if ( !open )
				throw new DbsException
					( 4100
					, 1012
					, "File " + dbPath + " already exists." );
			else create = false;
		}
		else if ( !create )
			throw new DbsException
				( 4100
				, 1013
				, "File " + dbPath + " not exists." );

		open( dbPath, create, deleteOnExit, ltimeout );

	}

	public void open( String dbPath, boolean create, boolean deleteOnExit, int ltimeout )
		throws DbsException
	{
		auth = new DbsAuth( this );
		this.dbPath = dbPath;
		try
		{
			file = new DbsFile();
			file.open( dbPath, create, deleteOnExit, ltimeout );
			stringEncoding = file.config.charset;
			// Decoding one byte checks whether the JVM accepts the charset name stored in the
			// file's config; if it does not, the alternate Java names for ISO-8859-1 and UTF-8 are
			// tried once before failing with the first error's text.
			byte[] probe = new byte[ 1 ];
			probe[ 0 ] = 'a';
			try
			{
				new String( probe, stringEncoding );
			}
			catch ( UnsupportedEncodingException e1 )
			{
				if ( stringEncoding.equalsIgnoreCase( "ISO-8859-1" ) )
					stringEncoding = "ISO8859_1";
				else if ( stringEncoding.equalsIgnoreCase( "UTF-8" ) )
					stringEncoding = "UTF8";
				try
				{
					new String( probe, stringEncoding );
				}
				catch ( UnsupportedEncodingException e2 )
				{
					throw new DbsException
						( 4100
						, 1014
						, "Unsupported Encoding " + e1.toString() );
				}
			}
			tables = new SortMap();
			// A new file has no schema to read; an existing one rebuilds the tables map from its
			// stored schema.
			if ( !create )
				loadSchema();
		}
		catch ( DbsException e )
		{
			// On any failure the file is closed and cleared so the object is not left half open;
			// other exceptions are wrapped as a database file error.
			if ( file != null ) file.close();
			file = null;
			throw e;
		}
		catch ( Exception e )
		{
			if ( file != null ) file.close();
			file = null;
			throw new DbsException
				( 4100
				, 1001
				, "Database file error: " + e.getMessage() );
		}
	}

	public void close()
		throws DbsException
	{
		// Requires a successful open, because file is used without a null check. The temporary
		// database, if any, is closed along with it.
		file.close();
		file = null;
		if ( tempDatabase != null )
			tempDatabase.close();
		tempDatabase = null;
	}

	public synchronized void addSession( DbsSession session )
	{
		sessions++;
	}

	public synchronized void removeSession( DbsSession session )
	{
		sessions--;
	}

	public int countSessions()
	{
		return sessions;
	}

	/**
	 * 
	 * @param tableInfo table definition
	 * @param loading true - old database schema line being read;
	 * false - new table to be added to database and output to
	 * the database schema
	 * @return the created table
	 * @throws DbsException
	 */
	public synchronized DbsTable createTable( DbsTableInfo tableInfo, boolean loading )
		throws DbsException
	{
		// Duplicate names are rejected before anything is written. The table enters the map before
		// open or create; on failure it is removed again and dropped, so the map lists only tables
		// that opened.
		if ( tables.get( tableInfo.name ) != null )
			throw new DbsException
				( 4100
				, 1002
				, "Table " + tableInfo.name + " already exists." );
		DbsTable t = new DbsTable( file, this );
		tables.set( tableInfo.name, t );
		try
		{
			if ( loading )
				t.open( tableInfo, this );
			else
			{
				t.create( tableInfo, this );
				// Only new tables rewrite the stored schema; while loading, the schema already
				// contains this table.
				updateSchema();
			}
		}
		catch ( DbsException e )
		{
			tables.remove( tableInfo.name );
			t.drop();
			throw e;
		}
		// Names starting with dbs_ are passed to auth.checkAuth after the change.
		if ( tableInfo.name.startsWith( "dbs_" ) )
			auth.checkAuth( tableInfo.name );
		return t;
	}

	public synchronized void dropTable( String tbName )
		throws DbsException
	{
		DbsTable table = (DbsTable) tables.get( tbName );
		// dbs_get_ names are pseudo tables in a temporary database. A missing one is ignored, and
		// dropping one skips the schema rewrite, because invalidatePseudoTables drops all three
		// and then calls updateSchema once.
		boolean silent = tbName.startsWith( "dbs_get_" );
		if ( table == null && silent )
			return;
		if ( table == null )
			throw new DbsException
				( 4100
				, 1003
				, "Table " + tbName + " not exists." );
		table.drop();
		tables.remove( tbName );
		if ( silent ) return;
		updateSchema();
		if ( tbName.startsWith( "dbs_" ) )
			auth.checkAuth( tbName );
	}

	/**
	 * Replaces a table and its indexes with new ones,
	 * updating the constraints that refer to them.
	 * @param o
	 * @param n
	 * @throws DbsException
	 */
	public void replaceTable( DbsTable o, DbsTable n )
		throws DbsException
	{
		// The new table takes the old one's place in the map, and then every constraint in the
		// database is pointed from the old table and its indexes to the new ones. Indexes are
		// matched by position, so n must have at least as many indexes as o, in the same order.
		tables.remove( o.meta.name );
		tables.set( n.meta.name, n );
		replaceTableOrIndex( o, n, true );
		for ( int i = 0; i < o.indexes.size(); i++ )
		{
			DbsIndex oldIndex = (DbsIndex) o.indexes.elementAt( i );
			DbsIndex newIndex = (DbsIndex) n.indexes.elementAt( i );
			replaceTableOrIndex( oldIndex, newIndex, false );
		}
		updateSchema();
	}

	private void replaceTableOrIndex( Object o, Object n, boolean isTable )
	{
		// Every constraint of every table is asked to swap o for n; the flag tells it whether o is
		// a table or an index.
		for ( int i = 0; i < tables.size(); i++ )
		{
			DbsTable t = (DbsTable) tables.value( i );
			for ( int j = 0; j < t.constraints.size(); j++ )
			{
				DbsConstraint c = (DbsConstraint) t.constraints.elementAt( j );
				c.replaceTableOrIndex( o, n, isTable );
			}
		}
	}

	void updateSchema()
		throws DbsException
	{
		// The schema text is a leading space and line break, then each table's getHrSchema output
		// in map order, then two line breaks; loadSchema later splits it at semicolons.
		StringBuffer out = new StringBuffer();
		out.append( " \r\n" );
		for ( int i = 0; i < tables.size(); i++ )
		{
			DbsTable table = (DbsTable) tables.value( i );
			table.getHrSchema( out );
		}
		out.append( "\r\n\r\n" );
		file.updateSchema( out.toString() );
		// Pseudo tables copy schema data, so they are dropped here and rebuilt on the next
		// request.
		invalidatePseudoTables();
	}

	private void loadSchema()
		throws DbsException
	{
		String schema = file.loadSchema();
		DbsSql sql = new DbsSql();
		int i, j;
		try
		{
			// Each semicolon ends one table definition: for the text 'A;B;' the loop parses A and
			// then B, and any text after the last semicolon is ignored. Any parse or create error
			// is reported as a damaged schema block.
			for ( j = 0; ( i = schema.indexOf( (int) ';', j ) ) != -1; j = i + 1 )
			{
				String line = schema.substring( j, i );
				sql.t.setText( line );
				DbsTableInfo ti = sql.loadDDLTable();
				createTable( ti, true );
			}
		}
		catch ( DbsException e )
		{
			throw new DbsException
				( 4100
				, 1004
				, "Wrong file format. Damaged schema block: " + e.getMessage() );
		}
		// References are resolved only after every table is in the map, so a constraint may name a
		// table that appears later in the schema.
		for ( i = 0; i < tables.size(); i++ )
		{
			DbsTable t = (DbsTable) tables.value( i );
			for ( int k = 0; k < t.constraints.size(); k++ )
			{
				DbsConstraint c = (DbsConstraint) t.constraints.elementAt( k );
				c.setReference( this, t );
			}
		}
	}

	public synchronized String getUniqueConstraintName( final String name )
	{
		String s = name;
		// Tries name, then name_2, name_3 and so on until no constraint matches
		// case-insensitively; for example, with pk and pk_2 taken, it returns pk_3.
		for ( int i = 2; findConstraint( s ) != null; s = name + "_" + String.valueOf( i++ ) )
			;
		return s;
	}

	public synchronized DbsConstraint findConstraint( String name )
	{
		for ( int i = 0; i < tables.size(); i++ )
		{
			DbsTable t = (DbsTable) tables.value( i );
			for ( int j = 0; j < t.constraints.size(); j++ )
			{
				DbsConstraint c = (DbsConstraint) t.constraints.elementAt( j );
				if ( c.name.equalsIgnoreCase( name ) )
					return c;
			}
		}
		return null;
	}

	public synchronized void commit( DbsSession session )
		throws DbsException
	{
		file.flush();
	}

	public synchronized void rollback( DbsSession session )
		throws DbsException
	{
	}

	public synchronized DbsDatabase getTempDatabase( DbsSession session )
		throws DbsException
	{
		if ( tempDatabase != null ) return tempDatabase;
		// Strips the last extension and probes file names: for db/main.dbs it tries
		// db/main.temp.dbs, then db/main.temp.2.dbs, then db/main.temp.3.dbs, and takes the first
		// that does not exist.
		String s = dbPath, s1;
		int i = dbPath.lastIndexOf( (int) '.' ), j = 2;
		if ( i != -1 ) s = s.substring( 0, i );
		s1 = s + ".temp.dbs";
		do
		{
			File f = new File( s1 );
			if ( !f.exists() ) break;
			s1 = s + ".temp." + String.valueOf( j ++ ) + ".dbs";
		}
		while ( true );
		tempDatabase = new DbsDatabase();
		// The new file is always created, with delete-on-exit taken from session.cleanTemp and a
		// lock timeout of 0.
		tempDatabase.open( s1, true, session.cleanTemp, 0 );
		return tempDatabase;
	}

	public synchronized void setSchShareLock( DbsDMLStatement st )
		throws DbsException
	{
		// A session holding the schema exclusive lock may still take share locks for its own
		// statements; other sessions wait until it clears.
		while ( schExclLock != null && schExclLock != st.session )
			hangSession( st.session, schExclLock.sessionId );
		schShareLocks.addElement( st );
	}

	public synchronized void clrSchShareLock( DbsDMLStatement st )
		throws DbsException
	{
		schShareLocks.removeElement( st );
		unhangSessions();
	}

	public synchronized void setDbShareLock( DbsSession session )
		throws DbsException
	{
		// Waits while another session holds the schema exclusive lock or any session holds the
		// database exclusive lock; share locks from several sessions coexist.
		while ( true )
		{
			if ( schExclLock != null && schExclLock != session )
			{
				hangSession( session, schExclLock.sessionId );
				continue;
			}
			else if ( dbExclLock != null )
				hangSession( session, dbExclLock.sessionId );
			else break;
		}
		dbShareLocks.addElement( session );
	}

	public synchronized void clrDbShareLock( DbsSession session )
		throws DbsException
	{
		dbShareLocks.removeElement( session );
		unhangSessions();
	}

	public synchronized void setDbExclLock( DbsSession session )
		throws DbsException
	{
		// Also waits for every database share lock to clear, hanging on the first holder, which
		// can be the calling session itself.
		while ( true )
		{
			if ( schExclLock != null && schExclLock != session )
			{
				hangSession( session, schExclLock.sessionId );
				continue;
			}
			else if ( dbExclLock != null )
				hangSession( session, dbExclLock.sessionId );
			else if ( dbShareLocks.size() > 0 )
				hangSession
					( session
					, ( (DbsSession) dbShareLocks.firstElement() ).sessionId );
			else break;
		}
		dbExclLock = session;
	}

	public synchronized void clrDbExclLock( DbsSession session )
		throws DbsException
	{
		// Only the holder can clear an exclusive lock; calls from other sessions are ignored.
		if ( dbExclLock != session ) return;
		dbExclLock = null;
		unhangSessions();
	}

	public synchronized void setSchExclLock( DbsSession session )
		throws DbsException
	{
		// The strictest lock: it waits until no exclusive lock of either kind is held and no share
		// lock of either kind remains, whichever session owns them.
		while ( true )
		{
			if ( schExclLock != null )
				hangSession( session, schExclLock.sessionId );
			else if ( dbExclLock != null )
				hangSession( session, dbExclLock.sessionId );
			else if ( dbShareLocks.size() > 0 )
				hangSession
					( session
					, ( (DbsSession) dbShareLocks.firstElement() ).sessionId );
			else if ( schShareLocks.size() > 0 )
				hangSession
					( session
					, ( (DbsDMLStatement) schShareLocks.firstElement() ).session.sessionId );
			else break;
		}
		schExclLock = session;
	}

	public synchronized void clrSchExclLock( DbsSession session )
		throws DbsException
	{
		if ( schExclLock != session ) return;
		schExclLock = null;
		unhangSessions();
	}

	// waits until another session releases a lock
	public synchronized void hangSession( DbsSession session, int hangOnSessionId )
		throws DbsException
	{
		// Deadlock detection runs before blocking. wait releases this monitor, which all lock
		// methods share, so other sessions can clear their locks; notifyAll in unhangSessions
		// wakes every waiter, and each one rechecks its loop condition.
		Dbs.dbms.detectDeadlock( session, hangOnSessionId );
		try
		{
			wait();
		}
		catch ( InterruptedException e )
		{
			// hungOnSessionId is reset whether the wait ends normally or through an interruption.
			session.hungOnSessionId = 0;
			throw new DbsException
				( 4100
				, 1009
				, "Transaction interrupted." );
		}
		session.hungOnSessionId = 0;
	}

	public synchronized void unhangSessions()
	{
		notifyAll();
	}

	static DbsTableInfo seqti;

	/**
	 * Built once and shared by all databases: three columns named name, currval and step, with a
	 * primary key on name so each sequence name has one row.
	 */
	private static synchronized DbsTableInfo getSeqTableInfo()
	{
		if ( seqti == null )
		{
			seqti = new DbsTableInfo();
			seqti.name = "dbs_sequences";
			seqti.columns.addElement
				( new DbsColumn.Meta
					( "name"
					, 512
					, 2048 ) );
			seqti.columns.addElement
				( new DbsColumn.Meta
					( "currval"
					, 1
					, 8 ) );
			seqti.columns.addElement
				( new DbsColumn.Meta
					( "step"
					, 1
					, 8 ) );
			DbsConstraint.Info ci = new DbsConstraint.Info();
			ci.type = DbsConstraint.TYPE_PRIMARY;
			ci.colNames.addElement( "name" );
			ci.colAscending.addElement( Boolean.TRUE );
			seqti.constraints.addElement( ci );
		}
		return seqti;
	}

	public synchronized long sequence
		( int id // 30610 - current value, 30620 - next value, 30630 - set value and step
		, String name // sequence name
		,  long currval // initial value
		,  long step ) // increment step
		throws DbsException
	{
		// On first use, finds or creates dbs_sequences and builds a reusable lookup over its
		// primary index that matches column 0 against seqParam; seqUCols and seqUParam address
		// currval and step for updates. Because this state is reused across calls, the method is
		// synchronized.
		if ( seqTable == null )
		{
			seqTable = (DbsTable) tables.get( "dbs_sequences" );
			if ( seqTable == null )
				seqTable = createTable( getSeqTableInfo(), false );
			seqTI = new DbsLocalTI( seqTable );
			seqTI.getRow();
			seqTI.rp = new DbsRowPointer( seqTable.primaryIndex );
			seqParam = new DbsVariant( seqTI.row.colValues[ 0 ].type );
			seqTI.exps = new ExpIndexComparison.Set();
			seqTI.exps.equalExps = new ExpIndexComparison[ 1 ];
			seqTI.exps.equalExps[ 0 ] =
				new ExpComparison
					( 43601
					, new ExpCommitParam( seqTI.row, 0 )
					, new ExpLiteral( seqParam ) );
			seqUParam = new DbsVariant[ 2 ];
			seqUParam[ 0 ] = new DbsVariant( seqTI.row.colValues[ 1 ].type );
			seqUParam[ 1 ] = new DbsVariant( seqTI.row.colValues[ 2 ].type );
			seqUCols = new int[ 2 ];
			seqUCols[ 0 ] = 1;
			seqUCols[ 1 ] = 2;
		}
		DbsRow r = seqTI.getRow();
		seqParam.setString( name );
		seqTI.reset();
		// For an existing row: 30610 returns the stored currval; 30620 adds the stored step, so
		// currval 5 with step 2 becomes 7, which is stored and returned; 30630 stores the given
		// currval and step.
		if ( seqTI.next() )
		{
			if ( id == 30610 ) currval = r.colValues[ 1 ].getInteger();
			else if ( id == 30620 )
			{
				step = r.colValues[ 2 ].getInteger();
				currval = r.colValues[ 1 ].getInteger() + step;
			}
			if ( id == 30620 || id == 30630 )
			{
				seqUParam[ 0 ].setInteger( currval );
				seqUParam[ 1 ].setInteger( step );
				seqTI.updateCurrent( seqUCols, seqUParam );
			}
		}
		else
		{
			// An unknown name gets a new row with the given currval and step, and that currval is
			// returned whatever the id.
			r.colValues[ 0 ].setString( name );
			r.colValues[ 1 ].setInteger( currval );
			r.colValues[ 2 ].setInteger( step );
			seqTI.insert( null );
		}
		return currval;
	}

	public long sequenceNext( String name )
		throws DbsException
	{
		// A new sequence starts at 1 with step 1 and returns 1; later calls return 2, 3 and so on.
		return sequence( 30620, name, 1, 1 );
	}

	//////************************* META Database Information

	// Cached meta tables are dropped on each schema change and rebuilt on demand
	public synchronized void invalidatePseudoTables()
		throws DbsException
	{
		// Nothing is cached before the temporary database exists.
		if ( tempDatabase == null ) return;
		tempDatabase.dropTable( "dbs_get_tables" );
		tempDatabase.dropTable( "dbs_get_columns" );
		tempDatabase.dropTable( "dbs_get_best_row_identifier" );
		tempDatabase.updateSchema();
	}

	public synchronized DbsTable getPseudoTable( String tbName, DbsSession session )
		throws DbsException
	{
		// Returns null for other names, including dbs_get_ names not handled below. A cached table
		// is returned as it is; otherwise the table is created in the temporary database and
		// filled from this database's current tables.
		if ( !tbName.startsWith( "dbs_get_" ) )
			return null;
		getTempDatabase( session );
		DbsTable t;
		DbsTable tp = (DbsTable) tempDatabase.tables.get( tbName );
		if ( tp != null ) return tp;
		if ( tbName.equalsIgnoreCase( "dbs_get_tables" ) )
		{
			String s = "TABLE dbs_get_tables("
				+ "TABLE_NAME varchar(1024),"
				+ "TABLE_TYPE varchar(1024),"
				+ "REMARKS varchar(1024),"
				+ "PRIMARY KEY(TABLE_TYPE, TABLE_NAME))";
			tp = tempDatabase.createTable( DbsSql.parseTable( s ), false );
			// One row object is reused for all inserts, with the assigned columns overwritten each
			// time; REMARKS is never assigned.
			DbsRow r = new DbsRow( tp.meta.columns );
			for ( int i = 0; i < tables.size(); i++ )
			{
				t = (DbsTable) tables.value( i );
				r.colValues[ 0 ].setString( t.meta.name );
				r.colValues[ 1 ].setString( "TABLE" );
				tp.insert0( r, false );
			}
		}
		else if ( tbName.equalsIgnoreCase( "dbs_get_columns" ) )
		{
			String s = "TABLE dbs_get_columns("
				+ "TABLE_NAME varchar(1024),"
				+ "COLUMN_NAME varchar(1024),"
				+ "DATA_TYPE integer,"
				+ "TYPE_NAME varchar(128),"
				+ "COLUMN_SIZE integer,"
				+ "DECIMAL_DIGITS integer,"
				+ "NUM_PREC_RADIX integer,"
				+ "NULLABLE integer,"
				+ "REMARKS varchar(1024),"
				+ "CHAR_OCTET_LENGTH integer,"
				+ "ORDINAL_POSITION integer,"
				+ "IS_NULLABLE char(3),"
				+ "PRIMARY KEY(TABLE_NAME, ORDINAL_POSITION))";
			tp = tempDatabase.createTable( DbsSql.parseTable( s ), false );
			DbsRow r = new DbsRow( tp.meta.columns );
			for ( int i = 0; i < tables.size(); i++ )
			{
				t = (DbsTable) tables.value( i );
				r.colValues[ 0 ].setString( t.meta.name );
				for ( int j = 0; j < t.meta.columns.length; j++ )
				{
					DbsColumn.Meta cm = t.meta.columns[ j ];
					// A column is nullable when it lacks the C_NOT_NULL constraint bit; NULLABLE
					// becomes 1 or 0 and IS_NULLABLE becomes YES or NO.
					boolean nullable = ( ( t.meta.columns[ j ].constraints & DbsColumn.C_NOT_NULL ) == 0 );
					r.colValues[ 1 ].setString( cm.name );
					r.colValues[ 2 ].setInteger( cm.type.getJavaType() );
					r.colValues[ 3 ].setString( cm.type.typeName() );
					r.colValues[ 4 ].setInteger( cm.type.length );
					r.colValues[ 5 ].setInteger( cm.type.scale );
					// NUM_PREC_RADIX is fixed at 10, CHAR_OCTET_LENGTH repeats the type length,
					// and ORDINAL_POSITION counts from 1.
					r.colValues[ 6 ].setInteger( 10 );
					r.colValues[ 7 ].setInteger( nullable ? 1 : 0 );
					r.colValues[ 9 ].setInteger( cm.type.length );
					r.colValues[ 10 ].setInteger( j + 1 );
					r.colValues[ 11 ].setString( nullable ? "YES" : "NO" );
					tp.insert0( r, false );
				}
			}
		}
		else if ( tbName.equalsIgnoreCase( "dbs_get_best_row_identifier" ) )
		{
			String s = "TABLE dbs_get_best_row_identifier("
				+ "TABLE_NAME varchar(1024),"
				+ "SCOPE smallint,"
				+ "COLUMN_NAME varchar(1024),"
				+ "DATA_TYPE integer,"
				+ "TYPE_NAME varchar(128),"
				+ "COLUMN_SIZE integer,"
				+ "DECIMAL_DIGITS integer,"
				+ "PSEUDO_COLUMN smallint,"
				+ "PRIMARY KEY(TABLE_NAME, SCOPE, COLUMN_NAME))";
			tp = tempDatabase.createTable( DbsSql.parseTable( s ), false );
			DbsRow r = new DbsRow( tp.meta.columns );
			for ( int i = 0; i < tables.size(); i++ )
			{
				t = (DbsTable) tables.value( i );
				// Lists the columns at the positions getIndentifierColIndex returns, with SCOPE
				// and PSEUDO_COLUMN fixed at 1.
				int[] ici = t.getIndentifierColIndex();
				r.colValues[ 0 ].setString( t.meta.name );
				for ( int j = 0; j < ici.length; j++ )
				{
					DbsColumn.Meta cm = t.meta.columns[ ici[ j ] ];
					r.colValues[ 1 ].setInteger( 1 );
					r.colValues[ 2 ].setString( cm.name );
					r.colValues[ 3 ].setInteger( cm.type.getJavaType() );
					r.colValues[ 4 ].setString( cm.type.typeName() );
					r.colValues[ 5 ].setInteger( cm.type.length );
					r.colValues[ 6 ].setInteger( cm.type.scale );
					r.colValues[ 7 ].setInteger( 1 );
					tp.insert0( r, false );
				}
			}
		}
		return tp;
	}

	public String getStringEncoding()
	{
		return stringEncoding;
	}

}
