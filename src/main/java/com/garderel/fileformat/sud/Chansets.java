package com.garderel.fileformat.sud;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;

public class Chansets extends LinkedList<SUDS_CHANSET>
{
  /**
   * Group names are trimmed and matched case-insensitively; a new group takes ident's network and
   * goes to the end of the list.
   */
  public void insert(String groupName, SUDS_STATIDENT ident)
  {
    String gName = groupName.trim();

    Iterator<SUDS_CHANSET> iter = iterator();
    SUDS_CHANSET chanset = null;

    while(iter.hasNext())
    {
      chanset = iter.next();

      if(chanset.getName().equalsIgnoreCase(gName))
      {
        break;
      }
      else
      {
        // Cleared so that a loop ending without a match leaves null.
        chanset = null;
      }
    }

    if(chanset == null)
    {
      chanset = new SUDS_CHANSET(ident.network, gName);
      insert(chanset);
    }

    // Inserts ident into the matching group, or the newly created one:
    chanset.insert(ident);
  }
  
  public void insert(SUDS_CHANSET chanset)
  {
    addLast(chanset);
  }
  
  /**
   * Returns the Chanset containing ident or null;
   * @param ident
   * @return
   */
  public SUDS_CHANSET getChanset(SUDS_STATIDENT ident)
  {
    // In list order, so an ident held by several groups gives the first group.
    for(SUDS_CHANSET chanset : this)
    {
      CHANSETENTRY entry = chanset.getEntry(ident);
      if(entry != null ) return chanset;
    }
    
    return null;
  }
  
  public String getGroupName(SUDS_STATIDENT ident)
  {
    SUDS_CHANSET chanset = getChanset(ident);
    if(chanset == null) return null;
    
    return chanset.getName();
  }
  
  /**
   * Calculates the fGroupNum and fStartingChannelNum and then writes the ChannelSets 
   * back out in list order to the OuputStream.  fStartingChannelNum is the
   * channel number for the first channel in any particular station.  The next ChannelSets
   * will have their fStartingChannelNum increase by the # of channels that they contain.
   * 
   * @param os
   * @param startingChannel
   * @throws IOException
   */
  public void write( OutputStream os, short startingChannel ) throws IOException
  {
    // Group numbers are list indexes, and starting channels accumulate entry counts: starting at 0
    // with groups of 3 and 2 entries gives 0 and 3. The sum wraps past 32767.
    short chanNum = startingChannel;
    
    for(int i=0; i<size(); i++)
    {
      SUDS_CHANSET chanset = get(i);
      chanset.fGroupNum = (short)i;
      chanset.fStartingChannelNum = chanNum;
      chanNum += chanset.getNumEntries();
      chanset.writeWithTag( os );
    }
  }
  
  public void write( OutputStream os ) throws IOException
  {
    write(os, (short)0);
  }
  
  
}
