/*
 * Central controller that starts every live service and merges incoming data files into one shared
 * site data set. The constructor calls init, which builds the window (or runs headless), installs
 * an empty data set and loads event-detection settings. It then starts the hub, seedlink ingest,
 * the station-XML timer, the web and FTP servers, live alerts, and finally the monitor-folder
 * watcher. Watched files come back through merge, which picks the format and handles histogram,
 * response or waveform content. Waveforms may be archived, are merged into _data, and are then
 * scanned by checkForEvents for trigger alerts. The static props objects all wrap LIVEPROPS. The
 * FTP watcher can attach only after startMonitor creates _rpd, so init runs setupFtp before
 * startMonitor.
 */
package com.garderel.streams;

import com.garderel.fileformat.FileFormat;
import com.garderel.fileformat.FileFormatDecider;
import com.garderel.fileformat.HistogramFormat;
import com.garderel.fileformat.ResponseFormat;
import com.garderel.fileformat.WaveFormat;
import com.garderel.fileformat.seed.MiniSeed;
import com.garderel.fileformat.seed.MiniSeedZip;
import com.garderel.ftpserver.SeisFtpServer;
import com.garderel.gui.AutoDismissDialog;
import com.garderel.props.EqAlertProps;
import com.garderel.props.LongNameProps;
import com.garderel.props.WebProps;
import com.garderel.seedlink.SlinkProps;
import com.garderel.seedlink.Slinktools;
import com.garderel.seedlink.StnXmlFetcher;
import com.garderel.seismology.Arrival;
import com.garderel.seismology.EventDetection;
import com.garderel.sitestatus.HistogramStatus;
import com.garderel.streams.wave.LSSiteDataSet;
import com.garderel.util.FileUtil;
import com.garderel.util.LogFile;
import com.garderel.util.Os;
import com.garderel.util.PropertyFile;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.SeisItem;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.SiteProps;
import com.garderel.wave.WaveArrival;
import com.garderel.wave.Waveform;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractList;
import java.util.ArrayList;

import org.apache.ftpserver.ftplet.FtpException;

/** core logic for Streams */
public class StreamsLogic {
	/**
	 * Single shared settings store; each props object below is built on it, so they all read and
	 * write the same settings.
	 */
	public static final StreamsProps LIVEPROPS = new StreamsProps();
	protected static final EqAlertProps EQALERTPROPS = new EqAlertProps(LIVEPROPS);
	protected static final SiteProps SITEPROPS = new SiteProps(LIVEPROPS, 0);
	protected static final SlinkProps SLINKPROPS = new SlinkProps(LIVEPROPS);
	protected static final WebProps WEBPROPS = new WebProps(LIVEPROPS);
	protected static final LongNameProps NAMEPROPS = new LongNameProps(LIVEPROPS);

	/**
	 * Stays null when the JVM is headless, so GUI calls in this class test it first.
	 */
	protected StreamsFrame _frame = null;

	/**
	 * Monitor-folder watcher, created by startMonitor and cleared by stopMonitor; it is still null
	 * while init runs setupFtp.
	 */
	private StreamsRpd _rpd = null;

	public LSHttp getHttp() {
		return _http;
	}
	public StreamsRpd rpd() {
		return _rpd;
	}

	protected KelunjiHub _kh = new KelunjiHub();
	protected Slinktools _slinks = new Slinktools();  // seedlink injestor
	/**
	 * Shares the same Slinktools instance, so station XML is fetched for the stations that
	 * seedlink ingests.
	 */
	StnXmlFetcher _xmlFetcher = new StnXmlFetcher(_slinks, ResponseFormat.RESPONSE_FOLDER);
	/**
	 * Current merged data set; after init it is never null because setSiteDataSet replaces null
	 * with an empty set, though merge may also assign it directly.
	 */
	private LSSiteDataSet _data = null;
	private LiveAlerts _liveAlerts = null;
	protected EventDetection _eventDetect = new EventDetection();
    private final HistogramFile _hf = new HistogramFile();

	/**
	 * Field initialisers have already run here, so init can use _kh, _slinks and the other
	 * members.
	 */
	public StreamsLogic() {
		init();
	}
	
