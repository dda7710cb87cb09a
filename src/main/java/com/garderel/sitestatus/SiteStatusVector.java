/*
 * Keeps the NamedSiteStatus rows sorted by site name and replaces entries that are added again.
 * When an hour cutoff is set and received times are in use, every add also drops entries received
 * longer ago than the cutoff. store and load round-trip the list through numbered property keys.
 */
package com.garderel.sitestatus;

import com.garderel.util.PropertyFile;
import com.garderel.util.SeisCalendar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SiteStatusVector extends ArrayList<NamedSiteStatus>
{
	/**
	 * Age limit in hours; 0 or less turns pruning off.
	 */
	private int _cuttoff = 0;
	
	public void setCuttoff(int hours)
	{
		_cuttoff = hours;
	}
	/**
	 * Returns the first entry with this exact name, or null when there is none.
	 */
	public NamedSiteStatus get( String site)
	{
		for (NamedSiteStatus nss : this)
		{
			if (nss.fSitename.equals( site ))
			{
				return nss;
			}
		}
		return null;
	}
	public void add(SiteStatus ss, String sitename, SeisCalendar recorded)
	{
		if ( ss == null)
			return;
		
		NamedSiteStatus nss = new NamedSiteStatus( ss, sitename, recorded);
		this.add( nss );
	}
	
	@Override
	public boolean add(NamedSiteStatus nss)
	{
		// ArrayList.remove(Object) uses equals, which neither status class shown overrides. So
		// only this same object is removed, not another entry for the same site.
		this.remove( nss );
		super.add(nss);
		if (NamedSiteStatus.fUseReceived)
		{
			SeisCalendar cal = new SeisCalendar();
			if ( _cuttoff > 0 )
			{
				cal.addHours( -_cuttoff );
				// Resolves to the SeisCalendar overload, which removes entries received before now
				// minus the cutoff.
				remove(cal);
			}
		}
		// Sorting after every add keeps the list ordered by site name.
		Collections.sort( this, this._comparer );
		return true;
	}
	public void remove(String sitename)
	{
		NamedSiteStatus found = null;
		// The loop runs to the end, so with duplicate names the last match is removed.
		for (NamedSiteStatus nss : this)
		{
			if (nss.fSitename.equals( sitename ))
			{
				found = nss;
			}
		}
		if ( found != null)
		{
			remove(found);
		}
	}
	public void remove( SeisCalendar cuttoff)
	{
		// Walks backwards so that removals do not shift entries not yet checked.
		for (int i = this.size() -1; i >= 0; i--)
		{
			NamedSiteStatus nss = this.get( i );
			if (nss.fReceived.before( cuttoff ) )
			{
				remove(nss);
			}
		}
	}
	public void useReceived(boolean use)
	{
		NamedSiteStatus.useReceived( use );
	}
	
	public void store(PropertyFile props) throws IOException
	{
		props.put("sitestatus.count", "" + this.size());
		
		for (int i = 0; i < this.size(); i++ )
		{
			try
			{
				NamedSiteStatus nss = this.get( i );
				nss.putProperties( props, i);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace( System.out);
				System.out.println( ioe.getMessage());
			}
		}
	}
	
	public void load(PropertyFile props)
	{
		int count = props.getInt("sitestatus.count", 0);
		for (int i = 0; i < count; i ++ )
		{
			NamedSiteStatus nss = NamedSiteStatus.getFromProperties(props, i);
			// Forces received times on, so pruning applies while reloading.
			NamedSiteStatus.fUseReceived = true;
			add( nss );
		}
	}
	
	private final SSComparator _comparer = new SSComparator();

	public class SSComparator implements Comparator<NamedSiteStatus>
	{
		@Override
		public int compare(NamedSiteStatus s1, NamedSiteStatus s2)
		{
			return s1.fSitename.compareTo( s2.fSitename );
		}
	}

}
