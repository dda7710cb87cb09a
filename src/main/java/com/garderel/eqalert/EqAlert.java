/*
 * Starts the program by building and starting the file watcher from the loaded properties. It also
 * holds the helper AlertSite uses to write a site's data set to a wave file for e-mailing. SUDS is
 * the default format, and another WaveFormat can be passed in.
 */
package com.garderel.eqalert;

import com.garderel.fileformat.WaveFormat;
import com.garderel.fileformat.sud.SUDS;
import com.garderel.props.EqAlertProps;
import com.garderel.util.LogFile;
import com.garderel.wave.SiteDataSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Main class for the eqAlert program.
 */
public class EqAlert {
    private static final EqAlertProps fProps = new EqAlertProps();
    private static EqAlertRpd fRpd; 
    
    /**
     * Starts eqAlert program.
     * @param args Not used at present.
     */
    public static void main(String[] args)     { 
        LogFile.setDebug(fProps.getDebug());   
        System.out.println("eqAlert Started");
        System.out.println("Using " + fProps.getFullPath());
        
        fRpd = new EqAlertRpd(fProps);
        fRpd.start();
    }   
    
    protected static File[] createAttachmentFile(String filename, 
            File outPath, SiteDataSet sds) {
        SUDS suds = new SUDS();
        return createAttachmentFile(filename, outPath, sds, suds);  
    }
    
    protected static File[] createAttachmentFile(String filename, 
            File outPath, SiteDataSet sds, WaveFormat wf) {
        // mkdir creates only the last directory, so the parent of outPath must already exist.
        if (!outPath.exists()) {
            outPath.mkdir();
        }
        File file = new File(outPath, filename);
        try {
            // If the file already exists, createNewFile returns false, which is ignored, and the
            // stream below overwrites it.
            file.createNewFile();
        } catch (IOException ioe) {
            // Any failure gives null, so callers get either null or a one-element array.
            return null; 
        }        
        try (FileOutputStream fos = new FileOutputStream(file)) {
            wf.write(sds, fos);
        } catch (IOException ioe) {
            return null;
        }
        File[] attachments = new File[1];
        attachments[0] = file;
        return attachments;    
    }
}
