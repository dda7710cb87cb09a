/*
 * Reads and writes a 32-byte long station identity made of an 8-byte network name, a 16-byte
 * station name and an 8-byte component name. read trims the blanks that getString leaves, and
 * write emits either all three padded fields or nothing at all.
 */
package com.garderel.fileformat.sud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SUDS_LONGIDENT extends SUDS_IO
{
    protected String network;
    protected String station;
    protected String component;
    /**
     * Equals the 8 + 16 + 8 bytes that read and write use.
     */
    public static final int LENGTH = 32;

    public SUDS_LONGIDENT()
    {
        network = null;
        station = null;
        component = null;
    }
    public SUDS_LONGIDENT(InputStream is) throws IOException
    {   
        this();
        read(is);
    }
    public short ID()
    {
        return 1;
    }

    public synchronized Object clone()
    {
        // The copy shares the String values, which is enough because Strings cannot change.
        SUDS_LONGIDENT sli = new SUDS_LONGIDENT();
        if( network != null )
        {
            sli.network = network;
        }
        if( station != null )
        {
            sli.station = station;
        }
        if( component != null )
        {
            sli.component = component;
        }

        return sli;
    }

    public final void read(InputStream is) throws IOException 
    {
        network = getString(is, 8).trim();
        station = getString(is, 16).trim();
        component = getString(is, 8).trim();
    }

    public void write(OutputStream os) throws IOException
    {
        // output only when all three fields are set
        if( network != null && station != null && component != null)
        {
            // Trimmed names are written back padded with zero bytes, not with the blanks they were
            // read with.
            putString(network, 8, os);
            putString(station, 16, os);
            putString(component, 8, os);
        }
    }

    public String toString()
    {
        String str = new String(); 
        str += "network=" + network;
        str += ", station=" + station;
        str += ", component=" + component;
        return str;
    }

    public String toKeyString()
    {
        // The key is the same text as toString, so identities with equal names give equal keys.
        return toString();
    }
	@Override
	public void read(InputStream is, SUDS_STRUCTAG sst) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
