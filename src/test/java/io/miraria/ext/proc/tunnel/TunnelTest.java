package io.miraria.ext.proc.tunnel;

import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.Sshd;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.*;

class TunnelTest {

    private static Sshd sshd;
    private static String ssh;
    private static Greeter far;

    @BeforeAll
    static void start() throws Exception {
        sshd = new Sshd();
        ssh = unique("tunnel-host");
        Host.run("add", ssh, sshd.storeJson());
        far = new Greeter();
    }

    @AfterAll
    static void stop() throws Exception {
        far.close();
        sshd.close();
    }

    @Test
    void localTunnelForwardsUntilStopped() throws Exception {
        var port = freePort();
        var tunnel = addTunnel("{\"type\":\"sshLocalTunnel\",\"host\":\"" + ssh + "\",\"originPort\":" + port
                + ",\"remoteAddress\":\"127.0.0.1\",\"remotePort\":" + far.port() + "}");
        startAndCheck(tunnel, port, () -> new Socket("127.0.0.1", port));
    }

    @Test
    void remoteTunnelForwardsBackUntilStopped() throws Exception {
        var port = freePort();
        var tunnel = addTunnel("{\"type\":\"sshRemoteTunnel\",\"host\":\"" + ssh + "\",\"remotePort\":" + port
                + ",\"originAddress\":\"127.0.0.1\",\"originPort\":" + far.port() + "}");
        startAndCheck(tunnel, port, () -> new Socket("127.0.0.1", port));
    }

    @Test
    void dynamicTunnelIsASocksProxyUntilStopped() throws Exception {
        var port = freePort();
        var tunnel = addTunnel("{\"type\":\"sshDynamicTunnel\",\"host\":\"" + ssh + "\",\"address\":\"127.0.0.1\",\"port\":"
                + port + "}");
        startAndCheck(tunnel, port, () -> socks5(port, far.port()));
    }

    @Test
    void deadTunnelIsRestarted() throws Exception {
        var port = freePort();
        var tunnel = addTunnel("{\"type\":\"sshLocalTunnel\",\"host\":\"" + ssh + "\",\"originPort\":" + port
                + ",\"remoteAddress\":\"127.0.0.1\",\"remotePort\":" + far.port() + "}");
        SingletonSessionStore<?> store = tunnel.getStore().asNeeded();
        // A short alive interval for this test only, cleared in finally so later tests keep the
        // default.
        System.setProperty("miraria.sessionAliveMillis", "200");
        try {
            tunnel.getProvider().launch(tunnel).run();
            var first = forwarder(port);
            first.destroyForcibly();
            // Waits for the exit, so the old process can no longer match as the new forwarder.
            first.onExit().get();
            ProcessHandle second = null;
            // Looks for a different pid for at most 200 × 50 ms = 10 s.
            for (int i = 0; i < 200 && second == null; i++) {
                Thread.sleep(50);
                second = ProcessHandle.allProcesses()
                        .filter(p -> p.pid() != first.pid() && isForwarder(p, port))
                        .findFirst()
                        .orElse(null);
            }
            assertNotNull(second, "no new ssh forward after the first died");
            // connect retries, because the restarted ssh binds the port only after its login.
            assertEquals(far.greeting(), readGreeting(connect(port)));
            assertTrue(store.isSessionRunning());
        } finally {
            System.clearProperty("miraria.sessionAliveMillis");
            // Stops the session even on failure, so no ssh keeps the port after the test.
            store.stopSessionIfNeeded();
        }
    }

    /** The ssh process that forwards the local port. */
    private static ProcessHandle forwarder(int port) {
        return ProcessHandle.allProcesses().filter(p -> isForwarder(p, port)).findFirst().orElseThrow();
    }

    private static boolean isForwarder(ProcessHandle p, int port) {
        return p.isAlive()
                && p.info().command().map(c -> c.endsWith("/ssh")).orElse(false)
                && p.info().arguments().map(a -> List.of(a).contains(port + ":127.0.0.1:" + far.port())).orElse(false);
    }

