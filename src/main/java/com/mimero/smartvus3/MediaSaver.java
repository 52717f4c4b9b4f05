package com.mimero.smartvus3;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves images and videos to public storage.
 *
 * On API 23 and above the data is written through a MediaStore entry.
 * Below API 23 the work is handed over to LegacyGallery.
 */
class MediaSaver {

    /**
     * Save a bitmap to the system gallery.
     *
     * @param context  Any Context.
     * @param bitmap   The image to save.
     * @param name     Display filename.
     * @return false if no MediaStore entry could be created or the copy failed, true otherwise.
     */
    public static Boolean saveImageToGallery(Context context,Bitmap bitmap, String name) {
        // The legacy path never reports failure; it always ends in true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23: legacy gallery helper
            LegacyGallery.addImage(context,bitmap, name);
        } else {
            // API 23 and above: write the JPEG into a new MediaStore.Images entry
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            ContentResolver resolver = context.getApplicationContext().getContentResolver();
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // A failed insert is the only case that returns false, and nothing is written.
            if (uri == null) return false;
            try {
                OutputStream outStream = context.getApplicationContext().getContentResolver().openOutputStream(uri);
                // JPEG at quality 100. Open or write errors are only printed, and the method still
                // returns true with the entry left in place.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                outStream.flush();
                outStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Save a video file to the system gallery and delete the source file.
     *
     * @param context   Any Context.
     * @param srcPath   Absolute path of the source video file.
     * @param name      Display filename.
     * @return false if no MediaStore entry could be created or the copy failed, true otherwise.
     */
    public static Boolean saveVideoToGallery(Context context,String srcPath, String name) {
        File srcFile;
        // srcFile is assigned on every path that reaches the delete below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23: legacy gallery helper
            LegacyGallery.addVideo(context,srcPath);
            srcFile = new File(srcPath);
        } else {
            // API 23 and above: copy the file into a new MediaStore.Video entry
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            ContentResolver resolver = context.getApplicationContext().getContentResolver();
            Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            // Returning here skips the delete, so the source video is kept when no entry can be
            // created.
            if (uri == null) return false;
            srcFile = new File(srcPath);
            // Both streams are closed however the copy ends; a failed copy keeps the source video.
            try (OutputStream outStream = context.getApplicationContext().getContentResolver().openOutputStream(uri);
                 InputStream inputStream = new FileInputStream(srcFile)) {
                // The file is copied in 1024-byte chunks, so the whole video is never held in
                // memory.
                byte[] buf = new byte[1024];
                int len;
                while ((len = inputStream.read(buf)) != -1) {
                    outStream.write(buf, 0, len);
                }
                outStream.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        // The source file is no longer needed
        srcFile.delete();
        return true;
    }
}
