/*
 * Holds the 400-byte binary file header of a SEGY file, as public fields that are either filled
 * from a SiteDataSet for writing or parsed from a stream for reading. The write and read methods
 * walk the fields in the same fixed order as big-endian ints and shorts, so they stay
 * byte-for-byte symmetric. They also skip the same 240-byte and 94-byte gaps. After reading, a
 * zero trace count is estimated from the bytes left in the stream, using the sample size table in
 * TraceData.
 */
package com.garderel.fileformat.segy;

import com.garderel.wave.Channel;
import com.garderel.wave.SiteDataSet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A representation of the SEGY Binary File Header.
 */
public class BinaryFileHeader {
    /**
     * These defaults, like the other initialised fields below, are written unchanged by write
     * unless a caller or read replaces them.
     */
    public int jobIDNum = 10;
    public int lineNum = 1;
    public int reelNum = 1;
    
    public short numDataTraces;
    public short numAuxTraces=0;
    public short sampleInterval;
    public short sampleIntervalField;
    public int samplesPerDataTrace;
    public short samplesPerDataTraceField;
    /**
     * Defaults to the 4-byte float code, which matches TraceData.write emitting every sample with
     * writeFloat.
     */
    public short dataSampleFormat=TraceData.FLOAT4;
    
    public short ensembleFold=0;
    public short traceSortingCode=0;
    public short verticalSumCode=1;
    public short sweepFrequencyStart;
    public short sweepFrequencyEnd;
    public short sweepLength;
    public short sweepTypeCode=1;
    public short traceNumberSweepChannel;
    public short sweepTraceTaperLengthStart;
    public short sweepTracerTaperLengthEnd;
    public short taperType;
    
    public short correlatedDataTraces = 1;
    public short binaryGainrecovered = 2;
    public short ampRecoveryMethod = 1;
    public short measurementSystem = 1;
    public short impulseSignalPolarity = 2;
    public short vibratoryPolarityCode = 0;
    
    public short segyFormatRevisionNumber = 256;
    public short fixedLengthTraceFlag = 1;
    public short numberExtendedTextRecords=0;
    
    /**
     * Fills only the trace count, sample interval and sample count from the data set; all other
     * fields keep their defaults. Both counts are narrowed to short, so they must fit in 16 bits.
     */
    public BinaryFileHeader(SiteDataSet sds) {
    	this.numDataTraces = (short) sds.getChannelsNoSort().size();
    	this.sampleInterval = (short)sds.getMaxMicrosecsPerSample();
    	
    	// For Num Samples, take the waveform of the first vertical channel
    	// (assuming they are all the same).
    	// TODO Assume they are all the same!!! (they probably aren't)
    	
    	samplesPerDataTrace = 0;
    	// Uses the first vertical channel that has a waveform; if none has one,
    	// samplesPerDataTrace stays 0.
    	for (int i=0; i<sds.getVerticalChannels().size(); i++) {
    		Channel chan = sds.getVerticalChannels().get(i);
    		if (chan.getWaveform() != null) {
    			samplesPerDataTrace = (short) chan.getWaveform().getNumSamples();
    			break;
    		}
    	}
    }
    public BinaryFileHeader()  {

    }
    
    
    /*
     * Write out the contents of the 400 byte Binary File Header to the 
     * outputstream provided. Unassigned areas are filled with zeroes.
     */
    public void write(DataOutputStream os) throws IOException {
    	// Ints take 12 bytes and the 24 shorts up to vibratoryPolarityCode take 48, giving 60
    	// bytes before the first pad.
    	os.writeInt(jobIDNum);
    	os.writeInt(lineNum);
    	os.writeInt(reelNum);

    	os.writeShort(numDataTraces);
    	os.writeShort(numAuxTraces);
    	os.writeShort(sampleInterval);
    	os.writeShort(sampleIntervalField);
    	// Only the low 16 bits of the int field are written, mirroring the unsigned 16-bit read in
    	// read.
    	os.writeShort(samplesPerDataTrace);
    	os.writeShort(samplesPerDataTraceField);
    	os.writeShort(dataSampleFormat);
    	
    	os.writeShort(ensembleFold);
    	os.writeShort(traceSortingCode);
    	os.writeShort(verticalSumCode);
    	os.writeShort(sweepFrequencyStart);
    	os.writeShort(sweepFrequencyEnd);
    	os.writeShort(sweepLength);
    	os.writeShort(sweepTypeCode);
    	os.writeShort(traceNumberSweepChannel);
    	os.writeShort(sweepTraceTaperLengthStart);
    	os.writeShort(sweepTracerTaperLengthEnd);
    	os.writeShort(taperType);
    	
    	os.writeShort(correlatedDataTraces);
    	os.writeShort(binaryGainrecovered);
    	os.writeShort(ampRecoveryMethod);
    	os.writeShort(measurementSystem);
    	os.writeShort(impulseSignalPolarity);
    	os.writeShort(vibratoryPolarityCode);
    	
    	// Pads from byte 60 to byte 300, so the revision number lands at offset 300 of the header.
    	for (int i=0; i<240; i++) {
        	byte pad = 0;
    		os.write(pad);
    	}
    	
    	os.writeShort(segyFormatRevisionNumber);
    	os.writeShort(fixedLengthTraceFlag);
    	os.writeShort(numberExtendedTextRecords);
    	
    	// Three shorts end at byte 306, and 94 zero bytes complete the 400-byte header; changing
    	// any field width breaks this total.
    	for (int i=0; i<94; i++) {
        	byte pad = 0;
    		os.write(pad);
    	}
    }

    
    
