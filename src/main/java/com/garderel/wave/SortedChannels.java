package com.garderel.wave;

import com.garderel.geo.GeoPosition;
import com.garderel.util.SortedArrayList;

/** A sorted list of Channel objects, in the order chosen with setSort. */
public class SortedChannels extends SortedArrayList<Channel>
{
    /**
     * Only used by SORT_BY_DISTANCEFROMPOSITION; it must be set through setSortByPosition before
     * sorting in that mode.
     */
    GeoPosition _firstPos = null;


    public static final int SORT_BY_SITENAME = 0;
    public static final int SORT_BY_P = 1;
    public static final int SORT_BY_EASTWEST = 2;
    public static final int SORT_BY_WESTEAST = 3;
    public static final int SORT_BY_NORTHSOUTH = 4;
    public static final int SORT_BY_SOUTHNORTH = 5;
    public static final int SORT_BY_SITEDISPLAYORDER = 6;
    public static final int SORT_BY_DISTANCEFROMPOSITION = 7;
    public static final int SORT_BY_CHANNEL_NAME = 8;
    public static final int SORT_BY_EAST_NORTH_VERT = 9;
    private int		    fSortBy = SORT_BY_SITENAME;

    /** The orders of leading chars that we sort by in the compareStrings method. */
    public static final char[]   kGroupNames = { 'v', 't', 'd', 'a', 'c', 'V', 'T', 'D', 'A', 'C' };
    /**
     * Only the first character of a name is ranked by these arrays, earliest entry first.
     */
    public static final char[]   kChanNames =  { 'e', 'n', 'u', 'v', 'x', 'y', 'z', 'E', 'N', 'U', 'V', 'X', 'Y', 'Z', 'c', 'C', 'd', 'D' };


    public SortedChannels(int initCapacity)
    {
        super(initCapacity);
    }

    public SortedChannels()
    {
    }

    public Channel getChannel(int index)
    {
        return get(index);
    }

    public void setSort(int sortBy)
    {
        fSortBy = sortBy;
    }

    public void setSortByPosition(GeoPosition pos)
    {
	_firstPos = pos;
	setSort(SORT_BY_DISTANCEFROMPOSITION);
    }


