/*
 * Models an "SX-7L " probe as two channel probes whose names insert A and B before the first
 * space, so "SX-7L 9" gives "SX-7LA 9" and "SX-7LB 9". Any other name gets no tag or channels.
 */
package app.core;

public class Sx7lDualChannel extends BaseProbe {
    public Sx7lDualChannel(String name) {
        super(name);
        if(!name.startsWith("SX-7L ")) {
            return;
        }

        this.setTag("WXP");
        int spaceIndex = this.name.indexOf(" ");
        String nameA = name.substring(0, spaceIndex) + "A" + name.substring(spaceIndex);
        String nameB = name.substring(0, spaceIndex) + "B" + name.substring(spaceIndex);
        this.primaryChannel = new ChannelProbeZ(nameA);
        this.secondaryChannel = new ProbeChannelB(nameB);
        this.setValue(0);
    }

    @Override
    public boolean isSupported() {
        return true;
    }
}
