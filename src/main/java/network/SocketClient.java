/*
 * Keeps one TCP connection to a game server and exchanges short text messages over it. connect
 * must run first, because it creates the streams that send and readMessage use. Incoming bytes are
 * split on '@' into a queue, and a trailing partial piece waits in pending until later reads
 * complete it. Commands are colon-separated strings such as "1:…", "2:…" and "5:…", and replies
 * are read back as integers. Any I/O failure calls disconnect, which drops the socket and any
 * queued messages.
 */
package network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import app.util.Logger;

public class SocketClient
{
    /**
     * Complete messages parsed but not yet returned; also serves as the lock for reading.
     */
    private final List<String> messages;
    /**
     * One read takes at most 256 bytes, so longer messages arrive over several reads and depend on
     * pending.
     */
    private final byte[] buffer;
    private final Logger logger;
    /**
     * Text after the last '@' of a chunk that did not end with '@'.
     */
    private String pending;
    private Socket socket;
    private DataInputStream input;
    private DataOutputStream output;
    
    public SocketClient(final Logger theLogger) {
        this.logger = theLogger;
        this.buffer = new byte[256];
        this.messages = new ArrayList<String>(10);
    }
    
    /**
     * input, output and pending are left as they are; connect replaces the streams and resets
     * pending.
     */
    private synchronized void disconnect() {
        if (this.socket != null) {
            try {
                this.socket.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.socket = null;
        synchronized (this.messages) {
            this.messages.clear();
        }
    }
    
    // Messages are separated by '@'; a trailing piece without '@' is kept until the rest arrives
    private String readMessage() throws IOException {
        synchronized (this.messages) {
            if (!this.messages.isEmpty()) {
                return this.messages.remove(0);
            }
            while (this.messages.isEmpty()) {
                int size;
                // read blocks until data arrives; a return of 0 is read again and -1 means the
                // stream ended.
                for (size = 0; size == 0; size = this.input.read(this.buffer));
                if (size == -1) {
                    throw new IOException("Disconnected");
                }
                boolean incomplete = false;
                // Decoded with the platform charset and trimmed, so whitespace around the chunk
                // does not hide a final '@'.
                String data = new String(this.buffer, 0, size).trim();
                if (!data.endsWith("@")) {
                    this.logger.debug("Incomplete data detected");
                    incomplete = true;
                }
                // split drops trailing empty strings: "a@b@" gives [a, b], both complete, while
                // "a@b" gives [a, b] with size 1, leaving b as the partial tail.
                final String[] messages = data.split("@");
                size = messages.length;
                if (incomplete) {
                    --size;
                }
                for (int i = 0; i < size; ++i) {
                    // pending is cleared after use, so it joins only the first complete piece of
                    // this chunk.
                    if (this.pending != null) {
                        this.logger.debug("Adding incomplete data " + this.pending + "to command " + messages[i]);
                        this.messages.add(this.pending + messages[i]);
                        this.pending = null;
                    }
                    else {
                        this.messages.add(messages[i]);
                    }
                }
                // A chunk with no '@', such as "ab", gives size 0 and is appended whole to
                // pending; the outer loop keeps reading because the queue is still empty.
                if (incomplete) {
                    if (this.pending == null) {
                        this.pending = messages[size];
                    }
                    else {
                        this.pending += messages[size];
                    }
                    this.logger.debug("Incomplete data is " + this.pending);
                }
            }
            return this.messages.remove(0);
        }
    }
    
    /**
     * Returns early if a socket is already open. A socket built from a host and port is either
     * connected or throws, so an IOException leaves through the catch.
     */
    public void connect() {
        if (this.socket != null && this.socket.isConnected() && this.socket.isBound() && !this.socket.isClosed()) {
            return;
        }
        try {
            boolean connected = false;
            while (!connected) {
                this.socket = new Socket(System.getProperty("game.server.host", "play.example"), 8093);
                if (this.socket.isConnected() && this.socket.isBound() && !this.socket.isClosed()) {
                    connected = true;
                }
            }
            // Clears leftovers from an earlier connection so they are not joined to new messages.
            this.pending = null;
            this.input = new DataInputStream(this.socket.getInputStream());
            this.output = new DataOutputStream(this.socket.getOutputStream());
        }
        catch (IOException e) {
            e.printStackTrace();
            this.disconnect();
        }
    }
    
    public void sendInt(final int value) {
        this.send(String.valueOf(value));
    }
    
    /**
     * Returns null after disconnecting if reading fails.
     */
    public String receiveMessage() {
        String result = null;
        try {
            result = this.readMessage();
        }
        catch (IOException e) {
            this.disconnect();
        }
        return result;
    }
    
    /**
     * Sends, for example, "1:join:0:5" for ("join", 5) and reads the next message as the integer
     * reply; a failure returns 3.
     */
    public int sendSingleIntCommand(final String message, final int value) {
        try {
            this.send("1:" + message + ":0:" + value);
            return Integer.parseInt(this.readMessage());
        }
        catch (NumberFormatException ignored) {
            this.disconnect();
        }
        catch (IOException e) {
            e.printStackTrace();
            this.disconnect();
        }
        return 3;
    }
    
    /**
     * Same exchange with two text arguments; a failure returns 0.
     */
    public int sendTwoArgCommand(final String message1, final String message2, final int value) {
        try {
            this.send("2:" + message1 + ":" + message2 + ":" + value);
            return Integer.parseInt(this.readMessage());
        }
        catch (NumberFormatException ignored) {
            this.disconnect();
        }
        catch (IOException e) {
            e.printStackTrace();
            this.disconnect();
        }
        return 0;
    }
    
    public void send(final String s) {
        try {
            this.logger.debug("Sending " + s);
            // No '@' or other separator is appended; bytes use the platform charset.
            this.output.write(s.getBytes());
            this.output.flush();
        }
        catch (IOException e) {
            this.disconnect();
        }
    }
    
    public void close() {
        this.disconnect();
    }
    
    public void sendPing() {
        // A ping is just the command number 8 sent as text.
        this.sendInt(8);
    }
    
    public boolean isConnected() {
        return this.socket != null && this.socket.isConnected() && this.socket.isBound() && !this.socket.isClosed();
    }
    
    public void sendStatus(final int value) {
        // Sends "5:<value>" with no reply read.
        this.send("5:" + value);
    }
}