    static String unique(String name) {
        // Eight hex digits of a random UUID, e.g. "tunnel-3f9a1c2e".
        return name + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    private static DataStoreEntry addTunnel(String json) throws Exception {
        var name = unique("tunnel");
        Host.run("add", name, json);
        return Host.get().entry(name);
    }

    /** Starts the tunnel as the host's start button does, checks it, stops it and checks the port is closed. */
    private static void startAndCheck(DataStoreEntry tunnel, int port, Callable<Socket> through) throws Exception {
        // The tunnel shows under a tunnel group, and that group shows under the ssh host entry.
        var group = tunnel.getProvider().getDisplayParent(tunnel);
        assertEquals("sshTunnelGroup", group.getProvider().getId());
        assertEquals(Host.get().entry(ssh), group.getProvider().getDisplayParent(group));

        tunnel.getProvider().launch(tunnel).run();
        SingletonSessionStore<?> store = tunnel.getStore().asNeeded();
        assertTrue(store.isSessionRunning());
        assertEquals(far.greeting(), readGreeting(through.call()));
        store.stopSessionIfNeeded();
        assertFalse(store.isSessionRunning());
        // Once stopped, nothing listens on the port, so the connect fails.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
    }

    /** Opens a connection to 127.0.0.1:target through the SOCKS5 proxy on the port (no login). */
    static Socket socks5(int proxyPort, int target) throws IOException {
        var socket = new Socket("127.0.0.1", proxyPort);
        socket.setSoTimeout(10000);
        var out = socket.getOutputStream();
        var in = new DataInputStream(socket.getInputStream());
        // Greeting: version 5, one method, method 0 (no authentication). The proxy must choose
        // method 0.
        out.write(new byte[] {5, 1, 0});
        assertArrayEquals(new byte[] {5, 0}, in.readNBytes(2));
        out.write(new byte[] {5, 1, 0, 1, 127, 0, 0, 1, (byte) (target >> 8), (byte) target});
        // With an IPv4 bound address the reply is 10 bytes. Byte 1 is the status, and 0 means
        // success.
        var reply = in.readNBytes(10);
        assertEquals(0, reply[1], "SOCKS5 reply");
        return socket;
    }

    /** Connects once the port is listening (a new ssh binds it only after its login). */
    static Socket connect(int port) throws Exception {
        // Up to 201 tries with 200 sleeps of 50 ms, about 10 s, then the last failure is thrown.
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (IOException e) {
                if (i == 200) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    static int freePort() throws IOException {
        // The port is released again on return, so the tunnel can bind it.
        try (var s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static String readGreeting(Socket socket) throws IOException {
        try (socket) {
            socket.setSoTimeout(10000);
            var in = new DataInputStream(socket.getInputStream());
            // One length byte, then that many UTF-8 bytes, so greetings over 255 bytes cannot be
            // framed.
            var bytes = new byte[in.readUnsignedByte()];
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /** A small server on loopback that greets every connection with its own text and closes it. */
    static final class Greeter implements AutoCloseable {

        /**
         * Backlog 50, bound to loopback only.
         */
        private final ServerSocket server = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
        /**
         * The text holds the port, so each Greeter's reply is its own.
         */
        private final String greeting = "hello from " + server.getLocalPort();

        Greeter() throws IOException {
            // A daemon thread, so it never keeps the JVM alive. After close(), accept throws and
            // the loop ends on isClosed.
            Thread.ofPlatform().daemon().start(() -> {
                while (!server.isClosed()) {
                    try (var s = server.accept()) {
                        var bytes = greeting.getBytes(StandardCharsets.UTF_8);
                        // write(int) sends only the low byte, the length the reader reads first.
                        s.getOutputStream().write(bytes.length);
                        s.getOutputStream().write(bytes);
                    } catch (IOException ignored) {
                    }
                }
            });
        }

        int port() {
            return server.getLocalPort();
        }

        String greeting() {
            return greeting;
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }
}
