/*
 * Models an "SX-1T " probe as two channel probes whose names insert A or B before the first space,
 * so "SX-1T 42" gives "SX-1TA 42" and "SX-1TB 42". Any other name leaves the probe without a tag
 * or channels.
 */
package app.core;

public class Sx1tDualChannel extends BaseProbe {
    public Sx1tDualChannel(String name) {
        super(name);
        if(!name.startsWith("SX-1T ")) {
            return;
        }

        this.setTag("WXP");
        int spaceIndex = this.name.indexOf(" ");
        String nameA = name.substring(0, spaceIndex) + "A" + name.substring(spaceIndex);
        String nameB = name.substring(0, spaceIndex) + "B" + name.substring(spaceIndex);
        this.primaryChannel = new ChannelProbeC(nameA);
        this.secondaryChannel = new ChannelProbeD(nameB);
        this.setValue(0);
    }

    @Override
    public boolean isLegacy() {
        return false;
    }

    @Override
    public boolean isSupported() {
        return true;
    }
}
