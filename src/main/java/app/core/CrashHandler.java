/*
 * Keeps a crash log as a JSON array of timestamped text entries in one file under the app's files
 * directory, and builds a JSON report that sets those entries beside client and device fields.
 * getInstance creates one shared instance, and its constructor fixes and creates the log
 * directory. uncaughtException turns the Throwable into stack-trace text and passes it to
 * appendLog. appendLog then reads the file on a background thread, adds the entry and rewrites the
 * whole file through writeLog. clear and appendLog both hold the instance lock while they write,
 * and writeLog waits for the writer thread so the lock covers the full write.
 */
package app.core;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Created on the first getInstance call; the Context given then is the one kept, and later
     * arguments are ignored.
     */
    private static CrashHandler instance;
    private Context context;
    /**
     * Set by the constructor to the files directory plus data/crashLog; every read and write pairs
     * it with logFileName.
     */
    private String logDir = "";
    private String logFileName = "crashLog.txt";

    private CrashHandler(Context context) {
        this.context = context;
        StringBuilder sb = new StringBuilder();
        sb.append(context.getFilesDir().getPath());
        sb.append(File.separator);
        sb.append("data");
        sb.append(File.separator);
        sb.append("crashLog");
        logDir = sb.toString();
        // mkdirs also creates any missing parents; if it fails, later reads return an empty string
        // and later writes end in the caught FileNotFoundException.
        File dir = new File(logDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static CrashHandler getInstance(Context context) {
        if (instance == null) {
            instance = new CrashHandler(context);
        }
        return instance;
    }

    /**
     * Returns the file's text, or an empty string if the file is missing or cannot be opened; a
     * read error partway keeps what was read so far.
     */
    private String readLog(String dirPath) {
        StringWriter stringWriter = new StringWriter();
        File logFile = new File(dirPath, logFileName);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(logFile);
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                String chunk = new String(buffer, 0, bytesRead);
                stringWriter.write(chunk, 0, chunk.length());
            }
        } catch (FileNotFoundException e) {
            // ignore
        } catch (IOException e) {
            // ignore
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {}
            }
        }
        return stringWriter.toString();
    }

    /**
     * Starts and returns a thread that replaces the log file with the stream's bytes and then
     * closes both; the caller decides whether to wait. Open and write errors are swallowed.
     */
    private Thread writeLogAsync(final InputStream is, final String dirPath) {
        Thread writer = new Thread(new Runnable() {
            public void run() {
                FileOutputStream fos = null;
                try {
                    // The file is not opened in append mode, so each write replaces it; appendLog
                    // therefore passes the full array every time.
                    fos = new FileOutputStream(new File(dirPath, logFileName));
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, bytesRead);
                    }
                    fos.flush();
                } catch (FileNotFoundException e) {
                    // ignore
                } catch (IOException e) {
                    // ignore
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ignored) {}
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ignored) {}
                    }
                }
            }
        });
        writer.start();
        return writer;
    }

    /** Waits for writeLogAsync's thread, so the caller holds its lock until the file is written. */
    private void writeLog(InputStream is, String dirPath) {
        try {
            // If the waiting thread is interrupted, this returns early while the writer thread
            // carries on.
            writeLogAsync(is, dirPath).join();
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Drops every single-quote character by compacting the array in place, then copies out the
     * first writeIndex chars; null or empty input gives "". Example: "a'b'c" keeps a, b and c at
     * indices 0 to 2, writeIndex ends at 3, and the result is "abc".
     */
    public String stripQuotes(String input) {
        if (TextUtils.isEmpty(input)) {
            return "";
        }
        int length = input.length();
        char[] chars = input.toCharArray();
        int writeIndex = 0;
        for (int readIndex = 0; readIndex < length; readIndex++) {
            if ('\'' != chars[readIndex]) {
                if (readIndex != writeIndex) {
                    chars[writeIndex] = chars[readIndex];
                }
                writeIndex++;
            }
        }
        return new String(Arrays.copyOf(chars, writeIndex));
    }

    /**
     * Truncates the log to zero bytes, so the next appendLog starts a new array. It waits for the
     * write, under the same lock as appendLog.
     */
    public synchronized void clear() {
        InputStream is = new ByteArrayInputStream("".getBytes());
        writeLog(is, logDir);
    }

    /**
     * The JSON key names come from RemoteConfig lookups. A JSONException stops filling and returns
     * the fields put so far. An empty log makes new JSONArray("") throw, so a new or cleared log
     * gives a report without the log key.
     */
    public String buildReport() {
        JSONObject json = new JSONObject();
        try {
            String keyVersion = RemoteConfig.getInstance().getString(5102);
            String keyClientId = RemoteConfig.getInstance().getString(5111);
            String clientId = ClientInfo.getClientId(context);
            String keyWeb = RemoteConfig.getInstance().getString(5129);
            String keyDevice = RemoteConfig.getInstance().getString(5104);
            String keyModel = RemoteConfig.getInstance().getString(5107);
            String brand = Build.BRAND + " " + Build.MODEL;
            String keyOs = RemoteConfig.getInstance().getString(5114);
            String osVersion = "" + Build.VERSION.RELEASE;
            String keyLogs = RemoteConfig.getInstance().getString(5162);

            json.put(keyVersion, "1");
            json.put(keyClientId, clientId);
            String rssi = "" + DeviceMonitor.getInstance(null).getNetworkSignal();
            json.put(keyWeb, rssi);
            String deviceId = DeviceIdHelper.getDeviceId(context);
            json.put(keyDevice, deviceId);
            json.put(keyModel, brand);
            json.put(keyOs, osVersion);

            // The file holds the array written by appendLog; quotes are stripped before parsing,
            // so any single quote in an entry is lost from the report.
            JSONArray arr = new JSONArray(stripQuotes(readLog(logDir)));
            json.put(keyLogs, arr);
        } catch (JSONException e) {
            // ignore
        }
        return json.toString();
    }

    /**
     * Returns the printStackTrace text of ex, including its cause chain, or "" if printing throws.
     */
    public String stackTraceToString(Throwable ex) {
        String result = "";
        PrintWriter pw = null;
        try {
            StringWriter sw = new StringWriter();
            pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            result = sw.toString();
        } catch (Exception ignored) {
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
        return result;
    }

    /**
     * Reads, parses and rewrites the whole file on a background thread, so the method returns
     * before anything is stored. Empty content is ignored. Appends and clear take turns.
     */
    public void appendLog(final String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        new Thread() {
            public void run() {
                super.run();
                // One read-modify-write of the file at a time, clear included, so no entry is
                // lost and no read sees a file that is being rewritten.
                synchronized (CrashHandler.this) {
                    // An empty file, new or just cleared, starts a fresh array; text that does not
                    // parse leaves json null, so nothing is written and the entry is dropped.
                    String oldContent = readLog(logDir);
                    JSONArray json = null;
                    try {
                        if (oldContent.isEmpty()) {
                            json = new JSONArray();
                        } else {
                            json = new JSONArray(oldContent);
                        }
                        StringBuffer sb = new StringBuffer();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date now = new Date();
                        // Each entry is the local time as yyyy-MM-dd HH:mm:ss, then two spaces,
                        // then the content.
                        sb.append(sdf.format(now) + "  " + content);
                        json.put(sb.toString());
                    } catch (JSONException e) {
                        // ignore
                    }
                    if (json != null) {
                        // Old entries plus the new one are written back as one array; writeLog
                        // waits for the writer, so the next append reads the finished file.
                        InputStream is = new ByteArrayInputStream(json.toString().getBytes());
                        writeLog(is, logDir);
                    }
                }
            }
        }.start();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String msg = stackTraceToString(ex);
        appendLog(msg);
    }
}
