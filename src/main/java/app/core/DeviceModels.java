package app.core;

/*
 * The models DeviceMonitor creates from a probe's name (Wi-Fi) or USB ids. Each takes its body
 * from the class the code ties it to (GAPS: DeviceSV2 = WmpImagingProbe, ...); the rest are plain
 * single models. SV-3, HD-2 and SV-1E talk through a WifiProbe session, SS-1S(A) and SS-3S(A)
 * through a PacketParser (ScanSettings). A USB "Labeled" model is its Wi-Fi namesake.
 */

class DeviceAS200 extends ParamSource { DeviceAS200(String name) { super(name); } }
class DeviceAS600 extends ParamSource { DeviceAS600(String name) { super(name); } }
class DeviceEQ1 extends ParamSource { DeviceEQ1(String name) { super(name); } }
class DeviceEQ2 extends ParamSource { DeviceEQ2(String name) { super(name); } }
class DeviceEQ3 extends ParamSource { DeviceEQ3(String name) { super(name); } }
class DeviceEX1C extends ParamSource { DeviceEX1C(String name) { super(name); } }
class DeviceEX32 extends ParamSource { DeviceEX32(String name) { super(name); } }
class DeviceHD1A extends ParamSource { DeviceHD1A(String name) { super(name); } }
class DeviceHD2 extends DeviceSV3 { DeviceHD2(String name) { super(name); } }

class DeviceKC1 extends ParamSource { DeviceKC1(String name) { super(name); } }
class DeviceKC1C extends ParamSource { DeviceKC1C(String name) { super(name); } }
class DeviceKC2C extends ParamSource { DeviceKC2C(String name) { super(name); } }
class DeviceKC3C extends ParamSource { DeviceKC3C(String name) { super(name); } }
class DeviceKC3CS extends ParamSource { DeviceKC3CS(String name) { super(name); } }
class DeviceKL1 extends ParamSource { DeviceKL1(String name) { super(name); } }
class DeviceKL2 extends ParamSource { DeviceKL2(String name) { super(name); } }
class DeviceKL3C extends ParamSource { DeviceKL3C(String name) { super(name); } }
class DeviceKL4C extends ParamSource { DeviceKL4C(String name) { super(name); } }
class DeviceKW1C extends ParamSource { DeviceKW1C(String name) { super(name); } }
class DeviceKX1C extends ParamSource { DeviceKX1C(String name) { super(name); } }
class DeviceKX1CT extends DualChannelProbe2 { DeviceKX1CT(String name) { super(name); } }
class DeviceMT50 extends ParamSource { DeviceMT50(String name) { super(name); } }
class DevicePA1C extends ParamSource { DevicePA1C(String name) { super(name); } }
class DeviceSA1C extends ParamSource { DeviceSA1C(String name) { super(name); } }
class DeviceSC1S extends ParamSource { DeviceSC1S(String name) { super(name); } }
class DeviceSC2C extends ParamSource { DeviceSC2C(String name) { super(name); } }
class DeviceSC2S extends ParamSource { DeviceSC2S(String name) { super(name); } }
class DeviceSF1 extends ParamSource { DeviceSF1(String name) { super(name); } }
class DeviceSF1A extends ParamSource { DeviceSF1A(String name) { super(name); } }
class DeviceSF1B extends ParamSource { DeviceSF1B(String name) { super(name); } }
class DeviceSF2 extends ParamSource { DeviceSF2(String name) { super(name); } }
class DeviceSL1 extends ParamSource { DeviceSL1(String name) { super(name); } }
class DeviceSL1S extends ParamSource { DeviceSL1S(String name) { super(name); } }
class DeviceSL2 extends ParamSource { DeviceSL2(String name) { super(name); } }
class DeviceSL2C extends ParamSource { DeviceSL2C(String name) { super(name); } }
class DeviceSL2H extends ParamSource { DeviceSL2H(String name) { super(name); } }
class DeviceSL2S extends ParamSource { DeviceSL2S(String name) { super(name); } }
class DeviceSL2T extends ParamSource { DeviceSL2T(String name) { super(name); } }
class DeviceSL3 extends ParamSource { DeviceSL3(String name) { super(name); } }
class DeviceSL3C extends ParamSource { DeviceSL3C(String name) { super(name); } }
class DeviceSL3S extends ParamSource { DeviceSL3S(String name) { super(name); } }
class DeviceSL3T extends ParamSource { DeviceSL3T(String name) { super(name); } }
class DeviceSL3V extends ParamSource { DeviceSL3V(String name) { super(name); } }
class DeviceSL5C extends ParamSource { DeviceSL5C(String name) { super(name); } }
class DeviceSL5H extends ParamSource { DeviceSL5H(String name) { super(name); } }
class DeviceSL5V extends ParamSource { DeviceSL5V(String name) { super(name); } }
class DeviceSR1C extends ParamSource { DeviceSR1C(String name) { super(name); } }
class DeviceSS1 extends ParamSource { DeviceSS1(String name) { super(name); } }
class DeviceSS1A extends ParamSource { DeviceSS1A(String name) { super(name); } }
class DeviceSS1B extends ParamSource { DeviceSS1B(String name) { super(name); } }
class DeviceSS1S extends ScanSettings { DeviceSS1S(String name) { super(name); } }
class DeviceSS1SA extends ScanSettings { DeviceSS1SA(String name) { super(name); } }
class DeviceSS2 extends ParamSource { DeviceSS2(String name) { super(name); } }
class DeviceSS2S extends ParamSource { DeviceSS2S(String name) { super(name); } }
class DeviceSS3C extends ParamSource { DeviceSS3C(String name) { super(name); } }
class DeviceSS3H extends ParamSource { DeviceSS3H(String name) { super(name); } }
class DeviceSS3HS extends ParamSource { DeviceSS3HS(String name) { super(name); } }
class DeviceSS3S extends ScanSettings { DeviceSS3S(String name) { super(name); } }
class DeviceSS3SA extends ScanSettings { DeviceSS3SA(String name) { super(name); } }
class DeviceSS3T extends ParamSource { DeviceSS3T(String name) { super(name); } }
class DeviceSS5C extends ParamSource { DeviceSS5C(String name) { super(name); } }
class DeviceSS5H extends ParamSource { DeviceSS5H(String name) { super(name); } }
class DeviceSS5HS extends ParamSource { DeviceSS5HS(String name) { super(name); } }
class DeviceSU1 extends ParamSource { DeviceSU1(String name) { super(name); } }
class DeviceSU2 extends ParamSource { DeviceSU2(String name) { super(name); } }
class DeviceSU3 extends ParamSource { DeviceSU3(String name) { super(name); } }
class DeviceSU3A extends ParamSource { DeviceSU3A(String name) { super(name); } }
class DeviceSV1 extends ParamSource { DeviceSV1(String name) { super(name); } }
class DeviceSV1A extends ParamSource { DeviceSV1A(String name) { super(name); } }
class DeviceSV1E extends DeviceSV3 { DeviceSV1E(String name) { super(name); } }

