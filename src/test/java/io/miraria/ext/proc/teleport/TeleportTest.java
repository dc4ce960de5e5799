package io.miraria.ext.proc.teleport;

import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.Sshd;
import io.miraria.ext.proc.StandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

// Teleport through the start: the tsh entry, its nodes and its login, with the tsh stand-in whose node is the test's sshd.
class TeleportTest {

    static Sshd sshd;
    static String listed;

    @BeforeAll
    static void start() {
        sshd = new Sshd();
        StandIn.install("tsh", null);
        // The node line is name, address and port, here the port of the test's sshd.
        StandIn.state("tsh", profile(), "login valid", "node tele-web 127.0.0.1 " + sshd.getPort());
        Host.run("add", "teleport", "{\"type\":\"tsh\"}");
        listed = Host.run("refresh", "teleport");
    }

    @AfterAll
    static void stop() {
        sshd.close();
    }

    private static String profile() {
        return "profile tele.example.com:443 example.com " + sshd.getUser() + " " + sshd.getUserKey();
    }

    @Test
    void installListsItsNodes() {
        assertEquals("tele-web\ttshNode\tin teleport", listed);
        TshNodeStore node = Host.get().entry("tele-web").getStore().asNeeded();
        assertEquals("example.com", node.getCluster());
        assertEquals("tele.example.com:443", node.getProxy());
    }

    @Test
    void loginRunsTshLoginWhenExpired() {
        StandIn.state("tsh", profile(), "login expired", "node tele-web 127.0.0.1 " + sshd.getPort());
        assertEquals("Done loginTsh", Host.run("action", "teleport", "loginTsh"));
        assertTrue(StandIn.state("tsh").contains("login valid"));
    }

    @Test
    void refreshOfAnExpiredLoginLogsInAndTheNextListsTheNodes() {
        StandIn.state("tsh", profile(), "login expired", "node tele-db 127.0.0.1 " + sshd.getPort());
        // A refresh that finds the login expired logs in and adds nothing. Only the next refresh
        // lists the node.
        assertEquals("", Host.run("refresh", "teleport"));
        assertTrue(StandIn.state("tsh").contains("login valid"));
        assertEquals("tele-db\ttshNode\tin teleport", Host.run("refresh", "teleport"));
    }

    @Test
    void nodeShellIsRefusedThenReachesTheNodeThroughTshSsh() throws Exception {
        StandIn.state("tsh", profile(), "login valid", "node tele-web 127.0.0.1 " + sshd.getPort());
        var refused = assertThrows(LicenseRequiredException.class, () -> Host.run("shell", "tele-web", "whoami"));
        // Compared by display name: the refusal must name the teleport feature.
        assertEquals(LicenseProvider.get().getFeature("teleport").getDisplayName(), refused.getFeature().getDisplayName());

        // Behind the check: the node's own shell, as the login user of `tsh status` that the listing gave it.
        TshNodeStore node = Host.get().entry("tele-web").getStore().asNeeded();
        try (var sc = node.standaloneControl().start()) {
            var out = sc.command("echo $SSH_CONNECTION; whoami").readStdoutOrThrow();
            assertTrue(out.matches("127\\.0\\.0\\.1 \\d+ 127\\.0\\.0\\.1 " + sshd.getPort() + "\\s+" + sshd.getUser()), out);
        }
    }
}
