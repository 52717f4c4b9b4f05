/*
 * For names starting "SX-1CS ", sets up a probe with the WXP tag and two channels, Sx1csChannelA
 * and Sx1csChannelB, whose names are derived from its own.
 */
package app.core;

public class Sx1csProbe extends BaseProbe {
public Sx1csProbe(String name) {
            super(name);
            if (name.startsWith("SX-1CS ")) {
                this.setTag("WXP");
                int index = this.name.indexOf(" ");
                String chAName = name.substring(0, index) + "A" + name.substring(index);
                // With space index 6, "SX-1CS 01" gives "SX-1CSA 01" above and "SX-1CB 01" here,
                // dropping the character before the space.
                String chBName = name.substring(0, index - 1) + "B" + name.substring(index);
                this.primaryChannel = new Sx1csChannelA(chAName);
                this.secondaryChannel = new Sx1csChannelB(chBName);
                this.setValue(0);
            }

        }

@Override
public boolean isDualChannel() {
        return true;
        }
        }
