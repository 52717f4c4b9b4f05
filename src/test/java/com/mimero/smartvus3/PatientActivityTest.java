/*
 * Drives the patient entry screen under Robolectric and reads back the ConfigItem it returns as
 * the "Patient" extra of its result. It does this twice: once when the screen is opened with a
 * ConfigItem to edit, and once when it is opened with none.
 */
package com.mimero.smartvus3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.mimero.smartvus.cn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PatientActivityTest {
    @Test
    public void enteredPatientIsReturnedToTheMainScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PatientActivity.class)
                .putExtra("Patient", new ConfigItem());
        // setup() takes the activity through create, start and resume, so its views exist and
        // their listeners are set before any text goes in.
        PatientActivity a = Robolectric.buildActivity(PatientActivity.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.patient_id)).setText("A12");
        ((EditText) a.findViewById(R.id.patient_batch)).setText("B3");
        ((EditText) a.findViewById(R.id.patient_weight)).setText("95");
        ((EditText) a.findViewById(R.id.patient_farrow)).setText("2");
        a.findViewById(R.id.patient_radiom).performClick();
        // Hiding the farrow field does not clear it, because the returned item below still carries
        // its "2".
        assertEquals(View.INVISIBLE, a.findViewById(R.id.patient_farrow).getVisibility());
        a.findViewById(R.id.patient_icon).performClick();
        // The choice is looked up in the activity's popupView rather than in its own layout, after
        // the icon click.
        a.popupView.findViewById(R.id.bovine).performClick();
        a.findViewById(R.id.patient_sure).performClick();

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        ConfigItem p = (ConfigItem) shadowOf(a).getResultIntent().getSerializableExtra("Patient");
        assertEquals("A12", p.getName());
        assertEquals("B3", p.getTitle());
        assertEquals("95", p.getLabel());
        assertEquals("2", p.getUnit());
        // Type 1 and interval 4 are what the radio click and the popup choice are expected to
        // store between them.
        assertEquals(1, p.getType());
        assertEquals(4, p.getInterval());

        // opened without a patient to edit, it returns the one entered
        a = Robolectric.buildActivity(PatientActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.patient_id)).setText("A13");
        // Only the id is filled in, so the check covers a screen opened with no "Patient" extra.
        a.findViewById(R.id.patient_sure).performClick();
        assertEquals("A13", ((ConfigItem) shadowOf(a).getResultIntent().getSerializableExtra("Patient")).getName());
    }
}
