/*
 * Fetches seismic waveform files from an FTP server and turns them into SiteDataSet objects. One
 * FtpClient per instance is shared by every listing and extraction method, and each of them
 * changes the remote directory with cd before it lists or downloads, so the current directory
 * carries over from one call to the next. Each downloaded file is buffered in memory, unwrapped by
 * FileFormat.getInputStream, read by the WaveFormat that FileFormatDecider picks, and then merged
 * into one SiteDataSet or collected into a list. The static openExtractClose methods log in,
 * extract through the base class and close the connection; two further static methods build query
 * URLs for eqserver pages.
 */
package com.garderel.archive;

import com.garderel.fileformat.FileFormat;
import com.garderel.fileformat.FileFormatDecider;
import com.garderel.fileformat.WaveFormat;
import com.garderel.fileformat.sud.SUDS;
import com.garderel.geo.GeoPosition;
import com.garderel.net.ftp.FtpClient;
import com.garderel.util.Prof;
import com.garderel.util.SeisCalendar;
import com.garderel.util.SeisFormat;
import com.garderel.util.TimeFilter;
import com.garderel.wave.SiteDataSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

public class FtpArchiveExtractor extends BaseArchiveExtractor {
	/**
	 * Shared connection; the static helpers log in through it and close it in a finally block, so
	 * no instance method here logs in by itself.
	 */
	FtpClient ftp = null;

	/**
	 * Connects to the host only; login must follow before any listing or download succeeds.
	 */
	public FtpArchiveExtractor(String host) throws IOException {
		ftp = new FtpClient(host);
	}

	/**
	 * Keeps directory names of 3 to 5 characters; with filter "ABC,DEFG" only "ABC" and "DEFG"
	 * pass, while a non-null filter of 2 characters or fewer passes nothing.
	 */
	public LinkedList<String> getSitenames(String root,String filter)throws IOException {
		ftp.cd(root);
		String [] names=ftp.listDirectories();
		LinkedList<String>list=new LinkedList<String>();
		for (String name : names) {
			if( name.length()>2 && name.length()<6 && 
					(filter==null || (filter.length()>2 && filter.contains(name)) ) ) {
				list.add(name);
			}
		}
		return list;
	}
	
	public String [] listFilenames(String path) throws IOException{
		ftp.cd(path);
		return ftp.listFilenames();
	}
	
	/**
	 * Converts minutes to seconds for TimeFilter (15 minutes gives 900); any IOException from cd
	 * or listing yields an empty array rather than an error.
	 */
	public String [] listTriggerFilenames(String path,SeisCalendar start,int minutes,String siteCodes) {
		String [] filenames;
		try {
			ftp.cd(path);
			TimeFilter filter=new TimeFilter(start,minutes*60,siteCodes);
			filenames=ftp.listFilenames(filter);
		} catch(IOException ioe) {
			filenames=new String[0];
		}
		return filenames;
	}
	
	/**
	 * Builds the continuous-archive directory for one site and date, always with '/' separators
	 * whatever the local platform uses.
	 */
	public String pathWithDateContinuous(String root,String sitename,SeisCalendar cal) {
		String path = root;
		OutputPath op = new OutputPath(root);
		op.setSitename(sitename);
		op.setSeparatorChar('/');
		return op.pathWithDateContinuous(cal);
	}
	
	/**
	 * Returns null when files is null or empty, otherwise a set named "ArchiveExtractor" holding
	 * every non-empty file set merged together.
	 */
	public SiteDataSet extract(LinkedList<String>files) throws IOException {
		SiteDataSet bigSet=null;
		String previousPath = null;
		for (int i=0;files!=null && i<files.size();i++) {
			if( bigSet==null ) bigSet=new SiteDataSet("ArchiveExtractor"); 
			String full=files.get(i);
			// "/a/b/x.sud" splits into filename "x.sud" and pathname "/a/b/"; with no slash pos is
			// -1, so the whole string is the filename and the path is empty.
			int pos=full.lastIndexOf('/');
			String filename=full.substring(pos+1);
			String pathname=full.substring(0,pos+1);
			System.out.println("Trying to get:"+filename+" from "+pathname);
			String response=ftp.getResponseString();
			// Skips cd when consecutive files share a directory, so sorting files by directory
			// saves round trips.
			if( previousPath == null || previousPath.equals(pathname) == false)
				ftp.cd(pathname);
			previousPath=pathname;
			response=ftp.getResponseString();
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			ftp.getBinary(filename,baos);
			System.out.println(ftp.getResponseString());
			System.out.println("******** SUCCESS ******** "+baos.toByteArray().length);
			try { Thread.sleep(50); } catch(InterruptedException ie) {} 
			// The whole file is held in memory before decoding; a null stream or an unrecognised
			// format makes the file be skipped with a message.
			InputStream is=FileFormat.getInputStream(new ByteArrayInputStream(baos.toByteArray()));
			if( is!=null ) {
				System.out.println("Available:"+is.available());
			} else { 
				System.out.println("is==null");
			}
			WaveFormat wf = FileFormatDecider.getWaveFormat(is);
			try {
				if (wf != null && is!=null) {
					wf.read(is);
				} else {
					System.out.println("Cant read " + filename);
					continue;
				}
			}catch(IOException ioe) {
				System.out.println(ioe);
			}
			if( is!=null) is.close();       
			SiteDataSet set = wf.getSiteDataSet();
			// Sets with no first child are dropped so empty files add nothing to the merge.
			if( set!=null && set.getFirstChild() != null) {
				bigSet.merge(set);
			}
		}
		return bigSet;
	}
	
