/*
 * Keeps one table index as a red-black binary tree whose nodes are items in a heap of file blocks.
 * Each node holds link and colour data, read and written through DbsRowPointer, followed by a null
 * mask and column values. A primary index stores every table column; other indexes store only
 * their key columns. The constructor resolves column names, then create or open binds the heap,
 * and calcOffsets fixes the node byte layout shared by the load and save methods. insert and
 * deleteNode change the tree and rebalance it through fixUpInsert, fixUpDelete and the two
 * rotations. The find methods and reFind walk the tree with DbsRowPointer cursors.
 */
package com.syretec.javusql.dbms;

import com.syretec.javusql.DbsException;
import com.syretec.javusql.DbsType;
import com.syretec.javusql.DbsVariant;
import com.syretec.javusql.expressions.ExpIndexComparison;
import com.syretec.javusql.file.DbsBlock;
import com.syretec.javusql.file.DbsFile;
import com.syretec.javusql.file.DbsHeap;

import java.util.Vector;

public class DbsIndex
{
	/**
	 * Size of the heap's extra header: two longs. Offset 0 holds the root pointer, and offset 8
	 * holds storedColCount in its upper 32 bits.
	 */
	static final int	INDEX_HEAP_HEADER_DATA= 2*8;

	/**
	 * Marks an absent node: an empty tree, a missing child, or the parent of the root.
	 */
	static final long	PNULL= -1;
	static final byte	BLACK= 0, RED= 1;

	/**
	 * Placement hints that insert passes to heap.allocItem as insertPtr; update may pass an
	 * existing node pointer there instead.
	 */
	public static final int	INSERT_NORMAL= -1, INSERT_BEYOND= -2, INSERT_REUSE= -3;

	/**
	 * Maps each key position to a table column number, and so fixes the column order that compare
	 * uses.
	 */
	int[]				indexColumnTableColNo;
	public boolean[]	indexColumnIsAscending;
	/**
	 * Columns physically stored in each node: every table column for a primary index, otherwise
	 * only the key columns in key order.
	 */
	public int			storedColCount;
	public boolean		isPrimary, isUnique;
	DbsTable			table;
	DbsHeap				heap;
	DbsBlock			block;
	/**
	 * Cached root pointer; change it only through setRootPtr so the heap header stays in step.
	 */
	long				rootPtr;
	/**
	 * Byte offsets inside a node, all relative to the node's start and all filled by calcOffsets;
	 * colOffsets is indexed by stored column number.
	 */
	int					nullMaskOffset= 0;
	int					nullMaskLength= 0;
	int[]				colOffsets;
	int					varEndPtrOffset= 0;
	int					varDataOffset= 0;
	public Vector		locks;

	DbsTable table()
	{
		return table;
	}

	/**
	 * A non-primary constraint always gives isUnique false here. The heap is unbound until create
	 * or open runs, so no row access may happen before one of them.
	 */
	public DbsIndex(DbsTable table, DbsConstraint.Info info) throws DbsException
	{
		this.table= table;
		isPrimary= (info.type == DbsConstraint.TYPE_PRIMARY || info.type == DbsConstraint.TYPE_PRIMARY_NOT_UNIQUE);
		isUnique= (info.type == DbsConstraint.TYPE_PRIMARY);
		locks= new Vector();
		if (isPrimary)
		{
			storedColCount= table.meta.columns.length;
		}
		else
		{
			storedColCount= info.colNames.size();
		}
		indexColumnTableColNo= new int[info.colNames.size()];
		indexColumnIsAscending= new boolean[info.colNames.size()];
		for (int i= 0; i < info.colNames.size(); i++)
		{
			String colName= (String) info.colNames.elementAt(i);
			boolean ascending= (Boolean) info.colAscending.elementAt(i);
			int colNo= table.meta.findColumn(colName);
			// Any unknown column name aborts construction, leaving no half-built index in use.
			if (colNo == -1)
			{
				throw new DbsException(4600, 1006, "Column not exists: " + colName);
			}
			else
			{
				indexColumnTableColNo[i]= colNo;
			}
			indexColumnIsAscending[i]= ascending;
		}
		rootPtr= PNULL;
	}

	/**
	 * Copies the definition for another table; both arrays are shared by reference with the old
	 * index. The root is reset, and create or open must still follow.
	 */
	public DbsIndex(DbsIndex old, DbsTable newTable)
	{
		table= newTable;
		isPrimary= old.isPrimary;
		isUnique= old.isUnique;
		locks= new Vector();
		storedColCount= old.storedColCount;
		indexColumnTableColNo= old.indexColumnTableColNo;
		indexColumnIsAscending= old.indexColumnIsAscending;
		rootPtr= PNULL;
	};

	public DbsConstraint.Info getInfoCopy()
	{
		DbsConstraint.Info ret= new DbsConstraint.Info();
		// Non-primary indexes report type 0.
		ret.type= isPrimary ? (isUnique ? DbsConstraint.TYPE_PRIMARY : DbsConstraint.TYPE_PRIMARY_NOT_UNIQUE) : 0;
		for (int i= 0; i < indexColumnTableColNo.length; i++)
		{
			ret.colNames.addElement(table.meta.columns[indexColumnTableColNo[i]].name);
			ret.colAscending.addElement(new Boolean(indexColumnIsAscending[i]));
		}
		return ret;
	}

