/*
 * Robolectric tests that build probe models through DeviceMonitor and check their classes, names,
 * sessions, render geometry, channel switching, serialization and USB lookup. Most tests use
 * monitor() to get a DeviceMonitor limited to a chosen model list. The USB test clears
 * UsbMonitor's static instance and adds a device to the shadow UsbManager before any lookup.
 */
package app.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Probe models: made from the model list, their sessions, geometry, channels and curves. */
@RunWith(RobolectricTestRunner.class)
public class ProbeModelTest {
    /** The tablet list MainActivity gives DeviceMonitor. */
    static final String[] MODELS = {"SV-1", "SV-1S", "SV-1A", "SV-1SA", "SV-2", "SS-1", "SS-1A", "SS-1S", "SS-3S",
            "SF-1", "SF-1A", "SF-1B", "SF-2", "SU-1", "SU-2", "HD-1A", "SV-3", "HD-2", "SV-1E", "SS-1B", "SF-2",
            "SS-3SA", "SS-1SA", "AS200", "AS600"};

    /**
     * The monitor gets a null context, and the list set here alone decides which names it turns
     * into models.
     */
    DeviceMonitor monitor(String... models) {
        DeviceMonitor m = new DeviceMonitor(null);
        m.setSupportedModels(models);
        return m;
    }

    @Test
    public void theModelListDecidesWhichModelANameMakes() {
        DeviceMonitor m = monitor(MODELS);
        // A name is a listed model, a space and a suffix, and the model keeps the whole name as
        // both name and key.
        assertTrue(m.createDeviceFromName("SV-2 0012") instanceof DeviceSV2);
        ProbeState sa = m.createDeviceFromName("SS-1SA 7");
        assertTrue(sa instanceof DeviceSS1SA);
        assertEquals("SS-1SA 7", sa.name);
        assertEquals("SS-1SA 7", sa.getKey());
        // SX-2CS is not in MODELS, so its name gives null; a bare "SV-2" with no suffix gives null
        // as well.
        assertNull(m.createDeviceFromName("SX-2CS 5"));
        assertNull(m.createDeviceFromName("SV-2"));
        assertTrue(monitor("SX-2CS").createDeviceFromName("SX-2CS 5") instanceof DualChannelSource);
    }

    @Test
    public void eachModelMakesTheSessionTheScreensCastItTo() {
        DeviceMonitor m = monitor(MODELS);
        FrameResult sv2 = m.createDeviceFromName("SV-2 1").createSession();
        assertTrue(sv2 instanceof RawFrameProbe);
        assertEquals(128, sv2.buffer.primaryCount);
        for (String name : new String[]{"SV-3 1", "HD-2 1", "SV-1E 1"}) {
            assertTrue(name, m.createDeviceFromName(name).createSession() instanceof WifiProbe);
        }
        for (String name : new String[]{"SS-1S 1", "SS-3S 1", "SS-1SA 1", "SS-3SA 1"}) {
            ProbeState p = m.createDeviceFromName(name);
            FrameResult s = p.createSession();
            // These four models all need a PacketParser session whose probe is the very model that
            // made it.
            assertTrue(name, s instanceof PacketParser && p.isEnhanceSupported() && p.isValid());
            assertSame(p, s.probe);
        }
        ProbeState sv1 = m.createDeviceFromName("SV-1 1");
        assertTrue(sv1.createSession() instanceof ChannelSettings);
        // SV-1 still makes a session, but the model reports itself as not valid.
        assertFalse(sv1.isValid());
    }