	/**
	 * Same download and decode path as extract(files), but each set is trimmed to the window of
	 * seconds starting at start before merging.
	 */
	public SiteDataSet extract(LinkedList<String>files,SeisCalendar start,int seconds) throws IOException {
		long startmsec=start.getMillisec();
		SiteDataSet bigSet=null;
		String previousPath = null;
		for (int i=0;files!=null && i<files.size();i++) {
			if( bigSet==null ) bigSet=new SiteDataSet("ArchiveExtractor"); 
			String full=files.get(i);
			int pos=full.lastIndexOf('/');
			String filename=full.substring(pos+1);
			String pathname=full.substring(0,pos+1);
			System.out.println("Trying to get:"+filename+" from "+pathname);
			String response=ftp.getResponseString();
			if( previousPath == null || previousPath.equals(pathname) == false)
				ftp.cd(pathname);
			previousPath=pathname;
			response=ftp.getResponseString();
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			ftp.getBinary(filename,baos);
			System.out.println(ftp.getResponseString());
			System.out.println("******** SUCCESS ******** "+baos.toByteArray().length);
			try { Thread.sleep(50); } catch(InterruptedException ie) {} 
			InputStream is=FileFormat.getInputStream(new ByteArrayInputStream(baos.toByteArray()));
			if( is!=null ) {
				System.out.println("Available:"+is.available());
			} else { 
				System.out.println("is==null");
			}
			WaveFormat wf = FileFormatDecider.getWaveFormat(is);
			try {
				if (wf != null && is!=null) {
					wf.read(is);
				} else {
					System.out.println("Cant read " + filename);
					continue;
				}
			}catch(IOException ioe) {
				System.out.println(ioe);
			}
			if( is!=null) is.close();       
			SiteDataSet set = wf.getSiteDataSet();
			if( set!=null && set.getFirstChild() != null) {
				set.trim(startmsec,seconds);
				bigSet.merge(set);
			}
		}
		return bigSet;
	}
	
	public static InputStream getInputStream(InputStream is) throws IOException {
		return FileFormat.getInputStream(is);
	}

	/**
	 * Keeps each file's data separate instead of merging; it issues cd for every file and returns
	 * an empty list, not null, when nothing is read.
	 */
	public LinkedList<SiteDataSet> extractList(LinkedList<String>files) throws IOException {
		LinkedList<SiteDataSet> sets=new LinkedList<SiteDataSet>();
		for (int i=0;files!=null && i<files.size();i++) {
			String full=files.get(i);
			int pos=full.lastIndexOf('/');
			String filename=full.substring(pos+1);
			String pathname=full.substring(0,pos+1);
			String response=ftp.getResponseString();
			ftp.cd(pathname);
			response=ftp.getResponseString();
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			ftp.getBinary(filename,baos);
			try { Thread.sleep(50); } catch(InterruptedException ie) {} 
			InputStream is=FileFormat.getInputStream(new ByteArrayInputStream(baos.toByteArray()));
			WaveFormat wf = FileFormatDecider.getWaveFormat(is);
			try {
				if (wf != null && is!=null) {
					wf.read(is);
				} else {
					System.out.println("Cant read " + filename);
					continue;
				}
			}catch(IOException ioe) {
				System.out.println(ioe);
			}
			if( is!=null) is.close();       
			SiteDataSet set = wf.getSiteDataSet();
			if( set!=null && set.getFirstChild() != null) sets.add(set);
		}
		return sets;
	}
	
