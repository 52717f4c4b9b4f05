package app.core;

import android.content.Context;

/** Makes the orientation labels that the UX models place along the image width. */
public class AppInitializer {
    public static class Label {
        public final String text;
        public final int x;

        Label(String text, int x) {
            this.text = text;
            this.x = x;
        }
    }

    public static AppInitializer create(Context context) {
        return new AppInitializer();
    }

    public Label createLabel(String text, int x) {
        return new Label(text, x);
    }
}
