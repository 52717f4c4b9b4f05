/*
 * Declares one package-private class per model, whose constructor only passes its name up, so a
 * model's behaviour is its superclass's. DeviceSV3 alone has a method of its own, and its
 * createSession override reaches DeviceHD2 and DeviceSV1E through inheritance. The Labeled classes
 * extend their namesake, except at UX-1C, where the order is reversed, and UX-8C, where both share
 * Ux8cProbe. No type here is public, so the file needs no class named after it, and only code in
 * app.core can construct these models.
 */
package app.core;

/*
 * The models DeviceMonitor creates from a probe's name (Wi-Fi) or USB ids. A model with a body of
 * its own extends it (DeviceSV2 is a WmpImagingProbe, DeviceSX1CS an Sx1csProbe, ...); the rest
 * take WmpProbe's geometry and presets. SV-3, HD-2 and SV-1E talk through a WifiProbe session,
 * SS-1S(A) and SS-3S(A) through a PacketParser (ScanSettings). A USB "Labeled" model is its Wi-Fi
 * namesake.
 */

class DeviceAS200 extends WmpProbe { DeviceAS200(String name) { super(name); } }
/**
 * Each one-line class only forwards its constructor's name, so a new model of this kind is one
 * more line like these, which DeviceMonitor must then construct.
 */
class DeviceAS600 extends WmpProbe { DeviceAS600(String name) { super(name); } }
class DeviceEQ1 extends WmpProbe { DeviceEQ1(String name) { super(name); } }
class DeviceEQ2 extends WmpProbe { DeviceEQ2(String name) { super(name); } }
class DeviceEQ3 extends WmpProbe { DeviceEQ3(String name) { super(name); } }
class DeviceEX1C extends WmpProbe { DeviceEX1C(String name) { super(name); } }
class DeviceEX32 extends WmpProbe { DeviceEX32(String name) { super(name); } }
class DeviceHD1A extends WmpProbe { DeviceHD1A(String name) { super(name); } }
/**
 * Extends DeviceSV3 rather than WmpProbe, so it gets SV3's createSession and its sessions are
 * WifiProbe instances whose probe field is this DeviceHD2.
 */
class DeviceHD2 extends DeviceSV3 { DeviceHD2(String name) { super(name); } }

class DeviceKC1 extends WmpProbe { DeviceKC1(String name) { super(name); } }
class DeviceKC1C extends WmpProbe { DeviceKC1C(String name) { super(name); } }
class DeviceKC2C extends WmpProbe { DeviceKC2C(String name) { super(name); } }
class DeviceKC3C extends WmpProbe { DeviceKC3C(String name) { super(name); } }
class DeviceKC3CS extends WmpProbe { DeviceKC3CS(String name) { super(name); } }
class DeviceKL1 extends WmpProbe { DeviceKL1(String name) { super(name); } }
class DeviceKL2 extends WmpProbe { DeviceKL2(String name) { super(name); } }
class DeviceKL3C extends WmpProbe { DeviceKL3C(String name) { super(name); } }
class DeviceKL4C extends WmpProbe { DeviceKL4C(String name) { super(name); } }
class DeviceKW1C extends WmpProbe { DeviceKW1C(String name) { super(name); } }
class DeviceKX1C extends WmpProbe { DeviceKX1C(String name) { super(name); } }
/**
 * The only K-series model here whose parent is DualChannelProbe2 rather than WmpProbe, so all of
 * its behaviour comes from that class.
 */
