/*
 * Checks how SocketClient cuts the game stream into messages that each end with '@'. Each test
 * binds a loopback ServerSocket on port 8093, lets the client connect to it through
 * "game.server.host", and writes raw bytes from the accepted peer socket.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import app.util.Logger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Message framing of SocketClient against a loopback peer on the game port. */
@RunWith(RobolectricTestRunner.class)
public class SocketClientTest {
    private ServerSocket server;
    private Socket peer;
    private final SocketClient client = new SocketClient(new Logger());

    @Before
    public void connect() throws Exception {
        System.setProperty("game.server.host", "127.0.0.1");
        server = new ServerSocket();
        // Set before binding so the port can be bound again while the previous test's connection
        // is still closing.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8093));
        // The connect can come before the accept because the connection waits in the server
        // socket's backlog until it is accepted.
        client.connect();
        peer = server.accept();
    }

    @After
    public void close() throws Exception {
        client.close();
        server.close();
    }

    private void write(String text) throws Exception {
        peer.getOutputStream().write(text.getBytes());
        peer.getOutputStream().flush();
    }

    @Test
    public void joinsAMessageSplitAcrossReads() throws Exception {
        FutureTask<String> read = new FutureTask<>(client::receiveMessage);
        new Thread(read).start();
        write("8:13:");
        // Gives the client time to read "8:13:" alone, so it must keep that part and join it to
        // the next read; the timeout on get fails the test instead of hanging it.
        Thread.sleep(200);
        write("30@");
        assertEquals("8:13:30", read.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void servesSeveralMessagesOfOneReadOneByOne() throws Exception {
        // One write carries both messages and nothing more is sent, so the second call must be
        // served from bytes already read.
        write("0@4:0:Opponent@");
        assertEquals("0", client.receiveMessage());
        assertEquals("4:0:Opponent", client.receiveMessage());
    }

    @Test
    public void closedPeerGivesNullAndDisconnects() throws Exception {
        peer.close();
        assertNull(client.receiveMessage());
        assertFalse(client.isConnected());
    }
}