	/** get source IP for channel from seedlink */
	public String getSource(Channel chan) {
		// Returns null when the channel or its site is missing.
		String src = null;
		if (chan != null) {
			SiteData sd = chan.getSite();
			if (sd != null) {
				src = sd.getSiteStatus().fIPAddress;
				// Uses the address cached in the site status if there is one; otherwise asks
				// seedlink by site name and caches the answer, with a data-logger label, so later
				// calls skip the lookup.
				if (src == null || src.length() == 0) {
					src = _slinks.getSource(sd.getName());
					sd.getSiteStatus().fIPAddress = src;
					sd.getSiteStatus().fDataLogger = "Slinktool";
				}
			}
		}
		return src;
	}
	
	public final void init() {
		if (!GraphicsEnvironment.isHeadless()) {
			_frame = new StreamsFrame(this);
			// Installs an empty data set before frame.init so the frame has data to draw; the
			// headless branch does the same without a frame.
			setSiteDataSet(null, true);
			_frame.init();
			_frame.setVisible(true);
		}
		else {  // for headless
			_frame = null;
			setSiteDataSet(null, true);
		}

		updateEventDetectProps();

		_kh.start();

		// Output directory must be set before setProps and load, and stations are requested only
		// after load.
		SLINKPROPS.setOutDir(Streams.SLINK_DIR);
		_slinks.setProps(SLINKPROPS);
		_slinks.load();
		_slinks.requestStationsAndStart();
		_xmlFetcher.startTimer(300);

		// Runs after setSiteDataSet so the offset applies to the data set just installed.
		setDataTimeZoneHours();

		// start web server thread:
		setupWeb();

		// _rpd is still null at this point, so no FTP watcher is attached here; startMonitor
		// attaches it later from getFtpDir.
		setupFtp();

		_liveAlerts = new LiveAlerts(this, LIVEPROPS);
		_liveAlerts.startMonitoring();

		// start watching the monitor folder
		startMonitor();
	}

	public boolean isKelunjihubRunning() {
		return _kh.isRunning();
	}
	
	/**
	 * Stops only the hub and seedlink ingest; the web server, FTP server and monitor keep running.
	 */
	public void stopInjestors() {
		if (_kh != null) _kh.stop();
		_slinks.stop();
	}

	Slinktools getSlinktools() {
		return _slinks;
	}
	
	/** set number of offset hours for display */
	public void setDataTimeZoneHours() {
		// Does nothing to the display when no data set exists yet.
		double tzHours = getTimeZoneHours();
		if (_data != null) {
			_data.setDisplayTimeZoneOffset(tzHours);
		}
	}
	
	double getTimeZoneHours() {
		// zero if set to UTC
		double hours = 0;
		// UTC display yields zero; local display converts the zone offset of the data's stop time,
		// or of the current time if there is none, so 36000000 ms becomes 10.0 hours.
		boolean option = LIVEPROPS.getShowLocalTime();
		if (option) {
			SeisCalendar cal = _data.getStopCalendar();
			if (cal == null) cal = new SeisCalendar();
			hours = (double)cal.getZoneMillisecs() / 3600000.;
		}
		return hours;
	}

	public LSSiteDataSet data() {
		return _data;
	}

	/**
	 * Resends the same data set with changed=true so the frame treats it as new data, not a window
	 * slide.
	 */
	public void refreshSiteDataSet() {
		setSiteDataSet(_data, true);
	}

	/** kelunji merged new waveform file to produce new siteDataSet.
	 *  slide the current time window
	 */
	private long _previousKh = System.currentTimeMillis() + 10000;
	/**
	 * Passes changed=false so the frame only slides its time window; _previousKh is moved to now
	 * only when more than 2000 ms have passed since it was last set.
	 */
	public void slideSiteDataSet() {
		long now = System.currentTimeMillis();
		long delta = now - _previousKh;
		if (delta > 2000) _previousKh = now;
		setSiteDataSet(_data, false);
	}

	/** sets accel mode and passes mode to the frame */
	public void setAccelMode(int mode, boolean store) {
		if (_frame != null) _frame.setDisplayAccelMode(mode);
		if (store) {
			LIVEPROPS.setAccelMode(mode);
			try {
				LIVEPROPS.store();
			} catch (IOException e) {
			}
		}
	}

	/** Change the site data set and refresh the display
	 * called for all new siteDataSets, including merged
	 */
	public void setSiteDataSet(LSSiteDataSet sds, boolean changed) {
		// A null set becomes an empty one and is always reported as changed.
		if (sds == null) {
			sds = new LSSiteDataSet("");
			changed = true;
		}
		_data = sds;
		setDataTimeZoneHours();
		if (_frame != null) _frame.setDisplaySiteDataSet(sds, changed);
		// Accel mode is reapplied after the frame receives the new set.
		setAccelMode(LIVEPROPS.getAccelMode(), false);
	}
	
