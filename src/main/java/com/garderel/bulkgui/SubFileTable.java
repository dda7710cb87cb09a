/*
 * A table over a list of sub-file entries, keeping that list beside its SubFileTableModel so
 * setSubFiles updates both and selected rows can be turned back into entries.
 */
package com.garderel.bulkgui;

import com.garderel.fileformat.bulk.SubFileInfo;

import java.util.ArrayList;

import javax.swing.JTable;

/**
 * Description: JTable to display SubFileInfo
 */

public class SubFileTable extends JTable {

    ArrayList<SubFileInfo> fSubFiles;

    public SubFileTable(ArrayList<SubFileInfo> aSubFiles) {
        super(new SubFileTableModel(aSubFiles));
        fSubFiles = aSubFiles;
    }

    protected void setSubFiles(ArrayList<SubFileInfo> aSubFiles) {
        SubFileTableModel tbm = (SubFileTableModel) getModel();
        fSubFiles = aSubFiles;
        tbm.setSubFiles(aSubFiles);
    }
    
    public ArrayList getSelectedSubFiles() {
        ArrayList<SubFileInfo> v = new ArrayList<SubFileInfo>();
        int[] selRows = getSelectedRows();
        for (int i = 0; i < selRows.length; i++) {
            // Each selected row number is used directly as an index into fSubFiles, so rows 0 and
            // 2 return entries 0 and 2.
            v.add(fSubFiles.get(selRows[i]));
        }
        return v;
    }
}
