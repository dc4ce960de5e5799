package io.miraria.ext.proc.rdp;

import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.ext.base.host.AbstractHostStore;
import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.Sshd;
import io.miraria.ext.uacc.LicencePagesTest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * RDP entries launched as the host's terminal action would: the real xfreerdp (on the tests' Xvfb)
 * connects to a loopback port of the test, which reads its connection request, whose cookie names
 * the user, and then closes, so that the client ends.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class RdpTest {

    /**
     * One counter for the whole class, so entry names stay unique across tests in a run.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static Sshd sshd;
    private static String ssh;

    @BeforeAll
    static void start() throws Exception {
        LicencePagesTest.startFx();
        sshd = new Sshd();
        ssh = name("rdp-ssh");
        Host.run("add", ssh, sshd.storeJson());
    }

    @AfterAll
    static void stop() {
        sshd.close();
    }

    static String name(String prefix) {
        return prefix + "-" + COUNT.incrementAndGet();
    }

    static String identity(String user) {
        return "{\"type\":\"inPlace\",\"identity\":{\"username\":{\"type\":\"fixed\",\"username\":\"" + user
                + "\"},\"password\":{\"type\":\"none\"}}}";
    }

    /** Runs the entry's launch and returns the connection request that reached the port. */
    static String launch(String entry, Listener listener) throws Exception {
        // try-with-resources frees the port even when the launch or the wait fails.
        try (listener) {
            Host.run("terminal", entry);
            // A client that never connects gives a TimeoutException after 20 s; the class-level 60
            // s timeout bounds the whole test.
            return listener.request.get(20, TimeUnit.SECONDS);
        }
    }

    @Test
    void directEntryConnectsToHostAndPortWithTheUser() throws Exception {
        var listener = new Listener();
        var name = name("rdp-direct");
        Host.run("add", name, "{\"type\":\"rdpSimple\",\"host\":\"127.0.0.1\",\"port\":" + listener.port()
                + ",\"identity\":" + identity("bob") + "}");
        assertTrue(launch(name, listener).contains("Cookie: mstshash=bob"));
    }

    @Test
    void directEntryGoesThroughTheGatewayTunnel() throws Exception {
        var listener = new Listener();
        var name = name("rdp-gateway");
        Host.run("add", name, "{\"type\":\"rdpSimple\",\"host\":\"127.0.0.1\",\"port\":" + listener.port()
                + ",\"gateway\":\"" + ssh + "\",\"identity\":" + identity("carol") + "}");
        assertTrue(launch(name, listener).contains("mstshash=carol"));
        RdpDirectStore store = Host.get().entry(name).getStore().asNeeded();
        var session = (NetworkTunnelSession) store.getSession();
        assertNotNull(session);
        // Through the gateway the client reaches a local forwarded port, not the listener's port.
        assertNotEquals(listener.port(), session.getLocalPort());
        // The written config points at that forwarded port on localhost.
        assertEquals("localhost:" + session.getLocalPort(), store.retrieveConfig().get("full address").orElseThrow().getValue());
        store.stopSessionIfNeeded();
    }

    @Test
    void directEntryWithoutHostIsRefused() {
        var e = assertThrows(Exception.class, () -> Host.run("add", name("rdp-nohost"),
                "{\"type\":\"rdpSimple\",\"port\":3389,\"identity\":" + identity("bob") + "}"));
        assertEquals("A required value is missing", e.getMessage());
    }

    @Test
    void fileEntryLaunchesTheFileWithTheIdentitysUser() throws Exception {
        var listener = new Listener();
        var file = Files.createTempFile("connection", ".rdp");
        // .rdp lines end in CRLF. The identity's user is expected over the file's username line,
        // so the cookie names dave.
        Files.writeString(file, "full address:s:127.0.0.1:" + listener.port() + "\r\nusername:s:fileuser\r\n");
        var name = name("rdp-file");
        Host.run("add", name, "{\"type\":\"rdpFile\",\"file\":\"" + file + "\",\"identity\":" + identity("dave") + "}");
        assertTrue(launch(name, listener).contains("mstshash=dave"));
    }

    @Test
    void tunnelEntryForwardsTheTunnelHostsPort() throws Exception {
        var listener = new Listener();
        var name = name("rdp-tunnel");
        Host.run("add", name, "{\"type\":\"rdpTunnel\",\"tunnelHost\":\"" + ssh + "\",\"port\":" + listener.port() + "}");
        // Without an identity of its own, the tunnel host's user logs in.
        assertTrue(launch(name, listener).contains("mstshash=" + sshd.getUser()));
        RdpTunnelStore store = Host.get().entry(name).getStore().asNeeded();
        // The tunnel entry's address is the tunnel's local end, never the listener's port.
        assertNotEquals("localhost:" + listener.port(), store.retrieveConfig().get("full address").orElseThrow().getValue());
        store.stopSessionIfNeeded();
    }

    @Test
    void quickConnectMakesAnEntryAndReusesIt() {
        var first = Host.run("quick", "rdp henry@127.0.0.1:3391");
        assertEquals("Connection henry@127.0.0.1:3391", first);
        RdpDirectStore store = Host.get().entry("henry@127.0.0.1:3391").getStore().asNeeded();
        assertEquals("127.0.0.1", store.getHost());
        assertEquals(3391, store.getPort());
        assertEquals("henry", store.getIdentity().unwrap().getUsername().getFixedUsername().orElseThrow());
        // Without a port, 3389 matches any port: the saved entry is reused.
        assertEquals(first, Host.run("quick", "rdp henry@127.0.0.1"));
        // Another user on the same address and port gets a new entry instead of reusing henry's.
        assertEquals("Connection ivan@127.0.0.1:3391", Host.run("quick", "rdp ivan@127.0.0.1:3391"));
    }

    @Test
    void quickConnectToASavedHostUsesThatEntrysAddress() throws Exception {
        var listener = new Listener();
        var text = "judy@" + ssh + ":" + listener.port();
        Host.run("quick", "rdp " + text);
        RdpDirectStore store = Host.get().entry(text).getStore().asNeeded();
        assertEquals(ssh, store.getAssociatedHost().get().getName());
        // With a saved host the address comes from that entry, so no host of its own is set.
        assertNull(store.getHost());
        assertTrue(launch(text, listener).contains("mstshash=judy"));
    }

    @Test
    void configPutsUserAndAddressFirstOverTheAdditionalOptions() throws Exception {
        var name = name("rdp-options");
        Host.run("add", name, "{\"type\":\"rdpSimple\",\"host\":\"srv\",\"port\":3390,\"identity\":" + identity("erin")
                + ",\"additionalOptions\":\"audiomode:i:2\\nusername:s:other\\nfull address:s:elsewhere:1\"}");
        RdpDirectStore store = Host.get().entry(name).getStore().asNeeded();
        // User and address come first, the same keys from the additional options are dropped, and
        // every line ends in CRLF.
        assertEquals("username:s:erin\r\nfull address:s:srv:3390\r\naudiomode:i:2\r\n", store.retrieveConfig().toContent());
    }

    @Test
    void malformedAdditionalOptionsAreRefused() {
        // An options line without a type field is refused at add.
        assertThrows(Exception.class, () -> Host.run("add", name("rdp-bad"), "{\"type\":\"rdpSimple\",\"host\":\"srv\",\"port\":3389,"
                + "\"identity\":" + identity("bob") + ",\"additionalOptions\":\"no type here\"}"));
    }

    @Test
    void hostMovedToAParentTunnelsToTheParentsAddress() throws Exception {
        var listener = new Listener();
        var name = name("rdp-moved");
        Host.run("add", name, "{\"type\":\"rdpSimple\",\"host\":\"127.0.0.1\",\"port\":" + listener.port()
                + ",\"gateway\":\"" + ssh + "\",\"identity\":" + identity("frank") + "}");
        // The host's "move the host part to a parent entry" step.
        var entry = Host.get().entry(name);
        RdpDirectStore store = entry.getStore().asNeeded();
        // The parent is built from the store's own host part.
        var parent = DataStoreEntry.createNew(name("parent"), (AbstractHostStore) store.createAbstractHostStore());
        DataStorage.get().addStoreEntryIfNotPresent(parent);
        entry.setStoreInternal((io.miraria.app.ext.DataStore) store.withNewParent(parent.ref()), false);
        RdpDirectStore moved = entry.getStore().asNeeded();
        try {
            // After the move the address lives only in the parent.
            assertNull(moved.getHost());
            assertTrue(launch(name, listener).contains("mstshash=frank"));
        } finally {
            moved.stopSessionIfNeeded();
            // The parent is no saved entry (the start has no type for it): the entry goes back before anything saves it.
            entry.setStoreInternal(store, false);
        }
    }

    /**
     * A loopback port that takes one connection, reads its first TPKT packet (the connection
     * request) and answers that the server refuses the client's security protocols, so that it ends.
     */
    static final class Listener implements AutoCloseable {

        final ServerSocket socket;
        final CompletableFuture<String> request = new CompletableFuture<>();

        Listener() throws Exception {
            // Port 0 takes any free port. Binding to loopback keeps the port off other interfaces.
            socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            // A daemon thread, so a thread still blocked in accept never keeps the JVM alive.
            Thread.ofPlatform().daemon().start(() -> {
                // Other programs probing loopback ports are skipped: only a TPKT packet counts.
                while (!request.isDone()) {
                    try (var s = socket.accept()) {
                        // A silent client cannot block the read longer than 20 s.
                        s.setSoTimeout(20000);
                        var header = s.getInputStream().readNBytes(4);
                        // TPKT packets start with version 3. A short read means the client closed
                        // before sending a full header.
                        if (header.length < 4 || header[0] != 3) {
                            continue;
                        }
                        // Bytes 2–3 hold the big-endian packet length, header included. For
                        // example 0x00 0x2b gives 43, so 39 more bytes are read. A length under 4
                        // makes readNBytes throw, and the future then completes exceptionally.
                        var length = ((header[2] & 0xff) << 8) | (header[3] & 0xff);
                        // ISO-8859-1 maps every byte to one char, so the binary fields around the
                        // cookie text decode without error.
                        var text = new String(s.getInputStream().readNBytes(length - 4), StandardCharsets.ISO_8859_1);
                        s.getOutputStream().write(new byte[] {3, 0, 0, 0x13, 0x0e, (byte) 0xd0, 0, 0, 0x12, 0x34, 0, 3, 0, 8, 0, 2, 0, 0, 0});
                        // The client goes on with plain RDP security on the same connection; a close then ends it.
                        s.setSoTimeout(500);
                        try {
                            // Read until the client closes or 500 ms pass without data.
                            s.getInputStream().readAllBytes();
                        } catch (java.net.SocketTimeoutException expected) {
                            // closed below
                        }
                        // A second try of the client, with another protocol, is refused.
                        socket.close();
                        // The future is completed after the socket is closed, so the loop ends on
                        // its next check.
                        request.complete(text);
                    } catch (Exception e) {
                        // close() from outside makes accept throw, which also ends the loop.
                        // Completing an already done future has no effect.
                        request.completeExceptionally(e);
                    }
                }
            });
        }

        int port() {
            return socket.getLocalPort();
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }
}
