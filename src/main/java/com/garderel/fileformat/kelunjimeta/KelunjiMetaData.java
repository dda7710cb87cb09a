/*
 * Holds station metadata as private fields: a SiteStatus, a StaLtaSettings, a default
 * CountConverter, per-channel converters keyed by string, and the time, network, stations,
 * location and channel names.
 */
package com.garderel.fileformat.kelunjimeta;

import com.garderel.sitestatus.SiteStatus;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.CountConverter;
import com.garderel.wave.stalta.StaLtaSettings;

import java.util.HashMap;

public class KelunjiMetaData {

	private final SiteStatus _ss = new SiteStatus();
	private final StaLtaSettings _sls = new StaLtaSettings();
	private final CountConverter _cc = new CountConverter();
	private final HashMap<String,CountConverter> _chanCC = new HashMap<String,CountConverter>();
	private SeisCalendar _time = null;
	private String _network = "";
	private String _stations = "";
	private String _location = "";
	/**
	 * Starts as an empty array rather than null, while _time starts null.
	 */
	private String[] _channels = new String[0];
	
}
