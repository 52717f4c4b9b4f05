package app.core;

/**
 * Stand-in for the licence server that TrialGate asks. It grants nothing: every answer is a
 * refusal (no key id, value 0, level 0), so TrialGate never gets a token.
 */
public class LicenseSource {
    private static final LicenseSource instance = new LicenseSource();

    public static LicenseSource getInstance() {
        return instance;
    }

    public int getKeyId() {
        return 0;
    }

    public int getValue() {
        return 0;
    }

    public int getLevel() {
        return 0;
    }
}
