package io.miraria.ext.proc.hcloud;

import io.miraria.app.issue.ErrorEvent;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.core.FilePath;
import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.StandIn;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

// How the hcloud wrapper reads its CLI's answers, and what an unauthorized token offers.
class HcloudRulesTest {

    @TempDir
    static Path dir;
    static Path config;
    static HcloudCommandView cli;

    @BeforeEach
    void start() throws Exception {
        StandIn.install("hcloud", null);
        config = dir.resolve("cli.toml");
        // Context b's token, tok-stale, owns no server line in either test's state, and the
        // unauthorized test depends on that.
        Files.writeString(config, "active_context = \"a\"\n\n[[contexts]]\n  name = \"a\"\n  token = \"tok-a\"\n\n"
                + "[[contexts]]\n  name = \"b\"\n  token = \"tok-stale\"\n");
        cli = new HcloudCommandView(LocalShell.getShell(), FilePath.of(config));
    }

    @Test
    void serversAreReadFromTheColumnsWithTheFirstAddressOfTheIpv6Network() {
        // Fields: server, owning token, id, name, status, IPv4, IPv6 network, location.
        StandIn.state("hcloud", "server tok-a 301 rule-a running 10.0.0.5 2a01:4f8:c2c:1234::/64 fsn1-dc14");
        assertEquals("hcloud v1.49.0", cli.getVersion());
        assertEquals(java.util.List.of("a", "b"), cli.getContexts());
        var server = cli.forContext("a").findServer("301").orElseThrow();
        assertEquals("rule-a", server.getName());
        assertEquals("running", server.getState());
        assertEquals("10.0.0.5", server.getIpv4());
        // The state's /64 network 2a01:4f8:c2c:1234::/64 is read as its first address,
        // 2a01:4f8:c2c:1234::1.
        assertEquals("2a01:4f8:c2c:1234::1", server.getIpv6());
        // An unknown id gives an empty Optional, not an error.
        assertTrue(cli.forContext("a").findServer("302").isEmpty());
    }

    @Test
    void unauthorizedTokenOffersToClearTheConfig() throws Exception {
        StandIn.state("hcloud", "server tok-a 301 rule-a running 10.0.0.5 ::/128 fsn1-dc14");
        var e = assertThrows(ProcessOutputException.class, () -> cli.forContext("b").listServers());
        ErrorEvent event = ErrorEventFactory.fromThrowable(e).build();
        var clear = event.getCustomActions().getFirst();
        assertEquals("clearHcloudToken", clear.getName());
        assertTrue(clear.handle(event));
        // Handling the action removes the whole config file, not only b's entry; start() writes it
        // again before the next test.
        assertFalse(Files.exists(config));
    }
}