	/**
	 * calcOffsets must run after block is set, because it reads the block's file config.
	 */
	public void create(DbsFile file) throws DbsException
	{
		heap= new DbsHeap();
		heap.create(file, INDEX_HEAP_HEADER_DATA, isPrimary);
		block= heap.block;
		calcOffsets();
		setRootPtr(PNULL);
		// The count goes into the upper 32 bits so that open can check it against the count
		// derived from table metadata.
		heap.setExtraLong(8, (long) storedColCount << 32);
	}

	/**
	 * Fails when the stored column count written by create differs from the count this object
	 * computed from the table.
	 */
	public void open(DbsFile file, int blockNo) throws DbsException
	{
		heap= new DbsHeap();
		heap.open(file, blockNo);
		block= heap.block;
		calcOffsets();
		rootPtr= heap.getExtraLong(0);
		long storedCount= heap.getExtraLong(8) >> 32;
		if (storedCount != storedColCount)
		{
			throw new DbsException(4600, 1007,
					"File uses partial index feature. Upgrade SimpleSQL.");
		}
	}

	/**
	 * Node layout: a header, then a null mask of ceil(storedColCount/8) bytes, then all
	 * fixed-length columns, one column-pointer slot per varying column, an end pointer, and the
	 * variable bytes. For example, rowPtrSize 4 and colPtrSize 2 give a mask offset of 2+12+1 =
	 * 15, or 19 for a non-primary index; 10 stored columns then need a 2-byte mask.
	 */
	void calcOffsets()
	{
		int rowPtrSize= block.fileConfig.rowPtrSize;
		int colPtrSize= block.fileConfig.colPtrSize;
		nullMaskOffset= colPtrSize + 3 * rowPtrSize + 1;
		if (!isPrimary)
		{
			nullMaskOffset+= rowPtrSize;
		}
		nullMaskLength= storedColCount / 8 + ((storedColCount % 8 == 0) ? 0 : 1);
		int offset= nullMaskOffset + nullMaskLength;
		colOffsets= new int[storedColCount];

		int varCols= 0;
		int i;
		DbsType colType;

		// The first pass places only fixed-length columns, so their offsets never depend on how
		// long the variable data is.
		for (i= 0; i < storedColCount; i++)
		{
			if (isPrimary)
			{
				colType= table.meta.columns[i].type;
			}
			else
			{
				colType= table.meta.columns[indexColumnTableColNo[i]].type;
			}
			if (colType.isVarying())
			{
				varCols++;
			}
			else
			{
				colOffsets[i]= offset;
				offset+= colType.getConstLength(colPtrSize);
			}
		}

		// The second pass gives each varying column a pointer slot right after the fixed columns,
		// in stored order.
		for (i= 0; i < storedColCount; i++)
		{
			if (isPrimary)
			{
				colType= table.meta.columns[i].type;
			}
			else
			{
				colType= table.meta.columns[indexColumnTableColNo[i]].type;
			}
			if (colType.isVarying())
			{
				colOffsets[i]= offset;
				offset+= colPtrSize;
			}
		}
		// The end slot follows the last varying slot, so loadColumn can always read a value's end
		// as the next slot's pointer.
		varEndPtrOffset= offset;
		varDataOffset= varEndPtrOffset + colPtrSize;
	}

	public void drop() throws DbsException
	{
		// Frees the heap's block; the index's nodes are gone afterwards.
		heap.block.freeBlock();
	}

	public void deleteAll() throws DbsException
	{
		heap.clear();
		setRootPtr(PNULL);
	}

	public long getItemCount() throws DbsException
	{
		// One heap item per tree node, so this is the number of indexed rows.
		return heap.usedItems;
	}

	private void setRootPtr(long ptr) throws DbsException
	{
		rootPtr= ptr;
		heap.setExtraLong(0, ptr);
	}

	public int getBlockNo()
	{
		return heap.getBlockNo();
	}

	/**
	 * Fills only the key columns of r, at their table column numbers. Primary nodes store columns
	 * in table order, so the table column number is also the stored index. Other nodes store keys
	 * in key order, so the key position i is used instead. With no key columns, r is left
	 * untouched.
	 */
	public void loadIndexRow(DbsRowPointer p, DbsRow r) throws DbsException
	{
		if (indexColumnTableColNo.length == 0)
		{
			return;
		}
		boolean[] nulls= loadNulls(p.rowPtr);
		for (int i= 0; i < indexColumnTableColNo.length; i++)
		{
			int tcn= indexColumnTableColNo[i];
			if (isPrimary)
			{
				if (nulls[tcn])
				{
					r.colValues[tcn].setNull();
				}
				else
				{
					loadColumn(p.rowPtr, tcn, r, tcn, table.database().getStringEncoding());
				}
			}
			else
			{
				if (nulls[i])
				{
					r.colValues[tcn].setNull();
				}
				else
				{
					loadColumn(p.rowPtr, i, r, tcn, table.database().getStringEncoding());
				}
			}
		}
	}

