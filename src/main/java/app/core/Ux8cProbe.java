/*
 * For names starting "UX-8C ", sets up a multiplexed probe with two channels named by inserting A
 * or B before the first space. createSession builds a ChannelSettings that shares the active
 * model's session parts but covers half the data width. copy rebuilds the probe from its name and
 * carries its values over.
 */
package app.core;

public class Ux8cProbe extends BaseProbe {
    public Ux8cProbe(String name) {
        super(name);
        if (name.startsWith("UX-8C ")) {
            setTag("UXP");
            int index = this.name.indexOf(" ");
            // With space index 5, "UX-8C 3" gives "UX-8CA 3" and "UX-8CB 3".
            String chAName = name.substring(0, index) + "A" + name.substring(index);
            String chBName = name.substring(0, index) + "B" + name.substring(index);
            primaryChannel = new UxChannelA(chAName);
            secondaryChannel = new UxChannelB(chBName);
            setValue(0);
        }
    }

    @Override
    public boolean isMultiplexed() {
        return true;
    }

    @Override
    public boolean isDualChannel() {
        return true;
    }

    @Override
    public FrameResult createSession() {
        ChannelSettings session = new ChannelSettings();

        ChannelSettings source = (ChannelSettings) activeModel.createSession();
        session.config = source.config;
        session.filter = source.filter;
        session.decoder = source.decoder;
        session.encoder = source.encoder;
        session.setOffset(source.getOffset());

        session.probe = this;
        // Half the line count; for example, 128 gives 64.
        session.setSize(activeModel.settings.dataWidth / 2);
        return session;
    }

    @Override
    public ProbeState copy() {
        // The constructor runs again, so the copy gets fresh channels before the values are copied
        // into them.
        BaseProbe copy = new Ux8cProbe(name);
        copy.lastValue = this.lastValue;
        ((UxChannelA) copy.primaryChannel).setValue(((UxChannelA) primaryChannel).lastValue);
        copy.setValue(lastValue);
        return copy;
    }



}
