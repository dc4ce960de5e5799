package io.miraria.ext.proc.teleport;

import io.miraria.app.process.LocalShell;
import io.miraria.ext.proc.StandIn;

import java.util.Optional;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

// How the tsh wrapper reads its CLI's answers: the version, the login's expiry and the login name.
class TeleportRulesTest {

    static TeleportCommand cli;

    @BeforeAll
    static void start() {
        StandIn.install("tsh", null);
        cli = new TeleportCommand(LocalShell.getShell());
    }

    @Test
    void versionIsTheFirstLineWithoutTheGitRevision() throws Exception {
        assertEquals("Teleport v16.4.6", cli.getVersion());
    }

    @Test
    void loginIsExpiredWhenMarkedSoOrWithoutAProfile() throws Exception {
        // Profile fields are proxy, cluster, user and key path. "login" sets the state the CLI
        // reports for the login.
        StandIn.state("tsh", "profile p.example:443 p.example dave /none", "login valid");
        assertFalse(cli.isLoginExpired());
        assertEquals(Optional.of("dave"), cli.getActiveUsername());
        StandIn.state("tsh", "profile p.example:443 p.example dave /none", "login expired");
        assertTrue(cli.isLoginExpired());
        // An expired login keeps its profile, so clusters are still there.
        assertTrue(cli.hasClusters());
        StandIn.state("tsh", "login none");
        // With no profile line at all, the login counts as expired and there are no clusters.
        assertTrue(cli.isLoginExpired());
        assertFalse(cli.hasClusters());
    }
}
