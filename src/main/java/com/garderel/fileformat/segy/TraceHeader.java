/*
 * Holds one 240-byte binary trace header as public fields and turns it into a big-endian byte
 * stream and back. write and read walk the fields in one fixed order, using 4 bytes for most int
 * fields, 2 for each short field and the raw bytes of the two arrays, so the declaration order,
 * the write order and the read order must stay in step. toString and print show every field as a
 * labelled line. Callers set the public fields directly, and a field left untouched is written
 * with its initial value.
 */
package com.garderel.fileformat.segy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fields are declared in stream order with no gaps, and the offsets noted below count bytes from
 * the start of the header.
 */
public class TraceHeader {
/**
 * Offset 0: seven 4-byte ints, ending at byte 27.
 */
public int	traceSeqNumberLine;
public int	traceSeqNumberFile;
public int	origFieldRecNum;
public int	origTraceNumber;
public int	energySourcePointNum;
public int	ensembleNum;
public int	traceNumWithinEnsemble;
/**
 * Offset 28: four shorts. A field with an initialiser keeps that value until a read or an
 * assignment replaces it.
 */
public short	traceIDcode=1;
public short	numberVerticallySummedTraces;
public short	numberHorizontalStackedTraces;
public short	dataUse;
/**
 * Offset 36: eight 4-byte ints, ending at byte 67.
 */
public int	distanceCentreToSource;
public int	receiverGroupElevation;
public int	surfaceEleveationAtSource;
public int	sourceDepthBelowSurface;
public int	datumElevationRecerverGroup;
public int	datumElevationAtSource;
public int	waterDepthAtSource;
public int	waterDepthAtGroup;
/**
 * Offset 68: two shorts.
 */
public short	scalerElvation;
public short	scalerCoordinates;
/**
 * Offset 72: four ints, ending at byte 87.
 */
public int	sourceX;
public int	sourceY;
public int	groupX;
public int	groupY;
/**
 * Offset 88: a run of 46 shorts through overTravel, ending at byte 179.
 */
public short	coordinateUnits=3;
public short	weatheringVelocity;
public short	subweatheringVelocity;
public short	upholeTimeAtSource;
public short	upholeTimeAtGroup;
public short	sourceStaticCorrection;
public short	groupStaticCorrection;
public short	totalStaticApplied=0;
public short	lagTimeA;
public short	lagTimeB;
public short	delayRecordingTime;
public short	muteTimeStart;
public short	muteTimeEnd;
/**
 * Declared int but stored in only 2 bytes at offset 114. write keeps the low 16 bits and read
 * returns them unsigned, so values from 0 to 65535 survive a round trip: 40000 comes back as
 * 40000, while 70000 comes back as 4464.
 */
public int 	numberSamples;
/**
 * Offset 116.
 */
public short	sampleInterval;
public short	gain=1;
public short	gainConstant;
public short	initalGain;
public short	correlated=1;
public short sweepFrequencyAtStart;
public short	sweepFrequencyAtEnd;
public short	sweepLength;
public short	sweepType;
public short	sweepTraceTaperLengthAtStart;
public short	sweepTraceTaperLengthAtEnd;
public short	taperType;
public short	aliasFilterFreq;
public short aliasFilterSlope;
public short	notchFilterFreq;
public short	notchFilterSlope;
public short	lowFrequency;
public short	highFrequency;
public short	lowCutSlope;
public short	highCutSlope;
public short	recordedYear;
public short	recordedDay;
public short	recordedHour;
public short	recordedMinute;
public short	recordedSecond;
public short	timeBase=4;
public short	traceWeightFactor;
public short	geophoneGroupNumSwitch;
public short	geophoneGroupNumTrace;
public short	geophoneGroupNumTraceLast;
public short	gapSize;
public short	overTravel;
/**
 * Offset 180: five ints, ending at byte 199.
 */
public int	xCoordinateEnsemble;
public int	yCoordinateEnsemble;
public int	inLineNumber;
public int	crossLineNumber;
public int	shotpointNumber;
/**
 * Offset 200: two shorts.
 */
public short	shotpointScaler;
public short	traceValue=2;
/**
 * Offset 204: one int.
 */
public int	transducerConstantMantissa;
/**
 * Offset 208: five shorts, ending at byte 217.
 */
public short	transducerConstantExponent;
public short	transductionUnits=0;
public short	deviceTraceId;
public short	timesScaler;
public short	sourceTypeOrientation=0;
/**
 * Offset 218: written and read as raw bytes, so the array's length is the field's width, and it
 * must stay 6 or every later offset shifts.
 */
public byte[]	sourceEnergyDirection={0,0,0,0,0,0};
/**
 * Offset 224: one int.
 */
public int	sourceMeasurmentMantissa;
/**
 * Offset 228: two shorts.
 */
public short	sourceMeasurmentExponent;
public short	sourceMeasurmentUnit=0;
/**
 * Offset 232: the last 8 bytes, bringing the total to 240. As with sourceEnergyDirection, the
 * array length is the width that is read and written.
 */
public byte[]	unassigned={0,0,0,0,0,0,0,0};


/**
 * Leaves every field at its declared initial value, or zero where none is given, ready to be
 * filled in and written.
 */
public TraceHeader() {
}


/**
 * Emits the fields big-endian in declaration order, 240 bytes in all, and leaves flushing and
 * closing to the caller. If the stream fails, IOException is thrown partway through and only part
 * of the header reaches the output.
 */
public void write(DataOutputStream os) throws IOException {
os.writeInt(traceSeqNumberLine);
os.writeInt(traceSeqNumberFile);
os.writeInt(origFieldRecNum);
os.writeInt(origTraceNumber);
os.writeInt(energySourcePointNum);
os.writeInt(ensembleNum);
os.writeInt(traceNumWithinEnsemble);
os.writeShort(traceIDcode);
os.writeShort(numberVerticallySummedTraces);
os.writeShort(numberHorizontalStackedTraces);
os.writeShort(dataUse);
os.writeInt(distanceCentreToSource);
os.writeInt(receiverGroupElevation);
os.writeInt(surfaceEleveationAtSource);
os.writeInt(sourceDepthBelowSurface);
os.writeInt(datumElevationRecerverGroup);
os.writeInt(datumElevationAtSource);
os.writeInt(waterDepthAtSource);
os.writeInt(waterDepthAtGroup);
os.writeShort(scalerElvation);
os.writeShort(scalerCoordinates);
os.writeInt(sourceX);
os.writeInt(sourceY);
os.writeInt(groupX);
os.writeInt(groupY);
os.writeShort(coordinateUnits);
os.writeShort(weatheringVelocity);
os.writeShort(subweatheringVelocity);
os.writeShort(upholeTimeAtSource);
os.writeShort(upholeTimeAtGroup);
os.writeShort(sourceStaticCorrection);
os.writeShort(groupStaticCorrection);
os.writeShort(totalStaticApplied);
os.writeShort(lagTimeA);
os.writeShort(lagTimeB);
os.writeShort(delayRecordingTime);
os.writeShort(muteTimeStart);
os.writeShort(muteTimeEnd);
// writeShort keeps only the low 16 bits of this int.
os.writeShort(numberSamples);
os.writeShort(sampleInterval);
os.writeShort(gain);
os.writeShort(gainConstant);
os.writeShort(initalGain);
os.writeShort(correlated);
os.writeShort(sweepFrequencyAtStart);
os.writeShort(sweepFrequencyAtEnd);
os.writeShort(sweepLength);
os.writeShort(sweepType);
os.writeShort(sweepTraceTaperLengthAtStart);
os.writeShort(sweepTraceTaperLengthAtEnd);
os.writeShort(taperType);
os.writeShort(aliasFilterFreq);
os.writeShort(aliasFilterSlope);
os.writeShort(notchFilterFreq);
os.writeShort(notchFilterSlope);
os.writeShort(lowFrequency);
os.writeShort(highFrequency);
os.writeShort(lowCutSlope);
os.writeShort(highCutSlope);
os.writeShort(recordedYear);
os.writeShort(recordedDay);
os.writeShort(recordedHour);
os.writeShort(recordedMinute);
os.writeShort(recordedSecond);
os.writeShort(timeBase);
os.writeShort(traceWeightFactor);
os.writeShort(geophoneGroupNumSwitch);
os.writeShort(geophoneGroupNumTrace);
os.writeShort(geophoneGroupNumTraceLast);
os.writeShort(gapSize);
os.writeShort(overTravel);
os.writeInt(xCoordinateEnsemble);
os.writeInt(yCoordinateEnsemble);
os.writeInt(inLineNumber);
os.writeInt(crossLineNumber);
os.writeInt(shotpointNumber);
os.writeShort(shotpointScaler);
os.writeShort(traceValue);
os.writeInt(transducerConstantMantissa);
os.writeShort(transducerConstantExponent);
os.writeShort(transductionUnits);
os.writeShort(deviceTraceId);
os.writeShort(timesScaler);
os.writeShort(sourceTypeOrientation);
// Writes every byte of the array with no length prefix.
os.write(sourceEnergyDirection);
os.writeInt(sourceMeasurmentMantissa);
os.writeShort(sourceMeasurmentExponent);
os.writeShort(sourceMeasurmentUnit);
os.write(unassigned);
}

/**
 * Reads the same 240-byte layout in the same order as write, so the two methods must be changed
 * together. The stream is wrapped but not closed, so the caller can go on to read the trace data
 * from it. If the stream ends early, readInt, readShort or readFully throws EOFException, and the fields read
 * before that point keep their new values.
 */
public void read(InputStream is) throws IOException {
// DataInputStream adds no buffering, so it takes exactly the header bytes from the caller's
// stream, and the stream is left at the first byte after the header.
DataInputStream dis=new DataInputStream(is);
traceSeqNumberLine=dis.readInt();
traceSeqNumberFile=dis.readInt();
origFieldRecNum=dis.readInt();
origTraceNumber=dis.readInt();
energySourcePointNum=dis.readInt();
ensembleNum=dis.readInt();
traceNumWithinEnsemble=dis.readInt();
// Every field is overwritten, including those with initialisers, so a reused header keeps none of
// its earlier values once read completes.
traceIDcode=dis.readShort();
numberVerticallySummedTraces=dis.readShort();
numberHorizontalStackedTraces=dis.readShort();
dataUse=dis.readShort();
distanceCentreToSource=dis.readInt();
receiverGroupElevation=dis.readInt();
surfaceEleveationAtSource=dis.readInt();
sourceDepthBelowSurface=dis.readInt();
datumElevationRecerverGroup=dis.readInt();
datumElevationAtSource=dis.readInt();
waterDepthAtSource=dis.readInt();
waterDepthAtGroup=dis.readInt();
scalerElvation=dis.readShort();
scalerCoordinates=dis.readShort();
sourceX=dis.readInt();
sourceY=dis.readInt();
groupX=dis.readInt();
groupY=dis.readInt();
coordinateUnits=dis.readShort();
weatheringVelocity=dis.readShort();
subweatheringVelocity=dis.readShort();
upholeTimeAtSource=dis.readShort();
upholeTimeAtGroup=dis.readShort();
sourceStaticCorrection=dis.readShort();
groupStaticCorrection=dis.readShort();
totalStaticApplied=dis.readShort();
lagTimeA=dis.readShort();
lagTimeB=dis.readShort();
delayRecordingTime=dis.readShort();
muteTimeStart=dis.readShort();
muteTimeEnd=dis.readShort();
// The unsigned read restores the 0 to 65535 range written as a short, so a stored 0xFFFF gives
// 65535 rather than -1.
numberSamples=dis.readUnsignedShort();
sampleInterval=dis.readShort();
gain=dis.readShort();
gainConstant=dis.readShort();
initalGain=dis.readShort();
correlated=dis.readShort();
sweepFrequencyAtStart=dis.readShort();
sweepFrequencyAtEnd=dis.readShort();
sweepLength=dis.readShort();
sweepType=dis.readShort();
sweepTraceTaperLengthAtStart=dis.readShort();
sweepTraceTaperLengthAtEnd=dis.readShort();
taperType=dis.readShort();
aliasFilterFreq=dis.readShort();
aliasFilterSlope=dis.readShort();
notchFilterFreq=dis.readShort();
notchFilterSlope=dis.readShort();
lowFrequency=dis.readShort();
highFrequency=dis.readShort();
lowCutSlope=dis.readShort();
highCutSlope=dis.readShort();
recordedYear=dis.readShort();
recordedDay=dis.readShort();
recordedHour=dis.readShort();
recordedMinute=dis.readShort();
recordedSecond=dis.readShort();
timeBase=dis.readShort();
traceWeightFactor=dis.readShort();
geophoneGroupNumSwitch=dis.readShort();
geophoneGroupNumTrace=dis.readShort();
geophoneGroupNumTraceLast=dis.readShort();
gapSize=dis.readShort();
overTravel=dis.readShort();
xCoordinateEnsemble=dis.readInt();
yCoordinateEnsemble=dis.readInt();
inLineNumber=dis.readInt();
crossLineNumber=dis.readInt();
shotpointNumber=dis.readInt();
shotpointScaler=dis.readShort();
traceValue=dis.readShort();
transducerConstantMantissa=dis.readInt();
transducerConstantExponent=dis.readShort();
transductionUnits=dis.readShort();
deviceTraceId=dis.readShort();
timesScaler=dis.readShort();
sourceTypeOrientation=dis.readShort();
// readFully fills the existing 6-byte array in place rather than replacing it, so a reference
// taken before read sees the new bytes.
dis.readFully(sourceEnergyDirection);
sourceMeasurmentMantissa=dis.readInt();
sourceMeasurmentExponent=dis.readShort();
sourceMeasurmentUnit=dis.readShort();
// Consumes the final 8 bytes, ending at offset 240 of this header.
dis.readFully(unassigned);
}


/**
 * Builds one line per field in layout order, with each label padded to a common column and
 * followed by the decimal value. The two byte arrays are shown as two-digit lower-case hex
 * separated by spaces, and negative bytes appear unsigned, so -1 prints as ff.
 */
@Override
public String toString() {
	StringBuilder b=new StringBuilder();
	// The first label has no leading newline, so the result does not begin with a line break.
	b.append("traceSeqNumberLine:           ").append(traceSeqNumberLine);
	b.append("\ntraceSeqNumberFile:           ").append(traceSeqNumberFile);
	b.append("\norigFieldRecNum:              ").append(origFieldRecNum);
	b.append("\norigTraceNumber:              ").append(origTraceNumber);
	b.append("\nenergySourcePointNum:         ").append(energySourcePointNum);
	b.append("\nensembleNum:                  ").append(ensembleNum);
	b.append("\ntraceNumWithinEnsemble:       ").append(traceNumWithinEnsemble);
	b.append("\ntraceIDcode:                  ").append(traceIDcode);
	b.append("\nnumberVerticallySummedTraces: ").append(numberVerticallySummedTraces);
	b.append("\nnumberHorizontalStackedTraces:").append(numberHorizontalStackedTraces);
	b.append("\ndataUse:                      ").append(dataUse);
	b.append("\ndistanceCentreToSource:       ").append(distanceCentreToSource);
	b.append("\nreceiverGroupElevation:       ").append(receiverGroupElevation);
	b.append("\nsurfaceEleveationAtSource:    ").append(surfaceEleveationAtSource);
	b.append("\nsourceDepthBelowSurface:      ").append(sourceDepthBelowSurface);
	b.append("\ndatumElevationRecerverGroup:  ").append(datumElevationRecerverGroup);
	b.append("\ndatumElevationAtSource:       ").append(datumElevationAtSource);
	b.append("\nwaterDepthAtSource:           ").append(waterDepthAtSource);
	b.append("\nwaterDepthAtGroup:            ").append(waterDepthAtGroup);
	b.append("\nscalerElvation:               ").append(scalerElvation);
	b.append("\nscalerCoordinates:            ").append(scalerCoordinates);
	b.append("\nsourceX:                      ").append(sourceX);
	b.append("\nsourceY:                      ").append(sourceY);
	b.append("\ngroupX:                       ").append(groupX);
	b.append("\ngroupY:                       ").append(groupY);
	b.append("\ncoordinateUnits:              ").append(coordinateUnits);
	b.append("\nweatheringVelocity:           ").append(weatheringVelocity);
	b.append("\nsubweatheringVelocity:        ").append(subweatheringVelocity);
	b.append("\nupholeTimeAtSource:           ").append(upholeTimeAtSource);
	b.append("\nupholeTimeAtGroup:            ").append(upholeTimeAtGroup);
	b.append("\nsourceStaticCorrection:       ").append(sourceStaticCorrection);
	b.append("\ngroupStaticCorrection:        ").append(groupStaticCorrection);
	b.append("\ntotalStaticApplied:           ").append(totalStaticApplied);
	b.append("\nlagTimeA:                     ").append(lagTimeA);
	b.append("\nlagTimeB:                     ").append(lagTimeB);
	b.append("\ndelayRecordingTime:           ").append(delayRecordingTime);
	b.append("\nmuteTimeStart:                ").append(muteTimeStart);
	b.append("\nmuteTimeEnd:                  ").append(muteTimeEnd);
	b.append("\nnumberSamples:                ").append(numberSamples);
	b.append("\nsampleInterval:               ").append(sampleInterval);
	b.append("\ngain:                         ").append(gain);
	b.append("\ngainConstant:                 ").append(gainConstant);
	b.append("\ninitalGain:                   ").append(initalGain);
	b.append("\ncorrelated:                   ").append(correlated);
	b.append("\nsweepFrequencyAtStart:        ").append(sweepFrequencyAtStart);
	b.append("\nsweepFrequencyAtEnd:          ").append(sweepFrequencyAtEnd);
	b.append("\nsweepLength:                  ").append(sweepLength);
	b.append("\nsweepType:                    ").append(sweepType);
	b.append("\nsweepTraceTaperLengthAtStart: ").append(sweepTraceTaperLengthAtStart);
	b.append("\nsweepTraceTaperLengthAtEnd:   ").append(sweepTraceTaperLengthAtEnd);
	b.append("\ntaperType:                    ").append(taperType);
	b.append("\naliasFilterFreq:              ").append(aliasFilterFreq);
	b.append("\naliasFilterSlope:             ").append(aliasFilterSlope);
	b.append("\nnotchFilterFreq:              ").append(notchFilterFreq);
	b.append("\nnotchFilterSlope:             ").append(notchFilterSlope);
	b.append("\nlowFrequency:                 ").append(lowFrequency);
	b.append("\nhighFrequency:                ").append(highFrequency);
	b.append("\nlowCutSlope:                  ").append(lowCutSlope);
	b.append("\nhighCutSlope:                 ").append(highCutSlope);
	b.append("\nrecordedYear:                 ").append(recordedYear);
	b.append("\nrecordedDay:                  ").append(recordedDay);
	b.append("\nrecordedHour:                 ").append(recordedHour);
	b.append("\nrecordedMinute:               ").append(recordedMinute);
	b.append("\nrecordedSecond:               ").append(recordedSecond);
	b.append("\ntimeBase:                     ").append(timeBase);
	b.append("\ntraceWeightFactor:            ").append(traceWeightFactor);
	b.append("\ngeophoneGroupNumSwitch:       ").append(geophoneGroupNumSwitch);
	b.append("\ngeophoneGroupNumTrace:        ").append(geophoneGroupNumTrace);
	b.append("\ngeophoneGroupNumTraceLast:    ").append(geophoneGroupNumTraceLast);
	b.append("\ngapSize:                      ").append(gapSize);
	b.append("\noverTravel:                   ").append(overTravel);
	b.append("\nxCoordinateEnsemble:          ").append(xCoordinateEnsemble);
	b.append("\nyCoordinateEnsemble:          ").append(yCoordinateEnsemble);
	b.append("\ninLineNumber:                 ").append(inLineNumber);
	b.append("\ncrossLineNumber:              ").append(crossLineNumber);
	b.append("\nshotpointNumber:              ").append(shotpointNumber);
	b.append("\nshotpointScaler:              ").append(shotpointScaler);
	b.append("\ntraceValue:                   ").append(traceValue);
	b.append("\ntransducerConstantMantissa:   ").append(transducerConstantMantissa);
	b.append("\ntransducerConstantExponent:   ").append(transducerConstantExponent);
	b.append("\ntransductionUnits:            ").append(transductionUnits);
	b.append("\ndeviceTraceId:                ").append(deviceTraceId);
	b.append("\ntimesScaler:                  ").append(timesScaler);
	b.append("\nsourceTypeOrientation:        ").append(sourceTypeOrientation);
	b.append("\nsourceEnergyDirection:         ");
	for (int i=0; i<sourceEnergyDirection.length; i++) b.append(String.format("%02x", sourceEnergyDirection[i])).append(" ");
	b.append("\nsourceMeasurmentMantissa:     ").append(sourceMeasurmentMantissa);
	b.append("\nsourceMeasurmentExponent:     ").append(sourceMeasurmentExponent);
	b.append("\nsourceMeasurmentUnit:         ").append(sourceMeasurmentUnit);
	b.append("\nunassigned:                   ");
	for (int i=0; i<unassigned.length; i++) b.append(String.format("%02x", unassigned[i])).append(" ");
	return b.toString();
}


/**
 * Writes a heading line and then the toString text to standard output.
 */
public void print() {
	System.out.println("TRACE HEADER");
	System.out.println(this.toString());
}


}
