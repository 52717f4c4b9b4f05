/*
 * Checks the first-run consent dialog of the welcome screen. Its two links open PrivacyActivity,
 * one with "User" and one with "Privacy". Agreeing starts MainActivity and finishes the welcome
 * screen, and after that a new welcome screen shows no dialog and goes straight on. Cancelling
 * finishes the screen without starting anything.
 */
package com.mimero.smartvus3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.mimero.smartvus.cn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

import app.core.Preferences;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent next() {
        // Pops the next start recorded by the application's shadow, so each call sees a later
        // intent, or null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void agreeOpensTheMainScreenAndIsKept() {
        WelcomeActivity first = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView content = dialog.findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        Set<String> pages = new HashSet<>();
        // Each ClickableSpan is clicked by hand with the TextView, as a tap on the link would do.
        for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
            link.onClick(content);
            Intent page = next();
            assertEquals(PrivacyActivity.class.getName(), page.getComponent().getClassName());
            pages.add(page.getStringExtra("USER_PRIVACY"));
        }
        // A set makes the check hold in any span order, while two links to the same page would
        // leave one entry and fail.
        assertEquals(Set.of("User", "Privacy"), pages);

        dialog.findViewById(R.id.tv_agree).performClick();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        // the gate leaves the back stack, so Back in the main screen leaves the app
        assertTrue(first.isFinishing());

        // reset clears the recorded dialogs, so the null check below looks only at the second
        // launch.
        ShadowDialog.reset();
        WelcomeActivity later = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        // The agreement stored by the first launch is what lets the second skip the dialog and
        // start MainActivity at once.
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }

    @Test
    public void cancelClosesAndAsksAgainNextTime() {
        WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertTrue(a.isFinishing());
        assertNull(next());
        // Reading with a default of false means the key must have been stored as true.
        assertTrue(Preferences.getInstance(app).getBoolean("FIRST_IN", false));
    }
}