	/**
	 * Reads every stored column into r positions 0 to storedColCount-1, which match table column
	 * numbers only for a primary index.
	 */
	public void loadRow(long ptr, DbsRow r) throws DbsException
	{
		boolean[] nulls= loadNulls(ptr);
		for (int i= 0; i < storedColCount; i++)
		{
			if (nulls[i])
			{
				r.colValues[i].setNull();
			}
			else
			{
				loadColumn(ptr, i, r, i, table.database().getStringEncoding());
			}
		}
	}

	/**
	 * Bits run from the most significant bit down, one per stored column, and a clear bit means
	 * null. With 10 columns and bytes 0xC0 and 0x40, columns 0, 1 and 9 have values and the rest
	 * are null.
	 */
	public boolean[] loadNulls(long ptr) throws DbsException
	{
		boolean[] nulls= new boolean[storedColCount];
		byte[] nn= new byte[nullMaskLength];
		block.getBytes(ptr + nullMaskOffset, nn);
		int mask= 0x80, nullByte= 0, byteIndex= 0;
		for (int i= 0; i < storedColCount; i++)
		{
			if (mask == 0x80)
			{
				nullByte= nn[byteIndex++];
			}
			nulls[i]= (nullByte & mask) == 0;
			mask>>= 1;
			if (mask == 0)
			{
				mask= 0x80;
			}
		}
		return nulls;
	}

	/**
	 * storedColNo picks the byte offset in the node, while tableColNo picks the type and the slot
	 * in r that receives the value.
	 */
	public void loadColumn(long ptr, int storedColNo, DbsRow r, int tableColNo, final String stringEncoding) throws DbsException
	{
		DbsType colType= table.meta.columns[tableColNo].type;
		byte[] buf;
		// colType.type holds the numeric type code
		if (colType.type == DbsType.INTEGER)
		{
			r.colValues[tableColNo].setInteger(block.getLong(ptr + colOffsets[storedColNo], colType.length));
		}
		if (colType.type == DbsType.NUMERIC)
		{
			// A NUMERIC value occupies its declared length plus 2 bytes.
			buf= new byte[colType.length + 2];
			block.getBytes(ptr + colOffsets[storedColNo], buf);
			r.colValues[tableColNo].setNumericBits(buf);
		}
		if (colType.type == DbsType.FLOAT)
		{
			int floatBits= (int) block.getLong(ptr + colOffsets[storedColNo], 4);
			r.colValues[tableColNo].setFloatBits(floatBits);
		}
		if (colType.type == DbsType.DOUBLE)
		{
			long doubleBits= block.getLong(ptr + colOffsets[storedColNo], 8);
			r.colValues[tableColNo].setDoubleBits(doubleBits);
		}
		else if (colType.type == DbsType.CHAR)
		{
			buf= new byte[colType.length];
			block.getBytes(ptr + colOffsets[storedColNo], buf);
			r.colValues[tableColNo].setCharBits(buf);
		}
		else if (colType.type == DbsType.VARCHAR)
		{
			// A varying value spans from its own slot's pointer to the next slot's pointer, both
			// relative to the node start. A negative span means the node bytes are inconsistent.
			int valueStart= block.getColPtr(ptr + colOffsets[storedColNo]);
			int valueEnd= block.getColPtr(ptr + colOffsets[storedColNo] + block.fileConfig.colPtrSize);
			if (valueEnd - valueStart < 0)
			{
				throw new DbsException(4800, 1004, "Damaged row.");
			}
			buf= new byte[valueEnd - valueStart];
			block.getBytes(ptr + valueStart, buf);
			r.colValues[tableColNo].setVarcharBits(buf, stringEncoding);
		}
		else if (colType.type == DbsType.BINARY)
		{
			int valueStart= block.getColPtr(ptr + colOffsets[storedColNo]);
			int valueEnd= block.getColPtr(ptr + colOffsets[storedColNo] + block.fileConfig.colPtrSize);
			if (valueEnd - valueStart < 0)
			{
				throw new DbsException(4800, 1004, "Damaged row.");
			}
			buf= new byte[valueEnd - valueStart];
			block.getBytes(ptr + valueStart, buf);
			r.colValues[tableColNo].setBinary(buf);
		}
		else if (colType.type == DbsType.BOOLEAN)
		{
			r.colValues[tableColNo].setBooleanBits(block.getByte(ptr + colOffsets[storedColNo]));
		}
		else if (colType.type == DbsType.DATETIME)
		{
			r.colValues[tableColNo].setDateTimeBits(block.getLong(ptr + colOffsets[storedColNo], 7));
		}
		else if (colType.type == DbsType.DATE)
		{
			r.colValues[tableColNo].setDateBits((int) block.getLong(ptr + colOffsets[storedColNo], 3));
		}
		else if (colType.type == DbsType.TIME)
		{
			r.colValues[tableColNo].setTimeBits((int) block.getLong(ptr + colOffsets[storedColNo], 4));
		}
		else if (colType.type == DbsType.INTERVAL_DAY)
		{
			r.colValues[tableColNo].setIntervalDayBits((int) block.getLong(ptr + colOffsets[storedColNo], 3));
		}
		else if (colType.type == DbsType.INTERVAL_SECOND)
		{
			r.colValues[tableColNo].setIntervalSecondBits(block.getLong(ptr + colOffsets[storedColNo], 6));
		}
	}

