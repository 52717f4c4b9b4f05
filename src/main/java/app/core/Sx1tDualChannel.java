package app.core;

public class Sx1tDualChannel extends BaseProbe {
    public Sx1tDualChannel(String name) {
        super(name);
        // Names without the "SX-1T " prefix leave both channels unset.
        if(!name.startsWith("SX-1T ")) {
            return;
        }

        this.setProfileTag("WXP");
        int spaceIndex = this.probeName.indexOf(" ");
        // The channel letter goes before the first space, so "SX-1T 5" gives "SX-1TA 5" and
        // "SX-1TB 5".
        String nameA = name.substring(0, spaceIndex) + "A" + name.substring(spaceIndex);
        String nameB = name.substring(0, spaceIndex) + "B" + name.substring(spaceIndex);
        this.primaryProbe = new ChannelProbeC(nameA);
        this.secondaryProbe = new ChannelProbeD(nameB);
        this.setActiveChannel(0);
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
