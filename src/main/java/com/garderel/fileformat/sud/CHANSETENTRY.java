/*
 * Holds one channel set member: an instrument number, a stream number, a channel number and a
 * station ident. It reads and writes them in one fixed order.
 */
package com.garderel.fileformat.sud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CHANSETENTRY
extends SUDS_IO
{
  /**
   * -32767 marks each of the three numbers as unset until it is read or assigned.
   */
  protected int inst_num = -32767;

  protected short stream_num = -32767;

  protected short chan_num = -32767;

  protected SUDS_STATIDENT st;

  public CHANSETENTRY()
  {
  }

  public CHANSETENTRY( InputStream is )
    throws IOException
  {
    this();
    read( is );
  }

  public CHANSETENTRY( SUDS_STATIDENT ident )
  {
    this();
    st = (SUDS_STATIDENT) ident.clone();
  }

  /**
   * Field order must match write: the long instrument number, two short numbers, then the station
   * ident.
   */
  public final void read( InputStream is )
    throws IOException
  {
    inst_num = getLG_INT( is );
    stream_num = getSH_INT( is );
    chan_num = getSH_INT( is );
    st = new SUDS_STATIDENT( is );
  }

  public void write( OutputStream os )
    throws IOException
  {
    putLG_INT( inst_num, os );
    putSH_INT( stream_num, os );
    putSH_INT( chan_num, os );
    st.write( os );
  }

  public String toString()
  {
    String result = new String();
    result += "\nCHANSETENTRY\n";
    result += "inst_num=" + inst_num + "\n";
    result += "stream_num=" + stream_num + "\n";
    result += "chan_num=" + chan_num + "\n";
    result += "st=" + st + "\n";
    return result;
  }

  public SUDS_STATIDENT getStatident()
  {
    return st;
  }
}
