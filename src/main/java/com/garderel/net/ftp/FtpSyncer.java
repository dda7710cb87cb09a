package com.garderel.net.ftp;

import com.garderel.util.LogFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * FtpSyncer provides mirror method that mirrors the remote and local directory, also 
 * has method to download files from a ftp server to make up the difference with the 
 * local directory.
 */
public class FtpSyncer extends FtpClient
{
    /**
     * Constructor for object of class FtpSyncer
     */
    public FtpSyncer(String server)
    throws IOException    
    {
        // Opens the connection to the given server; login happens separately in doSync.
        super(server);
    }


    /**
     * Given the local base dir and the ftp base dir, create the local directory structure 
     * that mirrors the remote file, then (over)write it.
     */   
    public void mirror(FtpFile ftp, String ftpBase, String localBase)
    throws IOException, FileNotFoundException
    {
        String localPath = localBase;
        String ftpPath = ftp.fPath;
        
        // The entry must lie under ftpBase, because only the part after that prefix is rebuilt
        // under localBase. For example, fPath "/pub/data" with base "/pub" gives "/data".
        if(!ftpPath.startsWith(ftpBase))
        {
            throw new IOException("FtpSyncer.mirror: ftp path doesnt start with ftpBase: path="+ftpPath+"  base:"+ftpBase);
        }
        
        // StringTokenizer drops empty tokens, so leading or doubled slashes in this remainder
        // never create empty folder levels.
        ftpPath = ftpPath.substring(ftpBase.length());

        // Rejected names are logged and skipped rather than thrown, so one entry with a bad name
        // does not stop the rest of a batch.
        if(!isPathName(ftp.fName))
        {
            LogFile.add("FtpSyncer.mirror: skipping "+ftp+", name is outside "+localBase);
            return;
        }
        // Every segment is checked before any directory is made, so a rejected path leaves no
        // partial folders behind.
        StringTokenizer checker = new StringTokenizer(ftpPath, "/");
        while(checker.hasMoreElements())
        {
            if(!isPathName((String)checker.nextElement()))
            {
                LogFile.add("FtpSyncer.mirror: skipping "+ftp+", path is outside "+localBase);
                return;
            }
        }

        // Each level is created in turn because mkdir makes only the last element of a path.
        StringTokenizer toker = new StringTokenizer(ftpPath, "/");
        while(toker.hasMoreElements())
        {
            String token = (String)toker.nextElement();
            localPath += File.separator + token;
            File dir = new File(localPath);
            
            if(!dir.exists())
            {
                dir.mkdir();
            }
        }

        // fPath is treated as the folder holding the entry, and fName is appended to it here.
        File localFile = new File(localPath, ftp.fName);

        //trying to match time modified between local and ftp
        //local file time doesnt have guarenteed resolution or 'taz' so might barely be after the ftp time, 
        //hence >, if local is after ftp then its valid
        if(localFile.exists()
        &&localFile.lastModified() > ftp.fModified.getMillisec())
        {
            // Equal timestamps still download again; only a strictly newer local copy is kept.
            return;
        }

        if(ftp.isFile())
        {
            // createNewFile does nothing when the file exists; FileOutputStream then truncates it,
            // so the file is overwritten rather than appended to.
            localFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(localFile);
            try
            {
                getBinary(ftp, fos);
            }
            finally
            {
                fos.close();
            }
            LogFile.add(ftp+" --> "+localFile.getAbsolutePath());
        }
        else
        {
            // A directory entry gets its full chain created, including any missing parents.
            localFile.mkdirs();
        }
    }

    /**
     * Return true if the name is a single path element that stays within its parent folder.
     */
    private static boolean isPathName(String name)
    {
        // Allows only a single path element. It rejects null, "..", either separator style, the
        // platform separator and ':'. "." and the empty string pass.
        return name != null
            && !name.equals("..")
            && name.indexOf('/') < 0
            && name.indexOf('\\') < 0
            && name.indexOf(File.separatorChar) < 0
            && name.indexOf(':') < 0;
    }

    /**
     * Mirror the local and FtpFiles using on the ftpBase and the localBase.
     */   
    public void mirror(FtpFile[] ftp, String ftpBase, String localBase)
    throws IOException
    {
        // Entries are handled in listing order. An IOException from one entry stops the rest,
        // while skipped entries are only logged.
        for(int i=0; i<ftp.length; i++)
        {
            mirror(ftp[i], ftpBase, localBase);
        }
    }


    
    /**
     * Given server details, do a sync with all parameters specified.
     */   
    public void doSync(String user, String pass, String[] excludeDirs, String ftpBase, String localBase)
    throws IOException
    {
        // Steps run in order: login, list, drop excluded dirs, mirror, close. Listing needs the
        // login.
        try
        {
        login(user, pass);
    
        //get recursive listing
        FtpFile[] ftpFiles = listRecursive(ftpBase);

        //have list, get rid of excluded directories
        if(excludeDirs != null)
        {
            for(int i=0; i<excludeDirs.length; i++)
            {
                // Each exclusion is applied to the result of the previous one.
                ftpFiles = FtpFile.removeDir(ftpFiles, excludeDirs[i]);
            }
        }

        //we're good to go; an empty listing, or one whose entries were all excluded, is null
        if(ftpFiles != null)
        {
            mirror(ftpFiles, ftpBase, localBase);
        }
        }
        finally
        {
        // The connection is closed once mirroring has finished or failed.
        closeServer();
        }
    }

    
    public static void main(String[] args)
    {
    }

}