	/**
	 * Writes the null mask, then the values. Varying values are packed from varDataOffset in
	 * stored order. A null varying value gets a start equal to the next one, so its length reads
	 * back as 0. For example, VARCHAR "ab" then a null VARCHAR gives slots D and D+2 and an end of
	 * D+2. Fixed columns that are null leave their bytes unwritten.
	 */
	private void saveRow(DbsRowPointer p, DbsRow r, final String stringEncoding) throws DbsException
	{
		saveNulls(p.rowPtr, r);
		int varOffset= varDataOffset;
		boolean isVarying= false;
		for (int i= 0; i < storedColCount; i++)
		{
			int k;
			// k is the source table column: the same index for primary nodes, and the key's table
			// column otherwise.
			if (isPrimary)
			{
				k= i;
			}
			else
			{
				k= indexColumnTableColNo[i];
			}
			DbsVariant value= r.colValues[k];
			int type= value.type.type;
			if (type == DbsType.VARCHAR || type == DbsType.BINARY)
			{
				isVarying= true;
				if (value.isNull())
				{
					block.setColPtr(p.rowPtr + colOffsets[i], varOffset);
				}
				else
				{

					byte[] buf;
					if (type == DbsType.VARCHAR)
					{
						buf= value.getVarcharBits(stringEncoding);
					}
					else
					{
						buf= value.getBinary();
					}
					block.setColPtr(p.rowPtr + colOffsets[i], varOffset);
					block.setBytes(p.rowPtr + varOffset, buf);
					varOffset+= buf.length;
				}
			}
			else
			{
				if (!value.isNull())
				{
					if (type == DbsType.INTEGER)
					{
						block.setLong(p.rowPtr + colOffsets[i], value.getInteger(), value.type.length);
					}
					else if (type == DbsType.NUMERIC)
					{
						byte[] buf= value.getNumericBits();
						block.setBytes(p.rowPtr + colOffsets[i], buf);
					}
					else if (type == DbsType.FLOAT)
					{
						block.setLong(p.rowPtr + colOffsets[i], value.getFloatBits(), 4);
					}
					else if (type == DbsType.DOUBLE)
					{
						block.setLong(p.rowPtr + colOffsets[i], value.getDoubleBits(), 8);
					}
					else if (type == DbsType.CHAR)
					{
						block.setBytes(p.rowPtr + colOffsets[i], value.getCharBits());
					}
					else if (type == DbsType.BOOLEAN)
					{
						if (!r.colValues[k].isNull())
						{
							block.setByte(p.rowPtr + colOffsets[i], value.getBooleanBits());
						}
					}
					else if (type == DbsType.DATETIME)
					{
						block.setLong(p.rowPtr + colOffsets[i], value.getDateTime(), 7);
					}
					else if (type == DbsType.DATE)
					{
						block.setLong(p.rowPtr + colOffsets[i], value.getDateBits(), 3);
					}
					else if (type == DbsType.TIME)
					{
						block.setLong(p.rowPtr + colOffsets[i], value.getTimeBits(), 4);
					}
					else if (type == DbsType.INTERVAL_DAY)
					{
						block.setLong(p.rowPtr + colOffsets[i], value.getIntervalDayBits(), 3);
					}
					else if (type == DbsType.INTERVAL_SECOND)
					{
						block.setLong(p.rowPtr + colOffsets[i], value.getIntervalSecondBits(), 6);
					}
				}
			}
		}
		// The end pointer is written only when a VARCHAR or BINARY value was seen, matching
		// calcOffsets, which reserves the slot for varying columns.
		if (isVarying)
		{
			block.setColPtr(p.rowPtr + varEndPtrOffset, varOffset);
		}
	}

	/**
	 * Mirror of loadNulls: a set bit marks a non-null value. Each byte is flushed when eight
	 * columns have filled it.
	 */
	private void saveNulls(long ptr, DbsRow r) throws DbsException
	{
		int mask= 0x80, byteIndex= 0;
		byte nullByte= 0, nn[]= new byte[nullMaskLength];
		for (int i= 0; i < storedColCount; i++)
		{
			DbsVariant col=
					(isPrimary) ? r.colValues[i] : r.colValues[indexColumnTableColNo[i]];

			if (col.isNull() == false)
			{
				nullByte|= mask;
			}
			mask>>= 1;
			if (mask == 0)
			{
				nn[byteIndex++]= nullByte;
				nullByte= 0;
				mask= 0x80;
			}
		}
		// Flushes a partly filled last byte; with 10 columns, this holds columns 8 and 9.
		if (mask != 0x80)
		{
			nn[byteIndex]= nullByte;
		}
		block.setBytes(ptr + nullMaskOffset, nn);
	}