class DeviceSV1S extends ParamSource { DeviceSV1S(String name) { super(name); } }
class DeviceSV1SA extends ParamSource { DeviceSV1SA(String name) { super(name); } }
class DeviceSV2 extends WmpImagingProbe { DeviceSV2(String name) { super(name); } }
class DeviceSV3 extends ParamSource {
    DeviceSV3(String name) {
        super(name);
    }

    @Override
    public FrameResult createSession() {
        WifiProbe session = new WifiProbe();
        session.probe = this;
        return session;
    }
}

class DeviceSW1C extends ParamSource { DeviceSW1C(String name) { super(name); } }
class DeviceSX1 extends ParamSource { DeviceSX1(String name) { super(name); } }
class DeviceSX1C extends ParamSource { DeviceSX1C(String name) { super(name); } }
class DeviceSX1CS extends Sx1csProbe { DeviceSX1CS(String name) { super(name); } }
class DeviceSX1CT extends ParamSource { DeviceSX1CT(String name) { super(name); } }
class DeviceSX1T extends Sx1tDualChannel { DeviceSX1T(String name) { super(name); } }
class DeviceSX2C extends ParamSource { DeviceSX2C(String name) { super(name); } }
class DeviceSX2CS extends DualChannelSource { DeviceSX2CS(String name) { super(name); } }
class DeviceSX2CT extends ParamSource { DeviceSX2CT(String name) { super(name); } }
class DeviceSX3C extends ParamSource { DeviceSX3C(String name) { super(name); } }
class DeviceSX4C extends ParamSource { DeviceSX4C(String name) { super(name); } }
class DeviceSX4CS extends ParamSource { DeviceSX4CS(String name) { super(name); } }
class DeviceSX5C extends ParamSource { DeviceSX5C(String name) { super(name); } }
class DeviceSX5H extends Sx5hProbe { DeviceSX5H(String name) { super(name); } }
class DeviceSX7C extends ParamSource { DeviceSX7C(String name) { super(name); } }
class DeviceSX7L extends Sx7lDualChannel { DeviceSX7L(String name) { super(name); } }
class DeviceSX8CT extends Sx8ctDualChannel { DeviceSX8CT(String name) { super(name); } }
class DeviceUL1C extends ParamSource { DeviceUL1C(String name) { super(name); } }
class DeviceUL1CLabeled extends DeviceUL1C { DeviceUL1CLabeled(String name) { super(name); } }
class DeviceUL3C extends ParamSource { DeviceUL3C(String name) { super(name); } }
class DeviceUL3CLabeled extends DeviceUL3C { DeviceUL3CLabeled(String name) { super(name); } }
class DeviceUS1C extends ParamSource { DeviceUS1C(String name) { super(name); } }
class DeviceUS1CLabeled extends DeviceUS1C { DeviceUS1CLabeled(String name) { super(name); } }
class DeviceUS2C extends ParamSource { DeviceUS2C(String name) { super(name); } }
class DeviceUS2CLabeled extends DeviceUS2C { DeviceUS2CLabeled(String name) { super(name); } }
class DeviceUS2T extends ParamSource { DeviceUS2T(String name) { super(name); } }
class DeviceUS2TLabeled extends DeviceUS2T { DeviceUS2TLabeled(String name) { super(name); } }
class DeviceUS3C extends ParamSource { DeviceUS3C(String name) { super(name); } }
class DeviceUS3CLabeled extends DeviceUS3C { DeviceUS3CLabeled(String name) { super(name); } }
class DeviceUW1C extends ParamSource { DeviceUW1C(String name) { super(name); } }
class DeviceUX1C extends DeviceUX1CLabeled { DeviceUX1C(String name) { super(name); } }
class DeviceUX2C extends ParamSource { DeviceUX2C(String name) { super(name); } }
class DeviceUX8C extends Ux8cProbe { DeviceUX8C(String name) { super(name); } }
class DeviceUX8CLabeled extends Ux8cProbe { DeviceUX8CLabeled(String name) { super(name); } }