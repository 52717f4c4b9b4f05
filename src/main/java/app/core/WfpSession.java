package app.core;

/**
 * The session of the WFP profile: it talks through the ProbeLink its model attaches.
 */
public class WfpSession extends FrameResult {
    protected ProbeLink link;

    public void attachLink(ProbeLink link) {
        this.link = link;
    }

    @Override
    protected DeviceConnection createConnection() {
        return link != null ? link : super.createConnection();
    }
}
