package com.garderel.seismology;

import com.garderel.util.SeisCalendar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Class for holding current triggers and deciding when a significant event is occurring
 *
 */
public class EventDetection {

	/**
	 * Indexed by the trigger type from the data source. Each entry starts with its index and a
	 * space, which arrivalString drops with substring(2).
	 */
	public static final String[] ALARMNAMES =
		{"0 TEMPER",
		"1 MEMORY",
		"2 VOLTAG",
		"3 LEVEL ",
		"4 STALTA",
		"5 PEAK  ",
		"6 WAVE  ",
		"7 LEVEL2",
		"8 BRCAST"};

	public static final String[] ALARMFULLNAMES =
		{"TEMPERATURE",
		"MEMORY FULL",
		"LOW VOLTAGE",
		"HIGH LEVEL",
		"STA/LTA",
		"LOW LEVEL",
		"WAVEFORM",
		"PEAK",
		"8 BRCAST"};

	/**
	 * Arrivals come in individually and are sorted by date.
	 * An arrival is added to an existing Event if within _within seconds of it, otherwise a new Event is created.
	 * The Event returned by add(Arrival arr) can be checked with newEventP(), newEventMAX() etc.
	 * Arrivals and Events older than _oldage seconds are removed as new arrivals come in.
	 */

	ArrayList<Event> _events = new ArrayList<Event>();
	ArrayList<Arrival> _arrivals = new ArrayList<Arrival>();

	Arrival.DateOrder _dateOrder = new Arrival.DateOrder();

	/**
	 * Number of arrivals of one phase needed before an event counts as triggered.
	 */
	private int _num = 1;
	public int getNum() {return _num;}
	private int _within = 30; // must fall within this period to be part of an event
	private int _oldage = 1800; // otherwise drop old events after this many seconds

	private boolean _showLocalTime = true;
	public boolean isShowLocalTime() {return _showLocalTime;}
	public void setShowLocalTime(boolean showLocalTime) {_showLocalTime = showLocalTime;}
	private boolean _showG = true;
	public boolean isShowG() {return _showG;}
	public void setShowG(boolean showG) {_showG = showG;}

	// these may be enabled/disabled individually
	private boolean _singleTrigEnabled = false;
	public boolean isSingleTrigEnabled() {return _singleTrigEnabled;}
	public void setSingleTrigEnabled(boolean singleTrigEnabled) {_singleTrigEnabled = singleTrigEnabled;}

	private boolean _eventTrigEnabled = false;
	public boolean isEventTrigEnabled() {return _eventTrigEnabled;}
	public void setEventTrigEnabled(boolean eventTrigEnabled) {_eventTrigEnabled = eventTrigEnabled;}

	private boolean _peakTrigEnabled = false;
	public boolean isPeakTrigEnabled() {return _peakTrigEnabled;}
	public void setPeakTrigEnabled(boolean peakTrigEnabled) {_peakTrigEnabled = peakTrigEnabled;}

	private boolean _waveTrigEnabled = false;
	public boolean isWaveTrigEnabled() {return _waveTrigEnabled;}
	public void setWaveTrigEnabled(boolean waveTrigEnabled) {_waveTrigEnabled = waveTrigEnabled;}

	/**
	 * Arrivals are kept sorted by date, with at most one per site and phase, compared
	 * case-insensitively. The alerted flags make each newEvent* method report true at most once
	 * per event.
	 */
	public class Event extends ArrayList<Arrival> {
		boolean _alertedP = false;
		boolean _alertedMAX = false;
		boolean _alertedWAVE = false;

		/**
		 * Since the list is date-sorted, this is the earliest arrival. It is null when the event
		 * is empty.
		 */
		public SeisCalendar getTime() {
			SeisCalendar t = null;
			if (size() > 0) {
				return get(0).getTime();
			}
			return t;
		}
		public SeisCalendar getPTime() {
			SeisCalendar earliest = null;
			if (size() > 0) {
				for (Arrival a : this) {
					if (a.isP()) {
					if (earliest == null ||
							a.getTime().before(earliest)) {
						earliest = a.getTime();
					}}
				}
			}
			return earliest;
		}
		
