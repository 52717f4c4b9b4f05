/*
 * Stand-in probe: a small program that does the wireless probe's part on this machine, for the
 * app's DeviceMonitor, DeviceConnection and sessions (with the "probe.address" property at
 * 127.0.0.1). Run: java stubs/probe/StandInProbe.java MODEL [LINES [DEPTH]]   e.g.  SU-1 128 1
 * (DEPTH is the probe's own depth index 0-3, 100 to 180 mm in WmpProbe's preset; default 0).
 * - UDP beacon to 127.0.0.1:52012 every second: 55 AA FF 00 header, command byte [7] = 0, its
 *   name "MODEL 0001" at [64..95] (and ssid, password "probe", server before it).
 * - TCP 127.0.0.1:5002: 525-byte line packets (5A A5 FF 00 5A A5 FF 00, tag, line, 512 samples,
 *   3 bytes) of a moving test pattern, LINES lines a frame, ~10 frames a second; none while frozen.
 * - TCP 127.0.0.1:5003: status every 100 ms, the mode packet 5A A5 (byte 2 bit 0 set while scanning,
 *   the app's isFrozen / onFreezeChanged(true), as DeviceMonitor.notifyToggle(enabled) has it) and the
 *   global table 5F F5 (6 gain, 8 depth index, 10 channel, 11 Wi-Fi mode, 12 motor LE); it takes
 *   the same packets from the app and acts on them (freeze stops the stream, gain sets the
 *   brightness), and prints what changed, channel tables 58 85 / 59 95 included.
 * - A line on stdin presses the probe's own freeze button.
 */
import java.io.*;
import java.net.*;
import java.util.Arrays;

public class StandInProbe {
    static volatile boolean frozen;
    static volatile int gain = 60, depth, channel = 6, wifiMode = 2, motor = 1;
    static int lines = 128;
    static final byte[] tableA = new byte[16], tableB = new byte[16];
    static String name;

    public static void main(String[] args) throws Exception {
        name = (args.length > 0 ? args[0] : "SS-1S") + " 0001";
        if (args.length > 1) lines = Integer.parseInt(args[1]);
        if (args.length > 2) depth = Integer.parseInt(args[2]) & 3;
        ServerSocket lineServer = listen(5002), statusServer = listen(5003);
        System.out.println("stand-in probe " + name + ": beacon to 52012, lines on 5002, status on 5003");
        serve(lineServer, StandInProbe::stream);
        serve(statusServer, StandInProbe::status);
        new Thread(() -> { // a line on stdin is the probe's own freeze button
            try (BufferedReader keys = new BufferedReader(new InputStreamReader(System.in))) {
                while (keys.readLine() != null) System.out.println((frozen = !frozen) ? "frozen" : "live");
            } catch (IOException e) { }
        }).start();
        byte[] beacon = new byte[96];
        byte[] head = {0x55, (byte) 0xAA, (byte) 0xFF, 0};
        System.arraycopy(head, 0, beacon, 0, 4);
        beacon[11] = 1;
        put(beacon, 16, "PROBE-" + name.replace(' ', '-'));
        put(beacon, 32, "probe");
        put(beacon, 64, name);
        try (DatagramSocket udp = new DatagramSocket()) {
            while (true) {
                udp.send(new DatagramPacket(beacon, beacon.length, InetAddress.getLoopbackAddress(), 52012));
                Thread.sleep(1000);
            }
        }
    }

    /** Waits up to 10 s for a port that a stand-in before it still holds. */
    static ServerSocket listen(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
            } catch (BindException e) {
                if (i == 50) throw e;
                Thread.sleep(200);
            }
        }
    }

    interface Handler { void run(Socket s) throws Exception; }

    static void serve(ServerSocket server, Handler handler) {
        new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    handler.run(s);
                } catch (Exception e) {
                    System.out.println("connection ended: " + e);
                }
            }
        }).start();
    }

    static void put(byte[] to, int at, String text) {
        byte[] b = text.getBytes();
        System.arraycopy(b, 0, to, at, Math.min(b.length, 32));
    }

    /** 5002: the app's 4-byte ticks are read and dropped; frames go out while not frozen. */
    static void stream(Socket s) throws Exception {
        InputStream in = s.getInputStream();
        new Thread(() -> { try { while (in.read(new byte[64]) >= 0) { } } catch (IOException e) { } }).start();
        OutputStream out = s.getOutputStream();
        byte[] frame = new byte[525 * lines];
        for (int t = 0; ; t++) {
            long next = System.currentTimeMillis() + 100;
            if (!frozen) {
                for (int line = 0; line < lines; line++) {
                    int p = line * 525;
                    byte[] sync = {0x5A, (byte) 0xA5, (byte) 0xFF, 0, 0x5A, (byte) 0xA5, (byte) 0xFF, 0};
                    System.arraycopy(sync, 0, frame, p, 8);
                    frame[p + 9] = (byte) line;
                    for (int i = 0; i < 512; i++) {
                        int bands = ((i + t * 8) / 32) % 2 == 0 ? 90 : 40;
                        int target = Math.abs(i - 256 - (int) (150 * Math.sin(t / 10.0))) < 20 && Math.abs(line - lines / 2) < 10 ? 220 : 0;
                        frame[p + 10 + i] = (byte) Math.min(255, Math.max(bands, target) * gain / 60);
                    }
                }
                out.write(frame);
                out.flush();
            }
            Thread.sleep(Math.max(1, next - System.currentTimeMillis()));
        }
    }

    /** 5003: the app's packets are applied by a reader thread; status goes out every 100 ms. */
    static void status(Socket s) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        new Thread(() -> {
            try {
                byte[] b = new byte[16];
                while (true) {
                    in.readFully(b, 0, 2);
                    int kind = (b[0] & 255) << 8 | b[1] & 255;
                    if (kind == 0x5AA5) {
                        in.readFully(b, 2, 2);
                        if (frozen != ((b[2] & 1) == 0)) System.out.println((frozen = !frozen) ? "frozen" : "live");
                    } else if (kind == 0x5FF5 || kind == 0x5885 || kind == 0x5995) {
                        in.readFully(b, 2, 14);
                        if (kind == 0x5FF5) {
                            String before = state();
                            gain = b[6] & 255; depth = b[8] & 3; channel = b[10] & 255;
                            if (b[11] != 0) { wifiMode = b[11]; motor = b[12]; }
                            if (!before.equals(state())) System.out.println(state());
                        } else if (!Arrays.equals(b, kind == 0x5885 ? tableA : tableB)) {
                            System.out.println("channel table " + Integer.toHexString(kind) + " " + Arrays.toString(Arrays.copyOfRange(b, 2, 14)));
                            System.arraycopy(b, 0, kind == 0x5885 ? tableA : tableB, 0, 16);
                        }
                    }
                }
            } catch (IOException e) { }
        }).start();
        OutputStream out = s.getOutputStream();
        while (true) {
            byte[] p = new byte[20];
            p[0] = 0x5A; p[1] = (byte) 0xA5; p[2] = (byte) (frozen ? 0 : 1);
            p[4] = 0x5F; p[5] = (byte) 0xF5;
            p[10] = (byte) gain; p[12] = (byte) depth; p[14] = (byte) channel; p[15] = (byte) wifiMode; p[16] = (byte) motor;
            out.write(p);
            out.flush();
            Thread.sleep(100);
        }
    }

    static String state() {
        return "gain " + gain + " depth " + depth + " channel " + channel + " wifi mode " + wifiMode + " motor LE " + motor;
    }
}
