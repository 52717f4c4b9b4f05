/*
 * Runs one TCP connection on a background ReaderThread. The thread connects, then loops: it writes
 * queued bytes and performs a single read whenever setReadTimeout asks for one, handing received
 * bytes to the DeviceConnection listener. connect must run first, because send and setReadTimeout
 * do nothing until a reader thread exists. socketLock guards the socket between connect and the
 * thread, threadLock guards readerThread, and the client's own monitor serializes connect,
 * disconnect and isConnected. When the loop or the connect attempt ends, the thread that is still
 * current calls disconnect, which closes the socket and reports onSocketClosed.
 */
package app.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SocketClient {
    protected DeviceConnection listener;
    protected InputStream inputStream;
    protected OutputStream outputStream;
    protected ReaderThread readerThread;
    public int id;
    protected Socket socket;
    /**
     * Guards socket while run creates, connects or replaces it, and while applyTimeout changes its
     * timeout.
     */
    protected Object socketLock;
    /**
     * Guards readerThread, so send, setReadTimeout, connect, disconnect and a finishing thread all
     * see the same current thread.
     */
    protected Object threadLock;
    /**
     * host, port and timeout are copied from connect just before the thread starts. run reads them
     * to build the address and passes timeout to Socket.connect as milliseconds.
     */
    protected String host;
    protected int port;
    protected int timeout;

    public SocketClient(DeviceConnection listener) {
        super();
        this.socketLock = new Object();
        this.threadLock = new Object();
        this.listener = listener;
        this.id = 0;
        this.socket = null;
    }

    /**
     * Closes and drops the socket, then interrupts and forgets a live reader thread. A close error
     * is only printed. onSocketClosed fires even when nothing was open, so every call reports
     * once.
     */
    public void disconnect() {
        synchronized(this) {
            if(this.socket != null) {
                try {
                    this.socket.close();
                }
                catch(IOException e) {
                    e.printStackTrace();
                }

                this.socket = null;
            }

            synchronized(this.threadLock) {
                if(this.readerThread != null && this.readerThread.isAlive()) {
                    // The loop checks isInterrupted on each pass, and an interrupt during
                    // Thread.sleep throws, so the thread stops on its next pass.
                    this.readerThread.interrupt();
                    this.readerThread = null;
                }
            }
        }

        // Runs after both locks are released.
        this.listener.onSocketClosed(this);
    }

    public synchronized boolean isConnected() {
        // True only for a socket that exists, was connected and has not been closed.
        return this.socket != null && !this.socket.isClosed() && this.socket.isConnected();
    }

    /**
     * Bytes are queued here and written by the reader thread on a later pass. They are dropped
     * without notice when no thread exists or the queue would overflow.
     */
    public void send(byte[] data, int length) {
        synchronized(this.threadLock) {
            if(this.readerThread != null) {
                this.readerThread.queueWrite(data, length);
            }
        }
    }

    /**
     * Each call sets the socket timeout if it changed and asks the reader thread for exactly one
     * read. Without these calls the thread only writes and sleeps.
     */
    public void setReadTimeout(int timeoutMs) {
        synchronized(this.threadLock) {
            if(this.readerThread != null) {
                this.readerThread.applyTimeout(timeoutMs);
            }
        }
    }

    /**
     * Returns as soon as the reader thread starts. The outcome arrives later through
     * listener.updateConnection, or onSocketClosed when the connect fails. A socket that is
     * already connected is closed first, and its reader thread is stopped.
     */
    public synchronized void connect(String host, int port, int timeout) {
        // The old reader thread is stopped and let go before its socket closes, so its end does
        // not close the new socket.
        synchronized(this.threadLock) {
            if(this.readerThread != null) {
                this.readerThread.interrupt();
                this.readerThread = null;
            }
        }

        synchronized(this.socketLock) {
            if(this.socket != null && this.socket.isConnected()) {
                try {
                    this.socket.close();
                }
                catch(IOException e) {
                    e.printStackTrace();
                }

                this.socket = null;
            }
        }

        // The new thread reads host, port and timeout in run, so they are set before start.
        synchronized(this.threadLock) {
            this.host = host;
            this.port = port;
            this.timeout = timeout;
            this.readerThread = new ReaderThread();
            this.readerThread.setPriority(5);
            this.readerThread.start();
        }
    }

    public class ReaderThread extends Thread {
        /**
         * Allocated in run at 14600 bytes. The same array is passed to onReceive each time and is
         * overwritten by the next read.
         */
        protected byte[] buffer;
        /**
         * Sum of readTimeout over consecutive read timeouts, reset to 0 after any read that
         * returns.
         */
        protected volatile int elapsedTimeout;
        /**
         * Fixed 8192-byte outgoing queue; its first pendingLength bytes are waiting to be sent.
         */
        protected byte[] pendingBuffer;
        protected int pendingLength;
        /**
         * One-shot flag. applyTimeout sets it, the loop clears it before reading, and a timed-out
         * read sets it again so the read is retried.
         */
        protected volatile boolean readRequested;
        /**
         * Starts at -1, so the first applyTimeout always calls setSoTimeout. Later calls skip it
         * when the value is unchanged.
         */
        protected volatile int readTimeout;

        public ReaderThread() {
            super();
            this.readRequested = false;
            this.readTimeout = -1;
            this.elapsedTimeout = 0;
            this.pendingBuffer = new byte[8192];
            this.pendingLength = 0;
        }

        /**
         * Ignored while socket is null, that is, before run creates it or after it is cleared; no
         * read is requested then. With 500 ms, the first call sets SO_TIMEOUT to 500, and later
         * 500 ms calls only raise readRequested.
         */
        public void applyTimeout(int timeoutMs) {
            synchronized(SocketClient.this.socketLock) {
                if(SocketClient.this.socket != null) {
                    if(this.readTimeout != timeoutMs) {
                        this.readTimeout = timeoutMs;
                        try {
                            SocketClient.this.socket.setSoTimeout(timeoutMs);
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
                    }

                    this.readRequested = true;
                }
            }
        }

        public synchronized void queueWrite(byte[] data, int length) {
            synchronized(this.pendingBuffer) {
                // The whole array is appended only if it and the queued bytes together stay under
                // 8192; otherwise it is dropped. With 8000 bytes queued, a 200-byte write is
                // dropped because 8200 is not below 8192.
                if(data.length + this.pendingLength < 8192) {
                    System.arraycopy(data, 0, this.pendingBuffer, this.pendingLength, data.length);
                    this.pendingLength += data.length;
                }
            }
        }

        @Override
        public void run() {
            // Set to 1 once the socket connected and its streams were taken, otherwise 0. It is
            // decided under socketLock and acted on outside it.
            int connected;
            synchronized(SocketClient.this.socketLock) {
                SocketClient.this.socket = new Socket();
                InetSocketAddress address = new InetSocketAddress(SocketClient.this.host, SocketClient.this.port);
                try {
                    // Asks for a 14600-byte receive buffer, then for 29200 if the reported size
                    // differs. Reads still use the 14600-byte array.
                    SocketClient.this.socket.setReceiveBufferSize(14600);
                    this.buffer = new byte[14600];
                    if(SocketClient.this.socket.getReceiveBufferSize() != 29200) {
                        SocketClient.this.socket.setReceiveBufferSize(29200);
                    }

                    // Blocks for up to timeout ms. Any failure closes the socket and nulls it, so
                    // the check below sees no connection.
                    SocketClient.this.socket.connect(address, SocketClient.this.timeout);
                }
                catch(Exception e) {
                    e.printStackTrace();
                    try {
                        SocketClient.this.socket.close();
                    }
                    catch(Exception closeError) {
                        closeError.printStackTrace();
                    }

                    SocketClient.this.socket = null;
                }

                if(SocketClient.this.socket != null && SocketClient.this.socket.isConnected()) {
                    try {
                        SocketClient.this.inputStream = SocketClient.this.socket.getInputStream();
                        SocketClient.this.outputStream = SocketClient.this.socket.getOutputStream();
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }

                    connected = 1;
                }
                else {
                    connected = 0;
                }
            }

            if(connected != 0) {
                // The listener hears of the connection before any byte is written or read.
                SocketClient.this.listener.updateConnection(SocketClient.this);
                boolean alive;
                byte[] outgoing;
                synchronized(SocketClient.this.socketLock) {
                    // Checked again on every pass, so an interrupt or a socket closed by disconnect
                    // ends the loop. disconnect does not take socketLock, so the socket is read
                    // once.
                    Socket current = SocketClient.this.socket;
                    alive = !this.isInterrupted() && current != null && current.isConnected();
                    outgoing = null;
                }

                while(alive) {
                    // A write that timed out keeps outgoing, so it is retried before newly queued
                    // bytes are taken.
                    if(outgoing == null) {
                        synchronized(this.pendingBuffer) {
                            if(SocketClient.this.outputStream != null && this.pendingLength > 0) {
                                // Copying and zeroing pendingLength under the queue lock lets
                                // queueWrite keep appending while this write is in progress.
                                outgoing = new byte[this.pendingLength];
                                System.arraycopy(this.pendingBuffer, 0, outgoing, 0, this.pendingLength);
                                this.pendingLength = 0;
                            }
                        }
                    }

                    try {
                        if(outgoing != null && SocketClient.this.outputStream != null) {
                            SocketClient.this.outputStream.write(outgoing);
                            outgoing = null;
                        }
                    }
                    catch(SocketTimeoutException e) {
                        e.printStackTrace();
                    }
                    catch(IOException e) {
                        // Any other write error ends the loop, which leads to disconnect below.
                        e.printStackTrace();
                        break;
                    }

                    if(this.readRequested) {
                        this.readRequested = false;
                        try {
                            if(SocketClient.this.inputStream != null) {
                                // One read per request. At end of stream read returns -1, nothing
                                // is delivered, and the loop goes on.
                                int read = SocketClient.this.inputStream.read(this.buffer);
                                if(read > 0) {
                                    SocketClient.this.listener.onReceive(SocketClient.this, this.buffer, read);
                                }

                                this.elapsedTimeout = 0;
                            }
                        }
                        catch(SocketTimeoutException e) {
                            e.printStackTrace();
                            this.readRequested = true;
                            // Give up after 4000 ms of consecutive read timeouts
                            this.elapsedTimeout += this.readTimeout;
                            // With a 1000 ms read timeout, the fourth timeout in a row brings the
                            // total to 4000 and ends the loop.
                            if(this.elapsedTimeout >= 4000) {
                                break;
                            }
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    else {
                        try {
                            // With no read requested the thread sleeps 5 ms per pass rather than
                            // spinning. An interrupt here ends the loop.
                            Thread.sleep(5);
                        }
                        catch(InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Liveness is checked again after each pass under socketLock.
                    synchronized(SocketClient.this.socketLock) {
                        Socket current = SocketClient.this.socket;
                        alive = !this.isInterrupted() && current != null && current.isConnected();
                    }
                }
            }

            // Reached on every exit from the loop and after a failed connect, so the socket is
            // closed and the listener is told; a thread that connect has replaced leaves the new
            // socket alone.
            boolean current;
            synchronized(SocketClient.this.threadLock) {
                // disconnect and connect both null readerThread before they interrupt, so a thread
                // stopped by either one skips disconnect here and does not report twice.
                current = SocketClient.this.readerThread == this;
            }
            if(current) {
                SocketClient.this.disconnect();
            }
        }
    }

}
