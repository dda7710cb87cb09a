/*
 * Holds one remote listing entry, with its name, directory path, file-or-directory flag and
 * modification time, and offers static filters over arrays of entries. Both filters keep the input
 * order and return null instead of an empty array when nothing survives.
 */
package com.garderel.net.ftp;

import com.garderel.util.SeisCalendar;

/** This class represents a file or directory that
 * is returned by the listFiles method of the FtpClient class.
 */

public class FtpFile {
    public String fName = "";
    public String fPath = "";
    public boolean fIsFile = true;
    /**
     * Stays a SeisCalendar built from 0L unless something sets it.
     */
    public SeisCalendar fModified = new SeisCalendar( 0L );

   public boolean
   isFile() { return fIsFile; }

   public boolean
   isDir() { return ! fIsFile; }

    public String
    getFullPath(){
     // Joins with one slash, so an empty fPath gives /name and fPath /pub/ gives /pub//name.
     return(fPath+"/"+fName);
    }

    @Override
    public String
    toString(){
	String text = fPath+"  "+fName+"  <Is a ";

	if(fIsFile) { text += "File"; }
	else      { text += "Dir"; }
	text += ">  "+fModified;

	return( text );
    }

    /* Filters */
    public static FtpFile[]
    after( FtpFile files[], SeisCalendar cal ) {
        // Keeps entries whose fModified is after cal, using SeisCalendar.after.
        FtpFile trimmed [] = null;
        if (files != null) {
         FtpFile out[] = new FtpFile[ files.length ];
         int counter = 0;
         for(int i=0;i<files.length;i++)
             if ((files[i].fModified).after(cal)) {
               out[counter] = files[i];
               counter++;
             }
           if (counter > 0) {
            trimmed = new FtpFile[ counter ];
            System.arraycopy(out, 0, trimmed, 0, counter);
           }
        }
        return ( trimmed );
    }

    public static FtpFile[]
    removeDir( FtpFile files[], String dirname) {
        FtpFile trimmed [] = null;
        if (files != null) {
         FtpFile out[] = new FtpFile[ files.length ];
         int counter = 0;
         for(int i=0;i<files.length;i++) {
             if(!(files[i].fPath.indexOf( dirname ) >= 0 ||
                     (files[i].isDir() && files[i].fName.equals( dirname )))){
                 out[counter] = files[i];
                 counter++;
             }
         }
            if (counter > 0) {
                trimmed = new FtpFile[ counter ];
                System.arraycopy(out, 0, trimmed, 0, counter);
               }
           }
           return ( trimmed );
    }
}
