package io.miraria.ext.proc.tailscale;

import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.StandIn;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

// How the tailscale wrapper reads its CLI's answers: devices from "status --json", the logged-out daemon.
class TailscaleRulesTest {

    static TailscaleClient cli;
    static DataStoreEntry tailnet;

    @BeforeAll
    static void start() {
        StandIn.install("tailscale", null);
        cli = new TailscaleClient(LocalShell.getShell());
        // Not saved: a tailnet entry only for the devices to point at.
        tailnet = DataStoreEntry.createNew("rules.example", TailscaleTailnetStore.builder()
                .tailnet("rules.example").account("carol@rules.example").build());
    }

    @Test
    void devicesLeaveOutMullvadExitNodesAndAreNamedByTheirFirstDnsLabel() {
        // Account fields are id, tailnet, login, active flag and logged-in flag. Device fields are
        // login, id, name, address, online flag, SSH flag and an optional kind.
        StandIn.state("tailscale",
                "account c3 rules.example carol@rules.example 1 1",
                "device carol@rules.example r1 rule-exit 100.64.0.1 1 1 exit-node",
                "device carol@rules.example r2 rule-mullvad 100.64.0.2 1 0 mullvad",
                "device carol@rules.example r3 rule-plain 100.64.0.3 0 0");
        var devices = cli.listPeers(tailnet.ref()).stream().map(r -> r.getStore()).toList();
        // Three devices in, two out: r2, the mullvad one, is not listed.
        assertEquals(2, devices.size());
        // The list keeps the order of the CLI's answer, so r1 is first and r3 is last.
        var exit = devices.getFirst();
        assertEquals("r1", exit.getId());
        assertEquals("rule-exit", exit.getName());
        // The available addresses are the name first, then the Tailscale IP.
        assertEquals(java.util.List.of("rule-exit", "100.64.0.1"), exit.getHostAddress().getAvailable());
        assertTrue(exit.getState().getExitNode() && exit.getState().getSsh() && exit.getState().getOnline());
        var plain = devices.getLast();
        assertFalse(plain.getState().getExitNode() || plain.getState().getSsh() || plain.getState().getOnline());
        // The state looked up for one device agrees with the state the listing gave it.
        assertEquals(plain.getState().getOnline(), cli.findPeerState(plain).orElseThrow().getOnline());
    }

    @Test
    void loggedOutDaemonGivesItsHealthAndNoLogin() {
        StandIn.state("tailscale", "account c3 rules.example carol@rules.example 1 0");
        // Logged-out flag 0: listing throws with the daemon's health text instead of returning no
        // devices.
        var e = assertThrows(IllegalStateException.class, () -> cli.listPeers(tailnet.ref()));
        assertTrue(e.getMessage().endsWith("You are logged out."), e.getMessage());
        assertTrue(cli.isLoggedOut());
        // A logged-out daemon counts as logged in for no account, neither its own nor an unknown
        // one.
        assertFalse(cli.isLoggedIn("carol@rules.example"));
        assertFalse(cli.isLoggedIn("nobody@rules.example"));
    }
}