	/**
	 * Copies every alert setting into the detector; checkForEvents later refreshes only the
	 * trigger count.
	 */
	protected void updateEventDetectProps() {
		_eventDetect.setNum(EQALERTPROPS.getEventNumTriggers());
		_eventDetect.setWithin(EQALERTPROPS.getEventSeconds());  // # of seconds in which $num trigs are required
		_eventDetect.setEventTrigEnabled(EQALERTPROPS.getEventTrigEnabled());  // enable num trigs within N secs
		_eventDetect.setPeakTrigEnabled(EQALERTPROPS.getPeakTrigEnabled());
		_eventDetect.setSingleTrigEnabled(EQALERTPROPS.getSingleTrigEnabled());
		_eventDetect.setWaveTrigEnabled(EQALERTPROPS.getWaveTrigEnabled());
	}
	
	/** embedded web server */
	protected static LSHttp _http = new LSHttp();
	public static final long WEB_REFRESH = 4000;
	/** set up the web server using props */
	protected final void setupWeb() {
		// Password, directory and method are given to the static server settings even when the
		// embedded server is not used.
		String pwd = WEBPROPS.getPassword();
		LSHttp.setPassword(pwd);
		LSHttp.setDir(WEBPROPS.getDir());
		LSHttp.setMethod(WEBPROPS.getMethod());
		if (WEBPROPS.isEmbedded()) {
			int port = WEBPROPS.getPort();
			boolean started = _http.start(port);
	
			// A failed start only shows an auto-dismissing error dialog when a frame exists;
			// headless runs continue silently.
			if (!started) {
				int wait = 8000;
				int msgType = javax.swing.JOptionPane.ERROR_MESSAGE;
				String msg = "Cannot start Web Server on port " + port;
				if (_frame != null) AutoDismissDialog.showMessageDialog(_frame, "Web Server", msg, wait, false, msgType);
			}
		}

		// Ring directory is created whatever the web mode.
		File ring = new File(Streams.RING_DIR);
		ring.mkdirs();

	}

	/** get FTP directory. Create default dir if needed */
	private String getFtpDir() {
		// External mode uses the configured folder (default ftpin under the user's home); embedded
		// mode uses ftpin under STREAMS_DIR, creating it and making it world-writable off Windows;
		// any other value returns null, which turns the watcher off.
		int method = LIVEPROPS.getInt("ftpmethod", SeisFtpServer.DISABLED);  // default is no ftp
		String dir, defaultdir;
		switch (method) {
		case SeisFtpServer.EXTERNAL:
			defaultdir = System.getProperty("user.home") + PropertyFile.SEP + "ftpin";
			dir = LIVEPROPS.getStr("ftpdir", defaultdir);
			break;
		case SeisFtpServer.EMBEDDED:
			dir = PropertyFile.STREAMS_DIR + "ftpin";
			File ftpdir = new File(dir);
			if (!ftpdir.isDirectory()) ftpdir.mkdir();  // create the ftp folder.
			if (ftpdir.isDirectory() && !Os.isWin()) {
				// make the dir world writable
				FileUtil.chmod(ftpdir.getPath(), "777");
			}
			break;
		default:
			dir = null;
		}
		return dir;
	}

	/**
	 * Static so that a repeated setupFtp can stop the previously started server.
	 */
	protected static SeisFtpServer _ftpServer = null;

