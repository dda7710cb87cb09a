/*
 * Gives SUDS record classes the little-endian primitives they use to read and write fields. It
 * also has helpers that cut a record's structure or data block out of a stream using the lengths
 * in a SUDS_STRUCTAG. Subclasses override read, write and ID. structSize measures a record by
 * writing it to a counting stream, and writeWithTag puts the tag before the body. The single-value
 * methods share the fBytes scratch buffer, which the bulk short readers may grow, so one instance
 * must not be used from two threads at once.
 */
package com.garderel.fileformat.sud;

import com.garderel.util.CountOutputStream;
import com.garderel.util.Prof;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Handles the byte decoding and encoding necessary to read or write SUDS files.
 */
public abstract class SUDS_IO 
{
    /**
     * Scratch buffer for single values, eight bytes so that a double fits; getSH_INTs and
     * getSH_INTsAsFloats replace it with a larger array when they need more.
     */
    byte [] fBytes;
    /**
     * -1 means the size has not been measured yet. structSize fills it once and never refreshes
     * it, so a record whose fields later change size keeps reporting the first value.
     */
    long fStructSize;

    public SUDS_IO()
    {
        fBytes = new byte[8];
        fStructSize = -1;
    }

    public SUDS_IO(InputStream is, SUDS_STRUCTAG sst) throws IOException
    {
        // The stream and tag are not used here; subclasses do the reading.
        this();
    }

    public long structSize()
    {
        if( fStructSize < 0 )
        {
            
            try
            {
                // Writing to a CountOutputStream gives the byte count without keeping the bytes.
                // If write fails, fStructSize stays -1, so this call returns -1 and the next call
                // measures again.
                CountOutputStream cos = new CountOutputStream();
                write(cos); 
                fStructSize = cos.GetCounter();
            } catch (IOException ioe) {
                System.out.println("Should never get this Exception in SUDS_IO.StructSize");
            }
        }
        return fStructSize;
    }

    public InputStream getStructStream(InputStream is, SUDS_STRUCTAG sst) throws IOException
    {
        // Tag lengths outside 0 to 1024000 are rejected before any allocation, so a damaged tag
        // cannot ask for a huge array.
        if( sst.len_struct > 1024000 || sst.len_struct < 0 )
        {
            throw new IOException("Tag bad.  len_struct=" + sst.len_struct);
        }

        byte [] b = new byte[sst.len_struct];
        // readNBytes blocks until the length is read or the stream ends. On a short stream the
        // tail of b stays zero, and the caller still gets an array of the full tagged length.
        is.readNBytes( b, 0, b.length );

        return new ByteArrayInputStream( b );
    }

    /** Read count bytes from the input stream. If EOF is reached, the final sst.len_data 
     * is modified.
    */
    public InputStream getDataStream(InputStream is, SUDS_STRUCTAG sst) throws IOException
    {
        if( sst.len_data < 0 )
        {
            throw new IOException("Tag bad.  len_data=" + sst.len_data);
        }

        int bytesRead = 0;
        // Data is copied in chunks of at most 65536 bytes, so a large len_data needs no single
        // buffer of its size up front. For example, len_data 100000 is read as 65536 bytes and
        // then 34464 bytes.
        int chunkSize = Math.min( sst.len_data, 65536 );
        byte [] chunk = new byte[chunkSize];
        ByteArrayOutputStream baos = new ByteArrayOutputStream( chunkSize );

        while( bytesRead < sst.len_data )
        {
            int n = is.read( chunk, 0, Math.min( chunk.length, sst.len_data - bytesRead ) );
            if( n <= 0 )
            {
                break;
            }
            baos.write( chunk, 0, n );
            bytesRead += n;
        }

        // If the stream ends early, len_data shrinks to what was read, for example from 100000 to
        // 70000, so the caller's tag matches the length of the returned stream.
        if( bytesRead < sst.len_data )
        {
            sst.len_data = bytesRead;
        }
        byte [] b = baos.toByteArray();

        return new ByteArrayInputStream( b );
    }


    public int dataSize()
    {
        return 0;
    }

    public short ID()
    {
        return 0;
    }

