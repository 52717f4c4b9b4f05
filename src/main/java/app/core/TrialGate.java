package app.core;

import app.shared.data.NetworkSignal;

/**
 * Singleton that hands out at most five tokens per license level change, and only while unlocked.
 * getInstance builds it, loads the saved level from preference "_4801", starts a 48-second poller
 * and sets active when the network signal is negative. Each second the poller refreshes from
 * LicenseSource. While active, it unlocks when RemoteConfig entry 5146 ends with the current
 * device's first three name characters; if there is no current device or no match, it clears
 * unlocked.
 */
public class TrialGate {

    /**
     * Set only in getInstance. While false, the poller skips its unlock checks.
     */
    private boolean active;
    private boolean hasToken;
    private boolean unlocked;
    private int lastValue;
    private static TrialGate instance;
    /**
     * Tokens handed out since the last level change; refreshState resets it.
     */
    private int requestCount;
    private int valueLevel;

    public TrialGate() {
        this.active = false;
        this.unlocked = false;
        this.hasToken = false;
        this.valueLevel = 0;
        this.requestCount = 0;
        this.lastValue = 0;
    }

    public static synchronized TrialGate getInstance() {
        if(TrialGate.instance == null) {
            TrialGate.instance = new TrialGate();
            TrialGate.instance.initialize();
            DeviceMonitor dm = DeviceMonitor.getInstance(null);
            if(dm != null) {
                int sig = dm.getNetworkSignal();
                // A zero or positive signal leaves active false.
                if(sig < 0) {
                    TrialGate.instance.active = true;
                }
            }
        }

        return TrialGate.instance;
    }

    private void initialize() {
        Preferences prefs = Preferences.getInstance(null);
        if(prefs != null) {
            // This level is saved by refreshState, and a positive value allows tokens once
            // unlocked.
            this.valueLevel = prefs.getInt("_4801", 0);
            if(this.valueLevel > 0) {
                this.hasToken = true;
            }
            else {
                this.hasToken = false;
            }

            // Polls the state once per second for 48 seconds
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    int i = 0;
                    while(i < 48) {
                        try {
                            Thread.sleep(1000);
                        }
                        catch(Exception e) {
                        }

                        TrialGate.this.refreshState();
                        if(TrialGate.this.active) {
                            DeviceMonitor dm = DeviceMonitor.getInstance(null);
                            if(dm != null) {
                                ProbeState conf = dm.getCurrentDevice();
                                if(conf != null) {
                                    String prefix = conf.name.substring(0, 3);
                                    if(RemoteConfig.getInstance().getString(5146).endsWith(prefix)) {
                                        TrialGate.this.activate();
                                        // continue skips the shared increment below, so i still
                                        // advances exactly once per pass.
                                        ++i;
                                        continue;
                                    }
                                }

                                TrialGate.this.unlocked = false;
                            }
                        }

                        ++i;
                    }
                }
            }.start();
        }
    }

    /**
     * Needs unlocked, a token and fewer than five prior requests. With level 30 after unlocking,
     * five calls return NetworkSignal entry 5131 and a sixth returns null until refreshState sees
     * a new value.
     */
    public byte[] getToken() {
        if(!this.unlocked) {
            return null;
        }

        if(!this.hasToken) {
            return null;
        }

        if(this.requestCount >= 5) {
            return null;
        }

        ++this.requestCount;
        return NetworkSignal.read(5131);
    }

    public void activate() {
        if(!this.unlocked) {
            this.unlocked = true;
        }
    }

    public void refreshState() {
        LicenseSource ls = LicenseSource.getInstance();
        // Acts only when the key id is 4801 and the value differs from the last one seen, so a
        // repeated value does not reset the count.
        if(ls.getKeyId() == 4801 && this.lastValue != ls.getValue()) {
            this.lastValue = ls.getValue();
            int level = ls.getLevel();
            // Levels are clamped to 0..100 for valueLevel, but only the lower clamp reaches the
            // saved preference. -5 stores 0 with no token, while 150 gives valueLevel 100 and
            // saves 150.
            if(level < 0) {
                level = 0;
            }

            this.valueLevel = level;
            if(level > 100) {
                this.valueLevel = 100;
            }
            else if(level < 0) {
                this.valueLevel = 0;
            }

            this.requestCount = 0;
            this.hasToken = level != 0;
            Preferences prefs = Preferences.getInstance(null);
            if(prefs != null) {
                prefs.putInt("_4801", level);
            }
        }
    }
}