		/**
		 * True when the arrival is within _within seconds of the earliest arrival, before or
		 * after. The event must not be empty.
		 */
		public boolean belongs(Arrival arr) {
			long delta = Math.abs(getTime().deltaSeconds(arr.getTime()));
			return (delta <= _within);
		}
		
		/**
		 * Rejects a second arrival for the same site and phase and returns false. Re-sorts after
		 * each insert so get(0) stays the earliest.
		 */
		public boolean add(Arrival arr) {
			System.out.println("\nADDING " + arr);
			boolean added = false;
			if (!hasSiteAndPhase(arr)) {
				added = super.add(arr);
				System.out.println("ADDED.");
				Collections.sort(this,_dateOrder);
			} else {
				System.out.println("NOT added.  Existing");
			}
			return added;
		}
		private boolean hasSiteAndPhase(Arrival arr) {
			for (Arrival a : this) {
				if (a.getSiteCode().equalsIgnoreCase(arr.getSiteCode()) &&
						a.getPhaseName().equalsIgnoreCase(arr.getPhaseName())) {
					return true;
				}
			}
			return false;
		}
		private int numArrivals(String phase) {
			int n = 0;
			for (Arrival a : this) {
				if (a.getPhaseName().equalsIgnoreCase(phase)) {
					n++;
				}
			}
			return n;
		}
		/**
		 * Triggered when the phase count reaches _num. With _num 3, two P arrivals are not enough.
		 */
		private boolean isEventFor(String phase) {
			int n = numArrivals(phase);
			boolean isevt = (n >= _num);
			System.out.print(n + "/" + _num + " arrivals for " + phase + ". ");
			System.out.println(isevt?"TRIGGERED":"not enough");
			return isevt;
		}
		/**
		 * True only on the first call where the P count reaches _num. Later calls return false
		 * even as more arrivals come in.
		 */
		public boolean newEventP() {
			if (! _alertedP) {
				_alertedP = isEventFor("P");
				return _alertedP;
			}
			return false;
		}
		public boolean newEventMAX() {
			if (! _alertedMAX) {
				_alertedMAX = isEventFor("MAX"); 
				return _alertedMAX;
			}
			return false;
		}
		public boolean newEventWAVE() {
			if (! _alertedWAVE) {
				_alertedWAVE = isEventFor("WAVE"); 
				return _alertedWAVE;
			}
			return false;
		}

		public String toString() {
			return eventString(";;;");
		}
		public String eventString(String eventType) {
			String s ="";
			s = "Seismic Trigger Alert" + "\n" + eventType + "\n";
			for (Arrival a : this) {
				String ss = arrivalString(a, isShowLocalTime(), isShowG());
				if (ss != null) {
					s += ss + "\n";
				}
			}
			return s;
		}
		/**
		 * Only paths that exist as regular files are returned.
		 */
		public ArrayList<File> getFiles() {
			ArrayList<File> files = new ArrayList<File>();
			for (Arrival a : this) {
				if (a.path != null && a.path.length() > 0) {
					File f = new File(a.path);
					if (f.isFile()) {
						files.add(f);
					}
				}
			}
			return files;
		}
	};

	public void setNum(int num) {_num = num;}
	public void setWithin(int withinsecs) {_within = withinsecs;} 
	public void setOldage(int oldagesecs) {_oldage = oldagesecs;}

