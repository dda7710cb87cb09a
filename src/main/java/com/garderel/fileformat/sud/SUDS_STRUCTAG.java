/*
 * Reads, writes and checks the fixed header that precedes each record: a sync character, a machine
 * code, the record's ID, its structure length and the length of the data that follows. A tag is
 * built either from a stream through read, or from an existing record through its ID, structSize
 * and dataSize, so that writing the tag just ahead of that record describes it.
 */
package com.garderel.fileformat.sud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//----------------------------------------------------------------------------
public class SUDS_STRUCTAG extends SUDS_IO
//----------------------------------------------------------------------------
{

       public char sync, machine;
       public short id_struct;
       public int len_struct, len_data;
       /**
        * Byte positions of the fields inside the tag, in the order read and write process them:
        * two one-byte characters, a two-byte short, then two four-byte ints.
        */
       final int OFFSET_sync=0;
       final int OFFSET_machine=1;
       final int OFFSET_id_struct=2;
       final int OFFSET_len_struct=4;
       final int OFFSET_len_data=8;
       

    /**
     * The sync and machine defaults pass the first two tests in isValid. The -32767 ID and data
     * length fail the remaining tests until they are set.
     */
    public SUDS_STRUCTAG()
    {
        sync  = 'S';
        machine  = '6';
        id_struct  = -32767;
        len_struct  = -32767;
        len_data  = -32767;
    } //end of empty Constructor

    public SUDS_STRUCTAG(InputStream is)
            throws IOException
    { this();read(is);}

    public SUDS_STRUCTAG(SUDS_IO sio)
    {this();
     this.id_struct=sio.ID();
     // structSize is narrowed to int to fit the four-byte length field.
     this.len_struct=(int)sio.structSize();
     this.len_data=sio.dataSize();
    }
    
    @Override
    public short ID(){return SUDS.STRUCTTAG;}

//------------------------------------------------------------
    public final void read(InputStream is) throws IOException
//------------------------------------------------------------
    {
       sync   = getCHAR(is);
       machine   = getCHAR(is);
       id_struct   = getSH_INT(is);
       len_struct   = getLG_INT(is);
       len_data   = getLG_INT(is);
    } //end of read

//------------------------------------------------------------
    @Override
    public void write(OutputStream os) throws IOException
//------------------------------------------------------------
    {
        putCHAR(sync,os);
        putCHAR(machine,os);
        putSH_INT(id_struct,os);
        putLG_INT(len_struct,os);
        putLG_INT(len_data,os);
         
    } //end of write

    @Override
    public String toString()
    {
        String s1="STRUCTAG:"
                +" sync= "+sync
                +"  machine= "+machine
                +"  id_struct =  "+id_struct
                +"  len_struct= "+len_struct
                +"  len_Data= "+len_data;
        return s1;
    }

    /**
     * Accepts only sync 'S', machine '6', an ID from 1 to 32 and a non-negative data length. For
     * example, ID 33 or len_data -1 makes the tag invalid. len_struct is not checked.
     */
    public boolean isValid()
    {
       return (sync=='S' &&
               machine=='6' &&
               id_struct>0 && id_struct<=32 &&
               len_data>=0);
    }

    @Override
    public void read(InputStream is, SUDS_STRUCTAG tag) throws IOException 
    { 
       throw new UnsupportedOperationException("Not supported yet.");
    }

} //end of STRUCTAG
