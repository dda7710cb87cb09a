/*
 * Adapts a DbsBlock to InputStream, reading its bytes in order from offset 0. Block errors become
 * IOException, and read never returns -1.
 */
package com.syretec.javusql.file;

import com.syretec.javusql.DbsException;

import java.io.IOException;
import java.io.InputStream;

public class BlockInputStream extends InputStream
{
    long pos;
    DbsBlock block;
            
    public BlockInputStream(DbsBlock block)
    {
        pos = 0;
        this.block = block;
    }

    public int read() throws IOException
    {
        try
        {
            // Masks the signed byte to 0..255, as InputStream requires.
            return block.getByte(pos++) & 0xff;
        }
        catch (DbsException de)
        {
            throw new IOException(de.getMessage());
        }
    }
}