    /** 780000 / getResolution is mm per sample, as PolarRenderer takes it: the samples shown span the depth. */
    @Test
    public void presetsGiveTheRendererTheDepthTheyName() {
        DeviceUX1CLabeled ux = new DeviceUX1CLabeled("UX-1C 1");
        ProbeState[] presets = {new WapProbe("a"), new WfpProbe("b"), new WfpProfile("c"), new WlpProfile("d"),
                new WmpProbe("e"), new DeviceSV2("SV-2 1"), ux.modelPaperOff, ux.modelPaperOn, ux.modelB};
        for (ProbeState p : presets) {
            for (int d = 0; d < 4; d++) {
                ProbeState.ProbeSettings s = p.getSettings(d);
                // Depth shown equals mm per sample times samples used; with a 7% tolerance, a
                // range of 100 passes for any mm between 93 and 107.
                double mm = 780000 / s.getResolution(d) * s.sampleCounts[d];
                assertEquals(p.getClass() + " " + d, s.ranges[d], mm, s.ranges[d] * 0.07);
                // Each depth level may use at most the rows the data holds.
                assertTrue(s.sampleCounts[d] <= s.dataHeight && s.dataWidth > 0);
            }
            assertEquals(256, p.settings.palette.length);
        }
    }

    @Test
    public void twoChannelModelsFollowTheSelectedChannel() {
        DeviceUX1CLabeled ux = new DeviceUX1C("UX-1C 9");
        // A new UX-1C starts on channel A with paper off; setValue(0, true) only turns paper on.
        assertEquals("UX-1CA_PAOFF", ux.getKey());
        assertEquals(160, ux.getWidth());
        assertFalse(ux.requiresInitFilters());
        ux.setValue(0, true);
        assertEquals("UX-1CA_PAON", ux.getKey());
        // Moving to channel B changes the key, narrows the width from 160 to 128 and makes filters
        // required; copy keeps channel B.
        ux.setValue(1);
        assertEquals("UX-1CB", ux.getKey());
        assertEquals(128, ux.getWidth());
        assertTrue(ux.requiresInitFilters());
        assertEquals("UX-1CB", ux.copy().getKey());

        BaseProbe sx = new DeviceSX2CS("SX-2CS 5");
        // Each channel's name puts its letter after the model and keeps the suffix; after
        // switching, the settings are the active channel's own.
        assertEquals("SX-2CSA 5", sx.activeModel.name);
        sx.setValue(1);
        assertSame(sx.secondaryChannel, sx.activeModel);
        assertEquals("SX-2CSB 5", sx.activeModel.name);
        assertSame(sx.activeModel.settings, sx.settings);
    }

    /** A saved result keeps its frame, and the frame its model (RecordDatabase serializes them). */
    @Test
    public void aFrameKeepsItsModelWhenSaved() throws Exception {
        DeviceUX1CLabeled ux = new DeviceUX1C("UX-1C 9");
        ux.setValue(1);
        DeviceEvent frame = new DeviceEvent();
        // The frame is written after the switch to channel B, so the asserted key and width of 128
        // show that the selection survives serialization.
        frame.settings = ux;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(frame);
        ScanState back = (ScanState) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("UX-1CB", back.settings.getKey());
        assertEquals(128, back.settings.getSettings(0).dataWidth);
    }

    @Test
    public void aUsbProbeIsFoundOnlyWhenTheListAllowsIt() {
        Context app = RuntimeEnvironment.getApplication();
        // Without this reset, an instance made in another test would be reused along with its
        // UsbManager.
        ReflectionHelpers.setStaticField(UsbMonitor.class, "instance", null);
        // The device has vendor 0x04B4, product 0xBCFF, product name UL-3C and serial SN-GVB123.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04B4, 0xBCFF, 0, 0, 0, "maker", "UL-3C",
                "1.00", new UsbConfiguration[0], "SN-GVB123", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "SN-GVB123"; }
                });
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        DeviceInfo.init(app);
        // This call creates the instance, which is why the null-context call below finds it.
        UsbMonitor.getInstance(app);

        assertEquals("/dev/bus/usb/001/002", UsbMonitor.getInstance(null).getAttachedDevice().id);
        // MODELS has no UL-3C, so the same ids give null.
        assertNull(monitor(MODELS).createDeviceForIds(0x04B4, 0xBCFF));
        ProbeState usb = monitor("UL-3C").createDeviceForIds(0x04B4, 0xBCFF);
        assertTrue(usb instanceof DeviceUL3CLabeled);
        // The expected name is the model followed by the serial without its SN- prefix.
        assertEquals("UL-3C GVB123", usb.name);
    }
}
