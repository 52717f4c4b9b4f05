/*
 * Returns the platform release string and the runtime's free heap bytes; the two private methods
 * have empty bodies.
 */
package com.mimero.smartvus3;

import android.os.Build;

import androidx.annotation.Keep;

public class bb {

    @Keep private void aa(String action) {
    }

    @Keep private void aaa(String event, String method, String objectId, String objectInfo) {
    }

    @Keep public static String bb() {
        return Build.VERSION.RELEASE;
    }

    @Keep public long bbb() {
        return Runtime.getRuntime().freeMemory();
    }
}
