/*
 * Keeps a running count per name in Preferences. On the first call that falls on a different
 * calendar day from the last saved time, it packs that count into a JSON record, saves the record
 * and resets the count to zero. Every key joins the caller's name with remote-config strings 5171,
 * 5167, 5170 and 5166, so the count, time and record keys for one name differ only in their tails.
 * recordDaily is the entry point, the private helpers read and write those keys, and clearRecord
 * and readSessionKey act on the stored record. All state lives in Preferences rather than in
 * fields.
 */
package app.core;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DailyUsageTracker {

    /**
     * Writes 0 to the count key, the same key readCount and addCount use: name, string 5171,
     * string 5167, string 5171, string 5170.
     */
    private static void resetCount(String name) {
        Preferences sp = Preferences.getInstance(null);
        String separator = RemoteConfig.getInstance().getString(5171);
        String key = name + separator + RemoteConfig.getInstance().getString(5167) + separator + RemoteConfig.getInstance().getString(5170);
        sp.putInt(key, 0);
    }

    /**
     * Overwrites the record key (name, string 5171, string 5167) with an empty string, so
     * readSessionKey returns the same value as when nothing was saved.
     */
    public static void clearRecord(String name) {
        Preferences sp = Preferences.getInstance(null);
        String suffix = RemoteConfig.getInstance().getString(5167);
        String key = name + RemoteConfig.getInstance().getString(5171) + suffix;
        sp.putString(key, "");
    }

    /**read daily count*/
    private static int readCount(String name) {
        Preferences sp = Preferences.getInstance(null);
        String separator = RemoteConfig.getInstance().getString(5171);
        String key = name + separator + RemoteConfig.getInstance().getString(5167) + separator + RemoteConfig.getInstance().getString(5170);
        return sp.getInt(key, 0);
    }

    /**
     * Returns the JSON text that recordDaily stored under the record key, or an empty string when
     * none was saved or clearRecord has run.
     */
    public static String readSessionKey(String name) {
        String suffix = RemoteConfig.getInstance().getString(5167);
        String key = name + RemoteConfig.getInstance().getString(5171) + suffix;
        return Preferences.getInstance(null).getString(key, "");
    }

    /**read last time*/
    private static long readLastTime(String name) {
        Preferences sp = Preferences.getInstance(null);
        String separator = RemoteConfig.getInstance().getString(5171);
        String key = name + separator + RemoteConfig.getInstance().getString(5167) + separator + RemoteConfig.getInstance().getString(5166);
        // Stays 0 when no time has been saved, which recordDaily treats as a new day.
        long lastTime = 0L;
        String stored = sp.getString(key, "");
        if (!stored.isEmpty()) {
            lastTime = Long.parseLong(stored);
        }
        return lastTime;
    }

    /**
     * Adds amount to the stored count; for example, a stored 3 and an amount of 2 store 5, and a
     * negative amount lowers it.
     */
    private static void addCount(String name, int amount) {
        int total = readCount(name) + amount;
        Preferences sp = Preferences.getInstance(null);
        String separator = RemoteConfig.getInstance().getString(5171);
        String key = name + separator + RemoteConfig.getInstance().getString(5167) + separator + RemoteConfig.getInstance().getString(5170);
        sp.putInt(key, total);
    }


    public static void recordDaily(String name, int amount) {
        // A null or empty name returns at once, with nothing counted or saved.
        if (TextUtils.isEmpty(name)) {
            return;
        }

        // The amount is added before the day check, so on a new day it is already in the count
        // copied into the record just before the reset.
        addCount(name, amount);
        long lastTime = readLastTime(name);
        boolean newDay = true;
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        date.setTime(lastTime);
        calendar.setTime(date);
        // day of year of the last saved time
        int lastUsed = calendar.get(Calendar.DAY_OF_YEAR);
        int lastYear = calendar.get(Calendar.YEAR);
        date = new Date();
        calendar.setTime(date);
        // A lastTime of 0 gives the epoch's date, so the first call is treated as a new day.
        if (Math.abs(calendar.get(Calendar.DAY_OF_YEAR) - lastUsed) < 1 && calendar.get(Calendar.YEAR) == lastYear) {
            // Counts as the same day only when both day-of-year and year match; the absolute
            // difference below 1 means the two days are equal.
            newDay = false;
        }

        if (newDay) {
            // Saving now first makes the later calls today take the same-day branch.
            saveTime(name);
            // With no earlier time, the record is stamped with now instead of the epoch.
            if (lastTime == 0L) {
                lastTime = System.currentTimeMillis();
            }

            RecordStore recordStore = RecordStore.getInstance(null);
            recordStore.addRecord(name, "", "");
            String nameField = RemoteConfig.getInstance().getString(5160);
            String timeField = RemoteConfig.getInstance().getString(5166);
            String countField = RemoteConfig.getInstance().getString(5167);
            JSONObject record = new JSONObject();

            try {
                record.put(nameField, name);
                // Seconds taken from the previously saved time; for example, 1700000000123 ms
                // becomes 1700000000.
                record.put(timeField, lastTime / 1000L);
                record.put(countField, readCount(name));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String recordKey = name + RemoteConfig.getInstance().getString(5171) + countField;
            // Every new day writes its record under this same key.
            Preferences.getInstance(null).putString(recordKey, record.toString());

            // The new day's count starts at zero only after the old one has been copied into the
            // record.
            resetCount(name);
        }
    }

    /**last save time*/
    private static void saveTime(String name) {
        // Stores the current milliseconds as decimal text, which readLastTime parses back with
        // Long.parseLong.
        Preferences sp = Preferences.getInstance(null);
        String separator = RemoteConfig.getInstance().getString(5171);
        String key = name + separator + RemoteConfig.getInstance().getString(5167) + separator + RemoteConfig.getInstance().getString(5166);
        sp.putString(key, "" + System.currentTimeMillis());
    }
}
