/*
 * Keeps a device link over two SocketClient connections to one address, on ports 5002 and 5003,
 * and passes their data to a FrameResult listener. A PollThread calls tick every 100 ms under this
 * object's lock. While offline, tick reconnects; once online, it sends a fixed command on the
 * first socket and listener.encodeFrame output on the second. updateConnection, onReceive and
 * onSocketClosed are called with the SocketClient concerned. The link counts as connected only
 * when both sockets are. A DataSenderThread, started on connect, hands queued bytes from the first
 * socket to listener.onReceive and from the second to listener.parseHeaderFlags on its own thread.
 * Closing either socket marks the link down and stops that thread.
 */
package app.core;

import java.util.ArrayList;

public class DeviceConnection {

    protected SocketClient primarySocket;
    protected SocketClient secondarySocket;

    /**
     * Only ever increments and is never reset here, so tick's modulo and encodeFrame see a
     * steadily rising value.
     */
    protected int tickCount = 0;
    protected DeviceConnection.PollThread pollThread = null;

    /**
     * Four bytes left at their default zero and sent unchanged on every connected tick.
     */
    private byte[] commandBuffer = new byte[4];

    /**
     * Guarded by this object's monitor; only updateConnection sets it true and only onSocketClosed
     * sets it false.
     */
    protected boolean connected = false;
    /**
     * Guards creating and clearing senderThread, so the null checks under it start at most one
     * sender.
     */
    private Object lock = new Object();
    private DeviceConnection.DataSenderThread senderThread = null;


    /**
     * Drains two FIFO queues, taking one item from each per pass, so each queue reaches the
     * listener in arrival order.
     */
    private class DataSenderThread extends Thread {
        protected ArrayList<byte[]> pendingWrites = new ArrayList<>();
        /**
         * Sum of the lengths of the arrays in pendingWrites, updated under that list's lock.
         */
        protected int pendingBytes = 0;
        protected ArrayList<byte[]> secondaryQueue = new ArrayList<>();
        private volatile boolean stopped = false;

        /**
         * Called from onReceive for the first socket. Once more than 84000 bytes are waiting, the
         * caller sleeps 10 ms after adding; this slows its reads but drops nothing.
         */
        protected void enqueueFirst(byte[] data) {
            boolean throttle = false;
            synchronized (pendingWrites) {
                pendingWrites.add(data);
                pendingBytes += data.length;
                throttle = pendingBytes > 84000;
            }

            // slow the producer down while too much data is queued
            if (throttle){
                try {
                    Thread.sleep(10);
                }catch (Exception e){e.printStackTrace();}
            }
        }

        protected void enqueueSecond(byte[] data) {
            synchronized (secondaryQueue) {
                secondaryQueue.add(data);
            }
        }

        /**
         * Clears both queues, discarding any unsent data, then sets the flag that ends run after
         * its current pass.
         */
        protected void cancel() {
            synchronized (pendingWrites) {
                pendingWrites.clear();
            }
            synchronized (secondaryQueue) {
                secondaryQueue.clear();
            }
            stopped = true;
        }

        public void run() {
            super.run();

            while(!this.stopped) {
                while(true) {
                    // With both queues empty, sleeps 5 ms and breaks to the outer loop so the stop
                    // flag is checked again.
                    if (this.pendingWrites.size() <= 0 && this.secondaryQueue.size() <= 0) {
                        try {
                            Thread.sleep(5);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }

                    // Takes at most one item from each queue per pass, so a burst on one queue
                    // does not hold back the other.
                    byte[] data = null;
                    synchronized (this.pendingWrites) {
                        if (this.pendingWrites.size() > 0) {
                            data = this.pendingWrites.get(0);
                            this.pendingWrites.remove(0);
                            this.pendingBytes -= data.length;
                        }
                    }

                    if (data != null) {
                        // The listener runs on this thread, not on the caller of enqueueFirst.
                        DeviceConnection.this.listener.onReceive(data);
                    }

                    data = null;
                    synchronized (this.secondaryQueue) {
                        if (this.secondaryQueue.size() > 0) {
                                data = this.secondaryQueue.get(0);
                                this.secondaryQueue.remove(0);
                        }
                    }

                    if (data != null) {
                        DeviceConnection.this.listener.parseHeaderFlags(data);
                    }
                }
            }
        }
    }

    /**
     * The probe's address: the "probe.address" system property where set (tests and runs here set
     * it to 127.0.0.1), else the address the code gives.
     */
    public static String probeAddress(String given) {
        return System.getProperty("probe.address", given);
    }

    /**
     * Resolved once for each instance when it is created.
     */
    protected String address = probeAddress("192.168.1.1");

    protected FrameResult listener;
    public DeviceConnection(FrameResult listener) {
        this.listener = listener;
        ProbeState.initialize();
    }

    public String getType(){
        return "DF";
    }

    /**
     * Creates each missing socket and connects any socket that is not connected, so repeated calls
     * from tick only retry what is down. Both connect to address, with 990 as connect's third
     * argument.
     */
    protected void connectSockets() {
        if (primarySocket == null){
            primarySocket = new SocketClient(this);
            // The ids 2 and 3 are how onReceive tells the two sockets apart, so they must
            // stay distinct.
            primarySocket.id = 2;
        }
        if (!primarySocket.isConnected()){
            int linePort = 5002;
            primarySocket.connect(address, linePort, 990);
        }


        if (secondarySocket == null){
            secondarySocket = new SocketClient(this);
            secondarySocket.id = 3;
        }
        if (!secondarySocket.isConnected()){
            int statusPort = 5003;
            secondarySocket.connect(address, statusPort, 990);
        }

    }

