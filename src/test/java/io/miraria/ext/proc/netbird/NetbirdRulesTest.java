package io.miraria.ext.proc.netbird;

import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.ext.proc.StandIn;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

// How the netbird wrapper reads its CLI's answers: a peer's addresses by its key, a daemon that does not answer.
class NetbirdRulesTest {

    static NetbirdCommandView cli;

    @BeforeAll
    static void start() {
        StandIn.install("netbird", null);
        cli = new NetbirdCommandView(LocalShell.getShell());
    }

    @Test
    void peersAreFoundByKeyWithTheirNameAndPlainIp() {
        StandIn.state("netbird",
                "profile rules 1 1 https://api.netbird.io:443",
                "self rules rules-me.netbird.cloud KEYME",
                "peer rules rules-a.netbird.cloud KEYA Connecting 100.90.0.1",
                "peer rules rules-b.netbird.cloud KEYB Idle 100.90.0.0/16");
        var own = cli.findAddressByKey("KEYME").orElseThrow();
        // The self line carries no status, yet the own peer reads as Connected.
        assertEquals("Connected", own.getState());
        assertEquals("rules-me.netbird.cloud", own.getAddress().get());
        var a = cli.findAddressByKey("KEYA").orElseThrow();
        assertEquals("Connecting", a.getState());
        assertEquals(List.of("rules-a.netbird.cloud", "100.90.0.1"), a.getAddress().getAvailable());
        assertEquals(List.of("rules-b.netbird.cloud"), cli.findAddressByKey("KEYB").orElseThrow().getAddress().getAvailable());
        assertTrue(cli.findAddressByKey("KEYGONE").isEmpty());
    }

    @Test
    void stoppedDaemonIsNamedInTheErrorWithItsLinesOnce() {
        StandIn.state("netbird", "profile rules 1 1 https://api.netbird.io:443", "daemon stopped");
        // A stopped daemon does not make the CLI count as uninstalled.
        assertTrue(cli.isInstalled());
        var e = assertThrows(ProcessOutputException.class, () -> cli.selectProfile("rules"));
        assertTrue(e.getMessage().startsWith("Failed to communicate with the netbird daemon. Is it running? Original error"),
                e.getMessage());
        // Each line's text from its first bracket on, so the daemon's repeated log line shows once.
        assertEquals(1, e.getOutput().split("\\[client\\] ", -1).length - 1, e.getOutput());
    }
}
