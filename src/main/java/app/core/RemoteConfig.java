package app.core;

/**
 * The app's string table, looked up by id. Its entries are hidden data that this build does not
 * hold, so every lookup gives the id itself as text: keys built from the table stay distinct and
 * no caller gets null.
 */
public class RemoteConfig {
    private static final RemoteConfig instance = new RemoteConfig();

    public static RemoteConfig getInstance() {
        return instance;
    }

    public String getString(int id) {
        return String.valueOf(id);
    }
}
