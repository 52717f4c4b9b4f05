/*
 * Accepts an existing, readable and writable directory that has at least one entry, or an
 * existing, readable and writable file whose name ends in .csv; anything else is rejected.
 */
package com.mimero.smartvus3.fileuntil;

import java.io.File;
import java.io.FileFilter;

public class CsvFileFilter implements FileFilter {

    @Override
    public boolean accept(File pathname) {
        if(!pathname.exists()){
            return false;
        }
        if (pathname.isDirectory() && pathname.canRead()
                && pathname.canWrite()) {
            // Counts every entry, not only CSV files, so a folder holding other files still
            // passes.
            return pathname.listFiles().length > 0;
        }
        if (pathname.isFile() && pathname.canRead()
                && pathname.canWrite()) {
            // Lower-cased first, so "DATA.CSV" matches as well as "data.csv".
            String name = pathname.getName().toLowerCase();
            return name.endsWith(".csv");
        }
        return false;
    }
}
