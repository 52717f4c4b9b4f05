/*
 * Checks measuring, saving, listing, editing, deleting and exporting results on the tablet layout,
 * with frames built in the test and fed straight into the screen's probe listener instead of
 * coming from a probe. startWithoutProbe opens the screen with detection off, startWithFrame adds
 * a frame with two bright echo bands, and measureAndSave runs the loin measure and stores the
 * result that later steps read back through the results list. Native graphics mode lets the viewer
 * and list rows draw for real. tearDown reuses the main screen test's cleanup, so the monitor
 * singleton and static record are reset after each test.
 */
package com.mimero.smartvus3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mimero.smartvus.cn.R;
import com.mimero.smartvus3.fileuntil.MyFileActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import app.core.DeviceEvent;
import app.core.DeviceMonitor;
import app.core.Preferences;
import app.core.ProbeState;
import app.core.WmpProbe;

/** Measuring a frame, saving the result, and the results list (tablet, band 12). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasureResultsTest {
    /**
     * Assigned by startWithoutProbe and replaced in the restart test, so tearDown always closes
     * the latest screen.
     */
    ActivityController<MainActivity> controller;
    /**
     * The screen under test, shared by the helpers so that rowText can read its results list.
     */
    MainActivity a;

    @After
    public void tearDown() throws Exception {
        MainActivityTest.closeMainScreen(controller);
    }

    /** The main screen without a probe, showing the placeholder viewer. */
    MainActivity startWithoutProbe() throws InterruptedException {
        // Built without the launcher's consent step and without a probe process.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        // Detection is turned off so that only the frames a test injects reach the screen.
        DeviceMonitor.getInstance(null).setDetectionEnabled(false);
        // the start shows the placeholder viewer a second after onCreate; frames come after it
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return a;
    }

    /** The main screen showing a frame with echoes across every line at samples 60 and 250. */
    MainActivity startWithFrame(String model) throws InterruptedException {
        // The frame is built after the placeholder viewer is up, so the frames delivered next
        // replace it.
        startWithoutProbe();
        DeviceEvent frame = new DeviceEvent();
        // The probe settings built from the model name decide the frame's lines, samples and band.
        frame.settings = new WmpProbe(model);
        frame.timestamp = new Date();
        frame.bitDepth = 1;
        ProbeState.ProbeSettings s = frame.settings.settings;
        frame.data = new byte[s.dataWidth * s.dataHeight];
        for (int line = 0; line < s.dataWidth; line++) {
            for (int i = 0; i < 4; i++) {
                // Four samples of value 200 form each echo, at samples 60 to 63 and 250 to 253, on
                // every line.
                frame.data[line * s.dataHeight + 60 + i] = (byte) 200;
                frame.data[line * s.dataHeight + 250 + i] = (byte) 200;
            }
        }
        // The same frame is delivered twice, with the main looper run after each so each delivery
        // is handled before the next.
        a.probeListener.onRecordReceived(frame);
        idle();
        a.probeListener.onRecordReceived(frame);
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Down, move and up events share one timestamp taken at the call, which is enough for the view
     * to track the drawn path.
     */
    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * Builds a fresh view for row 0 from the adapter and reads one text field, so it reflects the
     * adapter's data at the moment of the call.
     */
    String rowText(int id) {
        ListView list = a.measureResultView.findViewById(R.id.measure_data_listview);
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
    }

    /** Loin lines on the frame, then Save: the result row shows backfat and depth. */
    GeneralViewer measureAndSave() throws InterruptedException {
        // An SU-1 frame opens the loin measure, and the name set next is stored with the saved
        // result.
        startWithFrame("SU-1 0001");
        a.findViewById(R.id.button_measure).performClick();
        a.measureView.findViewById(R.id.measure_loin).performClick();
        MainActivity.patientInfo.setName("A12");
        a.findViewById(R.id.button_save_database).performClick();
        idle();
        return GeneralViewer.getInstance();
    }

    @Test
    public void loinLinesAndOutlineAreMeasuredSavedListedEditedAndDeleted() throws Exception {
        GeneralViewer viewer = measureAndSave();
        // The viewer's scale turns sample distances into millimetres; for example a 50-sample gap
        // at scale 0.2 gives 10.0, formatted by "##0.0".
        float scale = viewer.getController().getScale();
        CurveTrace trace = MainActivity.currentRecord.trace;
        // the trace found the echo at sample 250 below the fat line, and keeps the frame's scale
        assertTrue(trace.getBaseline() > trace.getUpperBound() && trace.getUpperBound() > trace.getLowerBound());
        assertEquals(scale, trace.getScale(), 0);
        // The row texts are rebuilt here with the same pattern, so a change of rounding or unit in
        // the screen fails these checks.
        DecimalFormat df = new DecimalFormat("##0.0");
        assertEquals(a.getString(R.string.BackFact) + " : " + df.format((trace.getUpperBound() - trace.getLowerBound()) * scale) + "mm", rowText(R.id.loin_backfact));
        assertEquals(a.getString(R.string.LoinDepth) + " : " + df.format((trace.getBaseline() - trace.getUpperBound()) * scale) + "mm", rowText(R.id.loin_loindepth));

        // Edit the row: draw a 120 px square outline on it (144 grid points of 10 px), save, confirm.
        ListView list = a.measureResultView.findViewById(R.id.measure_data_listview);
        // Edit reopens the saved row on the image, so the next measure and save update that row
        // instead of adding one.
        list.getAdapter().getView(0, null, list).findViewById(R.id.tv_edit).performClick();
        idle();
        a.findViewById(R.id.button_measure).performClick();
        a.measureView.findViewById(R.id.measure_area).performClick();
        View loin = viewer.loinView;
        // The finger goes round a square from (100,100) to (220,220) and back up, closing the
        // outline.
        touch(loin, MotionEvent.ACTION_DOWN, 100, 100);
        touch(loin, MotionEvent.ACTION_MOVE, 220, 100);
        touch(loin, MotionEvent.ACTION_MOVE, 220, 220);
        touch(loin, MotionEvent.ACTION_MOVE, 100, 220);
        touch(loin, MotionEvent.ACTION_UP, 100, 220);
        // Saving an edited row asks for confirmation; the positive button on the dialog accepts
        // the change.
        a.findViewById(R.id.button_save_database).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The area is counted in grid points times the square of the scale, so 144 points at scale
        // 0.2 give 5.8.
        assertEquals(a.getString(R.string.LoinArea) + " : " + df.format(144 * scale * scale) + "cm\u00b2", rowText(R.id.loin_loinarea));

        list = a.measureResultView.findViewById(R.id.measure_data_listview);
        // Delete removes the row from both the adapter and the database in one click.
        list.getAdapter().getView(0, null, list).findViewById(R.id.tv_delete).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, a.measureStoreDb.getRecords().size());
    }

    /** A saved result of the screen's band opens over the placeholder when no probe is there. */
    @Test
    public void aResultOpensWhileNoProbeIsThere() throws Exception {
        // Without a probe the panel is the placeholder viewer, which the edit below must replace.
        startWithoutProbe();
        assertSame(NullViewer.getInstance(), ScanPanel.getInstance());
        DeviceEvent frame = new DeviceEvent();
        frame.settings = new WmpProbe("SV-2 0001");
        frame.timestamp = new Date();
        frame.data = new byte[frame.settings.settings.dataWidth * frame.settings.settings.dataHeight];
        // The saved record wraps an empty SV-2 frame, and gets a blank patient entry so the list
        // can show it.
        FrameData saved = new FrameData(frame);
        saved.probe = new ConfigItem();
        a.measureStoreDb.addRecord(saved);
        // The results button lists the database, where the record added by hand is row 0.
        a.findViewById(R.id.button_measure_data).performClick();
        ListView list = a.measureResultView.findViewById(R.id.measure_data_listview);
        list.getAdapter().getView(0, null, list).findViewById(R.id.tv_edit).performClick();
        idle();
        // Opening the record swaps in the general viewer and makes the saved frame the current
        // record.
        assertSame(GeneralViewer.getInstance(), ScanPanel.getInstance());
        assertEquals("SV-2 0001", MainActivity.currentRecord.frame.settings.name);
    }

    /**
     * Checks that export writes the named CSV in a per-day folder and opens the file screen, that
     * German number formatting gives eleven ';'-separated fields per line, and that Clear all
     * empties the results.
     */
    @Test
    public void exportWritesTheNamedCsvAndClearAllEmptiesTheList() throws Exception {
        measureAndSave();
        // the database opened again after its stored id counter was lost: a new row takes a new
        // id, and the list it gives is a copy
        Preferences.getInstance(null).putInt("smartUS_db_length", 0);
        // A second database over the same store starts from the reset counter, while the screen's
        // own database is used for the export.
        RecordDatabase reopened = new RecordDatabase(a);
        reopened.getRecords().add(MainActivity.currentRecord);
        assertEquals(1, reopened.getRecords().size());
        // Adding returns the new row's id, which is 2 here.
        assertEquals(2, reopened.addRecord(MainActivity.currentRecord));
        a.measureResultView.findViewById(R.id.measure_result_save).performClick();
        ((EditText) a.savePopupView.findViewById(R.id.savedb_name_et)).setText("herd");
        // Confirming the name writes the file and then starts the file screen checked below.
        a.savePopupView.findViewById(R.id.savedb_sure_btn).performClick();
        // one folder for the day (of the app's clock), holding herd_<day>.csv
        File day = new File(a.getExternalFilesDir(null), "CSV").listFiles()[0];
        File csv = new File(day, "herd_" + day.getName() + ".csv");
        // The file is read as UTF-8 and must contain the patient name and the backfat formatted as
        // on screen.
        String text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("A12,"));
        assertTrue(text, text.contains(new DecimalFormat("##0.0").format(
                (MainActivity.currentRecord.trace.getUpperBound() - MainActivity.currentRecord.trace.getLowerBound())
                        * MainActivity.currentRecord.trace.getScale()) + "mm"));
        assertEquals(MyFileActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // in a language that writes decimal commas every field, date and note too, ends at a ';'
        Locale english = Locale.getDefault();
        // The default locale is switched only around the export call, since DecimalFormat and
        // dates read it when formatting.
        Locale.setDefault(Locale.GERMANY);
        try {
            a.measureStoreDb.exportCsv("herd");
        } finally {
            // Restored in finally, so a failing export does not leave later tests formatting
            // numbers the German way.
            Locale.setDefault(english);
        }
        // Lines are split on CRLF, and the export rewrites the file at the same path that is read
        // here.
        for (String line : new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8).split("\r\n")) {
            assertEquals(line, 11, line.split(";").length);
        }

        // Clear all empties the database and the list.
        a.measureResultView.findViewById(R.id.measure_result_clear).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmation's work runs on the main looper, so the list and database are empty only
        // after idling.
        idle();
        ListView list = a.measureResultView.findViewById(R.id.measure_data_listview);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, a.measureStoreDb.getRecords().size());
    }

    /**
     * An SS-1S frame makes Save open the pregnancy check panel instead of saving at once; the
     * choice and note are stored with the patient.
     */
    @Test
    public void band13PregnancyCheckIsSavedAndListed() throws Exception {
        startWithFrame("SS-1S 0001");
        MainActivity.patientInfo.setName("S7");
        a.findViewById(R.id.button_save_database).performClick();
        // Choosing pregnant, then writing the note, must happen before the sure button, which
        // saves.
        a.pregcheckView.findViewById(R.id.pregcheck_pregnancy).performClick();
        ((EditText) a.pregcheckView.findViewById(R.id.pregcheck_annote)).setText("twins");
        a.pregcheckView.findViewById(R.id.pregcheck_sure).performClick();
        idle();
        ConfigItem p = a.measureStoreDb.getRecords().get(0).probe;
        // The saved patient entry records the choice as index 6 along with the note.
        assertEquals(6, p.getIndex());
        assertEquals("twins", p.getNote());
        assertEquals(a.getString(R.string.pregstate) + a.getString(R.string.pregstate_yes), rowText(R.id.pregstate_pregstate));
        assertEquals("twins", rowText(R.id.pregstate_annote));
    }

    /**
     * The patient returned by PatientActivity is shown in an overlay on the image, one label per
     * field.
     */
    @Test
    public void patientFromPatientActivityIsShownOverTheImage() throws Exception {
        startWithFrame("SU-1 0001");
        a.findViewById(R.id.button_patient).performClick();
        // The patient button starts PatientActivity for a result, answered below with a filled-in
        // patient.
        Intent sent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(PatientActivity.class.getName(), sent.getComponent().getClassName());
        ConfigItem p = new ConfigItem();
        p.setName("A12");
        p.setTitle("B3");
        p.setLabel("95");
        p.setUnit("2");
        p.setType(1);
        // The patient travels in the "Patient" extra of the result intent.
        shadowOf(a).receiveResult(sent, Activity.RESULT_OK, new Intent().putExtra("Patient", p));
        View overlay = MainActivity.overlayView;
        // The overlay is a static view, attached to the window once the result is handled.
        assertTrue(overlay.isAttachedToWindow());
        assertEquals(a.getString(R.string.id) + " A12", ((TextView) overlay.findViewById(R.id.patient_id_label)).getText().toString());
        assertEquals(a.getString(R.string.batch) + "B3", ((TextView) overlay.findViewById(R.id.patient_batch_label)).getText().toString());
        assertEquals(a.getString(R.string.weight) + "95", ((TextView) overlay.findViewById(R.id.patient_weight_label)).getText().toString());
        // Type 1 is shown as male, and the farrow label stays invisible for it.
        assertEquals(a.getString(R.string.gender) + " " + a.getString(R.string.Male), ((TextView) overlay.findViewById(R.id.patient_gender_label)).getText().toString());
        assertEquals(View.INVISIBLE, overlay.findViewById(R.id.patient_Farrow_label).getVisibility());
    }

    /**
     * The skin line offset chosen in the bais window is restored when the screen is created again.
     */
    @Test
    public void skinLineOffsetFromTheBaisWindowSurvivesARestart() throws Exception {
        startWithFrame("SU-1 0001");
        a.findViewById(R.id.button_setting).performClick();
        ImageButton add = a.baisView.findViewById(R.id.bais_add);
        // Three raises and one lowering leave the label at 3.0mm.
        for (int i = 0; i < 3; i++) add.performClick();
        a.baisView.findViewById(R.id.bais_lessen).performClick();
        assertEquals("3.0mm", a.baisLabel.getText().toString());
        // The first screen is destroyed before a new one is built from the same controller slot.
        controller.pause().stop().destroy();
        // The static is overwritten with 2.0, so the check below passes only if the new screen
        // loads the saved 3.0 instead of keeping the static.
        MainActivity.loinOffset = 2.0f;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(3.0f, MainActivity.loinOffset, 0);
    }
}
