package app.core;

public class DualChannelSource extends BaseProbe {
    public DualChannelSource(String str) {
        super(str);
        // Only names starting with "SX-2CS " get the type and channel pair; any other name stays a
        // plain single probe.
        if (!str.startsWith("SX-2CS ")) {
            return;
        }
        setTag("WXP");
        // Channel names insert "A" or "B" before the first space of the source name.
        int indexOf = this.name.indexOf(" ");
        // For example, "SX-2CS 5" gives "SX-2CSA 5" and "SX-2CSB 5".
        String nameA = str.substring(0, indexOf) + "A" + str.substring(indexOf);
        String nameB = str.substring(0, indexOf) + "B" + str.substring(indexOf);
        this.primaryChannel = new ChannelSourceA(nameA);
        this.secondaryChannel = new ChannelSourceB(nameB);
        setValue(0);
    }

    @Override
    public boolean isDualChannel() {
        return true;
    }
}
