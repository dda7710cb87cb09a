/*
 * Reads and writes a 12-byte station identity: a 4-byte network, a 5-byte name, a one-byte
 * component and a 2-byte instrument type. read also rewrites records whose name slot holds "East",
 * "Nort" or "Up", taking the real station name from the network slot. write leaves room for a zero
 * byte in each string, so it keeps at most 3 and 4 characters.
 */
package com.garderel.fileformat.sud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SUDS_STATIDENT extends SUDS_IO implements Cloneable
{
    protected String network; //4 chars
    protected String st_name; //5 chars
    protected char component;
    protected short inst_type;
    protected char units = ' ';

    public SUDS_STATIDENT()
    {
        network = "unknown";
        st_name = "unknown";
        component = '_';
        inst_type = -32767;
    }
    public SUDS_STATIDENT(InputStream is) throws IOException
    {   
        this();
        read(is);
    }
    public short ID()
    {
        return SUDS.STATIDENT;
    }

    public synchronized Object clone()
    {
        SUDS_STATIDENT ssi = new SUDS_STATIDENT();
        ssi.network = network;
        ssi.st_name = st_name;
        ssi.component = component;
        ssi.inst_type = inst_type;

        return ssi;
    }

    public final void read(InputStream is) throws IOException 
    {
        network = getString(is, 4).trim();
        String initialName = getString(is, 5).trim();
        component = getCHAR(is);
        inst_type = getSH_INT(is);

        if( initialName.length() == 0 )
        {
            // A name that is blank after trimming becomes "???".
            initialName = "???";
        }
        st_name = initialName;
        if( st_name.equals("East") || st_name.equals("Nort") || st_name.equals("Up") )
        {
            // For example, network "ABC", name "Up" and component 'Z' end as st_name "ABC",
            // component 'v', units 'Z' and a network of two blanks.
            units = component;
            component = Character.toLowerCase(st_name.charAt(0));
            if( component == 'u' )
            {
                component = 'v';
            }
            st_name = network;
            network = "  ";
        }
        // a zero instrument type is treated as unset
        if( inst_type == 0 )
        {
            inst_type = -32767;
        }
    }

    public void write(OutputStream os) throws IOException
    {
        // The default "unknown" is written as "unk" plus a zero byte here, and as "unkn" plus a
        // zero byte for st_name.
        putTerminatedString(network, 4, os);
        putTerminatedString(st_name, 5, os);
        putCHAR(component, os);
        putSH_INT(inst_type, os);
    }

    public String toString()
    {
        String str = new String(); 
        str += "network=" + network + ", ";
        str += "st_name=" + st_name + ", ";
        str += "component=" + component + ", ";
        str += "inst_type=" + inst_type ;
        return str;
    }

    public String toKeyString()
    {
        String str = new String();
        // Leaves out network, so stations that differ only in network give the same key.
        str += " st_name=" + st_name ;
        str += " component=" + component ;
        str += " inst_type=" + inst_type ;
        return str;
    }
	@Override
	public void read(InputStream is, SUDS_STRUCTAG sst) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
