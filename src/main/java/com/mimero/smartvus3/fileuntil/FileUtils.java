/*
 * Static file helpers: recursive directory deletion built on single-file deletion, and directory
 * listings filtered by CsvFileFilter or ExcelFileFilter. listCsvFilesAt is the path-string entry
 * point and uses the ExcelFileFilter listing. The listings return null instead of an empty list
 * when nothing is found, and each deletion result is printed to standard output.
 */
package com.mimero.smartvus3.fileuntil;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileUtils {

    /**
     * Deletes depth first: files through deleteFile, subfolders through recursion, then the folder
     * itself. The first failure stops the walk and returns false, and anything already deleted
     * stays deleted.
     */
    public  static  boolean deleteDirectory(File dir) {

        if (!dir.exists() || !dir.isDirectory()) {
            System.out.println("删除目录失败：" + dir.getName() + "不存在！");
            return false;
        }
        boolean res = true;
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {

            if (files[i].isFile()) {

                res = deleteFile(files[i]);
                if(!res){break;}
            }

            else if (files[i].isDirectory()) {

                res = deleteDirectory(files[i]);
                if (!res){break;}
            }

        }

        if (!res) {
            System.out.println("删除目录失败！");
            return false;
        }

        if (dir.delete()) {
            System.out.println("删除目录" + dir.getName() + "成功！");
            return true;
        }
        else{
            return false;
        }

    }


    /**
     * Returns false both when the path is missing or is a directory and when the delete itself
     * fails.
     */
    public static boolean deleteFile(File file) {
        if (file.exists()&& file.isFile()) {
            if (file.delete()) {
                System.out.println("删除单个文件" + file.getName() + "成功！");
                return true;
            } else {
                System.out.println("删除单个文件" + file.getName() + "失败！");
                return false;
            }
        } else {
            System.out.println("删除单个文件失败：" + file.getName() + "不存在！");
            return false;
        }
    }

    public static List<File> listFilteredFiles(File dir){
        if (dir != null && dir.exists()){
            File[] files = dir.listFiles(new CsvFileFilter());
            List<File> fileList = new ArrayList<>();
            // Collections.addAll returns false for an empty array, so a directory with no matching
            // files yields null, not an empty list.
            if (Collections.addAll(fileList,files)){
                return fileList;
            }
        }
        return null;
    }
    public static List<File> listCsvFiles(File dir){
        if (dir != null && dir.exists()){
            File[] files = dir.listFiles(new ExcelFileFilter());
            List<File> fileList = new ArrayList<>();
            if (Collections.addAll(fileList,files)){
                return fileList;
            }
        }
        return null;
    }

    public static List<File> listCsvFilesAt(String dir){
        // A null or empty path returns null before any File is built.
        if (TextUtils.isEmpty(dir)){
            return null;
        }
        File file = new File(dir);
        if (file.exists()) {
            return listCsvFiles(file);
        }else {
            return null;
        }
    }

}