	protected final void setupFtp() {
		int method = LIVEPROPS.getInt("ftpmethod", SeisFtpServer.DISABLED);  // default is no ftp
		// Stops any running server before reconfiguring, so switching modes does not leave an old
		// server listening.
		if (_ftpServer != null) _ftpServer.stop();
		switch (method) {
		case SeisFtpServer.EXTERNAL:
			String defaultdir = System.getProperty("user.home") + PropertyFile.SEP + "ftpin";
			String dir = LIVEPROPS.getStr("ftpdir", defaultdir);
			watchFtpDir(dir);
			break;
		case SeisFtpServer.EMBEDDED:
			String pwd = LIVEPROPS.getStr("ftppassword", "kelunji");  // default password
			String user = LIVEPROPS.getStr("ftpuser", "kelunji");  // default username
			int maxIdle = LIVEPROPS.getInt("ftpmaxidle", 30);  // default max idle mins
			int maxUsers = LIVEPROPS.getInt("ftpmaxusers", 50);  // default max users
			int defaultPort = SeisFtpServer.getDefaultPort();
			int port = LIVEPROPS.getInt("ftpport", defaultPort);

			// Embedded mode ignores the ftpdir setting and always serves the ftpin folder under
			// STREAMS_DIR.
			dir = PropertyFile.STREAMS_DIR + "ftpin";
			File dirFile = new File(dir);
			try {
				dirFile.mkdirs();
				_ftpServer = new SeisFtpServer();
				_ftpServer.init(
					true,
					dir,
					port,
					user,
					pwd,
					maxIdle,
					maxUsers);
				_ftpServer.start();

				watchFtpDir(dir);
			} catch (FtpException t) {
				int wait = 8000;
				int msgType = javax.swing.JOptionPane.ERROR_MESSAGE;
				String msg = "Cannot start FTP Server on port " + port + "\n" + t.getMessage();
				if (_frame != null) AutoDismissDialog.showMessageDialog(_frame, "Web Server", msg, wait, false, msgType);
			}
			break;
		default:
			// Disabled or unknown mode removes the watcher by passing null.
			watchFtpDir(null);
		}
	}

	/**
	 * No-op until startMonitor has created _rpd.
	 */
	private void watchFtpDir(String dir) {
		if (_rpd != null) {
			_rpd.setFtpWatcher(dir);
		}
	}
	
	/**
	 * First response refresh with channel updates is allowed 10 s after construction; merge then
	 * moves it 20000 ms past each refresh.
	 */
	long _nextResponseUpdate = System.currentTimeMillis() + 10000;
	
