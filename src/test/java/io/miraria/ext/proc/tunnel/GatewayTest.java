package io.miraria.ext.proc.tunnel;

import io.miraria.ext.proc.GatewayTunnelStore;
import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.Sshd;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.Socket;
import java.util.List;

import static io.miraria.ext.proc.tunnel.TunnelTest.unique;
import static org.junit.jupiter.api.Assertions.*;

class GatewayTest {

    private static Sshd sshd;

    @BeforeAll
    static void start() {
        sshd = new Sshd();
    }

    @AfterAll
    static void stop() {
        sshd.close();
    }

    @Test
    void connectsThroughGatewayTunnel() throws Exception {
        // Random suffixes keep entries apart from other tests' entries in the shared host.
        var gateway = unique("gateway");
        var target = unique("behind-gateway");
        Host.run("add", gateway, sshd.storeJson());
        // Same sshd as the gateway, but reached through it, so the shell goes over a tunnel to
        // itself.
        Host.run("add", target, sshJson(sshd, gateway, false));

        assertEquals(sshd.getUser(), Host.run("shell", target, "whoami"));
        GatewayTunnelStore store = Host.get().entry(target).getStore().asNeeded();
        assertTrue(store.isGatewayTunnelSessionActive());
        var port = store.getLocalGatewayTunnelPort();
        // The session's local forward takes its own port, never the server's port.
        assertNotEquals(sshd.getPort(), port);
        // The open session's ssh goes to that local end, not to the server itself.
        assertTrue(ProcessHandle.allProcesses().anyMatch(p -> p.info().arguments()
                .map(a -> List.of(a).containsAll(List.of("" + port, sshd.getUser() + "@localhost"))).orElse(false)));
        // The local end of the gateway's forward answers with the target's ssh banner.
        try (var s = new Socket("127.0.0.1", port)) {
            // A 10 s read timeout turns a silent forward into a failure instead of a hang.
            s.setSoTimeout(10000);
            // An SSH server's first bytes are its "SSH-" version line.
            assertTrue(new String(s.getInputStream().readNBytes(4)).startsWith("SSH-"));
        }
    }

    @Test
    void jumpServerIsPassedToSshInsteadOfATunnel() {
        var jump = unique("jump");
        var target = unique("behind-jump");
        Host.run("add", jump, sshJson(sshd, "local", true));
        Host.run("add", target, sshJson(sshd, jump, false));

        assertEquals(sshd.getUser(), Host.run("shell", target, "whoami"));
        GatewayTunnelStore store = Host.get().entry(target).getStore().asNeeded();
        assertFalse(store.isGatewayTunnelSessionActive());
        // The open session's ssh names the jump server's generated host block.
        var proxyJump = "-oProxyJump=" + jump.replaceAll("\\W", "_") + "_miraria";
        assertTrue(ProcessHandle.allProcesses().anyMatch(p -> p.info().arguments().map(a -> List.of(a).contains(proxyJump)).orElse(false)));
    }

    @Test
    void jumpServerBehindRegularGatewayIsRefused() {
        var regular = unique("regular");
        var jump = unique("jump-after-regular");
        Host.run("add", regular, sshd.storeJson());
        Host.run("add", jump, sshJson(sshd, regular, true));
        // The chain is refused when the third entry is added, naming the error key as its message.
        var e = assertThrows(Exception.class, () -> Host.run("add", unique("bad-chain"), sshJson(sshd, jump, false)));
        assertEquals("invalidSshGatewayChain", e.getMessage());
    }

    /** The fixture's ssh store JSON, reached through the named gateway, marked as a jump server or not. */
    private static String sshJson(Sshd sshd, String gateway, boolean jumpServer) {
        // The fixture's JSON must hold "proxy":"local" exactly. Otherwise nothing is replaced and
        // the store connects directly.
        return sshd.storeJson().replace("\"proxy\":\"local\"", "\"proxy\":\"" + gateway + "\",\"jumpServer\":" + jumpServer);
    }
}
