/*
 * Checks which page the privacy screen's WebView loads for each value of its "USER_PRIVACY" extra,
 * by reading the last URL from Robolectric's WebView shadow.
 */
package com.mimero.smartvus3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.mimero.smartvus.cn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {
    private String open(String which) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacyActivity.class)
                .putExtra("USER_PRIVACY", which);
        PrivacyActivity a = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
        // The shadow only records the URL given to loadUrl and fetches nothing, so the remote
        // address needs no network here.
        return shadowOf((WebView) a.findViewById(R.id.privacy_web)).getLastLoadedUrl();
    }

    @Test
    public void userTermsComeFromTheAssetAndPrivacyFromItsAddress() {
        assertEquals("file:///android_asset/user.html", open("User"));
        assertEquals("https://www.vendor.example/privacy.html", open("Privacy"));
    }
}
