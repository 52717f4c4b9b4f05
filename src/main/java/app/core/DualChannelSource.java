package app.core;

public class DualChannelSource extends BaseProbe {
    public DualChannelSource(String name) {
        super(name);
        // Only names starting with "SX-2CS " get the type and channel pair; any other name stays a
        // plain single probe.
        if (!name.startsWith("SX-2CS ")) {
            return;
        }
        setTag("WXP");
        // Channel names insert "A" or "B" before the first space of the source name.
        int indexOf = this.name.indexOf(" ");
        // For example, "SX-2CS 5" gives "SX-2CSA 5" and "SX-2CSB 5".
        String nameA = name.substring(0, indexOf) + "A" + name.substring(indexOf);
        String nameB = name.substring(0, indexOf) + "B" + name.substring(indexOf);
        this.primaryChannel = new ChannelSourceA(nameA);
        this.secondaryChannel = new ChannelSourceB(nameB);
        setValue(0);
    }

    @Override
    public boolean isDualChannel() {
        return true;
    }
}