	public long insert(DbsRow r, long primaryRowPtr, long insertPtr) throws DbsException
	{
		DbsRowPointer p= new DbsRowPointer(this);
		// The node size is the header and mask offset plus the row length, counting the whole row
		// for a primary index and only the key columns otherwise.
		int alloc= nullMaskOffset + ((isPrimary) ? r.getLength(null, block.fileConfig.colPtrSize,
						table.database().getStringEncoding()) : r.getLength(indexColumnTableColNo, block.fileConfig.colPtrSize, table.database().getStringEncoding()));
		if (insertPtr == PNULL)
		{
			insertPtr= INSERT_REUSE;
		}
		long newPtr;
		p.rowPtr= newPtr= heap.allocItem(alloc, insertPtr);
		// A primary node refers to itself as the primary row; other nodes keep the pointer passed
		// by the caller.
		p.primaryRowPtr= isPrimary ? p.rowPtr : primaryRowPtr;
		DbsRowPointer t= null;

		// Walks down from the root comparing keys with the primary-pointer tiebreak. The new node
		// is hung as the left or right child of the first node lacking that child, and t ends on
		// that parent.
		if (rootPtr != PNULL)
		{
			int cmp;
			DbsRow cmpRow= new DbsRow(r.colNames, r.colValues);
			t= new DbsRowPointer(this);
			for (t.load(rootPtr);;)
			{
				loadIndexRow(t, cmpRow);
				cmp= compare(p.primaryRowPtr, r, t.primaryRowPtr, cmpRow);
				if (cmp == 0)
				{
					// Equal keys mean a duplicate in a unique index, or the same primary row
					// indexed twice.
					throw new DbsException(4600, 1001, "Index error");
				}
				if (cmp < 0)
				{
					if (t.left == PNULL)
					{
						t.left= p.rowPtr;
						p.parent= t.rowPtr;
						break;
					}
					t.load(t.left);
				}
				else
				{
					if (t.right == PNULL)
					{
						t.right= p.rowPtr;
						p.parent= t.rowPtr;
						break;
					}
					t.load(t.right);
				}
			}
		}
		else
		{
			setRootPtr(p.rowPtr);
		}
		// Saves happen in order: the new node, its column data, then the parent's new child link,
		// and only then rebalancing. On any failure the new item is freed, and if it had just
		// become the root, the tree is marked empty again.
		DbsException fail= null;
		try
		{
			p.save();
			saveRow(p, r, table.database().getStringEncoding());
			if (t != null)
			{
				t.save();
				fixUpInsert(p, t);
			}
		}
		catch (DbsException e)
		{
			fail= e;
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
			fail= new DbsException(4600, 1002, "Internal error: " + e.getMessage());
		}
		if (fail != null)
		{
			heap.freeItem(newPtr);
			if (t == null)
			{
				setRootPtr(PNULL);
			}
			throw fail;
		}
		return newPtr;
	}

	// insert
	private void fixUpInsert(DbsRowPointer x, DbsRowPointer p) throws DbsException
	{
		DbsRowPointer grand= new DbsRowPointer(this);
		DbsRowPointer uncle= new DbsRowPointer(this);

		x.color= RED;
		x.save();

		while (x.rowPtr != PNULL && x.rowPtr != rootPtr && p.color == RED)
		{
			grand.load(p.parent);

			if (p.rowPtr == grand.left)
			{
				uncle.load(grand.right);
				if (uncle.color == RED)
				{
					p.color=
							uncle.color= BLACK;
					grand.color= RED;
					p.save();
					uncle.save();
					grand.save();
					// Recolouring may leave grand red under a red parent, so the check repeats
					// from grand.
					x.set(grand);
					p.load(x.parent);
				}
				else
				{
					// When x is an inner grandchild, a rotation first turns it into an outer one
					// so that one rotation at grand finishes the repair.
					if (x.rowPtr == p.right)
					{
						x.set(p);
						rotateLeft(x);
						p.load(x.parent);
						grand.load(p.parent);
					}
					p.color= BLACK;
					p.save();
					grand.color= RED;
					// grand's new red colour is stored by the save inside rotateRight.
					rotateRight(grand);
					// Rotations save nodes through their own pointer objects, so cached links in x
					// and p are stale until reloaded.
					x.reload();
					p.load(x.parent);
				}
			}
			else
			{
				uncle.load(grand.left);
				if (uncle.color == RED)
				{
					p.color=
							uncle.color= BLACK;
					grand.color= RED;
					p.save();
					uncle.save();
					grand.save();
					x.set(grand);
					p.load(x.parent);
				}
				else
				{
					if (x.rowPtr == p.left)
					{
						x.set(p);
						rotateRight(x);
						p.load(x.parent);
						grand.load(p.parent);
					}
					p.color= BLACK;
					p.save();
					grand.color= RED;
					rotateLeft(grand);
					x.reload();
					p.load(x.parent);
				}
			}
		}
		grand.load(rootPtr);
		grand.color= BLACK;
		grand.save();
	}