class DeviceKX1CT extends DualChannelProbe2 { DeviceKX1CT(String name) { super(name); } }
class DeviceMT50 extends WmpProbe { DeviceMT50(String name) { super(name); } }
class DevicePA1C extends WmpProbe { DevicePA1C(String name) { super(name); } }
class DeviceSA1C extends WmpProbe { DeviceSA1C(String name) { super(name); } }
class DeviceSC1S extends WmpProbe { DeviceSC1S(String name) { super(name); } }
class DeviceSC2C extends WmpProbe { DeviceSC2C(String name) { super(name); } }
class DeviceSC2S extends WmpProbe { DeviceSC2S(String name) { super(name); } }
class DeviceSF1 extends WmpProbe { DeviceSF1(String name) { super(name); } }
class DeviceSF1A extends WmpProbe { DeviceSF1A(String name) { super(name); } }
class DeviceSF1B extends WmpProbe { DeviceSF1B(String name) { super(name); } }
class DeviceSF2 extends WmpProbe { DeviceSF2(String name) { super(name); } }
class DeviceSL1 extends WmpProbe { DeviceSL1(String name) { super(name); } }
class DeviceSL1S extends WmpProbe { DeviceSL1S(String name) { super(name); } }
class DeviceSL2 extends WmpProbe { DeviceSL2(String name) { super(name); } }
class DeviceSL2C extends WmpProbe { DeviceSL2C(String name) { super(name); } }
class DeviceSL2H extends WmpProbe { DeviceSL2H(String name) { super(name); } }
class DeviceSL2S extends WmpProbe { DeviceSL2S(String name) { super(name); } }
class DeviceSL2T extends WmpProbe { DeviceSL2T(String name) { super(name); } }
class DeviceSL3 extends WmpProbe { DeviceSL3(String name) { super(name); } }
class DeviceSL3C extends WmpProbe { DeviceSL3C(String name) { super(name); } }
class DeviceSL3S extends WmpProbe { DeviceSL3S(String name) { super(name); } }
class DeviceSL3T extends WmpProbe { DeviceSL3T(String name) { super(name); } }
class DeviceSL3V extends WmpProbe { DeviceSL3V(String name) { super(name); } }
class DeviceSL5C extends WmpProbe { DeviceSL5C(String name) { super(name); } }
class DeviceSL5H extends WmpProbe { DeviceSL5H(String name) { super(name); } }
class DeviceSL5V extends WmpProbe { DeviceSL5V(String name) { super(name); } }
class DeviceSR1C extends WmpProbe { DeviceSR1C(String name) { super(name); } }
class DeviceSS1 extends WmpProbe { DeviceSS1(String name) { super(name); } }
class DeviceSS1A extends WmpProbe { DeviceSS1A(String name) { super(name); } }
class DeviceSS1B extends WmpProbe { DeviceSS1B(String name) { super(name); } }
/**
 * SS1S, SS1SA, SS3S and SS3SA extend ScanSettings, while SS2S, SS3HS and SS5HS stay on WmpProbe,
 * so a trailing S or SA alone does not decide the parent.
 */
class DeviceSS1S extends ScanSettings { DeviceSS1S(String name) { super(name); } }
class DeviceSS1SA extends ScanSettings { DeviceSS1SA(String name) { super(name); } }
class DeviceSS2 extends WmpProbe { DeviceSS2(String name) { super(name); } }
class DeviceSS2S extends WmpProbe { DeviceSS2S(String name) { super(name); } }
class DeviceSS3C extends WmpProbe { DeviceSS3C(String name) { super(name); } }
class DeviceSS3H extends WmpProbe { DeviceSS3H(String name) { super(name); } }
class DeviceSS3HS extends WmpProbe { DeviceSS3HS(String name) { super(name); } }
class DeviceSS3S extends ScanSettings { DeviceSS3S(String name) { super(name); } }
class DeviceSS3SA extends ScanSettings { DeviceSS3SA(String name) { super(name); } }
class DeviceSS3T extends WmpProbe { DeviceSS3T(String name) { super(name); } }
class DeviceSS5C extends WmpProbe { DeviceSS5C(String name) { super(name); } }
class DeviceSS5H extends WmpProbe { DeviceSS5H(String name) { super(name); } }
class DeviceSS5HS extends WmpProbe { DeviceSS5HS(String name) { super(name); } }
class DeviceSU1 extends WmpProbe { DeviceSU1(String name) { super(name); } }
class DeviceSU2 extends WmpProbe { DeviceSU2(String name) { super(name); } }
class DeviceSU3 extends WmpProbe { DeviceSU3(String name) { super(name); } }
class DeviceSU3A extends WmpProbe { DeviceSU3A(String name) { super(name); } }
class DeviceSV1 extends WmpProbe { DeviceSV1(String name) { super(name); } }
class DeviceSV1A extends WmpProbe { DeviceSV1A(String name) { super(name); } }
/**
 * Like DeviceHD2, gets its sessions from DeviceSV3's createSession, unlike SV1, SV1A, SV1S and
 * SV1SA, which stay on WmpProbe.
 */
class DeviceSV1E extends DeviceSV3 { DeviceSV1E(String name) { super(name); } }

class DeviceSV1S extends WmpProbe { DeviceSV1S(String name) { super(name); } }
class DeviceSV1SA extends WmpProbe { DeviceSV1SA(String name) { super(name); } }
class DeviceSV2 extends WmpImagingProbe { DeviceSV2(String name) { super(name); } }
class DeviceSV3 extends WmpProbe {
    DeviceSV3(String name) {
        super(name);
    }

    /**
     * Overrides without calling super, so the parent's session is never built for SV3, HD2 or
     * SV1E; each call returns a new WifiProbe, so two calls give two separate sessions.
     */
    @Override
    public FrameResult createSession() {
        WifiProbe session = new WifiProbe();
        // The probe is the runtime object, so for an HD-2 it is the DeviceHD2, just as
        // BaseProbe.createSession sets it for the two-channel models.
        session.probe = this;
        return session;
    }
}