    public void read( InputStream is, SUDS_STRUCTAG sst ) throws IOException
    {
        // The base version always fails; each concrete record must override read.
        throw new IOException("Don't call SUDS_IO directly");
    }

    public void write( OutputStream os ) throws IOException
    {
    }

    public void writeWithTag( OutputStream os ) throws IOException
    {
        // The tag is built from this record and written first, because readers take the tag and
        // then use its lengths to read the body.
        SUDS_STRUCTAG sst = new SUDS_STRUCTAG(this);

        sst.write(os);
        write(os);
    }


    public byte getByte(InputStream is) throws IOException
    {
        is.read(fBytes, 0, 1);

        return fBytes[0];
    }

    public void putByte( byte value, OutputStream os) throws IOException
    {
        fBytes[0] = value;
        os.write(fBytes, 0, 1);
    }

    public char getCHAR(InputStream is) throws IOException
    {
        is.read(fBytes, 0, 1);

        return (char) fBytes[0];
    }
    public void putCHAR( char value, OutputStream os) throws IOException
    {
        putByte((byte)value, os);
    }

    /**
     * ooff masks the low byte. ffoo widens to the int 0xFFFFFF00 (-256), so the sign of the high
     * byte carries into the result.
     */
    private static short ooff = 0x000ff;
    private static short ffoo = (short) 0x0ff00;
    private static short eight = 8;

    public short getSH_INT(InputStream is) throws IOException
    {
        is.read(fBytes, 0, 2);    
        // Low byte first. For example, bytes 34 12 give 0x1234 = 4660, and bytes FF FF give -1.
        return (short) ( ((short)fBytes[0])&ooff | (((short)fBytes[1])<<eight)&ffoo );
    }

    public float [] getSH_INTsAsFloats(InputStream is, int count) throws IOException, OutOfMemoryError
    {
        int bytesRead;
        int bytesDesired = count * 2;

        if( fBytes.length < bytesDesired )
        {
            fBytes = new byte[ bytesDesired ];
        }
        bytesRead = is.read(fBytes, 0, bytesDesired ); 

        // count is recomputed from the bytes actually read. 7 bytes give 3 samples and drop the
        // odd byte, and a -1 end-of-stream result gives 0 samples because -1 / 2 is 0 in Java.
        count = bytesRead / 2;

        float [] s = Prof.newFloat(count);

        for( int j=0; j<count; j++ )
        {
            // Each sample is a signed 16-bit value, so bytes 00 80 give -32768.0.
            s[j] = (((short)fBytes[j*2])&ooff | (((short)fBytes[j*2+1])<<eight)&ffoo);
        }

        return s;
    }

    public int [] getSH_INTs(InputStream is, int count) throws IOException, OutOfMemoryError
    {
        int bytesRead;
        int bytesDesired = count * 2;

        if( fBytes.length < bytesDesired )
        {
            fBytes = new byte[ bytesDesired ];
        }
        bytesRead = is.read(fBytes, 0, bytesDesired); 

        // Uses the same sample-count rule as getSH_INTsAsFloats; the results are signed 16-bit
        // values widened to int.
        count = bytesRead / 2;

        int [] s = new int [count];

        System.out.println("SUDS_IO.getSH_INTs s=new int["+count+"]");

        for( int j=0; j<count; j++ )
        {
            s[j] = (((short)fBytes[j*2])&ooff | (((short)fBytes[j*2+1])<<eight)&ffoo);
        }

        return s;
    }

    public void putSH_INT( short value, OutputStream os) throws IOException
    {
        // Low byte is written first, matching getSH_INT.
        fBytes[0] = (byte)((0x0000ff & value));
        fBytes[1] = (byte)((0x00ff00 & value)>>> 8);

        os.write( fBytes, 0, 2);
    }
    public void putSH_INTs( float [] s, int count, OutputStream os) throws IOException
    {
        short samp;
        byte [] b = new byte[count*2];

        for( int j=0; j<count; j++ )
        {
            // Narrowing a float to short goes through int, dropping the fraction and then
            // wrapping: 2.9f becomes 2, and 40000.0f becomes -25536.
            samp = (short) s[j];
            b[j*2] =     (byte)((0x0000ff & samp));
            b[1+j*2] =   (byte)((0x00ff00 & samp)>>>8);
        }

        os.write(b, 0, count*2);
    }

