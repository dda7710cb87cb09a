package com.garderel.fileformat.yerilla;

import com.garderel.fileformat.ByteSwap;
import com.garderel.fileformat.WaveFormat;
import com.garderel.util.SeisCalendar;
import com.garderel.util.WebsterNum;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.TimeSeries;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class for reading 3 channel Yerilla seismic data files. These files do not
 * have any component names specified in the header, so the channels are named
 * e, n and u and all three are assumed to be co-located.
 *
 */
public class YerillaFormat extends WaveFormat {

    protected static final int kYerRecSize = 80;
    protected static final String kChanNames[] = {"e", "n", "u"};
    protected static final int kNumChannels = 3;

    /**
     * Default constructor.
     */
    public YerillaFormat() {
        fFormatName = "Yerilla";
        fExtension = "yer";
    }

    /**
     * Get SiteDataSet from the file read into memory during the read
     * function call
     *
     * @return SiteDataSet
     */
    @Override
    public SiteDataSet getSiteDataSet() {
        byte[] yComm = new byte[kYerRecSize];
        String theStr = "";
        float sync = 0f;

        TimeSeries ts[] = new TimeSeries[kNumChannels];
        YH1 yh1;
        YH2 yh2;
        int bytesPerSamp;
        float wave[];

        SiteDataSet seismo;
        int numSamples;

        try {
            BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(fCache));

            yh1 = new YH1();
            yh1.read(bis);

            if (yh1.moreHd > 0) {
                // read yh2 if present
                yh2 = new YH2();
                yh2.read(bis);
            }

            // skip comment records
            do {
                if (bis.read(yComm) < 0) {
                    throw new IOException("Unexpected end of file in comment records");
                }
            } while (yComm[0] > 1);
            // read three copies of data and put in proper arrays

            seismo = new SiteDataSet("yerilla");

            float realVal = yh1.correction;
            if (realVal != 0.0) {
                // add time correction to the start time
                int msecs = (int) (realVal * 1000);
                yh1.fDate.addMilliseconds(msecs);

                // correction code char 'I' = interpretation
                //                      'R' = VNG receiver
                if (yh1.corType.charAt(0) == 'R') {
                    theStr = "VNG";
                } else if (yh1.corType.charAt(0) == 'I') {
                    theStr = "Intp";
                } else {
                    theStr = "????";
                }
                if (realVal < 0.0) {
                    sync = 60.0f + realVal;  // keep in seconds form
                } else {
                    sync = realVal;
                }
            }

            numSamples = (int) (yh1.recLen * yh1.sampleRate);
            if (yh1.bytesPerSamp < 1 + kNumChannels || numSamples < 0
                    || (long) yh1.bytesPerSamp * numSamples > bis.available()) {
                throw new IOException("Invalid sample layout in header: "
                        + numSamples + " samples of " + yh1.bytesPerSamp + " bytes");
            }
            for (int chan = 0; chan < kNumChannels; chan++) {
                ts[chan] = new TimeSeries();
                ts[chan].fSync = sync;
                ts[chan].fStartTime = yh1.fDate;
                ts[chan].fSiteDataSetName = "yer";
                ts[chan].fSiteName = yh1.siteName;
                ts[chan].fChannelSetName = "";
                ts[chan].fSyncSource = theStr;
                ts[chan].fMicrosecsPerSample = 1000000 / yh1.sampleRate;
                ts[chan].fNumSamples = numSamples;
                ts[chan].fChannelName = kChanNames[chan];
            }

            bytesPerSamp = yh1.bytesPerSamp;

            int dataBytes = bytesPerSamp * numSamples;
            byte[] raw = new byte[dataBytes];
            bis.read(raw);
            bis.close();

            for (int chan = 1; chan <= kNumChannels; chan++) {
                int counter = 0;
                wave = new float[numSamples];
                for (int i = 0; i < numSamples; i++) {
                    int value;
                    switch (chan) {
                        case 1:
                            value = yerillaScale((raw[counter + 0] & 4) != 0, raw[counter + 1]);
                            break;
                        case 2:
                            value = yerillaScale((raw[counter + 0] & 2) != 0, raw[counter + 2]);
                            break;
                        case 3:
                            value = yerillaScale((raw[counter + 0] & 1) != 0, raw[counter + 3]);
                            break;
                        default:
                            value = 0;
                            break;
                    }
                    wave[i] = (float) value;
                    counter += bytesPerSamp;
                }

                ts[chan - 1].fSamples = wave;
                seismo.insertTimeseries(ts[chan - 1]);

            }
        } catch (IOException ioe) {
            ioe.printStackTrace(System.out);
            System.out.println("Error reading Yerilla:" + ioe.getMessage());
            return null;
        }