	/**
	 * Add the Arrival to one of the Events that is within _within seconds,
	 * or create a new Event and add, then add to _events.
	 * @param arr
	 * @return the Event the Arrival was added to, or null if it was already present in an Event
	 */
	public Event add(Arrival arr) {
		// Stale arrivals and events are dropped first, so matching only sees recent events.
		deleteOld();
		if (arr.isWave()) System.out.println("Wave Arr: " + arr.toString());

		Event event = null;
		boolean addedToEvent = false;
		// The arrival is recorded here even if an event later rejects it as a duplicate.
		_arrivals.add(arr);
		Collections.sort(_arrivals,_dateOrder);
		boolean existing = false;

		// The arrival is offered to every matching event, and the last matching event is returned.
		// Returns null as soon as a matching event already holds the same site and phase, even if
		// an earlier one accepted it.
		for (Event evt : _events) {
			if (evt.belongs(arr)) {
				event = evt;
				existing = !event.add(arr);
				if (!existing) addedToEvent = true;
			}
			if (existing) {
				return null;
			}
		}
		// No event matched, so a new one is started. Its add always succeeds because it is empty.
		if (!addedToEvent) {
			event = new Event();
			event.add(arr);
			_events.add(event);
		}
		return event;
	}
	private SeisCalendar _old = new SeisCalendar();
	/**
	 * Cutoff is the current UTC time minus _oldage seconds. The index advances only when nothing
	 * is removed, because a removal shifts later elements down. Events are aged by their earliest
	 * arrival.
	 */
	protected void deleteOld() {
		_old.setToUtcTimeNow();
		_old.addSeconds(-_oldage);
		for (int i=0;
				i < _arrivals.size();
				) {
			Arrival a = _arrivals.get(i);
			if (a != null && a.getTime().before(_old)) {
				_arrivals.remove(a);
			} else {
				i++;
			}
		}
		for (int i=0;
				i < _events.size();
				) {
			Event e = _events.get(i);
			if (e != null && e.getTime().before(_old)) {
				_events.remove(e);
			} else {
				i++;
			}
		}
	}
	
	 /**
	  * Wave arrivals give null, and callers skip them. The trigger type is the data source char
	  * minus '0', clamped to 0..99, so '5' selects "PEAK  ". Type 0, types beyond ALARMNAMES and
	  * sources 'a' and 'i' fall back to 5 for MAX arrivals and to 4 otherwise.
	  */
	 public static String arrivalString(Arrival a, boolean showLocalTime, boolean showG) {
		if (a.isWave()) return null;

		SeisCalendar time;
		String tzTxt;
		if (showLocalTime) {
			// The time is copied before shifting by the zone offset, so the arrival's own time is
			// left unchanged.
			time = new SeisCalendar(a.getTime());
			int tzMillisecs = time.getZoneMillisecs();
			time.addMilliseconds(tzMillisecs);
			tzTxt = time.getTimeZoneOffsetStr();
		} else {
			time = a.getTime();
			tzTxt = "UTC";
		}
		int tt = a.dataSource - '0';  // get the trigger type from the datasource char
		tt = Math.max(tt,0);
		tt = Math.min(tt,99);
		if (tt == 0 || tt >= ALARMNAMES.length || a.dataSource == 'a' || a.dataSource == 'i') {
			// set type manually from phase/amp type
			if (a.getPhaseName().equalsIgnoreCase("MAX")) {
				tt = 5;
			} else {
				System.out.println("EventDetection.arrivalString  arrival=" + a + " " +
						" tt="+tt + "  a.datasource=" + a.dataSource);
				tt = 4;
			}
		}
		String trigType = ALARMNAMES[tt].substring(2);
		String timeStr = time.getDateTimeText("-", true, 2);
		String s = trigType + " " + a.getSiteCode() + " " + timeStr + " " + tzTxt;
		float amp = a.trueValue;
		if (a.getPhaseName().equals("MAX")) {
			String unitStr;
			// Values are converted for display. For 'a', 4.903325 divided by 9.80665 gives 0.500
			// g, or the value times 1000 in mm/s/s. For 'v', 0.002 becomes 2.000 mm/s.
			switch (a.ampunits) {
			case 'p':
				unitStr = "pa";
				break;
			case 'a':
				if (showG) {
					amp = amp/9.80665f;// m/s^2, g
					unitStr = "g";
				} else {
					amp *= 1000; // mm/s^2
					unitStr = "mm/s/s";
				}
				break;
			case 'v':
				unitStr = "mm/s"; // m/s
				amp *= 1000; //mm/s
				break;
			case 'd':
				unitStr = "mm";
				amp *= 1000;
				break;
			case 'c':
			case 'u':
				unitStr = "counts";
				break;
			default:
				unitStr = "";
				break;
			}
			s += String.format(" %.3f %s", amp, unitStr);
		}
		return s;
	}
	public String eventString(Arrival a) {
		String s ="";
		s = "Seismic Trigger Alert:" + "\n" + "Each Trigger\n";
		s += arrivalString(a, isShowLocalTime(), isShowG()) + "\n";
		return s;
	}
}
