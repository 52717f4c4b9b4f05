package app.core;

/**
 * The session of the probes with a Wi-Fi mode and a motor (SV-3, HD-2, SV-1E; SV-2 through
 * RawFrameProbe). The global table also carries the Wi-Fi mode (byte 11: 1 station, 2 P2P) and
 * the motor's LE switch (byte 12).
 */
public class WifiProbe extends FrameResult {
    protected int wifiMode;
    protected boolean motorEnabled;

    @Override
    public boolean isAdvanced() {
        return true;
    }

    public void setWifiMode(int wifiMode) {
        this.wifiMode = wifiMode;
        changed();
    }

    public void setMotorEnabled(boolean enabled) {
        motorEnabled = enabled;
        changed();
    }

    @Override
    protected void readTable(byte[] table, int at) {
        super.readTable(table, at);
        wifiMode = table[at + 11];
        motorEnabled = table[at + 12] != 0;
        ProbeState.DeviceConfig config = probe.getConfig();
        if (config != null) {
            config.wifiMode = wifiMode;
        }
    }

    @Override
    protected void writeTable(byte[] table, int at) {
        super.writeTable(table, at);
        table[at + 11] = (byte) wifiMode;
        table[at + 12] = (byte) (motorEnabled ? 1 : 0);
    }
}