    public int getLG_INT(InputStream is) throws IOException
    {
        // For example, bytes 01 00 00 00 give 1, and bytes FF FF FF FF give -1.
        is.read(fBytes, 0, 4);

        // little-endian
        return(fBytes[0] & 0xFF | fBytes[1] << 8 & 0xFF00 | fBytes[2] << 16 & 0xFF0000 | fBytes[3] << 24 & 0xFF000000 ); 
    }

    public float [] getLG_INTsAsFloat(InputStream is, int count) throws IOException
    {
        float [] floats = Prof.newFloat(count);
        byte [] b = new byte[count*4];

        is.read(b, 0, count*4);

        int j=0;
        for( int i=0; i<count; i++)
        {
            // Integers above 2^24 in magnitude can round when stored as float; for example,
            // 16777217 becomes 16777216.
            floats[i] =     (b[j] & 0xff) | 
                            (b[j+1] << 8) & 0xff00 | 
                            (b[j+2] << 16) & 0xff0000 | 
                            (b[j+3] << 24) & 0xff000000  ; 
            j+=4;
        }
        return floats;
    }

    public void putLG_INT( int value, OutputStream os) throws IOException
    {
        // Written low byte first, the layout that getLG_INT and getFLOAT read back.
        fBytes[0] = (byte)   ((0x000000ff & value));
        fBytes[1] = (byte)   ((0x0000ff00 & value)>>>8);
        fBytes[2] = (byte)   ((0x00ff0000 & value)>>>16);
        fBytes[3] = (byte)   ((0xff000000 & value)>>>24);
        os.write( fBytes, 0, 4);
    }

    public void putLG_INTs( float [] s , int count, OutputStream os) throws IOException
    {
        int samp;
        byte [] b = new byte[count*4];

        for( int j=0; j<count; j++ )
        {
            // The float-to-int cast drops the fraction and clamps out-of-range values to
            // Integer.MIN_VALUE or MAX_VALUE; NaN becomes 0.
            samp = (int) s[j];
            b[j*4]   =     (byte)   ((0x000000ff & samp));
            b[1+j*4] =   (byte)   ((0x0000ff00 & samp)>>>8);
            b[2+j*4] =  (byte)   ((0x00ff0000 & samp)>>>16);
            b[3+j*4] = (byte)   ((0xff000000 & samp)>>>24);
        }

        os.write(b, 0, count*4);
    }


    public float getFLOAT(InputStream is) throws IOException
    {
        is.read(fBytes, 0, 4);
        // The four bytes are assembled as in getLG_INT and read as an IEEE-754 bit pattern; for
        // example, bytes 00 00 80 3F give 1.0f.
        return Float.intBitsToFloat( fBytes[0] & 0xFF | fBytes[1] << 8 & 0xFF00 | fBytes[2] << 16 & 0xFF0000 | fBytes[3] << 24 & 0xFF000000);
    }
    public int getInt(InputStream is) throws IOException
    {
        is.read(fBytes, 0, 4);
        return fBytes[0] & 0xFF | fBytes[1] << 8 & 0xFF00 | fBytes[2] << 16 & 0xFF0000 | fBytes[3] << 24 & 0xFF000000;
    }

    public void putFLOAT( float value, OutputStream os) throws IOException
    {
        // Writing the raw bits through putLG_INT lets getFLOAT restore the same value.
        int i = Float.floatToIntBits(value);
        putLG_INT(i, os);

    }
    public void putFLOATs( float [] s, int count , OutputStream os) throws IOException
    {
        int samp;
        byte [] b = new byte[count*4];

        for( int j=0; j<count; j++ )
        {
            // floatToIntBits keeps the exact float value, unlike putLG_INTs, which casts to int.
            samp = Float.floatToIntBits(s[j]);
            b[j*4]   =     (byte)   ((0x000000ff & samp));
            b[1+j*4] =   (byte)   ((0x0000ff00 & samp)>>>8);
            b[2+j*4] =  (byte)   ((0x00ff0000 & samp)>>>16);
            b[3+j*4] = (byte)   ((0xff000000 & samp)>>>24);
        }

        os.write(b, 0, count*4);
    }