    /**
     * @param obj1 first object
     * @param obj2 second object
     * @return negative value if first object before second,
     * 0 if equal,
     * positive if first object after second.
     */
    @Override
    protected int compare(Object obj1, Object obj2)
    {
	// Null entries sort before all channels.
	if (obj1 == null) {
            return -1;
	}
	if (obj2 == null) {
            return 1;
	}
	Channel	chan1 = (Channel)obj1, chan2 = (Channel)obj2;
	SiteData    site1 = chan1.getSite();
	SiteData    site2 = chan2.getSite();

	// Modes without a case here, such as SORT_BY_EASTWEST, go straight to the site-name and
	// channel tie-breaks below.
	switch(fSortBy) {
	case SORT_BY_SITENAME:
    	    if (site1 != null && site2 != null) {
      	        int direction = site1.getName().compareTo(site2.getName());
                if (direction != 0) {
                        return (direction);
                }
            }
	    break; // to name

	    case SORT_BY_P:
	    	if (site1 != null && site2 != null) {
		    WaveArrival  arr1 = site1.getArrival("P");
		    if (arr1 == null) {
			arr1 = site1.getExpectedArrival("P");
		    }
		    WaveArrival  arr2 = site2.getArrival("P");
		    if (arr2 == null) {
			arr2 = site2.getExpectedArrival("P");
		    }
		    // Uses S arrivals only when neither site has a P arrival, actual or expected.
		    if (arr1 == null && arr2 == null) {
			arr1 = site1.getArrival("S");
			arr2 = site2.getArrival("S");
		    }
		    if (arr1 != null && arr2 == null) {
			return(-1); // sort first those with arrivals
		    }
		    if (arr1 == null && arr2 != null) {
		    	return(1); // sort last those without arrivals
		    }

		    if (arr1 != null && arr2 != null) {
			long msec1 = arr1.getTime().getMillisec();
			long msec2 = arr2.getTime().getMillisec();
			if (msec1 < msec2) {
			    return(-1);
			} else if (msec1 > msec2) {
			    return(1);
			}
		    }
		}
		break;

	    case SORT_BY_SITEDISPLAYORDER:
	    	if (site1 != null && site2 != null) {
		    if (site1._displayOrder < site2._displayOrder) {
			return(-1);
		    } else if (site1._displayOrder > site2._displayOrder) {
		    	return(1);
		    }
		    int direction = site1.getName().compareTo(site2.getName());
		    if (direction != 0) {
		        return (direction);
		    }
		}
	    break;

	case SORT_BY_DISTANCEFROMPOSITION:
	    // Channels of the same site are left to the tie-breaks below.
	    if (!chan1.getSiteCode().equals(chan2.getSiteCode())) {
		double	d1 = _firstPos.getDistance(chan1.getSite().getPosition());
		double	d2 = _firstPos.getDistance(chan2.getSite().getPosition());
		if (d1 < d2) {
		    return(-1);
		} else if (d1 > d2) {
		    return(1);
		}
	    }
	    break;

	case SORT_BY_CHANNEL_NAME:
	{
	    int direction = this.compareStrings(chan1.getName(), chan2.getName(), kChanNames);
	    if (direction != 0) {
		return (direction);
	    }
	}
	// falls through to the east/north/vertical order

	case SORT_BY_EAST_NORTH_VERT:
	    {
		// This case always returns, so the two channel-name modes never reach the tie-breaks
		// below. The order is east, north, vertical, other, and pressure last.
		if (chan1.isPressure()) {
		    // want it at the bottom of the list
		    if (chan2.isPressure()) {
			return 0;
		    } else {
			return 1;
		    }
		}
		if (chan1.isEast()) {
		    if (chan2.isEast()) {
			return 0;
		    } else {
			return -1;	// first
		    }
		} else if (chan1.isNorth()) {
		    if (chan2.isEast()) {
			return 1;
		    } else if (chan2.isNorth()) {
			return 0;
		    } else {
			return -1;
		    }
		} else if (chan1.isVertical()) {
		    if (chan2.isNorth() || chan2.isEast()) {
			return 1;
		    } else if (chan2.isVertical()) {
			return 0;
		    } else {
			return -1; // vertical first
		    }
		} else {
		    // not ENV
		    if (chan2.isPressure()) {
			return -1;
		    } else if (chan2.isEast() || chan2.isNorth() || chan2.isVertical()) {
			return 1;
		    } else {
			return 0;
		    }
		}
	    }
	}
	
	if (site1 != null && site2 != null) {
      	    int direction = site1.getName().compareTo(site2.getName());

            if (direction != 0) {
                return (direction);
            }
        }
	/* Next, sort by channel name.
	 */
        String chan1name = chan1.getName();
        String chan2name = chan2.getName();
        if (chan1name == null) {
            return -1;
        }
        if (chan2name == null) {
            return 1;
        }
        // Two three-character names are compared as plain strings, and the later steps are skipped.
        if (chan1name.length() == 3 && chan2name.length() == 3) {
            return chan1name.compareTo(chan2name);
        }

        if (chan1name.startsWith("c") && chan2name.startsWith("c")) {
            return compareStrings(chan1name, chan2name, kChanNames);
        }

	    /* Finally if they're all the same,
	     * by units,
	     * then group name,
	     * then direction,
	     * then channel name.
	     */
	int	direction = chan1.getUnits() - chan2.getUnits();
	if (direction != 0) {
	    return(direction);
	}

	/* group by parent name.
	 */
        if (chan1.getParent() != null && chan2.getParent() != null) {
            String name1 = chan1.getParent().getName();
            String name2 = chan2.getParent().getName();
            direction = compareStrings(name1, name2, kGroupNames);
            if (direction != 0) {
                return (direction);
            }
        }

        direction = chan1.getDirection() - chan2.getDirection();
        if (direction != 0) {
            return (direction);
        }

	direction = compareStrings(chan1.getName(), chan2.getName(), kChanNames);
	return direction;
    }

    /**
     * order array gives the order in which to sort the chars in the strings, where strings with
     * the earlier chars go first.
     * @param name1 first string
     * @param name2 second string
     * @param order an array which gives the order in which to sort...
     * @return < 0 if name1 goes first, 0 if they are the same, and > 0 otherwise.
     */
    public static int compareStrings(String name1, String name2, char[] order)
    {
        if (name1 == null) {
            return -1;
        }
        if (name2 == null) {
            return 1;
        }
        char a1 = ' ', a2 = ' ';
        if (name1.length() > 0) {
            a1 = name1.charAt(0);
        }
        if (name2.length() > 0) {
            a2 = name2.charAt(0);
        }
        if (a1 == a2) {
            return name1.compareTo(name2);
        }

        for (int i = 0; i < order.length; i++) {
            if (a1 == order[i]) {
                return (-1);
            }
            if (a2 == order[i]) {
                return (1);
            }
        }
        if (a1 < a2) {
            return (-1);
        } else {
            return (1);
        }
    }


    /** Returns the first waveform in the list, presuming we've already put it in order. */
    public Waveform getFirstWave()
    {
        for (Channel c : this) {
            if (c.hasWaveforms()) {
            	return(c.fWaveforms.get(0));
	    }
        }
	return(null);
    }

    /** Returns true if we have a site by this name. */
    public boolean hasSite(String sitename)
    {
	// Matches on site code, not site name.
	for (Channel c : this) {
	    if (c.getSiteCode().equals(sitename)) {
		return(true);
	    }
	}
	return(false);
    }

}
