package com.mimero.smartvus3.fileuntil;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts readable, writable directories that hold at least one file accepted by CsvFileFilter.
 */
public class ExcelFileFilter implements FileFilter {

    @Override
    public boolean accept(File pathname) {
        if (pathname.isDirectory() && pathname.canRead()
                && pathname.canWrite()) {
            for (File f : pathname.listFiles()) {
                if (f.isFile() && new CsvFileFilter().accept(f)) {
                    return true;
                }
            }
        }
        return false;
    }
}
