package com.garderel.response;

import com.garderel.util.SeisCalendar;
import com.garderel.util.SeisTokenizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;

/**
 * This class reads response files from a directory on disk and then performs
 * computations from these files.
 */
public class ResponseFile {
    TransducerResponse fTransducer = null;
    RecorderResponse fRecorder = null;

    static final int NOT_YET = -99998;

    static final String DELIMITERS = " \t,";

    static final String fn = System.getProperty("line.separator");

    /**
     * Return the already parsed transducer element.  If the instance of this class has not yet
     * parsed a file then null is returned.
     */
    public TransducerResponse getTransducer() {
        return fTransducer;
    }

    /**
     * Return the already parsed recorder element.  If the instance of this class has not yet
     * parsed a file then null is returned.
     */
    public RecorderResponse getRecorder() {
        return fRecorder;
    }

    /**
     * Reads the response file and stores it in this instance.  Returns false if no applicable
     * transducer or recorder entry was found for the time passed.
     * Throws IOException if there where actual errors reading the file.
     */
    public boolean read(String path, SeisCalendar cal) throws Exception {
        return read(new File(path), cal);
    }

    /**
     * Reads the response file and stores it in this instance.  Returns false if no applicable
     * transducer or recorder entry was found for the time passed.
     * Throws IOException if there where actual errors reading the file.
     */
    public boolean read(File f, SeisCalendar now) throws Exception {
        try (FileInputStream fis = new FileInputStream(f)) {
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));

            // 1st line ignored
            String line = br.readLine();
            if (line == null)
                throw new IOException("Empty Response File: " + f.getName());

            line = br.readLine();
            if (line == null)
                throw new IOException("Response File has no second line starting with '!': " + f.getName());

            int exclam = line.indexOf("!");
            if (exclam > 0)
                line = line.substring(0, exclam);

            SeisTokenizer tok = new SeisTokenizer(line, DELIMITERS);

            //parse 2nd line to determine number of transducer entries
            int numTransducers = -1;
            int numRecorders = -1;
            int numTrigSettings = -1;

            try {
                tok.nextToken();
                numTransducers = tok.nextInt();
                numRecorders = tok.nextInt();
                if (tok.hasMoreTokens())
                    numTrigSettings = tok.nextInt();
            } catch (NoSuchElementException | NumberFormatException e) {
                br.close();
                fis.close();

                throw new IOException(e.getMessage());
            }

            //skip the next line
            line = br.readLine();

            //check position of transducer line == error if the index is greater than numTransducers
            int transducerPos = getPos(br, now);
            int recorderPos = getPos(br, now);

            String err = null;

            if (transducerPos > numTransducers)
                err = "Transducer entries.  ";
            if (recorderPos > numRecorders)
                err = "Recorder entries.  ";

            if (err != null) {
                err += "Check line 2 of \"" + f.getAbsolutePath() + "\"";

                br.close();
                fis.close();

                throw new IOException(err);
            }

            int trigSettingPos = 0;
            if (numTrigSettings > 0)
                trigSettingPos = getPos(br, now);

            if (transducerPos < 1 || recorderPos < 1) {
                br.close();
                fis.close();

                return false;
            }

            for (int i = 1; i <= numTransducers; i++) {
                line = br.readLine();
                if (i == transducerPos) {
                    TransducerResponse tr = new TransducerResponse();
                    tr.parseEqlocl(line);

                    fTransducer = tr;
                }
            }

            for (int i = 1; i <= numRecorders; i++) {
                line = br.readLine();
                if (i == recorderPos) {
                    RecorderResponse rr = new RecorderResponse();
                    rr.parseEqlocl(line);

                    fRecorder = rr;
                }
            }

