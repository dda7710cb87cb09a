/*
 * A site data set whose channels are LSChannel instances, grouped under a site per station and a
 * channel set per location. makeChannel finds or creates the site, location and channel for
 * incoming data, and the copy constructor converts the channels of an existing set in place.
 * trimFromEnd keeps a sliding window ending at the current time or a later arrival. mergeAndRemove
 * drops lagging same-direction channels before merging another set in.
 */
package com.garderel.streams.wave;

import com.garderel.seismology.Arrival;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.ChannelSet;
import com.garderel.wave.SeisHash;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;

import java.util.AbstractList;
import java.util.ArrayList;

public class LSSiteDataSet extends SiteDataSet
{
	public LSSiteDataSet()
	{}

	public LSSiteDataSet(String name)
	{
		super(name);
	}

	/**
	 * Takes over the other set's children, then replaces every channel within its channel set by
	 * an LSChannel clone, so the LSChannel casts in this class hold for the converted set.
	 */
	public LSSiteDataSet(SiteDataSet sds)
	{
		super(sds.getName());
		SeisHash childs = sds.getChildren();
		setChildren(childs);
		ArrayList<Channel> chans = getChannelsNoSort();
		for (Channel c: chans)
		{
			LSChannel lsc = new LSChannel(c.getName());
			c.cloneGeneric(lsc);
			ChannelSet cs = c.getChannelSet();
			cs.removeChannel(c);
			cs.addChild(lsc);
		}
	}

	@Override
	public LSChannel makeChannel(String network, String station, String location, String channel)
	{
		LSChannel chan = null;
		SiteData sd = (SiteData) getChild(station);
		if (sd == null)
		{
			sd = new SiteData(station);
			addChild(sd);
		}
		// With no location, the channel is first looked up by name on the site; if it is not
		// found, it is created under location 00.
		if (location == null)
		{
			chan = (LSChannel) sd.getChannel(channel);
			if (chan == null) location = "00";
		}
		if (chan == null)
		{
			ChannelSet cs = (ChannelSet) sd.getExactChild(location);
			if (cs == null)
			{
				cs = new ChannelSet(location);
				sd.addChild(cs);
			}
			chan = (LSChannel) cs.getChild(channel);
			if (chan == null)
			{
				chan = new LSChannel(channel);
				cs.addChild(chan);
			}
		}
		// A non-null network renames the whole set.
		if (network != null) setName(network);
		return chan;
	}

	private final SeisCalendar _startTrim = new SeisCalendar();
	private SeisCalendar _farFuture = null;
	public void trimFromEnd(int seconds)
	{
		if (seconds > 0)
		{
			SeisCalendar stop = new SeisCalendar().getUtcTime();
			// a later arrival time, if any, becomes the end of the kept window
			AbstractList<Arrival> arrs = getArrivals();
			for (Arrival arr : arrs)
			{
				if (arr.getTime().after(stop)) stop = arr.getTime();
			}

			if(stop==null)
				return;

			long stopUsec = stop.getMicrosec();
			// The window start is the end minus the given seconds; for example, 600 seconds before
			// an end of 12:00:00 is 11:50:00.
			long usec = stopUsec - seconds * 1000000L;
			_startTrim.setMicrosec(usec);
			SeisCalendar stopCal = getStopCalendar();
			if(stopCal != null)
			{
				long dsecs = _startTrim.deltaSeconds(stopCal);
				// Trimming happens only when deltaSeconds from the window start to the data's stop
				// exceeds 300. The upper bound lies 1000 years ahead and is created once, so
				// nothing is cut at the end.
				if (dsecs > 300)
				{
					if (_farFuture == null)
					{
						_farFuture = new SeisCalendar();
						_farFuture.addYears(1000);
					}
					trim(_startTrim, _farFuture);
				}
			}
		}
	}

	public void mergeAndRemove(SiteDataSet sds)
	{
		if(sds==null)
			return;

		ArrayList<Channel> sdsChans = sds.getChannelsNoSort();
		ArrayList<Channel> dataChans = getChannelsNoSort();

		for (Channel chan : sdsChans)
		{
			int direction = chan.getDirection();
			for (Channel dChan : dataChans)
			{
				LSChannel dataChan = (LSChannel) dChan;
				// An existing channel with the same direction and site but a different name is
				// removed when it has a positive sample rate and deltaSeconds between its stop and
				// the set's stop exceeds 40.
				if (direction == dataChan.getDirection()
						&& dataChan.getSiteCode().equals(chan.getSiteCode())
						&& !dataChan.getName().equals(chan.getName()))
				{
					SeisCalendar dataFin = getStopCalendar();
					SeisCalendar chanFin = dataChan.getStopCalendar();
					if(chanFin!=null && dataFin!= null)
					{
						long delta = chanFin.deltaSeconds(dataFin);
						int sps = dataChan.getIntSamplesPerSecond();
						if (sps > 0 && delta > 40L)
						{
							removeChannel(dataChan);
						}
					}
				}
			}
		}
		merge(sds);
		mergeLastWaves(6000000L);
	}
}