    /*  merge a new miniseed or SUDS file to the site data set */
	public boolean merge(File file) throws Throwable {
		boolean ok = false;

		// Refuses every file while the waveform out-of-memory flag is set.
		if (Waveform.OUTOFMEMORY) return false;

		if (file.isDirectory()) {
			File[] files = file.listFiles();
			// Each entry's failure is caught and printed so the rest are still merged; the result
			// is the outcome of the last entry.
			for (File f : files) {
				try {
					ok = merge(f);
				}
				catch (Throwable t) {
					ok = false;
					System.out.println("merge fail dir " + t.getMessage());
					t.printStackTrace(System.out);
				}
			}
			return ok;
		}

		SeisCalendar now = new SeisCalendar();
		long nowMillisecs = now.getMillisec();

		try {
			// The format is sniffed from the same stream that the chosen reader then consumes, so
			// the stream is not reopened.
			InputStream is = FileFormat.getInputStream(file);
			FileFormat ff = FileFormatDecider.getFormat(is);
			ff.setFile(file);
			if (ff instanceof WaveFormat) {
				LSSiteDataSet sds = null;
				WaveFormat wf = (WaveFormat)ff;
				
			    // Station Histogram
			    if (wf instanceof HistogramFormat) {
					// Only the latest histogram status is kept; the method returns true even when
					// no data set exists to receive it.
					HistogramFormat hf = (HistogramFormat)wf; 
					hf.read(is);
					is.close();
					HistogramStatus hs = hf.getHistogram().getLatestHistogramStatus();
                    if (_data != null) {
						_data.addHistogramStatus(hs);
						if (Streams.HUB_PROPS.getRecordHistogramFile()) {
								_hf.addRowsData(hs, hf);
								System.out.println("newFile");
						}
						else System.out.println("histgoram file not amended");

                    }
					return true;
			    }

				
				// A read error leaves sds null, and the method returns false after closing the
				// stream.
				try {
					SiteDataSet wfSds = wf.getSiteDataSet(is);
					if (wfSds != null) sds = new LSSiteDataSet(wfSds);
					String format = wf.getFormatName();  // (SUD or mSEED)
					if (sds != null) {
						long dur = sds.getDuration();  // in milliseconds
						// A SUDS file longer than 30 s (e.g. 45000 ms) is despiked and copied
						// whole to the archive; otherwise a file from the seedlink folder is
						// appended to its archive file.
						if (dur > 30000 && format.contains("SUD")) {
							// long SUDS file: archive it now
							sds.removeSpikes();
							archiveFile(sds, file, false);
						}
						else if (file.getParent().equals(Streams.SLINK_DIR)) {
							archiveFile(sds, file, true);  // archive small mseed files from seedlink
						}
					}
				}
				catch (IOException e) {
					ok = false;
				}
				is.close();

				if (sds == null) return false;

				SiteData sd = (SiteData)(sds.getFirstChild());
				if (sd == null) return false;

				// skip sites whose name does not start with a letter or digit:
				String sitename = sd.getName();
				// Rejects sites whose name starts with a symbol such as '#'.
				char c0 = sitename.charAt(0);
				if (!Character.isLetterOrDigit(c0)) return false;

				// drop spiky waves from short files:
				if (sds.getNumSamples() <= 512) {
					ArrayList<Channel> chans = sds.getChannelsNoSort();
					for (Channel chan : chans) {
						float peak = chan.getWaveforms().getPeak();
						if (peak > StreamsFrame.MAX_24BIT) chan.removeWaves();
					}
				}

				// First usable data, or a set with no start time, replaces _data outright instead
				// of merging.
				if (_data == null || _data.getStartCalendar() == null) {
					_data = new LSSiteDataSet(sds);
					ok = true;
				}
				else {
					SeisCalendar sdsStart = sds.getStartCalendar();
					if (sdsStart != null) {
						SeisCalendar dataFin = _data.getStopCalendar();
						if (dataFin != null) {
								long ms1 = dataFin.getMillisec();
								long ms2 = sdsStart.getMillisec();
								long nowmsec = now.getUtcTime().getMillisec();
								// Both gaps are in whole minutes; a file is rejected only if it is
								// far from the current data and also far from now, e.g. data
								// ending 10:00 and a file starting 12:00 merges if now is 12:05
								// (nowdelta 5) but is rejected at 14:00 (nowdelta 120).
								long delta = Math.abs(ms2 - ms1) / 60000;
								long nowdelta = Math.abs(nowmsec - ms2) / 60000;
								if (delta > 70 && nowdelta >= 70) {
									System.err.println("bad delta = " + delta);
									ok = false;
								}
								else {
									_data.mergeAndRemove(sds);
									
										// Fills in only missing station and location names after
										// each merge.
										setDescriptions();

									// Reloads the response folder with channel updates at most
									// once per 20 s; in between the responses are applied without
									// updating channels.
									if (nowMillisecs > _nextResponseUpdate) {
										_nextResponseUpdate = nowMillisecs + 20000;
										ResponseFormat.applyEqsuitefile(_data, true);  // update channels from response directory
									} else {
										ResponseFormat.applyEqsuitefile(_data, false);  // apply but dont update channels
									}
									_data.fillUnknownUnits();
									ok = true;
								}
						}
						else {
							System.err.println("Data Finish Time == null");
							ok = false;
						}
					}
					else {
						System.err.println("Data Start Time == null");
						ok = false;
					}
				}
				// check for new arrivals
				checkForEvents(sds, file);
				return ok;
			}
			else if (ff.isResponseType()) {
				ResponseFormat rf = (ResponseFormat) ff;

				// Response data is read into _data; if the station is unknown a placeholder
				// channel is made and the file is read again from a fresh stream, because the
				// first read consumed the stream.
				rf.read(is, _data);
				is.close();
				String stn = rf.getStation();
				if (stn.equals("*")) System.out.println("Why?");

				if (_data.getChild(stn) == null) {
					_data.makeChannel(rf.getNetwork(), rf.getStation(), rf.getLocation(), "nowave");
					is = FileFormat.getInputStream(file);
					rf.read(is, _data);   // second read inits the new chan
					is.close();
				}

				refreshSiteDataSet();
				if (_frame != null) _frame.updateInfoPanels();

				return true;
			}
			else {
				// Any other format is logged and the method falls through to return false.
				System.out.println("NOT Waveform:" + file.getName()+"len:"+file.length());
			}
			if (is != null) is.close();
		} catch (IOException e) {
			System.err.println(file.getName() + ": " + e.getMessage());
			e.printStackTrace(System.out);
			return ok;
		}
		return false;
	}