    /**
     * Disconnects and drops both sockets, so the next connectSockets builds fresh ones.
     */
    protected void closeSockets(){
        if (primarySocket != null){
            primarySocket.disconnect();
            primarySocket = null;
        }

        if (secondarySocket != null){
            secondarySocket.disconnect();
            secondarySocket = null;
        }
    }


    public synchronized boolean isConnected() {
        return connected;
    }


    public synchronized void updateConnection(SocketClient sc) {
        boolean wasConnected = this.connected;
        // Sets connected only when both sockets are up; one socket alone never sets it, and this
        // method never clears it.
        if (this.secondarySocket != null && this.secondarySocket.isConnected()) {
            if (this.primarySocket != null && this.primarySocket.isConnected()) {
                this.connected = true;
            }
        }

        if (this.connected) {
            if (this.primarySocket != null) {
                // Once connected, the first socket gets read timeout 0 and the second 5000, the
                // same values onReceive sets after each read.
                this.primarySocket.setReadTimeout(0);
            }

            if (this.secondarySocket != null) {
                this.secondarySocket.setReadTimeout(5000);
            }
        }

        // The listener hears only real changes, so repeated calls while already connected do not
        // repeat restore(true).
        if (wasConnected != this.connected) {
            this.listener.restore(this.connected);
        }

        // Starts the sender only on the false-to-true edge; the null check under lock keeps a
        // second one from starting.
        if (!wasConnected && this.connected) {
            synchronized(this.lock) {
                if (this.senderThread == null) {
                    this.senderThread = new DeviceConnection.DataSenderThread();
                    this.senderThread.setPriority(5);
                    this.senderThread.start();
                }
            }
        }

    }


    public void onReceive(SocketClient sc, byte[] data, int length) {
        // Copies the bytes actually read out of the socket's read buffer, which its next read
        // reuses; for example, a 4096-byte buffer with 100 bytes read becomes a 100-byte array. A
        // length of 0 or less yields null, so nothing is queued, but the timeout is still reset.
        if (length > 0) {
            byte[] trimmed = new byte[length];
            System.arraycopy(data, 0, trimmed, 0, length);
            data = trimmed;
        }else {
            data = null;
        }

        // Read once: onSocketClosed may clear it on another thread.
        DataSenderThread sender = this.senderThread;
        // Sockets are matched by id, using the 2 and 3 set in connectSockets.
        if (this.primarySocket != null && sc.id == this.primarySocket.id) {
            if (data != null && this.listener != null && sender != null) {
                sender.enqueueFirst(data);
            }

            // Reset after every read, including empty ones.
            sc.setReadTimeout(0);
        } else if (this.secondarySocket != null && sc.id == this.secondarySocket.id) {
            if (data != null && this.listener != null && sender != null) {
                sender.enqueueSecond(data);
            }

            sc.setReadTimeout(5000);
        }

    }

    /**
     * Any one closed socket takes the whole link down. The other socket is not touched here, so a
     * later connectSockets only reconnects what is down.
     */
    public synchronized void onSocketClosed(SocketClient sc) {
        boolean wasConnected = this.connected;
        this.connected = false;
        if (wasConnected) {
            this.listener.restore(false);
        }

        // Always true here, since connected was just cleared, so every close cancels and drops the
        // sender.
        if (!this.connected) {
            synchronized(this.lock) {
                if (this.senderThread != null) {
                    this.senderThread.cancel();
                    this.senderThread = null;
                }
            }
        }

    }


    // reconnects every 10th tick while offline, otherwise sends the periodic frames
    protected synchronized void tick() {
        this.tickCount++;
        if (!this.isConnected()) {
            // With the poll thread's 100 ms sleep, every tenth tick means a reconnect attempt
            // roughly once a second.
            if (this.tickCount % 10 == 0) {
                this.connectSockets();
            }
        } else {
            if (this.primarySocket != null) {
                this.primarySocket.send(commandBuffer, 2000);
            }

            if (this.listener != null) {
                // A null frame means nothing is sent on the second socket this tick.
                byte[] response = this.listener.encodeFrame(this.tickCount);
                if (response != null && secondarySocket != null) {
                    secondarySocket.send(response, 2000);
                }
            }
        }
    }


    /**
     * Does nothing while a running thread exists; a cancelled thread is replaced by a new one.
     */
    public synchronized void startPolling(){
        if(pollThread != null && pollThread.isRunning()) {
            return;
        }

        pollThread = new PollThread();
        pollThread.start();
    }

    public synchronized void stopPolling(){
        if(pollThread != null){
            pollThread.cancel();
        }
        pollThread = null;
        // Sockets are closed right after cancel; the poll thread checks the flag under this
        // object's lock before each tick, so no tick reopens them.
        closeSockets();
    }

    /**
     * running is checked again inside the lock, so a cancel that lands while the thread waits for
     * the lock skips the pending tick.
     */
    protected class PollThread extends Thread {
        private volatile boolean running = true;
        public void cancel() {
            running = false;
        }
        public boolean isRunning(){
            return running;
        }
        public void run() {
            while (running){
                synchronized (DeviceConnection.this) {
                    if (running) {
                        tick();
                    }
                }
                try {
                    // The sleep is outside the lock, so other synchronized calls can run between
                    // ticks.
                    Thread.sleep(100);
                }catch (Exception e){e.printStackTrace();}
            }
        }
    }




}