	/**
	 * x's right child takes x's place, and that child's former left subtree becomes x's right.
	 * Either the parent's child link or the root pointer is redirected, and all three nodes are
	 * saved.
	 */
	private void rotateLeft(DbsRowPointer x) throws DbsException
	{
		if (x.rowPtr == PNULL)
		{
			return;
		}
		DbsRowPointer rightChild= new DbsRowPointer(this), rightLeftChild= new DbsRowPointer(this);
		rightChild.load(x.right);
		rightLeftChild.load(rightChild.left);
		x.right= rightLeftChild.rowPtr;
		rightLeftChild.parent= x.rowPtr;
		rightChild.parent= x.parent;
		if (x.parent == PNULL)
		{
			setRootPtr(rightChild.rowPtr);
		}
		else
		{
			DbsRowPointer p= new DbsRowPointer(this);
			p.load(x.parent);
			if (p.left == x.rowPtr)
			{
				p.left= rightChild.rowPtr;
			}
			else
			{
				p.right= rightChild.rowPtr;
			}
			p.save();
		}
		rightChild.left= x.rowPtr;
		x.parent= rightChild.rowPtr;
		x.save();
		rightChild.save();
		rightLeftChild.save();
	}

	/**
	 * Mirror of rotateLeft: x's left child takes its place, and that child's right subtree becomes
	 * x's left.
	 */
	private void rotateRight(DbsRowPointer x) throws DbsException
	{
		if (x.rowPtr == PNULL)
		{
			return;
		}
		DbsRowPointer leftChild= new DbsRowPointer(this), leftRightChild= new DbsRowPointer(this);
		leftChild.load(x.left);
		leftRightChild.load(leftChild.right);
		x.left= leftRightChild.rowPtr;
		leftRightChild.parent= x.rowPtr;
		leftChild.parent= x.parent;
		if (x.parent == PNULL)
		{
			setRootPtr(leftChild.rowPtr);
		}
		else
		{
			DbsRowPointer p= new DbsRowPointer(this);
			p.load(x.parent);
			if (p.left == x.rowPtr)
			{
				p.left= leftChild.rowPtr;
			}
			else
			{
				p.right= leftChild.rowPtr;
			}
			p.save();
		}
		leftChild.right= x.rowPtr;
		x.parent= leftChild.rowPtr;
		x.save();
		leftChild.save();
		leftRightChild.save();
	}

	/**
	 * When cut has two children, its in-order successor suc is unlinked and then moved into cut's
	 * place, taking cut's colour; otherwise cut itself is unlinked. child is suc's only child or
	 * empty. Removing a black node needs fixUpDelete. cut's heap item is freed last, after nothing
	 * links to it any more.
	 */
	public void deleteNode(DbsRowPointer cut) throws DbsException
	{
		DbsRowPointer child= new DbsRowPointer(this), suc;
		if (cut.left != PNULL && cut.right != PNULL)
		{
			suc= new DbsRowPointer(this);
			suc.load(cut.right);
			while (suc.left != PNULL)
			{
				suc.load(suc.left);
			}
		}
		else
		{
			suc= cut;
		}
		if (suc.left != PNULL)
		{
			child.load(suc.left);
		}
		else
		{
			child.load(suc.right);
		}
		boolean fix= suc.color == BLACK;
		// With no child node to carry the extra black, the repair runs on suc while it is still
		// linked. The nodes are then reloaded, because rotations may have changed their links.
		if (child.rowPtr == PNULL && fix)
		{
			fixUpDelete(suc.duplicate());
			suc.reload();
			if (cut != suc)
			{
				cut.reload();
			}
		}
		DbsRowPointer sp;
		// sp is suc's old parent; when that is cut itself, suc keeps its own right subtree in
		// place.
		if (suc.parent == cut.rowPtr)
		{
			sp= cut;
		}
		else
		{
			sp= new DbsRowPointer(this);
			sp.load(suc.parent);
		}
		if (cut != suc)
		{
			DbsRowPointer ct= new DbsRowPointer(this);
			suc.color= cut.color;
			suc.parent= cut.parent;
			if (cut.parent == PNULL)
			{
				setRootPtr(suc.rowPtr);
			}
			else
			{
				ct.load(cut.parent);
				if (ct.left == cut.rowPtr)
				{
					ct.left= suc.rowPtr;
				}
				else
				{
					ct.right= suc.rowPtr;
				}
				ct.save();
			}
			suc.left= cut.left;
			ct.load(cut.left);
			ct.parent= suc.rowPtr;
			ct.save();
			if (sp != cut)
			{
				suc.right= cut.right;
				if (cut.right != sp.rowPtr)
				{
					ct.load(cut.right);
					ct.parent= suc.rowPtr;
					ct.save();
				}
				else
				{
					sp.parent= suc.rowPtr;
				}
			}
			suc.save();
		}
		if (sp != cut)
		{
			child.parent= sp.rowPtr;
			if (sp.rowPtr == PNULL)
			{
				setRootPtr(child.rowPtr);
			}
			else
			{
				if (sp.left == suc.rowPtr)
				{
					sp.left= child.rowPtr;
				}
				else
				{
					sp.right= child.rowPtr;
				}
				sp.save();
			}
		}
		if (child.rowPtr != PNULL && fix)
		{
			fixUpDelete(child);
		}
		else
		{
			child.save();
		}
		heap.freeItem(cut.rowPtr);
	}

