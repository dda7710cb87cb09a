/*
 * Adapts a DbsBlock to OutputStream. write stores bytes in order from offset 0, flush writes
 * modified segments through the block, and close only flushes.
 */
package com.syretec.javusql.file;

import com.syretec.javusql.DbsException;

import java.io.IOException;
import java.io.OutputStream;

public class BlockOutputStream extends OutputStream
{
    long pos;
    DbsBlock block;
            
    public BlockOutputStream(DbsBlock block)
    {
        pos = 0;
        this.block = block;
    }

    public void write(int b) throws IOException
    {
        try 
        {
            // setByte extends the block when the cursor passes its last segment.
            block.setByte(pos++, (byte)b);
        }
        catch (DbsException de)
        {
            throw new IOException(de.getMessage());
        }
    }
    
    public void close() throws IOException
    {
        flush();
    }
    
    public void flush() throws IOException
    {
        try
        {
            block.flush();
        }
        catch (DbsException de)
        {
            throw new IOException(de.getMessage());
        }
    }
}