	/** check waveform stream for new arrivals and show event alerts if configured
	 *  @param sds - the data set just read
	 *  @param f - the file it was read from
	 */
	private void checkForEvents(SiteDataSet sds, File f) {
		AbstractList<Arrival> arrs = sds.getArrivals();
		if (!arrs.isEmpty()) {
			_eventDetect.setNum(EQALERTPROPS.getEventNumTriggers());
			_eventDetect.setShowG(LIVEPROPS.getAccelMode() == Waveform.IN_G);
			_eventDetect.setShowLocalTime(LIVEPROPS.getShowLocalTime());  // for clock times
			EventDetection.Event evt = null;
			for (Arrival arr : arrs) {
				if (!arr.isWave()) {  // skip wave arrivals
					evt = _eventDetect.add(arr);
					// Per-trigger callout only for P arrivals, and only when single-trigger alerts
					// are on.
					if (_frame != null && evt != null && _eventDetect.isSingleTrigEnabled() && arr.isP()) {
						String s = _eventDetect.eventString(arr);
						_frame.showEvent(s);  // add to earthquake Alert callout
					}
				}
			}

			if (evt != null) {
				// show event dialog for EVENT MAX or PEAK (N triggers within M secs):
				String s = _eventDetect.getNum() > 1 ? "s" : "";
				boolean showedPEvent = false;
				if (_eventDetect.isEventTrigEnabled()) {
					if (evt.newEventP()) {
						if (_frame != null) {
							String str = _eventDetect.getNum() + " Trigger" + s + ". Event Declared";
							_frame.showEvent(evt.eventString(str));
						}
						showedPEvent = true;
					}
				}
				// A peak alert is suppressed when the declared-event alert was already shown for
				// the same event.
				if (_eventDetect.isPeakTrigEnabled() && evt.newEventMAX()) {
					if (!showedPEvent && _frame != null) {
						String str = _eventDetect.getNum() + " Peak" + s;
						_frame.showEvent(evt.eventString(str));
					}
				}
			}

			if (_eventDetect.isWaveTrigEnabled()) {
				// get WAVE arrival computed by incoming miniseed data:
				Arrival waveArr = sds.getArrival("WAVE");
				// may have to build WAVE arrival right here:
				if (sds.hasWaveforms() && sds.getDuration() > 30000) {
					Arrival pArr = sds.getArrival("P");
					if (waveArr == null && pArr != null) {
						waveArr = new Arrival();
						waveArr.setSiteCode(sds.getFirstChild().getName());
						waveArr.setPhase("WAVE");
						waveArr.setTime(pArr.getTime());
						waveArr.dataSource = '6';

						// copy the file so the arrival has a path
						Streams.TMP_DIR_FILE.mkdirs();
						// Temp files older than one hour are purged before the copy, so the temp
						// folder does not grow without limit.
						FileUtil.deleteFilesOlderThanNHours(1, Streams.TMP_DIR);
						File tmpFile = new File(Streams.TMP_DIR_FILE, f.getName());
						try {
							FileUtil.copyFile(f, tmpFile);
							waveArr.path = tmpFile.getPath();
						} catch (IOException e) {
							// Without a copied file the synthetic arrival is dropped, not added
							// without a path.
							waveArr = null;
							System.out.println("Can't make WAVE arrival: " + e.getMessage());
							e.printStackTrace(System.out);
						}
					}
				}
				if (waveArr != null) {
					evt = _eventDetect.add(waveArr);
					if (evt != null) {
						if (evt.newEventWAVE()) {
							String s = _eventDetect.getNum() > 1 ? "s" : "";
							// Uses the P time when known, else the event time, as the centre of
							// the clip.
							SeisCalendar t = evt.getPTime();
							if (t == null) t = evt.getTime();
							SeisCalendar before = t.cloneCal();
							before.addSeconds(-Streams.HUB_PROPS.getPreTrigSecs());
							SeisCalendar after = t.cloneCal();
							after.addSeconds(Streams.HUB_PROPS.getPostTrigSecs());
							// Clips the whole live data set from pre-trigger to post-trigger
							// seconds around that time, across all stations.
							SiteDataSet ssds = (SiteDataSet)_data.clone(before, after);
							File tmpFile = null;
							if (ssds.hasWaveforms()) {
								MiniSeedZip msz = new MiniSeedZip();
								String filename = msz.getFilename(ssds) + "." + msz.getExtension();
								tmpFile = new File(Streams.TMP_DIR_FILE, filename);
								try {
									msz.write(ssds, tmpFile);
								} catch (IOException ioe) {
									// The alert is still shown if the zip cannot be written, with
									// a null file, as it is when the clip has no waveforms.
									tmpFile = null;
									System.out.println("Cannot write wave event ms file:" +
									      filename + "  " + ioe.getMessage());
								}
							}
							if (_frame != null) {
								String str = _eventDetect.getNum() + " Waveform" + s + " Available";
								_frame.showEvent(evt.eventString(str), tmpFile);
							}
						}
					}
				}
			}
		}
	}
	// method to archive the file
  private void archiveFile(SiteDataSet sds, File file, boolean merge) {
	  if (sds != null) {
		SeisItem si = sds.getFirstChild();
		if (si != null) {
			SiteData sd = (SiteData)si;
			// add a WAVE copy of the first arrival:
			AbstractList<Arrival> arrs = sd.getArrivals();
			if (!arrs.isEmpty()) {
				// Adds a WAVE-phase copy of the first arrival before writing, so the archived data
				// carries it.
				WaveArrival arr = (WaveArrival)(arrs.get(0).clone());
				arr.setPhase("WAVE");
				sd.addArrival(arr);
			}
			String stn = sd.getName();
			String net = sd.getMiniSeedNetwork();
			String serial = sd.getSerialNo();
			SeisCalendar cal = sds.getStartCalendar();
			String extn = FileUtil.getExtension(file);
			// Archive path comes without an extension; the source file's extension is appended.
			String outPath = Streams.HUB_PROPS.getArchivePath(1, cal, stn, net, serial);
			File outFile = new File(outPath + extn);
			try {
				outFile.getParentFile().mkdirs();
				// Seedlink fragments are appended to one growing archive file; long SUDS files are
				// copied over it.
				if (merge) FileUtil.mergeFile(file, outFile);  // append file to outFile
				else FileUtil.copyFile(file, outFile);
			} catch (IOException ioe) {
				LogFile.add("Cannot write " + outPath + extn + ":  " + ioe.getMessage());
				LogFile.add(ioe.getStackTrace());
			}

			if (Streams.HUB_PROPS.isRingEnabled()) {
				// archive a copy directly into RING folder
				File ff = new File(outPath);  // outPath should not have extention
				// Ring copy reuses the archive file name with a .ms extension and writes the whole
				// data set as MiniSeed.
				String ringPath = Streams.RING_DIR + "/" + ff.getName() + ".ms";
				MiniSeed ms = new MiniSeed();
				try {
					ms.write(sds, ringPath);
				} catch (IOException ex) {
					LogFile.add("Cannot Write " + ringPath + ":" + ex.getMessage());
					LogFile.add(ex.getStackTrace());
				}
			}
		}
	  }
  }
	