	/**
	 * Must be called with the stream positioned just after the 3200-byte textual header. It
	 * consumes exactly 400 bytes, which leaves the stream at the extended text records or the
	 * first trace.
	 */
	public void read(InputStream is) throws IOException {
		int totalSize = is.available();
		DataInputStream dis = new DataInputStream(is);
		
		jobIDNum = dis.readInt();
		lineNum = dis.readInt();
		reelNum = dis.readInt();

		numDataTraces = dis.readShort();
		numAuxTraces = dis.readShort();
		sampleInterval = dis.readShort();
		sampleIntervalField = dis.readShort();
		// Read unsigned so sample counts from 32768 to 65535 stay positive; the other shorts are
		// read signed.
		samplesPerDataTrace = dis.readUnsignedShort();
		samplesPerDataTraceField = dis.readShort();
		dataSampleFormat = dis.readShort();
		
		ensembleFold = dis.readShort();
		traceSortingCode = dis.readShort();
		verticalSumCode = dis.readShort();
		sweepFrequencyStart = dis.readShort();
		sweepFrequencyEnd = dis.readShort();
		sweepLength = dis.readShort();
		sweepTypeCode = dis.readShort();
		traceNumberSweepChannel = dis.readShort();
		sweepTraceTaperLengthStart = dis.readShort();
		sweepTracerTaperLengthEnd = dis.readShort();
		taperType = dis.readShort();
		
		correlatedDataTraces = dis.readShort();
		binaryGainrecovered = dis.readShort();
		ampRecoveryMethod = dis.readShort();
		measurementSystem = dis.readShort();
		impulseSignalPolarity = dis.readShort();
		vibratoryPolarityCode = dis.readShort();
		
		// Skips the unassigned block so the following fields are read at the same offsets write
		// uses.
		for (int i=0; i<240; i++) {
			dis.read();
		}
		
		segyFormatRevisionNumber = dis.readShort();
		fixedLengthTraceFlag = dis.readShort();
		numberExtendedTextRecords = dis.readShort();
		
		for (int i=0; i<94; i++) {
			dis.read();
		}
// Some files leave the numDataTraces field as 0.
// In that case estimate the number of data traces from the bytes
// available and the size of one trace (240 byte trace header plus samples).
		
		if (numDataTraces == 0) {
			// Guards the SAMPLESIZE lookup: a code outside the table's index range would otherwise
			// throw ArrayIndexOutOfBoundsException instead of IOException.
			if (dataSampleFormat < 0 || dataSampleFormat >= TraceData.SAMPLESIZE.length) {
				throw new IOException("BinaryFileHeader. Invalid Format Code. code=" + dataSampleFormat);
			}
			// Codes that have a table entry of 0 give 0 bytes per trace, so each trace is then
			// counted as its 240-byte header alone.
			int bytesPerTrace = samplesPerDataTrace * TraceData.SAMPLESIZE[dataSampleFormat];
			// The estimate relies on what available() reports for the remaining bytes. A count of
			// -1 extended records is clamped to 0 and subtracts nothing. Example: 1000 samples of
			// format 5 at 4 bytes give 4000 bytes, 4240 per trace with header, so 424000 remaining
			// bytes yield 100 traces.
			totalSize = dis.available() - Math.max(0, numberExtendedTextRecords) * 3200;
			numDataTraces = (short) (totalSize / (240+bytesPerTrace));
		}
	}
	
	
	/* 
	 * Convenience method that provides the fields of this header at run
	 * time as a String. Useful for output and debugging
	 */
	@Override
	public String toString() {
		// Labels are padded to one width so the values line up in a column when printed.
		StringBuilder b = new StringBuilder();

		b.append("jobIDNum:                  ").append(this.jobIDNum);
		b.append("\nlineNum:                   ").append(this.lineNum);
		b.append("\nreelNum:                   ").append(this.reelNum);
		b.append("\nnumDataTraces:             ").append(this.numDataTraces);
		b.append("\nnumAuxTraces:              ").append(this.numAuxTraces);
		b.append("\nsampleInterval:            ").append(this.sampleInterval);
		b.append("\nsampleIntervalField:       ").append(this.sampleIntervalField);
		b.append("\nsamplesPerDataTrace:       ").append(this.samplesPerDataTrace);
		b.append("\nsamplesPerDataTraceField:  ").append(this.samplesPerDataTraceField);
		b.append("\ndataSampleFormat:          ").append(this.dataSampleFormat);
		b.append("\nensembleFold:              ").append(this.ensembleFold);
		b.append("\ntraceSortingCode:          ").append(this.traceSortingCode);
		b.append("\nverticalSumCode:           ").append(this.verticalSumCode);
		b.append("\nsweepFrequencyStart:       ").append(this.sweepFrequencyStart);
		b.append("\nsweepFrequencyEnd:         ").append(this.sweepFrequencyEnd);
		b.append("\nsweepLength:               ").append(this.sweepLength);
		b.append("\nsweepTypeCode:             ").append(this.sweepTypeCode);
		b.append("\ntraceNumberSweepChannel:   ").append(this.traceNumberSweepChannel);
		b.append("\nsweepTraceTaperLengthStart:").append(this.sweepTraceTaperLengthStart);
		b.append("\nsweepTracerTaperLengthEnd: ").append(this.sweepTracerTaperLengthEnd);
		b.append("\ntaperType:                 ").append(this.taperType);
		b.append("\ncorrelatedDataTraces:      ").append(this.correlatedDataTraces);
		b.append("\nbinaryGainrecovered:       ").append(this.binaryGainrecovered);
		b.append("\nampRecoveryMethod:         ").append(this.ampRecoveryMethod);
		b.append("\nmeasurementSystem:         ").append(this.measurementSystem);
		b.append("\nimpulseSignalPolarity:     ").append(this.impulseSignalPolarity);
		b.append("\nvibratoryPolarityCode:     ").append(this.vibratoryPolarityCode);
		b.append("\nsegyFormatRevisionNumber:  ").append(this.segyFormatRevisionNumber);
		b.append("\nfixedLengthTraceFlag:      ").append(this.fixedLengthTraceFlag);
		b.append("\nnumberExtendedTextRecords: ").append(this.numberExtendedTextRecords);
		
		return b.toString();
	}
	
    /**
     * Prints a title line followed by the same text that toString returns.
     */
    public void print() {
    	String s = toString();
    	System.out.println("BINARY FILE HEADER");
    	System.out.println(s);
    }
}