	/**
	 * Pushes an extra black up from x in four mirrored cases: a red sibling is rotated into place,
	 * then two black nephews cause recolouring, and otherwise one or two rotations finish the
	 * repair. Moving x to the root ends the loop, since the root has no parent.
	 */
	private void fixUpDelete(DbsRowPointer x) throws DbsException
	{
		DbsRowPointer p= new DbsRowPointer(this);
		DbsRowPointer sibling= new DbsRowPointer(this);
		DbsRowPointer siblingLeft= new DbsRowPointer(this);
		DbsRowPointer siblingRight= new DbsRowPointer(this);

		while (x.parent != PNULL && x.color == BLACK)
		{
			p.load(x.parent);

			if (p.left == x.rowPtr)
			{
				sibling.load(p.right);
				if (sibling.color == RED)
				{
					sibling.color= BLACK;
					sibling.save();
					p.color= RED;
					rotateLeft(p);
					sibling.load(p.right);
				}
				siblingLeft.load(sibling.left);
				siblingRight.load(sibling.right);
				if (siblingLeft.color == BLACK && siblingRight.color == BLACK)
				{
					sibling.color= RED;
					sibling.save();
					x.load(x.parent);
				}
				else
				{
					if (siblingRight.color == BLACK)
					{
						siblingLeft.color= BLACK;
						siblingLeft.save();
						sibling.color= RED;
						rotateRight(sibling);
						p.reload();
						sibling.load(p.right);
						siblingRight.load(sibling.right);
					}
					sibling.color= p.color;
					sibling.save();
					p.color= BLACK;
					siblingRight.color= BLACK;
					siblingRight.save();
					rotateLeft(p);
					x.load(rootPtr);
				}
			}
			else
			{
				sibling.load(p.left);
				if (sibling.color == RED)
				{
					sibling.color= BLACK;
					sibling.save();
					p.color= RED;
					rotateRight(p);
					sibling.load(p.left);
				}
				siblingLeft.load(sibling.left);
				siblingRight.load(sibling.right);
				if (siblingLeft.color == BLACK && siblingRight.color == BLACK)
				{
					sibling.color= RED;
					sibling.save();
					x.load(x.parent);
				}
				else
				{
					if (siblingLeft.color == BLACK)
					{
						siblingRight.color= BLACK;
						siblingRight.save();
						sibling.color= RED;
						rotateLeft(sibling);
						p.reload();
						sibling.load(p.left);
						siblingLeft.load(sibling.left);
					}
					sibling.color= p.color;
					sibling.save();
					p.color= BLACK;
					siblingLeft.color= BLACK;
					siblingLeft.save();
					rotateRight(p);
					x.load(rootPtr);
				}
			}
		}
		x.color= BLACK;
		x.save();
	}

	/**
	 * Compares key columns in key order, using table column numbers. Nulls sort after values even
	 * on descending columns, and once both values are null the rows count as equal. A descending
	 * column flips the sign: with a DESC key, 5 against 3 returns a negative value, so 5 sorts
	 * first.
	 */
	private int compare(DbsRow r1, DbsRow r2) throws DbsException
	{
		for (int i= 0; i < indexColumnTableColNo.length; i++)
		{
			int cno= indexColumnTableColNo[i], cmp;
			DbsVariant col1= r1.colValues[cno];
			DbsVariant col2= r2.colValues[cno];
			// null sorted as with NULLS LAST default
			if (col1.isNull())
			{
				if (col2.isNull())
				{
					break;
				}
				return 1;
			}
			else if (col2.isNull())
			{
				return -1;
			}
			cmp= DbsVariant.compare(col1, col2);
			if (cmp != 0)
			{
				return (indexColumnIsAscending[i]) ? cmp : -cmp;
			}
		}
		return 0;
	}

	/**
	 * In a non-unique index, equal keys are ordered by primary row pointer, so each node still has
	 * exactly one position. Only the same primary row, or any equal key in a unique index, yields
	 * 0.
	 */
	private int compare(long primaryRowPtr1, DbsRow r1, long primaryRowPtr2, DbsRow r2) throws DbsException
	{
		int c= compare(r1, r2);
		if (c != 0)
		{
			return c;
		}
		if (isUnique)
		{
			return 0;
		}
		if (primaryRowPtr1 == primaryRowPtr2)
		{
			return 0;
		}
		return (primaryRowPtr1 > primaryRowPtr2) ? 1 : -1;
	}

	/**
	 * Moves p to the leftmost node; an empty tree leaves p at PNULL.
	 */
	public void findFirst(DbsRowPointer p) throws DbsException
	{
		p.load(rootPtr);
		if (p.rowPtr == PNULL)
		{
			return; // empty
		}
		while (p.left != PNULL)
		{
			p.load(p.left);
		}
	}

	/**
	 * In-order successor: the leftmost node of the right subtree, or else the first ancestor
	 * reached from a left child. Climbing past the root yields PNULL, which ends the scan. A
	 * cursor at PNULL starts from the first node.
	 */
	public void findNext(DbsRowPointer p) throws DbsException
	{
		if (p.rowPtr == PNULL)
		{
			findFirst(p);
		}
		else if (p.right != PNULL)
		{
			p.load(p.right);
			while (p.left != PNULL)
			{
				p.load(p.left);
			}
		}
		else
		{
			long pptr= p.rowPtr;
			p.load(p.parent);
			while (p.rowPtr != PNULL && pptr == p.right)
			{
				pptr= p.rowPtr;
				p.load(p.parent);
			}
		}
	}