class DeviceSW1C extends WmpProbe { DeviceSW1C(String name) { super(name); } }
/**
 * SX1CS, SX1T, SX2CS, SX5H, SX7L and SX8CT each have their own parent class; the other SX models,
 * SX1CT and SX2CT included, take WmpProbe's.
 */
class DeviceSX1 extends WmpProbe { DeviceSX1(String name) { super(name); } }
class DeviceSX1C extends WmpProbe { DeviceSX1C(String name) { super(name); } }
class DeviceSX1CS extends Sx1csProbe { DeviceSX1CS(String name) { super(name); } }
class DeviceSX1CT extends WmpProbe { DeviceSX1CT(String name) { super(name); } }
class DeviceSX1T extends Sx1tDualChannel { DeviceSX1T(String name) { super(name); } }
class DeviceSX2C extends WmpProbe { DeviceSX2C(String name) { super(name); } }
/**
 * SX2CS extends DualChannelSource, while SX1CS, with the same suffix, extends Sx1csProbe and SX4CS
 * extends WmpProbe.
 */
class DeviceSX2CS extends DualChannelSource { DeviceSX2CS(String name) { super(name); } }
class DeviceSX2CT extends WmpProbe { DeviceSX2CT(String name) { super(name); } }
class DeviceSX3C extends WmpProbe { DeviceSX3C(String name) { super(name); } }
class DeviceSX4C extends WmpProbe { DeviceSX4C(String name) { super(name); } }
class DeviceSX4CS extends WmpProbe { DeviceSX4CS(String name) { super(name); } }
class DeviceSX5C extends WmpProbe { DeviceSX5C(String name) { super(name); } }
class DeviceSX5H extends Sx5hProbe { DeviceSX5H(String name) { super(name); } }
class DeviceSX7C extends WmpProbe { DeviceSX7C(String name) { super(name); } }
class DeviceSX7L extends Sx7lDualChannel { DeviceSX7L(String name) { super(name); } }
class DeviceSX8CT extends Sx8ctDualChannel { DeviceSX8CT(String name) { super(name); } }
class DeviceUL1C extends WmpProbe { DeviceUL1C(String name) { super(name); } }
/**
 * Extends its unlabeled namesake, so instanceof DeviceUL1C holds for it and any override added to
 * DeviceUL1C reaches it; the US pairs below follow the same pattern.
 */
class DeviceUL1CLabeled extends DeviceUL1C { DeviceUL1CLabeled(String name) { super(name); } }
class DeviceUL3C extends WmpProbe { DeviceUL3C(String name) { super(name); } }
class DeviceUL3CLabeled extends DeviceUL3C { DeviceUL3CLabeled(String name) { super(name); } }
class DeviceUS1C extends WmpProbe { DeviceUS1C(String name) { super(name); } }
class DeviceUS1CLabeled extends DeviceUS1C { DeviceUS1CLabeled(String name) { super(name); } }
class DeviceUS2C extends WmpProbe { DeviceUS2C(String name) { super(name); } }
class DeviceUS2CLabeled extends DeviceUS2C { DeviceUS2CLabeled(String name) { super(name); } }
class DeviceUS2T extends WmpProbe { DeviceUS2T(String name) { super(name); } }
class DeviceUS2TLabeled extends DeviceUS2T { DeviceUS2TLabeled(String name) { super(name); } }
class DeviceUS3C extends WmpProbe { DeviceUS3C(String name) { super(name); } }
class DeviceUS3CLabeled extends DeviceUS3C { DeviceUS3CLabeled(String name) { super(name); } }
class DeviceUW1C extends WmpProbe { DeviceUW1C(String name) { super(name); } }
/**
 * Reversed relative to the UL and US pairs: the unlabeled UX-1C extends DeviceUX1CLabeled, so it
 * inherits what that class defines and is an instance of it, not the other way round.
 */
class DeviceUX1C extends DeviceUX1CLabeled { DeviceUX1C(String name) { super(name); } }
class DeviceUX2C extends WmpProbe { DeviceUX2C(String name) { super(name); } }
/**
 * DeviceUX8C and DeviceUX8CLabeled both extend Ux8cProbe directly, so neither is an instance of
 * the other and a change to one does not reach its twin.
 */
class DeviceUX8C extends Ux8cProbe { DeviceUX8C(String name) { super(name); } }
class DeviceUX8CLabeled extends Ux8cProbe { DeviceUX8CLabeled(String name) { super(name); } }
