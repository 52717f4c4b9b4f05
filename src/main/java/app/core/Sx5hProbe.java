/*
 * For names starting "SX-5H ", sets up a probe with the WXP tag and two channels named from fixed
 * prefixes.
 */
package app.core;

public class Sx5hProbe extends BaseProbe {
    public Sx5hProbe(String name) {
        super(name);
        if (name.startsWith("SX-5H ")) {
            setTag("WXP");
            int index = this.name.indexOf(" ");
            // With space index 5, "SX-5H 7" gives "SX-5HA 7" and "SX-4CB 7".
            String chAName = "SX-5HA" + name.substring(index);
            String chBName = "SX-4CB" + name.substring(index);
            primaryChannel = new SxChannelA(chAName);
            secondaryChannel = new ProbeChannelB(chBName);
            setValue(0);
        }
    }

    @Override
    public boolean isDualChannel() {
        return true;
    }

}
