package app.core;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.SystemClock;
import android.view.WindowManager;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start-up records and guards: crash log, daily usage and its report, the expiry lock. */
@RunWith(RobolectricTestRunner.class)
public class StartRecordsTest {

    @Test
    public void crashIsLoggedAndReported() throws Exception {
        DeviceMonitor.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("probe lost"));
        // two crashes close together both stay in the log
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("second crash"));
        // the log is written on background threads
        String report = "";
        for (int i = 0; i < 100 && !(report.contains("probe lost") && report.contains("second crash")); i++) {
            Thread.sleep(50);
            report = CrashHandler.getInstance(null).buildReport();
        }
        assertTrue(report, report.contains("IllegalStateException: probe lost"));
        assertTrue(report, report.contains("IllegalStateException: second crash"));
    }

    @Test
    public void dailyUsageRollsOverADayAndIsReported() throws Exception {
        // the app reads Robolectric's clock through System.currentTimeMillis, the calendar through new Date()
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        RemoteConfig rc = RemoteConfig.getInstance();
        String sep = rc.getString(5171);
        String timeKey = "SV-2 A" + sep + rc.getString(5167) + sep + rc.getString(5166);
        Preferences.getInstance(null).putString(timeKey, "" + (System.currentTimeMillis() - 86400000L));

        DailyUsageTracker.recordDaily("SV-2 A", 4); // closes yesterday, with this call's count
        DailyUsageTracker.recordDaily("SV-2 A", 3); // same day: counted, nothing closed
        JSONObject day = new JSONObject(DailyUsageTracker.readSessionKey("SV-2 A"));
        assertEquals("SV-2 A", day.getString(rc.getString(5160)));
        assertEquals(4, day.getInt(rc.getString(5167)));

        StateManager state = StateManager.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(day.toString(), new JSONObject(state.getStoredData()).getJSONArray(rc.getString(5167)).getJSONObject(0).toString());
        state.clearStoredData();
        assertEquals("", state.getStoredData());

        // the same day of the year, a year ago, is another day: it is closed with the count so far
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        Preferences.getInstance(null).putString(timeKey, "" + yearAgo.getTimeInMillis());
        DailyUsageTracker.recordDaily("SV-2 A", 2);
        assertEquals(3 + 2, new JSONObject(DailyUsageTracker.readSessionKey("SV-2 A")).getInt(rc.getString(5167)));
    }

    @Test
    public void expiryLockLocksTheActivityAndLaterOnes() {
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityGuard.attach(first, true);
        try {
            ExpiryGuard.lock(first, true);
            Activity later = Robolectric.buildActivity(Activity.class).setup().get();
            assertTrue(locked(first));
            assertTrue(locked(later));
        } finally {
            ExpiryGuard.lock(first, false);
        }
        assertFalse(locked(first));
    }

    private static boolean locked(Activity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
    }
}
