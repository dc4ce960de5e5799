package io.miraria.ext.proc.netbird;

import io.miraria.app.HostMain;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.Sshd;
import io.miraria.ext.proc.StandIn;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

// Netbird through the start: the install's profiles and their peers, adding a profile, the login and a peer's shell,
// with the netbird stand-in whose peers are the test's sshd.
class NetbirdTest {

    static Sshd sshd;
    static String profiles;
    static String peers;
    static String stateAfter;

    @BeforeAll
    static void start() {
        sshd = new Sshd();
        StandIn.install("netbird", null);
        network();
        Host.run("add", "netbird", "{\"type\":\"netbirdInstall\"}");
        // Refreshing the install lists every profile with its peers, so the refresh of nb-home
        // right after finds nothing new and returns an empty string.
        profiles = Host.run("refresh", "netbird");
        peers = Host.run("refresh", "nb-home");
        // This is read after both refreshes, so the test sees which profile is active once every
        // status read is done.
        stateAfter = StandIn.state("netbird");
    }

    @AfterAll
    static void stop() {
        sshd.close();
    }

    /** Two profiles, logged in, each with its peers. */
    private static void network() {
        StandIn.state("netbird",
                "profile nb-home 1 1 https://api.netbird.io:443",
                "self nb-home nb-me.netbird.cloud KEYME",
                "peer nb-home nb-db.netbird.cloud KEYDB Connected 127.0.0.1",
                "peer nb-home nb-old.netbird.cloud KEYOLD Idle 100.90.0.9/16",
                "profile nb-work 0 1 https://netbird.corp.example:33073",
                "self nb-work nb-me2.corp.example KEYME2",
                "peer nb-work nb-app.corp.example KEYAPP Connected 127.0.0.1");
    }

    @Test
    void installListsProfilesAndTheProfilesPeers() {
        // A new profile's peers are listed with it.
        assertEquals("nb-home\tnetbirdProfile\tin netbird\n"
                + "nb-me\tnetbirdPeer\tin nb-home\nnb-db\tnetbirdPeer\tin nb-home\nnb-old\tnetbirdPeer\tin nb-home\n"
                + "nb-work\tnetbirdProfile\tin netbird\n"
                + "nb-me2\tnetbirdPeer\tin nb-work\nnb-app\tnetbirdPeer\tin nb-work", profiles);
        assertEquals("", peers);
        // Reading each profile's status switched profiles; the one active before is active again.
        assertTrue(stateAfter.contains("profile nb-home 1 1") && stateAfter.contains("profile nb-work 0 1"), stateAfter);
        NetbirdProfileStore work = Host.get().entry("nb-work").getStore().asNeeded();
        assertEquals("https://netbird.corp.example", work.getState().getApi());
    }

    @Test
    void onlyTheFirstProfileWithPeersIsFree() {
        network();
        // The second profile listed its peers once, with the install; having peers, it then needs the licence.
        assertThrows(LicenseRequiredException.class, () -> Host.run("refresh", "nb-work"));
        assertEquals("", Host.run("refresh", "nb-home"));
    }

    @Test
    void theFreeProfileIsTheSameAfterARestart(@TempDir Path data) {
        network();
        StandIn.install("netbird", data);
        Host.start(HostMain.class, data, "", "add", "nb", "{\"type\":\"netbirdInstall\"}");
        assertEquals(0, Host.start(HostMain.class, data, "", "refresh", "nb").code());
        // Each start reads the saved entries anew; the profile listed first is still the free one.
        var refused = Host.start(HostMain.class, data, "", "refresh", "nb-work");
        assertTrue(refused.code() != 0 && refused.out().contains("NetBird"), refused.out());
        assertEquals(0, Host.start(HostMain.class, data, "", "refresh", "nb-home").code());
    }

    @Test
    void addProfileAsksItsNameThenSelectsItLoggedOut(@TempDir Path data) {
        network();
        StandIn.install("netbird", data);
        assertEquals(0, Host.start(HostMain.class, data, "", "add", "nb", "{\"type\":\"netbirdInstall\"}").code());
        // "nb-team\n" is the typed answer to the name prompt.
        var added = Host.start(HostMain.class, data, "nb-team\n", "action", "nb", "netbirdAddProfile");
        assertEquals(0, added.code(), added.out());
        var state = StandIn.state("netbird");
        assertTrue(state.contains("profile nb-team 1 0") && state.contains("profile nb-home 0 1"), state);
    }

    @Test
    void loginRunsNetbirdUpInTheTerminal() {
        // There is only one profile and no self line, so netbird-fresh starts unregistered.
        StandIn.state("netbird", "profile nb-fresh 1 1 https://api.netbird.io:443");
        Host.run("add", "netbird-fresh", "{\"type\":\"netbirdInstall\"}");
        // Not yet registered: listing the profile's peers (with the profiles) logs in with "netbird up" in a terminal,
        // which registers this machine.
        assertEquals(0, Host.runInTerminal("refresh", "netbird-fresh"));
        assertTrue(StandIn.state("netbird").contains("self nb-fresh "), StandIn.state("netbird"));
    }

    @Test
    void peerShellReachesThePeer() throws Throwable {
        network();
        var entry = Host.get().entry("nb-db");
        // Its port and login set, and its netbird IP chosen over its name, as the settings dialog and address switch do.
        NetbirdPeerStore peer = entry.getStore().asNeeded();
        var configured = peer.toBuilder().port(sshd.getPort()).identity(StandIn.identity(sshd)).build();
        configured.setState(peer.getState());
        // The state is carried over before the address is chosen, and the store is saved last.
        configured.withAddress("127.0.0.1");
        entry.setStoreInternal(configured, true);
        var out = Host.run("shell", "nb-db", "echo $SSH_CONNECTION; whoami");
        // SSH_CONNECTION holds the client address, client port, server address and server port.
        // whoami then prints the sshd's user.
        assertTrue(out.matches("127\\.0\\.0\\.1 \\d+ 127\\.0\\.0\\.1 " + sshd.getPort() + "\\s+" + sshd.getUser()), out);
    }
}