            br.close();
        } // END try with resources;

        return true;
    }

    /**
     * Wrapper for read(dir, file)
     *
     * @param sitename String containing the name of the response file.
     * @param dirPath  String containing the path to the directory where the response file resides.
     */
    public boolean read(String sitename, String dirPath, SeisCalendar cal) throws Exception {
        if (dirPath == null)
            return false;

        sitename = sitename.trim();

        File f = new File(dirPath, sitename);

        File foundFile;

        // Try using name "as is"
        if (f.exists())
            foundFile = f;
        else {
            f = new File(dirPath, sitename + ".txt");

            if (f.exists())
                foundFile = f;
            else {
                f = new File(dirPath, sitename + ".mod");

                if (f.exists())
                    foundFile = f;
                else
                    return false;
            }
        }
        return read(foundFile, cal);
    }

    @Override
    public String toString() {
        return "Transducer-->" + fTransducer + fn + "Recorder-->" + fRecorder;
    }

    /**
     * Computes instrument resonse as seen by Wood-Anderson seismometer.
     *
     * the transducer and recorder response files are used in the computation.  If either of these
     * are missing then an IOException is thrown.
     *
     * @param siteCode     Used in throwing IOExceptions identifying which site had the error
     * @param frequency    The frequency to compute at (in Hz)
     * @param amplitude    The amplitude of the signal
     * @param gains        Returned results.
     *                     gains[0] true gain GC Eq. 11.2
     *                     gains[1] FGC gain for diaplacement
     *                     gains[2] FGC gain for velocity
     *                     gains[3] FGC gain for acceleration
     * @return SW Wood-Anderson response
     * @throws IOException if the transducer and recorder files were not read.  Also if frequency is
     *                     0 or if one of the frequencies read from the response files is 0.
     */
    public double woodAnderson(String siteCode, float frequency, float amplitude, double gains[]) throws IOException {
        //from CH11 of Elementary Seismology:
        //r(f) = G * (frequency / jwo) * (wo*wo / (jw - jD*wo + wo*wo));
        //G = Gain, wo = resonant frequency, yo=D=damping factor, w=frequency * 2 * pi (in rad)
//
//	The overall gain is the product of the transducer and amplifier gains
//	Cutoffs are computed as 
//	WT  =frequency/transducer natural frequency
//  WC  =frequency/free-end filter cutoff frequency
//  WC0 =frequency/overload filter corner frequency
//
//  The transducer gain (GT) is
//
//	GT  =G / SQRT ( (1-WT*WT)**2 + 4*DT*DT * WT*WT )
//
        if (fTransducer == null || fRecorder == null) {
            String err = siteCode + ": ";

            if (fTransducer == null)
                err += "Transducer not read. ";

            if (fRecorder == null)
                err += "Recorder not read.";

            throw new IOException(err);
        }

        if(gains.length != 4)
            throw new IOException("Must pass an array of 4 gains into woodAnderson");

        //take number from transducer and response Files;
        float transOutput = fTransducer.fOutput;
        float transFreq = fTransducer.fFrequency;
        float transDamp = fTransducer.fDamping;

        float recOutput = fRecorder.fOutput;
        float recHiFreq = fRecorder.fHiFreq;
        float recHiOrder = fRecorder.fHiOrder;
        float recLoFreq = fRecorder.fLoFreq;
        float recLoOrder = fRecorder.fLoOrder;

        //check for divide by 0
        if (frequency <= 0.0 || transFreq <= 0.0 || recLoFreq <= 0.0)
            throw new IOException(siteCode + " has a 0.0 frequency value");

        double gain = transOutput * recOutput;

        double W1 = Math.pow((frequency / transFreq), 2.0);
        double W2 = Math.pow((frequency / recLoFreq), 2.0);
        double W3 = Math.pow((recHiFreq / frequency), 2.0);

        gain = gain * W1 / Math.sqrt((Math.pow((1 - W1), 2.0) + 4.0 * W1 * Math.pow(transDamp, 2)) *
                (1 + Math.pow(W2, recLoOrder)) * (1 + Math.pow(W3, recHiOrder)));

        //based on Velocity measurments
        gains[0] = gain; //true gain GC Eq. 11.2
        gains[1] = amplitude / (gain * 6.28318 * frequency); //gain for diaplacement
        gains[2] = amplitude / gain; //gain for velocity
        gains[3] = amplitude / gain * 6.28318 * frequency; //gain for acceleration

        return Math.log(gains[1] * woodAndersonGain(frequency)) / Math.log(10.0);
    }

    /**
     * Looks throught the data lines in the response file and locates the line index
     * of the transducer OR recorder entry that applies for the givin time.   If
     * the time passed is greater than any time listed then the position returned
     * is the last entry found in the file.
     */
    int getPos(BufferedReader br, SeisCalendar now) throws IOException {
        boolean done = false;
        boolean found = false;

        int pos = -1;
        int foundPos = -1;

        SeisCalendar cal = new SeisCalendar();

        String line;
        // lines starting with 199999 or 999999, or containing ",9999,", end the list
        while (!done) {
            int previousPos = pos;

            line = br.readLine();
            if (line == null)
                throw new IOException("Response file ended before the end of list marker");
            line = line.trim();

            if (line.startsWith("199999") || line.startsWith("999999") || line.contains(",9999,")) {
                if (!found)
                    foundPos = previousPos;

                done = true;
            } else {
                if (!found) {
                    pos = parseDate(line, cal);
                    if (cal.after(now)) {
                        foundPos = previousPos;
                        found = true;
                    }
                }
            }
        }

        return foundPos;
    }

    /**
     * Parses the date on the eqloc.lst line and populates the passed in
     * SeisCalendar object with the time that applies to the response.
     *
     * Returns the number from the line.
     */
    int parseDate(String line, SeisCalendar cal) throws IOException {
        SeisTokenizer tokens = new SeisTokenizer(line, DELIMITERS);

        if (tokens.hasMoreTokens()) {
            String tok = tokens.nextToken();

            if (tok.length() != 12 || cal.parseDateText(tok.substring(0, 8)) == false || cal.parseTimeText(tok.substring(8, 12)) == false)
                throw new IOException("Bad Date:\"" + tok + "\" in line \"" + line + "\"");

            if (tokens.hasMoreTokens()) {
                tokens.nextToken(); // skip the second field

                if (tokens.hasMoreTokens()) {
                    try {
                        return tokens.nextInt();
                    } catch (NumberFormatException e) {
                    }
                }
                throw new IOException("Missing number in line \"" + line + "\"");
            } else
                throw new IOException("Missing number in line \"" + line + "\"");
        } else
            throw new IOException("Empty Line");
    }

    /**
     * Return Wood-Anderson simulation amplitude (Un-corrected).
     */
    public static double woodAndersonGain(float frequency) {
        return 1792.0 * frequency * frequency / Math.sqrt(Math.pow(1.0 - 0.64 * frequency * frequency, 2.0) +
                1.64 * frequency * frequency);
    }

    /**
     * Get the sensor output in units of voltage per unit.
     */
    public float getVoltsPerUnit() {
        if (fTransducer == null)
            return 0f;
        return fTransducer.fOutput;
    }

    /**
     * Get the recorder output in counts per volt.
     */
    public float getCountsPerVolt() {
        if (fRecorder == null)
            return 0f;
        return fRecorder.fOutput * 1000f;
    }

    public static void main(String[] arg) {
        ResponseFile rf = new ResponseFile();

        try {
            if (arg.length == 3) {
                rf.read(arg[0], arg[1], new SeisCalendar(arg[2]));

                float cpu = rf.getCountsPerVolt() * rf.getVoltsPerUnit();

                System.out.println(arg[0] + "  countsperunit= " + cpu);
            }
        } catch (Exception ioe) {
            System.out.println("Error:" + ioe.getMessage());
        }

        if (arg.length == 1) {
            File d = new File(arg[0]);
            File[] files = d.listFiles();

            SeisCalendar now = new SeisCalendar();

            System.out.println("Site\tCounts Per Unit");

            for (File f : files) {
                try {
                    rf = new ResponseFile();
                    if (!rf.read(f, now))
                        continue;

                    float cpu = rf.getCountsPerVolt() * rf.getVoltsPerUnit();

                    String site = f.getName();
                    int dot = site.indexOf('.');
                    if (dot > 0)
                        site = site.substring(0, dot);

                    if (site.length() <= 6)
                        System.out.println(site + "\t" + cpu);
                } catch (Exception e) {
                    //eat it and go on
                }
            }
        }
    }
}
