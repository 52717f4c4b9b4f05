/*
 * Two static helpers, each making one gallery entry. addImage hands the bitmap straight to the
 * resolver. addVideo first copies the file and then inserts a Video row that points at the copy.
 */
package com.mimero.smartvus3;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gallery path below API 23: the image goes in through MediaStore's insertImage; the video is
 * copied into the public Movies folder and registered there, because MediaSaver deletes the source.
 */
class LegacyGallery {

    static void addImage(Context context, Bitmap bitmap, String name) {
        MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, name, null);
    }

    static void addVideo(Context context, String srcPath) {
        File src = new File(srcPath);
        // The mkdirs result is ignored, since it is false when the folder already exists.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        dir.mkdirs();
        // The copy keeps the source's file name, and FileOutputStream truncates any file of that
        // name already in the folder.
        File dst = new File(dir, src.getName());
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[1024];
            int len;
            // read gives -1 at end of file, and each pass writes only the len bytes it actually
            // read.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If the copy fails, no row is inserted.
            return;
        }
        ContentValues values = new ContentValues();
        // The DATA column carries the copy's absolute path, so the entry refers to the Movies file
        // rather than the source.
        values.put(MediaStore.MediaColumns.DATA, dst.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, dst.getName());
        // The MIME type is always video/mp4, whatever the source holds.
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }
}