	/**
	 * The finally block closes the connection even when login or extraction throws, and the
	 * exception still propagates.
	 */
	public static SiteDataSet openExtractCloseContinuous(String site, String user, String pass,String root,String archive, SeisCalendar start, 
			int minutes,String sitenameFilter) throws IOException {
		Prof.log("start openExtractCloseContinuous");
		FtpArchiveExtractor extractor = new FtpArchiveExtractor(site);
		SiteDataSet data;
		try {
			extractor.ftp.login(user, pass);
			Prof.log("loggedin openExtractCloseContinuous");
			data = extractor.extractContinuous(start, minutes,root,archive,sitenameFilter);
		} finally {
			extractor.ftp.closeServer();
		}
		Prof.log("fin openExtractCloseContinuous");
		return data;
	}

	public static SiteDataSet openExtractCloseTriggers(String site, String user, String pass,String root,SeisCalendar cal,
			int minutes,String siteCodes) throws IOException {
		FtpArchiveExtractor extractor = new FtpArchiveExtractor(site);
		SiteDataSet data;
		try {
			extractor.ftp.login(user, pass);
			data=extractor.extractTriggers(cal, minutes,siteCodes,root);
		} finally {
			extractor.ftp.closeServer();
		}
		return data;
	}

	/**
	 * Runs continuous and triggered extraction over one session with the same start, minutes and
	 * site filter, then merges each triggered set into the continuous data.
	 */
	public static SiteDataSet openExtractCloseAll(String site, String user, String pass, String contRoot, String trigRoot, String archive, SeisCalendar start, 
			int minutes, String sitenameFilter) throws IOException {
		FtpArchiveExtractor extractor = new FtpArchiveExtractor(site);
		SiteDataSet dataCont;
		LinkedList<SiteDataSet> trigs;
		try {
			extractor.ftp.login(user, pass);
			extractor.setSitenameFilter(sitenameFilter);
			dataCont = extractor.extractContinuous(start, minutes, contRoot, archive, sitenameFilter);
			trigs=extractor.extractTriggersList(start, minutes, sitenameFilter, trigRoot);
		} finally {
			extractor.ftp.closeServer();
		}
		// An empty set named "ftp" stands in when no continuous data came back, so the triggered
		// sets still have a target to merge into.
		if( dataCont==null ) dataCont=new SiteDataSet("ftp");
		for (SiteDataSet trig : trigs) {
			dataCont.merge(trig);			
		}
		return dataCont;
	}

	public static String makeUrl(String baseUrl,SeisCalendar startCal,int minutes,int serverNum,boolean continuous,boolean triggered) {
		// conttrig is 1 for continuous only and 2 for triggered only; both flags true or both
		// false leave it at 0.
		int conttrig=0;
		if( continuous && !triggered) conttrig=1;
		if( !continuous && triggered) conttrig=2;
		// Date fields are unpadded here, so March 5 gives month=3 and day=5.
		String url = baseUrl + "eqserver/waveextractor?" +
		"year=" + startCal.getYear() +
		"&month=" + startCal.getMonth() +
		"&day=" + startCal.getDay() +
		"&hour=" + startCal.getHour() +
		"&minute=" + startCal.getMinute() +
		"&duration=" + minutes +
		"&servernum=" + serverNum +  
		"&conttrig=" + conttrig + //continuous and triggered = 0;
		"&getwave=Get+Waveform";
		return url;
	}

	/**
	 * Unlike makeUrl, date fields are zero-padded to two digits (month 3 gives "03"); sites and
	 * the position are appended only when sites is non-empty and pos is non-null.
	 */
	public static String makeWaveFinderUrl(String baseUrl,SeisCalendar startCal,String sites,GeoPosition pos) {
		String url = baseUrl + "eqserver/dataaccess/wavefinder.jsp?" +
				"year=" + startCal.getYear() +
				"&month=" + String.format("%02d", startCal.getMonth()) +
				"&day=" + String.format("%02d", startCal.getDay()) +
				"&hour=" + String.format("%02d", startCal.getHour()) +
				"&minute=" + String.format("%02d", startCal.getMinute());
		if( sites!=null && sites.length()>0 ) 
			url=url+"&sites="+sites;
		if( pos!=null )
			url+="&latitude="+SeisFormat.f3.form(pos.getLatitude())+"&longitude="+SeisFormat.f3.form(pos.getLongitude());
		return url;
	}

	/**
	 * Fetches 300 minutes of triggered data from a fixed start time and writes it as a SUDS file.
	 */
	public static void main(String [] args) {
		try {
			SeisCalendar cal=new SeisCalendar("20000205 1400");
			SiteDataSet data = openExtractCloseTriggers("ftp.archive.example", "ftpuser", "PASSWORD","/home/repository/TrigArchive2000/",
					cal,300,null);
			SUDS sud=new SUDS();
			sud.configFromSiteDataSet(data);
			File f=new File("/home/user/sud.dmx");
			sud.write(f);
		} catch(IOException ioe) {
			System.out.println("ERROR:"+ioe.getMessage());
		}		
	}

}
