/*
 * Callback that receives a result as three strings in a single call.
 */
package app.core;

public interface ResultCallback {
    void onResult(String first, String second, String third);
}
