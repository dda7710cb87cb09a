/*
 * Keeps an ordered list of Trace objects and moves seismic traces between three forms. write turns
 * each waveform of a SiteDataSet into a TraceHeader followed by TraceData. read appends Trace
 * records from a stream while more than a header's worth of bytes is available. getChannelSet
 * builds one channel per trace. The sequence number that write stores in traceSeqNumberLine is the
 * value getChannelSet later uses to name each channel.
 */
package com.garderel.fileformat.segy;

import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.ChannelSet;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.Waveform;
import com.garderel.wave.Waveforms;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Entries keep the order they were appended in, and getChannelSet turns them into channels in that
 * order.
 */
public class Traces extends LinkedList<Trace> {
SiteDataSet sds=null;

public Traces(SiteDataSet sds) {
	this.sds=sds;
}

public Traces () {
//	Traces can be fed trace-at-a-time and be used for their chanset
// without being attached to a sitedataset
}

public void write(DataOutputStream os) throws IOException {
// Needs the SiteDataSet given to the one-argument constructor.
ArrayList<Channel> channels=sds.getChannelsNoSort();
int i,j,seq;
int numberOfChannels=channels.size();
for (i=0; i<numberOfChannels; i++) {
	Channel chan=channels.get(i);
	Waveforms waves=chan.getWaveforms();
	int numberOfWaves=waves.size();
	for (j=0; j<numberOfWaves; j++) {
		// Channel index 2 and wave index 3 give "1203", which is parsed to 1203.
		String tag="1"+i+"0"+j; //allows for up to 10 channels and 10 waves per channel
		seq=Integer.parseInt(tag);
		Waveform wave=waves.get(j);
		int samples=wave.getNumSamples();
		float[] data=wave.getSamples();
		TraceHeader th=getTraceHeader(seq, (short)samples, (short)(int)wave.getMicrosecsPerSample(), wave.getStartCalendar());
		th.write(os);
		TraceData td=new TraceData(data);
		td.write(os);
	}
}
}

private TraceHeader getTraceHeader(int seq, short samples, short samplesPerSec, SeisCalendar thedate) {
TraceHeader th=new TraceHeader();
th.traceSeqNumberLine=seq;
th.origFieldRecNum=seq;
th.recordedYear=(short)thedate.getYear();
th.recordedDay=(short)thedate.getDayOfYear();
th.recordedHour=(short)thedate.getHour();
th.recordedMinute=(short)thedate.getMinute();
th.recordedSecond=(short)thedate.getSecond();
th.numberSamples=samples;
th.sampleInterval=samplesPerSec;
return th;
}

public void read(InputStream is, BinaryFileHeader bfh, TextualFileHeader tfh)  {
int i=0;
try {
	// A new record is started only while more than 240 bytes, one header's length, are reported
	// available.
	while (is.available()>240) {
		i++;
		Trace t=new Trace();
		t.read(is, bfh, tfh);
		addLast(t);
	}
} catch (IOException ioe) {
	// Traces read before the error stay in the list.
	System.out.println("Error Reading Trace: "+ioe.getMessage());
	}
}

public void print() {
	System.out.println("TRACES\n");
	for (Trace t : this) { t.print(); System.out.println();}
}

public ChannelSet getChannelSet() {
	//look at each trace and add them as channels
	ChannelSet cs=new ChannelSet("");
	for (Trace t : this) {
		int n=t._header.traceSeqNumberLine;
		// A zero sequence number falls back to origTraceNumber. Either way, 1203 names the channel
		// "001203".
		if (n==0) n=t._header.origTraceNumber;
		String chanName=String.format("%06d",n );
		Channel chan=new Channel(chanName);
		// The short name is the last decimal digit of n; for example, 1203 gives '3'.
		chan.setShortName((char)('0'+n%10));
		cs.addChild(chan);
		Waveform w=t.getWaveform();
		chan.getWaveforms().addWave(w);
		chan._infoTitle="SEGY";
		chan._info=t.toHTML();
		}
	return cs;
}



}