	/**
	 * apply descriptions for plot and web
     */
	protected void setDescriptions() {
		// Only empty descriptions and location names are filled from NAMEPROPS; existing values
		// are kept.
		if (_data != null) {
			ArrayList<SiteData> sites = _data.getSites();
			for (SiteData site : sites) {
				String desc = site.getDescription();
				if (desc == null || desc.length() == 0) {
					String description = NAMEPROPS.getStnName(site.getName());
					site.setDescription(description);
				}
				
				String loc = site.getLocationName();
				if (loc == null || loc.length() == 0) {
					String locName = NAMEPROPS.getLocName(site.getMiniSeedLocation());
					site.setLocationName(locName);
				}
			}
		}
	}
	
	/**
	 * Clears all names so that a later setDescriptions fills them again from NAMEPROPS.
	 */
	protected void clearDescriptions() {
		if (data() != null) {
			ArrayList<SiteData> sites = data().getSites();
			for (SiteData site : sites) {
				site.setDescription(null);
				site.setLocationName(null);
			}
		}
	}
	
	/**
	 * @return success
	 */
	public boolean startMonitor() {
        boolean ok;
		// Returns true at once if a watcher already exists.
		if (_rpd == null) {
			_rpd = new StreamsRpd(this);
			File monDir = new File(Streams.MONITOR_DIR);
			try {
				// A failure to create the folder is only printed; setSource then decides whether
				// monitoring can start.
				monDir.mkdirs();
			} catch (Throwable t) {
				System.out.println("LSFrame.startMonitor mkdirs: " + t.getMessage());
			}
			ok = _rpd.setSource(Streams.MONITOR_DIR);
			if (ok) {
				if (_frame != null) _frame.setDisplayMinutes(LIVEPROPS.getMonitorMinutes());
				
				// Watchers must be set before start; the FTP folder is null when FTP is disabled.
				_rpd.setFtpWatcher(getFtpDir());
				_rpd.setSlinkWatcher();
				_rpd.start();
			}
			else {
				// A failed source discards the watcher, so a later call can try again.
				_rpd.halt();
				_rpd = null;
			}
		}
		else ok = true;
        return ok;
	}

	public void stopMonitor() {
		if (_rpd != null) {
			_rpd.halt();
			_rpd = null;
		}
	}

