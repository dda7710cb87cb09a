/*
 * Works out which file format a stream or file holds by running each format class's isThisFormat
 * check in a fixed order. It returns a new instance of the first class that matches, or an
 * UnknownFileFormat marker when none does. The fileType category limits which groups of checks
 * run: wave, histogram and response, with ALLFORMATS adding journal, status, bulk and gzip checks
 * at the end. The File overloads open a stream through FileFormat.getInputStream, close it
 * afterwards and record the file on the result. The int overloads instead build a format directly
 * from one of the numeric format codes, whose names FORMATNAMES lists in the same order.
 */
package com.garderel.fileformat;

import com.garderel.fileformat.bulk.BulkFile;
import com.garderel.fileformat.classic.KA1;
import com.garderel.fileformat.classic.KA2;
import com.garderel.fileformat.css.CssArrival;
import com.garderel.fileformat.css.CssFormat;
import com.garderel.fileformat.csv.CsvWaveFormat;
import com.garderel.fileformat.eqlocl.EqloclV5;
import com.garderel.fileformat.gecko.GeckoTestCsv;
import com.garderel.fileformat.gecko.RasboraFile;
import com.garderel.fileformat.gse.GseFormat;
import com.garderel.fileformat.gzip.GzipHeader;
import com.garderel.fileformat.histogram.HistogramCsv;
import com.garderel.fileformat.journal.JournalClassic;
import com.garderel.fileformat.journal.JournalDSeries;
import com.garderel.fileformat.journal.JournalReplay;
import com.garderel.fileformat.json.wave.JsonWaveFormat;
import com.garderel.fileformat.kelunjimeta.KelunjiMeta;
import com.garderel.fileformat.ncvib.NcvibJson;
import com.garderel.fileformat.qcn.QCNWaveFormat;
import com.garderel.fileformat.reftek.Reftek;
import com.garderel.fileformat.sac.Sac;
import com.garderel.fileformat.seed.MiniSeed;
import com.garderel.fileformat.seg2.Seg2;
import com.garderel.fileformat.segy.Segy;
import com.garderel.fileformat.seismac.SeisMacFormat;
import com.garderel.fileformat.stationxml.StationXml;
import com.garderel.fileformat.status.SohEchoPro;
import com.garderel.fileformat.status.StatusDSeries;
import com.garderel.fileformat.sud.SUDS;
import com.garderel.fileformat.textwave.TextWaveFormat;
import com.garderel.fileformat.textwave.TextWaveScaledTimeHistoriesFormat;
import com.garderel.fileformat.xml.KelunjiFormatXml;
import com.garderel.fileformat.xml.TriggerXml;
import com.garderel.fileformat.yerilla.YerillaFormat;
import com.garderel.fileformat.zip.ZipWave;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileFormatDecider {
    
    /**
     * Category codes passed as fileType to getFormat(InputStream, int) to choose which groups of
     * checks run; NOFORMAT is not tested anywhere in this class.
     */
    public static final int ALLFORMATS      = 0;
    public static final int WAVEFORMATS     = 1;
    public static final int RESPONSEFORMATS = 2;
    public static final int HISTOGRAMFORMATS= 3;
    public static final int NOFORMAT        = -1;
    
    /**
     * Numeric format codes used by getFormat(int) and as indexes into FORMATNAMES, so
     * FORMATNAMES[SEEDFORMAT] is FORMATNAMES[17], which is "seed". Adding a code means appending
     * its name at the same index.
     */
    public static final int SUDSFORMAT           = 0;
    public static final int KA1FORMAT            = 1;
    public static final int KA2FORMAT            = 2;
    public static final int BULKFORMAT           = 3;
    public static final int JOURNALDFORMAT       = 4;
    public static final int JOURNALCFORMAT       = 5;
    public static final int SEISMACFORMAT        = 6;
    public static final int STATUSDFORMAT        = 7;
    public static final int GZIPFORMAT            = 8;
    public static final int TEXTWAVEFORMAT       = 9;
    public static final int CSSFORMAT            = 10;
    public static final int GSEFORMAT            = 11;
    public static final int YERILLAFORMAT        = 12;
    public static final int EQLOCLFORMAT         = 13;
    public static final int JOURNALREPLAYFORMAT  = 14;    
    public static final int CSSARRIVALFORMAT     = 15;
    public static final int SUDS151FORMAT        = 16;
    public static final int SEEDFORMAT           = 17;
    public static final int QCNFORMAT            = 18;
    public static final int GECKOTESTCVS         = 19;
    public static final int RASBORA              = 20;
    public static final int ZIP                  = 21;
    public static final int SEGY                 = 22;
    public static final int REFTEK103            = 23;
    public static final int SEG2                 = 24;
    public static final int SOHECHOPRO           = 25;
    public static final int TRIGGERXML           = 26;
    public static final int KELUNJIMETA          = 27;
    public static final int KELUNJIFORMATXML     = 28;
    public static final int CSVWAVEFORMAT        = 29;
    public static final int HISTOGRAMCSVFORMAT   = 30;
    public static final int NCVIBJSONFORMAT      = 31;
    public static final int SACFORMAT            = 32;
 
    
    //MUST BE SAME ORDER AS ABOVE
    public static final String[] FORMATNAMES = { 
        "suds", "ka1", "ka2", "bulk",           //3
        "journald", "journalc", "seismac",      //6
        "statusd", "gzip", "text",              //9
        "css", "gse", "yerilla",                //12
        "eqlocl", "journalreplay", "cssarrival",//15
        "suds151", "seed", "QCN",               //18
        "geckotestcsv", "rasbora", "zip",       //21
        "segy", "reftek103", "seg2",            //24
        "echoprosoh", "triggerxml",             //26
        "kelunjimeta", "kelunjiformatxml", "csvwaveformat", //29
        "histogramcsv", "ncvibjson", "sac"
    };
    
    /**
     * Runs every group of checks.
     */
    public static FileFormat getFormat(InputStream is) throws IOException {
        return getFormat(is, ALLFORMATS);
    }
    
    /**
     * Returns null rather than the unknown marker when nothing matched; any match from the wave
     * group is cast to WaveFormat.
     */
    public static WaveFormat getWaveFormat(InputStream is) throws IOException {
        FileFormat ff = getFormat(is, WAVEFORMATS);
        if (ff instanceof UnknownFileFormat) {
            return null;
        } else {
            return (WaveFormat)ff;
        }
    }
    
    /**
     * In the response group only KelunjiMeta or StationXml can match; an unknown result becomes
     * null.
     */
    public static ResponseFormat getResponseFormat(InputStream is) throws IOException {
        FileFormat ff = getFormat(is, RESPONSEFORMATS);
        if (ff instanceof UnknownFileFormat) {
            return null;
        } else {
            return (ResponseFormat)ff;
        }
    }
    
    /**
     * Every check receives the same stream in turn, and the first that answers true wins. The
     * order therefore decides between formats that could both accept a file, and moving a check
     * earlier can change which class a file is read as. A null stream, or one whose available()
     * estimate is 10 bytes or fewer, skips every check and yields UnknownFileFormat.
     */
    public static FileFormat getFormat(InputStream is, int fileType) throws IOException {
        FileFormat ff = null;
       
        if (is != null) {
            int avail = is.available();
            // For example, a stream reporting exactly 10 available bytes never matches any format,
            // while one reporting 11 lets the checks run.
            if (avail > 10) {
                // Wave checks run for both ALLFORMATS and WAVEFORMATS.
                if (fileType == ALLFORMATS || fileType == WAVEFORMATS) {
                    if (SUDS.isThisFormat(is)) {
                        ff = new SUDS();
                        return ff;
                    }

                    if (MiniSeed.isThisFormat(is)) {
                        ff = new MiniSeed();
                        return ff;
                    }
                    
                    if (TriggerXml.isThisFormat(is)) {
                        ff = new TriggerXml();
                        return ff;
                    }

                    if (ZipWave.isThisFormat(is)) {
                        ff = new ZipWave();
                        return ff;
                    }

                    if (KelunjiFormatXml.isThisFormat(is)) {
                        ff = new KelunjiFormatXml();
                        return ff;
                    }
                    
                    if (JsonWaveFormat.isThisFormat(is)) {
                        ff = new JsonWaveFormat();
                        return ff;
                    }

                    if (GseFormat.isThisFormat(is)) {
                        ff = new GseFormat();
                        return ff;
                    }

                    if (Segy.isThisFormat(is)) {
                        ff = new Segy();
                        return ff;
                    }

                    if (Reftek.isThisFormat(is)) {
                        ff = new Reftek();
                        return ff;
                    }

                    if (Seg2.isThisFormat(is)) {
                        ff = new Seg2();
                        return ff;
                    }

                    if (SohEchoPro.isThisFormat(is)) {
                        ff = new SohEchoPro();
                        return ff;
                    }

                    if (NcvibJson.isThisFormat(is)) {
                        ff = new NcvibJson();
                        return ff;
                    }

                    if (Sac.isThisFormat(is)) {
                        ff = new Sac();
                        return ff;
                    }

                    // QCN files have a comma in their first line, so they go before CSV.
                    if (QCNWaveFormat.isThisFormat(is)) {
                        ff = new QCNWaveFormat();
                        return ff;
                    }

                    if (CsvWaveFormat.isThisFormat(is)) {
                        ff = new CsvWaveFormat();
                        return ff;
                    }

                    if (CssArrival.isThisFormat(is)) {
                        ff = new CssArrival();
                        return ff;
                    }

                    if (GeckoTestCsv.isThisFormat(is)) {
                        ff = new GeckoTestCsv();
                        return ff;
                    }

                    if (KA1.isThisFormat(is)) {
                        ff = new KA1();
                        return ff;
                    }

                    if (KA2.isThisFormat(is)) {
                        ff = new KA2();
                        return ff;
                    }

                    if (SeisMacFormat.isThisFormat(is)) {
                        ff = new SeisMacFormat();
                        return ff;
                    }

                    if (TextWaveFormat.isThisFormat(is)) {
                        ff = new TextWaveFormat();
                        return ff;
                    }
                    
                    if (TextWaveScaledTimeHistoriesFormat.isThisFormat(is)) {
                        ff = new TextWaveScaledTimeHistoriesFormat();
                        return ff;
                    }

                    if (CssFormat.isThisFormat(is)) {
                        ff = new CssFormat();
                        return ff;
                    }

                    if (RasboraFile.isThisFormat(is)) {
                        ff = new RasboraFile();
                        return ff;
                    }

                    if (YerillaFormat.isThisFormat(is)) {
                        ff = new YerillaFormat();
                        return ff;
                    }
                   
                }
                
                // For HISTOGRAMFORMATS this is the only check. Under ALLFORMATS it runs after
                // every wave check has failed and before any response check.
                if ((fileType == ALLFORMATS || fileType == HISTOGRAMFORMATS)) {
                    if (HistogramCsv.isThisFormat(is)) {
                        ff = new HistogramCsv();
                        return ff;
                    }
                }
                
                // Under ALLFORMATS the response checks are reached only after every wave and
                // histogram check has failed, so a file that a wave check accepts is never
                // reported as a response format there.
                if (fileType == ALLFORMATS || fileType == RESPONSEFORMATS) {                    
                    if (KelunjiMeta.isThisFormat(is)) {
                        ff = new KelunjiMeta();
                        return ff;
                    }
                    
                    if (StationXml.isThisFormat(is)) {
                        ff = new StationXml();
                        return ff;
                    }
                }

                // These checks are reached only with ALLFORMATS, so the formats here cannot be
                // found through getWaveFormat or getResponseFormat.
                if (fileType == ALLFORMATS) {
                    
                    if (HistogramCsv.isThisFormat(is)) {
                        ff = new HistogramCsv();
                        return ff;
                    }
                  
                    if (BulkFile.isThisFormat(is)) {
                        ff = new BulkFile();
                        return ff;
                    }

                    if (JournalDSeries.isThisFormat(is)) {
                        ff = new JournalDSeries();
                        return ff;
                    }

                    if (JournalClassic.isThisFormat(is)) {
                        ff = new JournalClassic();
                        return ff;
                    }

                    if (EqloclV5.isThisFormat(is)) {
                        ff = new EqloclV5();
                        return ff;
                    }

                    if (JournalReplay.isThisFormat(is)) {
                        ff = new JournalReplay();
                        return ff;
                    }

                    if (StatusDSeries.isThisFormat(is)) {
                        ff = new StatusDSeries();
                        return ff;
                    }

                    // GzipHeader is the last check of all.
                    if (GzipHeader.isThisFormat(is)) {
                        ff = new GzipHeader();
                        return ff;
                    }
                }                
            }            
        }
        
        // Reaching this point means no check matched or none ran, so callers of this overload
        // always get a non-null FileFormat.
        if (ff == null) {
            ff = new UnknownFileFormat();
            return ff;
        }

        return ff;
    }
    
    /**
     * The file is recorded on the result even when it is the unknown marker. The stream is closed
     * in finally whether detection succeeds or throws.
     */
    public static FileFormat getFormat(File f) throws IOException {
        InputStream is = FileFormat.getInputStream(f);
        FileFormat ff;
        try {
            ff = FileFormatDecider.getFormat(is);
            ff.fFile = f;
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return ff;
    }
    
    public static FileFormat getFormat(File f, int fileType) throws IOException {
        // Unlike getFormat(File), an unknown result is turned into null, and only a recognised
        // format gets the file recorded.
        InputStream is = FileFormat.getInputStream(f);
        FileFormat ff;
        try {
            ff = FileFormatDecider.getFormat(is, fileType);
        } finally {
            if (is != null) {
                is.close();
            }
        }
        
        if ((ff == null) || (ff instanceof UnknownFileFormat)) {
            ff = null;
        } else {
            ff.fFile = f;
        }
        
        return ff;
    }
    
    /**
     * A file with no recognised wave format gives null, because getFormat(File, int) already maps
     * the unknown marker to null.
     */
    public static WaveFormat getWaveFormat(File f) throws IOException { 
        return (WaveFormat)FileFormatDecider.getFormat(f, WAVEFORMATS);
    }
        
    /**
     * A null file, or one of 1,000,000 bytes or more, is never opened and gives null. A
     * 999,999-byte file is examined; a 1,000,000-byte one is not.
     */
    public static ResponseFormat getResponseFormat(File f) throws IOException {
        ResponseFormat rf = null;
        if (f != null) {
            if (f.length() < 1000000) {  //limit size examined
                rf = (ResponseFormat)FileFormatDecider.getFormat(f, RESPONSEFORMATS);
            }   
        }
 
        return rf;
    }
    
    /**
     * Delegates to getFormat(File), so the file is recorded on the result, including an unknown
     * one.
     */
    public static FileFormat getFormat(String path) throws IOException {
        return getFormat(new File(path));
    }
    
    /**
     * Builds the format for a code and returns it only if it is a WaveFormat, otherwise null.
     */
    public static WaveFormat getWaveFormat(int wantedFormat) throws IOException {
        FileFormat ff = getFormat(wantedFormat);
        if (WaveFormat.class.isInstance(ff)) {
            return (WaveFormat)ff;
        } else {
            return null;
        }
    }

    /**
     * Each call builds a new instance with no file attached. Codes without a case, including
     * NOFORMAT and any out-of-range number, give UnknownFileFormat. JsonWaveFormat, StationXml and
     * TextWaveScaledTimeHistoriesFormat can be detected but have no code, so they cannot be built
     * here.
     */
    public static FileFormat getFormat(int wantedFormat) throws IOException {
        FileFormat ff;
        switch (wantedFormat) {
            case BULKFORMAT:        ff = new BulkFile();
                                    break;
            case CSSARRIVALFORMAT:  ff = new CssArrival();
                                    break;
            case CSSFORMAT:         ff = new CssFormat();
                                    break;
            case EQLOCLFORMAT:      ff = new EqloclV5();
                                    break;
            case GECKOTESTCVS:      ff = new GeckoTestCsv();
                                    break;
            case GZIPFORMAT:        ff = new GzipHeader();
                                    break;
            case GSEFORMAT:         ff = new GseFormat();
                                    break;
            case JOURNALCFORMAT:    ff = new JournalClassic();
                                    break;
            case JOURNALDFORMAT:    ff = new JournalDSeries();
                                    break;
            case JOURNALREPLAYFORMAT:ff = new JournalReplay();
                                    break;
            case KA1FORMAT:         ff = new KA1();
                                    break;
            case KA2FORMAT:         ff = new KA2();
                                    break;                
            case QCNFORMAT:         ff = new QCNWaveFormat();
                                    break;
            case RASBORA:           ff = new RasboraFile();
                                    break; 
            case SEEDFORMAT:        ff = new MiniSeed();
                                    break; 
            case SEISMACFORMAT:     ff = new SeisMacFormat();
                                    break;                 
            case STATUSDFORMAT:     ff = new StatusDSeries();
                                    break;                 
            case SUDSFORMAT:        ff = new SUDS();
                                    break;   
            // SUDS151FORMAT builds the same SUDS class as SUDSFORMAT.
            case SUDS151FORMAT:     ff = new SUDS();
                                    break;     
            case TEXTWAVEFORMAT:    ff = new TextWaveFormat();
                                    break;
            case TRIGGERXML:        ff = new TriggerXml();
                                    break;
            case YERILLAFORMAT:     ff = new YerillaFormat();
                                    break;         
            case ZIP:               ff = new ZipWave();
                                    break;       
            case SEGY:              ff = new Segy();
                                    break;       
            case REFTEK103:         ff = new Reftek();
                                    break;     
            case SEG2:              ff = new Seg2();
                                    break;       
            case SOHECHOPRO:        ff = new SohEchoPro();
                                    break;               
            case KELUNJIMETA:       ff = new KelunjiMeta();
                                    break;               
            case KELUNJIFORMATXML:  ff = new KelunjiFormatXml();
                                    break;         
            case CSVWAVEFORMAT:     ff = new CsvWaveFormat();
                                    break;  
            case HISTOGRAMCSVFORMAT:ff = new HistogramCsv();
                                    break;     
            case NCVIBJSONFORMAT:   ff = new NcvibJson();
                                    break;
            case SACFORMAT:         ff = new Sac();
                                    break;
            default:                ff = new UnknownFileFormat();
                                    break;
        }
        
        return ff;
    }
    
    /**
     * Answers by building a throwaway instance for the code and asking its getFileType; an unknown
     * code reports whatever UnknownFileFormat returns.
     */
    public static int getFormatType(int formatNum) throws IOException {
        FileFormat ff = getFormat(formatNum);
        return ff.getFileType();
    }

}
