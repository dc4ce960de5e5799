package io.miraria.ext.proc.tailscale;

import io.miraria.app.util.LicenseRequiredException;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.base.host.HostAddressSwitchStore;
import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.Sshd;
import io.miraria.ext.proc.StandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

// Tailscale through the start: the cloud setup's install, its tailnets (switching accounts) and their devices, and a
// device's Tailscale SSH shell, with the tailscale stand-in whose devices are the test's sshd on 127.0.0.2, port 22.
class TailscaleTest {

    static Sshd sshd;
    static Process agent;
    static String setup;
    static String tailnets;
    static boolean corpActive;

    @BeforeAll
    static void start() throws Exception {
        // Tailscale SSH needs no key of the connection's own: the test's key comes from the agent (surefire's SSH_AUTH_SOCK).
        sshd = new Sshd("ListenAddress 127.0.0.2:22");
        var socket = Path.of(System.getenv("SSH_AUTH_SOCK"));
        Files.deleteIfExists(socket);
        agent = new ProcessBuilder("ssh-agent", "-D", "-a", socket.toString()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100 && !Files.exists(socket); i++) {
            Thread.sleep(50);
        }
        assertEquals(0, new ProcessBuilder("ssh-add", sshd.getUserKey().toString()).inheritIO().start().waitFor());

        StandIn.install("tailscale", null);
        StandIn.state("tailscale",
                "account a1 ts-home.example alice@ts-home.example 0 1",
                "account b2 ts-corp.example bob@ts-corp.example 1 1",
                "device alice@ts-home.example n1 ts-web 127.0.0.2 1 1",
                "device alice@ts-home.example n2 ts-nas 100.64.0.7 0 0",
                "device bob@ts-corp.example n3 ts-build 127.0.0.2 1 1");
        setup = Host.run("cloud", "tailscale");
        tailnets = Host.run("refresh", "Tailscale connections");
        corpActive = ((TailscaleTailnetStore) Host.get().entry("ts-corp.example").getStore()).getState().isActive();
    }

    @AfterAll
    static void stop() throws Exception {
        sshd.close();
        agent.destroy();
        agent.waitFor(10, TimeUnit.SECONDS);
    }

    @Test
    void cloudSetupAddsTheInstallWhichListsTheTailnets() {
        assertEquals("Tailscale connections\ttailscaleInstall", setup);
        assertEquals("ts-home.example\ttailscaleTailnet\tin Tailscale connections\n"
                + "ts-corp.example\ttailscaleTailnet\tin Tailscale connections", tailnets);
        TailscaleTailnetStore home = Host.get().entry("ts-home.example").getStore().asNeeded();
        assertEquals("alice@ts-home.example", home.getAccount());
        // The account marked in the CLI's list is the active tailnet.
        assertTrue(corpActive);
    }

    @Test
    void theOldestTailnetListsItsDevicesForFreeAndTheNextIsRefused() {
        // Listing a tailnet switches the CLI to its account.
        assertEquals("ts-web\ttailscaleDevice\tin ts-home.example\nts-nas\ttailscaleDevice\tin ts-home.example",
                Host.run("refresh", "ts-home.example"));
        assertTrue(StandIn.state("tailscale").contains("alice@ts-home.example 1 1"));
        TailscaleTailnetStore home = Host.get().entry("ts-home.example").getStore().asNeeded();
        assertTrue(home.getState().isActive());
        TailscaleDeviceStore nas = Host.get().entry("ts-nas").getStore().asNeeded();
        assertFalse(nas.getState().getOnline());

        // The second tailnet lists its devices once; having devices, it then needs the licence.
        assertEquals("ts-build\ttailscaleDevice\tin ts-corp.example", Host.run("refresh", "ts-corp.example"));
        assertThrows(LicenseRequiredException.class, () -> Host.run("refresh", "ts-corp.example"));
        assertEquals("", Host.run("refresh", "ts-home.example"));
    }

    @Test
    void deviceShellReachesTheDeviceOverTailscaleSsh() throws Throwable {
        var home = Host.get().entry("ts-home.example");
        io.miraria.app.storage.DataStorage.get().refreshChildrenOrThrow(home);
        var entry = Host.get().entry("ts-web");
        // Its user set and its Tailscale IP chosen over its MagicDNS name, as its dialog and the address switch do.
        TailscaleDeviceStore device = entry.getStore().asNeeded();
        HostAddressSwitchStore switched = device.toBuilder().identity(IdentityValue.of(sshd.getUser())).build()
                .withAddress("127.0.0.2").orElseThrow();
        entry.setStoreInternal(switched, true);
        var out = Host.run("shell", "ts-web", "echo $SSH_CONNECTION; whoami");
        assertTrue(out.matches("127\\.0\\.0\\.1 \\d+ 127\\.0\\.0\\.2 22\\s+" + sshd.getUser()), out);
    }
}
