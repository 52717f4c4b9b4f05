/*
 * Checks an update description and, when it announces an update, leads the user from a notice
 * dialog to a progress dialog. Meanwhile a background thread downloads an APK into the app's files
 * directory and then hands the file to the system through a VIEW intent with the package-archive
 * type. checkUpdate parses the JSON into updateType, downloadUrl and updateMessage, and the
 * dialogs read those fields on the UI thread. The download thread shares progress, downloadDir,
 * fileName and cancelled with the instance and reports back only through progressHandler messages,
 * so widget updates happen on the handler's thread. The expected order is getInstance,
 * checkUpdate, then the user's button presses.
 */
package com.mimero.smartvus3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.core.RemoteConfig;

import com.mimero.smartvus.cn.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdater {

    /**
     * Single shared instance; the context passed on the first getInstance call is kept for its
     * whole life.
     */
    private static AppUpdater instance;
    private String downloadDir;
    private String fileName;
    private Context context;
    private ProgressBar progressBar;
    private Dialog progressDialog;
    private int progress;
    /**
     * Cleared when the user picks Later in the notice dialog or Cancel in the progress dialog.
     */
    public static boolean updating = false;
    /**
     * Set by the Cancel button on the UI thread and polled by the download loop after each written
     * chunk.
     */
    private boolean cancelled = false;
    protected boolean downloadFinished;

    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * creates the AppUpdater. Code 1 redraws the bar from progress, 2 marks the download finished
     * and opens the APK, and 3 shows a failure toast.
     */
    private Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    progressBar.setProgress(progress);
                    break;
                case 2:
                    downloadFinished = true;
                    installApk();
                    break;
                case 3:
                    Toast.makeText(context, R.string.app_update_failed, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /*
     * This is the type of update to be performed.
     * */
    private int updateType = 0;
    /*
     * The application download URL you get from parsing the update information.
     * */
    private String downloadUrl = null;
    /*
     * The update message shown in the dialog, which can be blank.
     * */
    private String updateMessage = "";

    private AppUpdater(Context context) {
        this.context = context;
    }

    private void startDownload() {
        // A download cancelled earlier does not stop this one.
        cancelled = false;
        new DownloadThread().start();
    }

    /**
     * Later calls return the first instance and ignore their argument; the kept context is cast to
     * Activity in checkUpdate, so it must be one.
     */
    protected static AppUpdater getInstance(Context context) {
        if (instance == null) {
            instance = new AppUpdater(context);
        }
        return instance;
    }

    // Opens the file through an implicit VIEW intent
    public static void openFileIntent(Context context, File file, String type) {
        // A null context is ignored instead of failing.
        if (context == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory("android.intent.category.DEFAULT");
        // Lets the receiving app read the content URI that getUriForFile returns on newer
        // platforms.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = getUriForFile(context, file);
        intent.setDataAndType(uri, type);
        // Starting an activity from a context that is not an Activity requires a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static Uri getUriForFile(Context context, File file) {
        Uri fileUri = null;
        // Unlike openFileIntent, a null argument here throws.
        if (context == null || file == null) {
            throw new NullPointerException();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(context.getApplicationContext(),
                    "com.mimero.smartvus.cn.fileprovider", file);
        } else {
            fileUri = Uri.fromFile(file);
        }
        return fileUri;
    }

    private void installApk() {
        // downloadDir and fileName are filled in by the download thread, so this is reached only
        // after message 2; a missing file makes the install step do nothing.
        File apkFile = new File(downloadDir, fileName);
        if (!apkFile.exists()) {
            return;
        }
        openFileIntent(context, apkFile, "application/vnd.android.package-archive");
    }

    private boolean hasUpdate(String updateinfo) {
        // A null input leaves the previously parsed updateType in place.
        parseUpdateInfo(updateinfo);
        return (updateType > 0);
    }

    private void parseUpdateInfo(String updateinfo) {
        if (updateinfo == null) {
            return;
        }

        try {
            JSONObject data = new JSONObject(updateinfo);
            // The three JSON key names are fetched from RemoteConfig by numeric id rather than
            // written here.
            String idval = RemoteConfig.getInstance().getString(5001);
            String msgval = RemoteConfig.getInstance().getString(5148);
            String urlval = RemoteConfig.getInstance().getString(5149);
            // If any of the three reads throws, the catch sets updateType back to 0, so a partly
            // parsed object offers no update even though downloadUrl may already have changed.
            updateType = data.getInt(idval);
            downloadUrl = data.getString(urlval);
            String tmp = data.getString(msgval);
            try {
                updateMessage = new String(tmp.getBytes("UTF-8"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            // Without its address or message the update is not offered.
            updateType = 0;
        }
    }

    /**
     * Assigns progressBar and progressDialog before starting the download, because the handler and
     * the download thread use them.
     */
    private void showDownloadDialog() {
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(context);
        downloadDialog.setTitle(context.getResources().getString(R.string.app_updating));
        final LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.appupdate_progress, null);
        progressBar = view.findViewById(R.id.update_progress);
        downloadDialog.setView(view);

        // A mandatory update (type 4) gets no Cancel button, so the download can't be stopped from
        // this dialog.
        if (updateType != 4) {
            downloadDialog.setNegativeButton(
                    context.getResources().getString(R.string.app_update_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            cancelled = true;
                            updating = false;
                        }
                    });
        }
        progressDialog = downloadDialog.create();
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        // Returning true for BACK consumes the key, so the dialog closes only through its button
        // or the download thread.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                return i == KeyEvent.KEYCODE_BACK;
            }
        });
        // Must stay last: the thread dismisses progressDialog and the handler writes to
        // progressBar.
        startDownload();
    }

    private void showUpdateDialog() {
        AlertDialog.Builder updateDialog = new AlertDialog.Builder(context);
        updateDialog.setTitle(context.getResources().getString(R.string.app_update_title));
        updateDialog.setMessage(updateMessage);
        updateDialog.setPositiveButton(context.getResources().getString(R.string.app_update_updatebtn),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showDownloadDialog();
                    }
                });
        if (updateType != 4) {
            updateDialog.setNegativeButton(context.getResources().getString(R.string.app_update_later),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            updating = false;
                        }
                    });
        }
        Dialog noticeDialog = updateDialog.create();
        noticeDialog.setCanceledOnTouchOutside(false);
        noticeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                return i == KeyEvent.KEYCODE_BACK;
            }
        });
        noticeDialog.show();
    }

    private class DownloadThread extends Thread {
        @Override
        public void run() {
            try {
                // Downloads into a download folder inside the app's private files directory; mkdir
                // creates only that last folder, which is enough because getFilesDir already
                // exists.
                String path = context.getFilesDir().getPath();
                downloadDir = path + "/download/";
                URL url = new URL(downloadUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // -1 when the server sends no length.
                int length = conn.getContentLength();
                // The name is whatever follows the last slash, e.g. a URL ending in /app.apk saves
                // as app.apk, overwriting any earlier file of that name.
                fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
                File file = new File(downloadDir);
                if (!file.exists()) {
                    file.mkdir();
                }
                File apkFile = new File(downloadDir, fileName);
                // Both streams are closed however the download ends.
                try (InputStream is = conn.getInputStream();
                     FileOutputStream fos = new FileOutputStream(apkFile)) {
                    int count = 0;
                    byte[] buffer = new byte[1024];
                    int numread = 0;
                    // Reads up to 1024 bytes per pass; a read of -1 at end of stream posts message
                    // 2 and leaves before writing, so only positive counts reach the file.
                    do {
                        numread = is.read(buffer);
                        if (numread > 0) {
                            count += numread;
                        }
                        // Without a content length (-1) the bar stays where it is.
                        if (length > 0) {
                            // Example: 512000 of 1024000 bytes gives 0.5 * 100 = 50.
                            progress = (int) (((float) count / length) * 100);
                        }
                        // Posted on every pass, including the last, so the bar is refreshed before
                        // message 2 starts the install.
                        progressHandler.sendEmptyMessage(1);
                        if (numread <= 0) {
                            progressHandler.sendEmptyMessage(2);
                            break;
                        }
                        fos.write(buffer, 0, numread);
                    } while (!cancelled);
                    fos.flush();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // Failures reach the user only as the toast from message 3.
                progressHandler.sendEmptyMessage(3);
            } catch (IOException e) {
                e.printStackTrace();
                progressHandler.sendEmptyMessage(3);
            }
            // Reached after success, cancel and I/O failure alike.
            progressDialog.dismiss();
        }
    }

    /**
     * The dialog is shown through runOnUiThread, so this may be called from any thread as long as
     * the kept context is an Activity; nothing happens when no update is announced.
     */
    public void checkUpdate(final String updateinfo) {
        if (hasUpdate(updateinfo)) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showUpdateDialog();
                }
            });
        }
    }
}
