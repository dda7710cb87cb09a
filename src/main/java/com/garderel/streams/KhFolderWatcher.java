/*
 * Watches a folder through FolderWatcher and overrides getFiles() to return every entry the folder
 * lists, with no filtering or sorting.
 */
package com.garderel.streams;

import com.garderel.util.FolderWatcher;
import com.garderel.util.LogFile;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

class KhFolderWatcher extends FolderWatcher {

    /**
     * Taken from the superclass's fFolder after super() has set it.
     */
    Path _path = null;

    public KhFolderWatcher(String folder) {
        super(folder);
        _path = fFolder.toPath();
    }

    KhFolderWatcher(String monitorPath, StreamsRpd rpd) {
        super(monitorPath, rpd, 1, null);
        _path = fFolder.toPath();
    }

    /**
     * OVERRIDE - OBTAIN ALL FILES FROM THE FOLDER
     *
     */
    @Override
    public ArrayList<File> getFiles() {
        File[] files;
        try {
            // listFiles returns null for a missing or unreadable folder, and an exception is
            // logged; both cases yield an empty list, never null. Subfolders are included because
            // no filter is given.
            files = fFolder.listFiles();
        } catch (Exception e1) {
            LogFile.add("getFiles exception 1 :" + e1.getMessage());
            e1.printStackTrace(System.out);
            files = null;
        }
        ArrayList<File> fileList = new ArrayList<File>();
        if (files != null) {
            fileList.addAll(Arrays.asList(files));
        }
        return fileList;
    }

}
