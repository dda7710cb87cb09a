/*
 * Holds a set of sites, each holding channel sets, each holding channels that carry waveforms and
 * arrivals. The insertion methods find or create the site, channel set and channel by name, so
 * repeated inserts reuse the same branch, and then flag the set as changed. The query methods read
 * from the children: sync and offset from the first child, a filtered average magnitude and the
 * earliest P arrival. getAvgMagnitudeML only returns what the last calcAvgMagnitudeML call stored,
 * and 0 before any call.
 */
package com.garderel.wave;

import com.garderel.geo.GeoPosition;
import com.garderel.seismology.Arrival;
import com.garderel.seismology.MagnitudeMLv;
import com.garderel.sitestatus.SiteStatus;
import com.garderel.sitestatus.SiteStatusVector;
import com.garderel.util.SeisCalendar;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class SiteDataSet extends SeisItem {
	
	/**
	 * Set to true by setSync, insertTimeseries and addArrival; this class clears it only when a
	 * caller passes false to setChanged.
	 */
	private boolean _changed;

	private double _displayTimeZoneOffset;
	
	private double avgMagnitudeML;

	public String scalingFactor;

	public SiteDataSet() {
		super();
		_changed = false;
		_displayTimeZoneOffset = 0;
		
		avgMagnitudeML = 0d;
		
		scalingFactor = "";
	}

	public SiteDataSet(String name) {
		super(name);
		_changed = false;
		_displayTimeZoneOffset = 0;
		avgMagnitudeML = 0d;
		scalingFactor = "";
	}
	/**
	 * Starts from the superclass's copy limited to the given time window, then carries over the
	 * display time zone and the info fields onto that copy.
	 */
	public Object clone(SeisCalendar startTime, SeisCalendar stopTime){
		SiteDataSet nsds = (SiteDataSet)super.clone(startTime,stopTime);
		nsds._displayTimeZoneOffset = _displayTimeZoneOffset;
		nsds._info = _info;
		nsds._infoTitle = _infoTitle;
		return nsds;
	}
	public void setSync(double sec){
		Iterator iter = this.getChildren().values().iterator();			
		while(iter.hasNext()){
			SeisItem si = (SeisItem) iter.next();
			si.setSync(sec);
		}
		setChanged(true);
	}
	/**
	 * Reads the offset from whichever child the hash iterates first, and returns 0 when there are
	 * no children.
	 */
	public double getOffset(){
		Iterator iter = this.getChildren().values().iterator();			
		//but I need just the offset, so I only need to sample one channel
		if (iter.hasNext()) {
			SeisItem si = (SeisItem) iter.next();
			return si.getOffset();
		}
		return 0;
	}
	/**
	 * Returns the offset only if every site agrees on it, and 0 otherwise. For example, sites at 2
	 * and 2 give 2, while sites at 2 and 3 give 0. The first child is compared with itself as
	 * well, which is harmless.
	 */
	public double getFileLocalOffsetHours(){
		double fileLocalOffset = 0;
		if(fChildren != null && fChildren.size()>=1 ){
			fileLocalOffset = ((SiteData)this.getFirstChild()).getFileLocalOffsetHours();
			for(SeisItem item : fChildren.values()){
				SiteData site = (SiteData)item;
				double siteFileOffset = site.getFileLocalOffsetHours();
				if( fileLocalOffset != siteFileOffset ){
					return 0;
				}
			}
		}
		return fileLocalOffset;
	}
	/**
	 * Converts the start calendar's zone offset from milliseconds to hours by dividing by 1000,
	 * then 60, then 60.
	 */
	public double getLocalOffsetHours(){
		SeisCalendar startCal = this.getStartCalendar();
		return startCal.getZoneMillisecs()/1000/60/60;
	}
	/**
	 * Unlike getOffset, this checks for a null children map and returns 0 in that case.
	 */
	public double getSync(){
		double offset=0;
		HashMap kids = this.getChildren();
		if( kids ==null){
			return offset;
		}
		Iterator iter = kids.values().iterator();			
		//only the first child needs to be sampled
		if (iter.hasNext()) {
			SeisItem si = (SeisItem) iter.next();
			offset = si.getSync();
		};
		return offset;
	}

	/**
	 * Averages the stored per-site magnitudes without recomputing them, using default parameters.
	 */
	public void calcAvgMagnitudeML(){
		calcAvgMagnitudeML(false,0.0,0.0,"",2.0f);
	}
	
	/**
	 * Works in two passes. It first takes the mean of all magnitudes that have a value, then keeps
	 * only those within 0.6 of that mean, flags them with setUseForAvg and averages them again.
	 * For example, 2.0, 2.2 and 3.5 give a mean of 2.567; only 2.0 and 2.2 are kept, giving 2.1.
	 * If none fall within range (for 0 and 2 the mean is 1 and both deviate by 1), the first mean
	 * stays and every magnitude is flagged false.
	 */
	public void calcAvgMagnitudeML(boolean refreshIndividualMagnitudeMLs, double edp1, double edp2,
			String JSONModelName, float constant) {
		SeisHash children = getChildren();
		ArrayList<MagnitudeMLv> magnitudeList = new ArrayList<MagnitudeMLv>();
		double avgMag = 0;
		
		if (children != null){
			Iterator e = children.values().iterator();
			double sum = 0;
			int count = 0;
			while(e.hasNext()){
				SiteData site = (SiteData) e.next();
				// When asked, each site's magnitude is recomputed before it is read, so the
				// average reflects the new parameters.
				if(refreshIndividualMagnitudeMLs){
					site.calcMagnitudeMLv(edp1, edp2, JSONModelName, constant);
				}
				MagnitudeMLv magnitude = site.getMagnitudeMLv();
				if(magnitude.hasValue()){
					magnitudeList.add(magnitude);
					sum += site.getMagnitudeMLv().getValue();
					count++;
				}
			}
			if (count > 0)
				avgMag = sum/count;
			//remove the big deviators from the trusted list (only on the set avg value, not the individual set averages)
			sum = 0;
			count = 0;
			for(MagnitudeMLv mag : magnitudeList){
				if(mag.hasValue() && Math.abs(mag.getValue()-avgMag) <= 0.6){
					mag.setUseForAvg(true);
					sum += mag.getValue();
					count++;
				} else {
					mag.setUseForAvg(false);
				}
			}
			if (count > 0)
				avgMag = sum/count;
		}
		avgMagnitudeML = avgMag;
	}
			
	public double getAvgMagnitudeML(){
		return avgMagnitudeML;
	}

	/**
	 * Both loops share one iterator. The first loop stops at the first qualifying site to seed the
	 * earliest time, and the second continues from there. A site qualifies only if it has a P
	 * arrival and both coordinates have an absolute value below 180. The comparison uses a strict
	 * before(), so on a tie the site met first in iteration is kept. Returns null if no site
	 * qualifies.
	 */
	public SiteData getEarliestPSite() {
		SeisHash children = getChildren();
		SiteData siteWithEarliestPArrrival = null;
		SeisCalendar earliestPArrivalTime = null;
		if (children != null && !children.isEmpty()){
			Iterator e = children.values().iterator();		
			//need to find the first one with p arrival just to set the earliest time
			while(e.hasNext()){
				SiteData site = (SiteData) e.next();
				if( site.getArrival("P")!=null && Math.abs(site.getLongitude()) < 180 && Math.abs(site.getLatitude()) < 180 ){
					earliestPArrivalTime = site.getArrival("P").getTime();
					siteWithEarliestPArrrival = site;
					break;
				}
			}
			while(e.hasNext()){
				SiteData site = (SiteData) e.next();
				if( site.getArrival("P")!=null && Math.abs(site.getLongitude()) < 180 && Math.abs(site.getLatitude()) < 180 ){
					SeisCalendar arrivalTime = site.getArrival("P").getTime();
					if(arrivalTime.before(earliestPArrivalTime)){
						earliestPArrivalTime = arrivalTime;
						siteWithEarliestPArrrival = site;
					}
				}
			}
		}
		return siteWithEarliestPArrrival;
	}

	
	/**
	 * First narrows the set to the named site through oneChild, then narrows every channel set of
	 * that site to the named channel.
	 */
	public void keepOneChannel(String sitename, String chanName) {
		this.oneChild(sitename);
		SiteData sd = (SiteData) getChild(sitename);
		if (sd != null) {
			if (sd.getChildren() != null) {
				Iterator e = sd.getChildren().values().iterator();
				while (e.hasNext()) {
					ChannelSet set = (ChannelSet) e.next();
					set.oneChild(chanName);
				}
			}
		}
	}

	public void insertTimeseries(TimeSeries ts) {
		insertTimeseries(ts, false);
	}
	
	public void insertTimeseries(TimeSeries ts, boolean preserveZeroOffset) {
		insertTimeseries(ts.fSiteDataSetName, ts.fChannelSetName, ts.fSiteName,
				ts.fChannelName, ts.fStartTime, ts.cc, ts.fMicrosecsPerSample,
				ts.fSync, ts.fUnits, ts.fSamples, ts.fZeroPos, preserveZeroOffset);
	}

	public void insertTimeseries(String siteDataSetName, String channelSetName,
			String siteName, String channelName, SeisCalendar startTime, CountConverter cc,
			long microsecsPerSample, double sync, int units, float[] samples) {
		insertTimeseries(siteDataSetName, channelSetName, siteName, channelName,
				startTime, cc, microsecsPerSample, sync, units, samples, 0, false);
	}
	/**
	 * A null start time prints a message and leaves the set untouched. Each call renames the whole
	 * set to siteDataSetName. Null samples become an empty waveform with 0 samples.
	 */
	public void insertTimeseries(String siteDataSetName, String channelSetName,
			String siteName, String channelName, SeisCalendar startTime, CountConverter cc,
			long microsecsPerSample, double sync, int units, float[] samples,
			int zeroPos, boolean preserveZeroOffset) {
		if (startTime == null) {
			System.out.println("Null startTime");
			return;
		}
		setName(siteDataSetName);
		SiteData site = (SiteData) getChild(siteName);
		if (site == null) {
			site = new SiteData(siteName);
			this.addChild(site);
		}
		// Looked up under the name a ChannelSet keeps: trimmed, at most two characters, "_" for "".
		ChannelSet chanSet = (ChannelSet) site.getChild(new ChannelSet(channelSetName).getName());
		if (chanSet == null) {
			chanSet = new ChannelSet(channelSetName);
			site.addChild(chanSet);
		}
		Channel chan = (Channel) chanSet.getChild(channelName);
		if (chan == null) {
			chan = new Channel(channelName);
			chanSet.addChild(chan);
		}
		
		// A new waveform is appended to the channel on every call, so repeated inserts accumulate
		// waveforms on that channel.
		Waveform wf = new Waveform();
		int numSamples;
		if (samples != null) {
			numSamples = samples.length;
		} else {
			numSamples = 0;
		}
		wf.insertWaveform(samples, startTime, numSamples, microsecsPerSample);
		wf.setOriginalSampleSize(Waveform.FLOAT32);	//todo: dont assume all samples are floats
		
		// When requested, the zero offset is forced to 0 after the samples are inserted.
		if( preserveZeroOffset ){
			 wf.setZeroOffset(0f);
		}
		
		// Zero position, sync, units and converter are set at channel level, so the latest insert
		// overwrites whatever earlier inserts set.
		chan.setZeroPosition(zeroPos);
		chan.getWaveforms().addWave(wf);
		chan.setSync(sync);
		chan.setUnits(units);
		chan.setCountConverter(cc);
		
		this.setChanged(true);
	}

	/**
	 * An existing site receives the arrival at site level. A missing site is built with a channel
	 * set named by two spaces and a channel "v", and the arrival is attached to that channel.
	 */
	public void addArrival(WaveArrival w, String siteName) {
		SiteData site = (SiteData) getChild(siteName);
		if (site != null) {
			site.addArrival(w);
		} else {
			//didn't find a site so create one
			site = new SiteData(siteName);
			this.addChild(site);
			ChannelSet chanset = new ChannelSet("  ");
			site.addChild(chanset);
			Channel chan = new Channel("v");
			chanset.addChild(chan);
			chan.addArrival(w);
		}
		this.setChanged(true);
	}

	/**
	 * Builds the name from the start date-time text and the first child's name, and returns ""
	 * when there is no start calendar.
	 */
	public String getFilename() {
		String str = "";
		{
			SeisCalendar cal = getStartCalendar();
			if (cal != null) {
				str += cal.getDateTimeText(0) +" "+getFirstChild().getName();
			}
		}
		return str;
	}

	/**
	 * Adds one entry per site that has a status, stamped with the site's stop calendar, or with a
	 * newly constructed SeisCalendar when the stop calendar is null. A null children map adds
	 * nothing.
	 */
	public void addSiteStatuses(SiteStatusVector v) {
		SeisHash hash = getChildren();
		if (hash == null){
			return;
		}
		Iterator iter = hash.values().iterator();
		while (iter.hasNext()) {
			SiteData site = (SiteData) iter.next();
			if (site.getSiteStatus() != null) {
				SeisCalendar cal = site.getStopCalendar();
				if (cal == null) {
					cal = new SeisCalendar();
				}
				v.add(site.getSiteStatus(), site.getName(), cal);
			}
		}
	}

	public boolean getChanged() {
		return _changed;
	}

	public void setChanged(boolean t) {
		_changed = t;
	}

	/**
	 * Wraps a single sine-wave site from SiteData.makeSine in an unnamed set.
	 */
	static public SiteDataSet makeSine(float peak, float hz, int sps, int seconds, int units){
		SiteDataSet sds = new SiteDataSet("");
		
		SiteData sd = SiteData.makeSine(peak, hz, sps,seconds,units);
		sds.addChild(sd);
		return sds;
	}


	public double getDisplayTimeZoneOffset() {
		return _displayTimeZoneOffset;
	}

	/**
	 * Caches the text for the last offset seen; the initial values already match an offset of 0.
	 */
	String _tzTxt = "UTC";
	double _tzHours = 0;
	/**
	 * The text is rebuilt only when the offset differs from the cached hours, and an offset of 0
	 * always shows "UTC" instead of the formatted string.
	 */
	public String getDisplayTimeZoneText() {
		double tzHours = this.getDisplayTimeZoneOffset();
		if( tzHours != _tzHours ){
			_tzTxt = SeisCalendar.getTimeZoneOffsetStr(tzHours);
			if (tzHours == 0 ){
				_tzTxt = "UTC";
			}
			_tzHours = tzHours;
		}
		return _tzTxt;
	}

	public void setDisplayTimeZoneOffset(double offset) {
		_displayTimeZoneOffset = offset;
	}

	/**
	 * After the superclass trim, each site keeps only the first channel returned by
	 * getChannelsNoSort and removes the rest. Any exception during removal is printed rather than
	 * thrown.
	 */
	public void trimNonVerticals(boolean removeAccel){
		super.trimNonVerticals(removeAccel);
		if( fChildren != null ){
			try {
				for(SeisItem kid:fChildren.values()){
					ArrayList<Channel> chans = kid.getChannelsNoSort();
					if( chans.size() > 1 ){
						for(int i=1;i<chans.size();i++){
							 Channel c = chans.get(i);
							 removeChannel(c);
							 System.out.println("Removing channel:"+c.toString());
						}
					}
				}
			} catch (Exception e) {
				System.out.println("err removing duplicate channel: "+e.getMessage());
				e.printStackTrace(System.out);
			}
		}
	}
	/**
	 * Reads the set name as an integer; a name that is not numeric gives 0.
	 */
	public int getSubnetworkCode(){
		int code=0;
		try{ code = Integer.parseInt(fName); } catch (NumberFormatException e) { }
		return code;
	}
	public void setSubnetworkCode(int code){
		fName = Integer.toString(code);
	}

	
	/**
	 * Finds or creates the site, sets its network, and renames the set to net when net is given.
	 */
	public Channel makeChannel(String net, String site, String loc, String chan){
		Channel c = null;
		SiteData sd = (SiteData) this.getChild(site);
		if( sd == null ){
			sd = new SiteData(site);
			this.addChild(sd);
		}
		sd.setNetwork(net);
		
		// With no location given, an existing channel of that exact name is reused; if none
		// exists, location "00" is used to create one.
		if( null==loc ){//try to find the original channel (just an exact match for now)
			c = sd.getChannel(chan);
			if( null == c ){
				//just create a dummy 
				loc = "00";
			}
		}
		if( null==c ){
			ChannelSet cs = (ChannelSet) sd.getExactChild(new ChannelSet(loc).getName());
			if( null==cs ){
				cs = new ChannelSet(loc);
				sd.addChild(cs);
			}
			
			c = (Channel) cs.getChild(chan);
			if( null== c){
				c = new Channel(chan);
				cs.addChild(c);
			}
		}
		
		if( net != null ) {
			setName(net);
		}
		return c;
	}
	
	/**
	 * Marks battery voltage and temperature with -1 on every site's status.
	 */
	public void removeTempAndVoltageInfo(){
		   SeisHash children = getChildren();			
			
		   if (children != null && !children.isEmpty()){
				Iterator e = children.values().iterator();			
				while(e.hasNext()){
				SiteData site = (SiteData) e.next();
				SiteStatus siteStatus = site.getSiteStatus();
				siteStatus.fBatteryVoltage = -1.0;
				siteStatus.fTemperature = -1;
				}
		   }
		   
	}
	
	public Channel getChannel(String site, String chan){
		return getChannel(site, chan, true);
	}
	public Channel getChannel(String site, String chan, boolean needsWaveforms){
		Channel c = null;
		SiteData sd = (SiteData) this.getChild(site);
		if( sd != null ){
			c = sd.getChannel(chan, needsWaveforms);
		}
		return c;
	}
	/**
	 * The duration is divided by 1000 to print the seconds field.
	 */
	public String toString(){
		return this.getName()+" Num Sites="+this.getChildren().size()+" Num Chans="+this.getChannelsNoSort().size()+" Start="+getStartCalendar()+" Finish="+getStopCalendar()+" Seconds="+(this.getDuration()/1000);
	}
	
	/**
	 * Sites left with neither waveforms nor arrivals are gathered first and removed afterwards, so
	 * the children map is not modified while it is being iterated.
	 */
	public void trim(SeisCalendar startTime, SeisCalendar stopTime) {
		super.trim(startTime, stopTime);
		//remove sites without waveforms or arrivals
		if( this.getChildren() != null ){
			LinkedList<SiteData> remove = new LinkedList<SiteData>();
			Iterator iter = this.getChildren().values().iterator();
			while(iter.hasNext()){
				SiteData sd = (SiteData)iter.next();
				if( sd.hasWaveforms() == false && sd.getArrivals().isEmpty() ){
					remove.add(sd);
				}
			}
			this.getChildren().values().removeAll(remove);
		}
	}
	
	public ArrayList<SiteData> getSites(){
		ArrayList<SiteData> sites = new ArrayList<SiteData>();
		SeisHash kids = this.getChildren();
		if( kids !=null){
			for(SeisItem si:kids.values()){
				sites.add((SiteData)si);
			}
		}
		return sites;
	}
	/**
	 * Scans the sites by exact name equality instead of using getChild.
	 */
	public SiteData getSite(String sitename){
		SeisHash kids = this.getChildren();
		if( kids !=null){
			for(SeisItem si:kids.values()){
				SiteData site = (SiteData)si;
				if( site.getName().equals(sitename) ){
					return site;
				}
			}
		}
		return null;
	}
	/**
	 * Groups sites whose getMiniSeedLocation values are equal, comparing each site with the first
	 * member of each existing cluster. A site with no match starts a new cluster. Members are then
	 * sorted within each cluster, and the clusters are sorted among themselves.
	 */
	public ArrayList<ArrayList<SiteData>> clusterbyLocation(){
		ArrayList<SiteData> sites = getSites();
		ArrayList<ArrayList<SiteData>> clusters = new ArrayList<ArrayList<SiteData>>();
		StationOrDescriptionComparator sic = new StationOrDescriptionComparator();
		for(SiteData site : sites){
			String id = site.getMiniSeedLocation();
			boolean found = false;
			for(ArrayList<SiteData> cluster:clusters){
				if( found == false){
					String clusterId = cluster.get(0).getMiniSeedLocation();
					if( id.equals(clusterId)){
						cluster.add(site);
						found=true;
					}
				}
			}
			if( found==false ){
				ArrayList<SiteData> cluster = new ArrayList<SiteData>();
				cluster.add(site);
				clusters.add(cluster);
			}
		}
		for(ArrayList<SiteData> cluster : clusters){
			Collections.sort(cluster,sic);
		}
		ClusterComparator cc = new ClusterComparator();
		Collections.sort(clusters,cc);
		return clusters;		
	}
	
	/**
	 * A position for a site not in the set is ignored.
	 */
	public void insertGeoPosition(TimeSeries ts) {
		SiteData site = (SiteData) getChild(ts.fSiteName);
		if(site!=null){
			
			site.getSiteStatus().fPosition = new GeoPosition(ts.fGeoPos);
		}
	}

	/**
	 * Sorts each channel's arrivals in place by their natural order, then relabels every P after
	 * the first one as "E". For example, P, S, P becomes P, S, E.
	 */
	public void removeExcessPArrivals() {
		for(Channel chan : getChannelsNoSort() ){
			boolean hasP=false;
			AbstractList<Arrival> arrs = chan.getArrivals();
			if( arrs != null ){
				Collections.sort(arrs);
				for(Arrival arr : arrs){
					if(arr.phase.equals("P")){
						if( hasP ){ 
							arr.phase = "E";
						}
						hasP = true;							
					}
				}
			}
		}	
	}
}