        return seismo;
    }

    /**
     * Writing Yerilla files is not supported.
     *
     * @param sds
     * @param os
     * @throws IOException always
     */
    @Override
    public void write(SiteDataSet sds, OutputStream os) throws IOException {
        throw new IOException("Can't write Yerilla");
    }

    /**
     * Construct Filename based on the WaveFormat file extension from a data
     * value extracted from an inputstream that is probably connected to a file
     * or file based data stream The idea is to produce a regular pattern of
     * files that can be found by combining data in the file header with other
     * constant values.
     *
     * @param is
     * @return A string containing the constructed filename.
     * @throws IOException
     */
    @Override
    protected String constructFilename(InputStream is) throws IOException {
        is.mark(kYerRecSize);

        YH1 y = new YH1();
        y.read(is);

        String str = y.fDate.getDateTimeText("-", false, 0) + " " + y.siteName.trim()
                + "." + fExtension;

        return str;
    }

    /**
     * Decode one Yerilla sample byte.
     *
     * @param strongMotion : true if the sample uses the strong motion range
     * @param value : encoded sample byte
     * @return the decoded sample value
     */
    int yerillaScale(boolean strongMotion, byte value) {
        int step = value & 0x0f;
        int chord = (value >> 4) & 7;

        // low nibble is the step, bits 4-6 the chord and bit 7 the sign;
        // the strong motion range shifts the chord up by 7

        if (chord == 0) {
            step++;
            chord = 1;
        } else {
            step = step + 17;
        }
        if (strongMotion) {
            chord += 7;
        }
        step = step << chord;
        if ((value & 0x80) != 0) {
            step = -step;
        }
        return step;
    }

    /**
     * *
     * Test first few bytes to see if this file is of this format.
     *
     * @param is
     * @return true if is is this format
     * @throws java.io.IOException
     */
    public static boolean isThisFormat(InputStream is)
            throws IOException {

        if (is.available() < kYerRecSize) {
            return false;
        }

        is.mark(7);
        byte b[] = new byte[7];
        is.read(b);
        is.reset();

        String str = new String(b);

        return str.startsWith("LOG3B ");
    }

    /**
     * Class for reading the first header on a Yerilla File
     *
     */
    protected class YH1 {

        SeisCalendar fDate;         // start time of seismogram

        String fmt;
        short fmtVers;
        String siteName;
        String recNum;
        short sYear;
        short sMonth;
        short sDay;
        short sHour;
        short sMinute;
        float sSecond;
        float recLen;
        short sampleRate;
        short bytesPerSamp;
        float startUnc;      // uncorrected start time
        float zMean;
        float zMin;
        float zMax;
        float correction;
        String corType;
        float pTime;
        float sTime;
        String pType;
        String sType;
        float spare;
        short moreHd;

        protected YH1() {
            fDate = new SeisCalendar();
        }

        /**
         *
         * @param is
         * @throws java.io.IOException
         */
        protected void read(InputStream is)
                throws IOException {
            fmt = getString(is, 6);
            fmtVers = ByteSwap.getSwapShort(is);
            siteName = getString(is, 4);
            recNum = getString(is, 6);
            sYear = ByteSwap.getSwapShort(is);
            sMonth = ByteSwap.getSwapShort(is);
            sDay = ByteSwap.getSwapShort(is);
            sHour = ByteSwap.getSwapShort(is);
            sMinute = ByteSwap.getSwapShort(is);
            sSecond = WebsterNum.real4WebToFloat(is);
            recLen = WebsterNum.real4WebToFloat(is);
            sampleRate = ByteSwap.getSwapShort(is);
            bytesPerSamp = ByteSwap.getSwapShort(is);
            startUnc = ByteSwap.getSwapFloat(is);
            zMean = WebsterNum.real4WebToFloat(is);
            zMin = WebsterNum.real4WebToFloat(is);
            zMax = WebsterNum.real4WebToFloat(is);
            correction = WebsterNum.real4WebToFloat(is);
            corType = getString(is, 2);
            pTime = WebsterNum.real4WebToFloat(is);
            sTime = WebsterNum.real4WebToFloat(is);
            pType = getString(is, 2);
            sType = getString(is, 2);
            spare = WebsterNum.real4WebToFloat(is);
            moreHd = ByteSwap.getSwapShort(is);

            // convert to time

            short yerYear = sYear;
            if (yerYear < 60) {
                yerYear += 2000;
            } else if (yerYear < 100) {
                yerYear += 1900;
            }

            fDate.setYear(yerYear);
            fDate.setMonth(sMonth);
            fDate.setDay(sDay);

            fDate.setHour(sHour);
            fDate.setMinute(sMinute);

            fDate.setSecond(sSecond);

            siteName = siteName.substring(0, 4).trim();

        }
    }

    /**
     * Class for reading the second header on a Yerilla File
     *
     */
    protected class YH2 {

        short serialNum;
        short version;
        short tl1;
        short tl2;
        short trigType;
        short field;
        short dv;
        short ch7;
        short compNum;
        float radSync;
        short fHour;
        short fMinute;
        float fSecond;
        byte[] modLevel;
        short radioChan;
        short sampRate;
        String spare;

        protected YH2() {
            modLevel = new byte[2];
        }

        protected void read(InputStream is)
                throws IOException {

            serialNum = ByteSwap.getSwapShort(is);
            version = ByteSwap.getSwapShort(is);
            tl1 = ByteSwap.getSwapShort(is);
            tl2 = ByteSwap.getSwapShort(is);
            trigType = ByteSwap.getSwapShort(is);
            field = ByteSwap.getSwapShort(is);
            dv = ByteSwap.getSwapShort(is);
            ch7 = ByteSwap.getSwapShort(is);
            compNum = ByteSwap.getSwapShort(is);
            radSync = WebsterNum.real4WebToFloat(is);
            fHour = ByteSwap.getSwapShort(is);
            fMinute = ByteSwap.getSwapShort(is);
            fSecond = WebsterNum.real4WebToFloat(is);
            is.read(modLevel);
            radioChan = ByteSwap.getSwapShort(is);
            sampRate = ByteSwap.getSwapShort(is);
            spare = getString(is, 44);

        }

    }

}