    public void skipBytes(InputStream is, int count) throws IOException
    {
        is.skip(count);
    }


    public double getDOUBLE(InputStream is) throws IOException
    {
        is.read(fBytes, 0, 8);
        // Eight bytes, low first. Each byte is widened to long before shifting so that shifts of
        // 32 and more reach the upper half.
        return Double.longBitsToDouble( 
            fBytes[0] & 0xFFL                 | 
            (long)fBytes[1] << 8 & 0xFF00L    |
            (long)fBytes[2] << 16 & 0xFF0000L |
            (long)fBytes[3] << 24 & 0xFF000000L |
            (long)fBytes[4] << 32 & 0xFF00000000L |
            (long)fBytes[5] << 40 & 0xFF0000000000L |
            (long)fBytes[6] << 48 & 0xFF000000000000L |
            (long)fBytes[7] << 56 & 0xFF00000000000000L);
    }

    public void putDOUBLE( double value, OutputStream os) throws IOException
    {
        long d = Double.doubleToLongBits(value);
        // Mirrors getDOUBLE: lowest byte of the bit pattern first.
        fBytes[0] = (byte) (      (0x00000000000000ffL & d)       );
        fBytes[1] = (byte) (      (0x000000000000ff00L & d)>>>8       );
        fBytes[2] = (byte) (      (0x0000000000ff0000L & d)>>>16       );
        fBytes[3] = (byte) (      (0x00000000ff000000L & d)>>>24       );
        fBytes[4] = (byte) (      (0x000000ff00000000L & d)>>>32       );
        fBytes[5] = (byte) (      (0x0000ff0000000000L & d)>>>40       );
        fBytes[6] = (byte) (      (0x00ff000000000000L & d)>>>48       );
        fBytes[7] = (byte) (      (0xff00000000000000L & d)>>>56       );
        os.write( fBytes, 0, 8);

    }

    private StringBuffer sb = null;

    public String getString(InputStream is, int count) throws IOException
    {
        byte [] b;
        if( sb == null ) 
        {
            sb = new StringBuffer();
            // A length of 20 caps the strings this method can return; a count above 20 makes
            // setCharAt throw StringIndexOutOfBoundsException.
            sb.setLength(20);
        }

        b = new byte[count];
        is.read(b, 0, count);
        for( int i=0; i< count; i++)
        {
            // anything but letters and digits becomes a blank
            b[i] = Character.isLetterOrDigit((char)b[i]) ? b[i] : (byte)' ';
            // For example, bytes 'A', 'B', 0 give "AB " because the null byte turns into a blank;
            // callers remove such blanks with trim.
            sb.setCharAt(i, (char)b[i]);
        }

        return(sb.substring(0,count));
    }

    public void putTerminatedString( String str, int terminatingAt, OutputStream os) throws IOException
    {

        String outstr = str;
        // leave room for at least one terminating null
        if( str.length() > terminatingAt-1 )
        {
            // For example, "unknown" with terminatingAt 5 becomes "unkn", and putString adds one
            // zero byte to fill the five.
            outstr = str.substring(0,terminatingAt-1);
        }
        putString(outstr, terminatingAt, os);
    }

    public void putString( String str, int len, OutputStream os) throws IOException
    {

        int count = str.length();
        byte [] b = new byte[len];
        // Shorter strings are padded with zero bytes and longer ones are cut at len; each char
        // keeps only its low eight bits.
        for( int i=0; i< len; i++)
        {
            if( count > i )
            {
                b[i] = (byte)str.charAt(i);
            }
            else
            {
                b[i] = 0;
            }
        }
        os.write(b);
    }

    public void putString( String str, OutputStream os) throws IOException
    {
        // Writes exactly the string's own length, with no terminating zero.
        putString( str, str.length(), os);
    }
}