	public DbsRowPointer findRow(DbsRow r) throws DbsException
	{
		// compares first rows where key equal
		DbsRowPointer p= new DbsRowPointer(this);
		DbsRow cmpRow= new DbsRow(r.colNames, r.colValues);
		for (p.load(rootPtr); p.rowPtr != PNULL;)
		{
			loadIndexRow(p, cmpRow);
			// Only key columns are compared, so in a non-unique index this returns whichever equal
			// node the descent meets first.
			int c= compare(r, cmpRow);
			if (c == 0)
			{
				return p;
			}
			if (c < 0)
			{
				p.load(p.left);
			}
			else
			{
				p.load(p.right);
			}
		}
		return null;
	}

	public DbsRowPointer findRow(DbsRow r, DbsRowPointer rp) throws DbsException
	{
		// compares to return exact position
		DbsRowPointer p= new DbsRowPointer(this);
		DbsRow cmpRow= new DbsRow(r.colNames, r.colValues);
		for (p.load(rootPtr); p.rowPtr != PNULL;)
		{
			loadIndexRow(p, cmpRow);
			// The tiebreak on rp's primary row pointer pinpoints the one node for that row.
			int c= compare(rp.primaryRowPtr, r, p.primaryRowPtr, cmpRow);
			if (c == 0)
			{
				return p;
			}
			if (c < 0)
			{
				p.load(p.left);
			}
			else
			{
				p.load(p.right);
			}
		}
		return null;
	}

	public long update(DbsRowPointer oldRp, DbsRow oldRow, DbsRow newRow, long primaryRowPtr) throws DbsException
	{
		// passes oldRp to keep it on if unchanged
		int c= 0, ls= locks.size();
		if (isPrimary)
		{
			// The comparison runs only when locks is non-empty, because the choice of hint matters
			// only then.
			if (ls > 0)
			{ // prevents unnecessary proper position searches
				c= compare(newRow, oldRow);
			}
			deleteNode(oldRp);
			// A smaller or unlocked key reuses free space, an equal key asks for the old node's
			// position, and a greater key asks for a position beyond. The primary path returns the
			// new node pointer.
			return (ls == 0 || c < 0)
					? insert(newRow, PNULL, INSERT_REUSE) : ((c == 0)
							? insert(newRow, PNULL, oldRp.rowPtr) : insert(newRow, PNULL, INSERT_BEYOND));
		}
		else
		{
			c= compare(primaryRowPtr, newRow, oldRp.primaryRowPtr, oldRow);
			// Same key and same primary row: the node stays as it is. The non-primary path always
			// returns PNULL.
			if (c == 0)
			{
				return PNULL;
			}
			deleteNode(oldRp);
			if (ls == 0 || c < 0)
			{
				insert(newRow, primaryRowPtr, INSERT_REUSE);
				return PNULL;
			}
			insert(newRow, primaryRowPtr, INSERT_BEYOND);
			return PNULL;
		}
	}

	/**
	 * On a match (c == 0) the descent records the node and keeps going left; it goes right only
	 * when c is negative. The cursor therefore ends on the last match recorded on the path, or at
	 * PNULL when none matched or a parameter is null.
	 */
	public void findFirst(DbsRowPointer rp, DbsRow r, ExpIndexComparison.Set exps) throws DbsException
	{
		long lastOk= PNULL;
		rp.load(PNULL);
		if (exps.isParamNull())
		{
			return;
		}
		rp.load(rp.index.rootPtr);
		if (rp.rowPtr == PNULL)
		{
			return;
		}
		for (;;)
		{
			rp.index.loadIndexRow(rp, r);
			int c= exps.compare(rp.index, true);
			if (c == 0)
			{
				lastOk= rp.rowPtr;
			}
			if (c < 0)
			{
				if (rp.right != PNULL)
				{
					rp.load(rp.right);
					continue;
				}
			}
			else
			{
				if (rp.left != PNULL)
				{
					rp.load(rp.left);
					continue;
				}
			}
			break;
		}
		if (rp.rowPtr != lastOk)
		{
			rp.load(lastOk);
		}
	}

	/**
	 * Re-positions a cursor from its row values and primary pointer after the tree may have
	 * changed. An exact match returns true unless nextOnly is set. Otherwise lastOk is the last
	 * node on the path that sorts after the row, which is the next node in order, and the cursor
	 * moves there, or to PNULL when nothing follows.
	 */
	public boolean reFind(DbsRowPointer rp, DbsRow row, boolean nextOnly) throws DbsException
	{
		DbsRow indexRow= new DbsRow(row.colNames, row.colValues);
		DbsRowPointer p= new DbsRowPointer(this);
		long lastOk= PNULL;
		for (p.load(rootPtr); p.rowPtr != PNULL;)
		{
			loadIndexRow(p, indexRow);
			int c= compare(rp.primaryRowPtr, row, p.primaryRowPtr, indexRow);
			if (c == 0 && !nextOnly)
			{ // not found if moved on next
				rp.load(p.rowPtr);
				return true;
			}
			if (c < 0)
			{
				lastOk= p.rowPtr;
				p.load(p.left);
			}
			else
			{
				p.load(p.right);
			}
		}
		rp.load(lastOk);
		return false;
	}
}