	private String _socketMsg = "";
	/**
	 * Builds the port report only once: after the first non-empty hub message is cached, later
	 * calls do nothing.
	 */
	protected void checkSocketMessage() {
		if (_socketMsg.length() == 0) {
			_socketMsg = KelunjiHub.getSocketMessage();
			if (_socketMsg.length() > 0) {
				String html = "<html><font color=\"black\"><u>Port Connections</u></font><br>";
				// Message is space-separated port/result pairs, and a result starting with '-' is
				// a failure; "5000 ok 5001 -1 x" gives 5000 listening, 5001 FAILED, and drops the
				// trailing odd token.
				String[] pieces = _socketMsg.trim().split(" ");
				int n = (pieces.length / 2) * 2;  // use only complete port/result pairs
				boolean bad = false;
				for (int i=0; i<n; i+=2) {
					String port = pieces[i];
					String result = pieces[i+1];
					boolean ok = (result.charAt(0) != '-');
					if (ok) html += "<font color=\"green\"> &#x2714;</font>"
							+ "<font color=\"black\"> " + port + " listening</font><br>";
					else {
						html += "<font color=\"red\"> &#x2716;</font>"
								+ "<font color=\"black\"> " + port + " FAILED</font><br>";
						bad = true;
					}
				}
				int webport = _http.getPort();
				if (webport > 0) html += "<br><font color=\"green\"> &#x2714;</font>"
								+ "<font color=\"black\"> Web Server port " + webport + " RUNNING</font><br>";
				else html += "<br><font color=\"red\"> &#x2716;</font>"
								+ "<font color=\"black\"> Web Server CLOSED</font><br>";
				switch (getFtpMethod()) {
				default:
					html += "<font color=\"black\"> &#x2716;</font>"
							+ "<font color=\"black\"> FTP Server Disabled</font><br>";
					break;
				case SeisFtpServer.EXTERNAL:
					html += "<font color=\"gray\"> - </font>"
							+ "<font color=\"black\"> Using External FTP Server</font><br>";
					break;
				case SeisFtpServer.EMBEDDED:
					if (_ftpServer != null) {
						int ftpport = _ftpServer.getPort();
						if (_ftpServer.running()) html += "<font color=\"green\"> &#x2714;</font>"
										+ "<font color=\"black\"> FTP Server port " + ftpport + " RUNNING</font><br>";
						else html += "<font color=\"red\"> &#x2716;</font>"
										+ "<font color=\"black\"> FTP Server port " + ftpport + " FAILED</font><br>";
					}
					break;
				}
				html += "</html>";
				if (_frame != null) {
					// Any failed port shows an error-type dialog (JOptionPane ERROR_MESSAGE is 0)
					// with wait 0; otherwise an information dialog with wait 8000.
					int wait = (bad) ? 0 : 8000;
					int msgType = (bad) ? 0 : 1;
					AutoDismissDialog.showMessageDialog(_frame, "Port Connections", html, wait,
							false, msgType);
				}
			}
		}
	}
	
	/**
	 * Same key and default as setupFtp and getFtpDir.
	 */
	public int getFtpMethod() {
		return LIVEPROPS.getInt("ftpmethod", SeisFtpServer.DISABLED);  // default is no ftp
	}
	
	private long _lastWebWaveTime = 0;
	private long _lastWebStatusTime = 0;

	private final StatusJson _statusJson = new StatusJson();

	
	/**
	 * Throttled to once per 2000 ms; the JSON is rebuilt unless the web output is off and is
	 * handed to the server only in embedded mode.
	 */
	public void maybeMakeWebStatus() {
		long now = System.currentTimeMillis();
		if (now > _lastWebStatusTime + 2000) {
			_lastWebStatusTime = now;
			if (_frame != null) _frame.updateInfoPanels();
			if (!WEBPROPS.isOff()) _statusJson.writeJson(this);
			if (WEBPROPS.isEmbedded()) LSHttp.setStatusJson(_statusJson.getJson());
		}
	}
	
	/**
	 * The timestamp is set after the image is made, so image calls are at least 4000 ms apart.
	 */
	public void maybeMakeWebImage() {
		long now = System.currentTimeMillis();
		// make the web image at most every 4 seconds
		if (!WEBPROPS.isOff() && now > _lastWebWaveTime + 4000) {
			_frame.makeWebImage();
			_lastWebWaveTime = now;
		}
	}

}
