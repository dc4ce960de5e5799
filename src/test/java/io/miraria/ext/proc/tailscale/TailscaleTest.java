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
    static String homeDevices;
    static boolean homeAccountActive;

    @BeforeAll
    static void start() throws Exception {
        // Tailscale SSH needs no key of the connection's own: the test's key comes from the agent (surefire's SSH_AUTH_SOCK).
        sshd = new Sshd("ListenAddress 127.0.0.2:22");
        // The runner must set SSH_AUTH_SOCK. A socket file left from an earlier run is removed,
        // because ssh-agent -a cannot bind a path that already exists.
        var socket = Path.of(System.getenv("SSH_AUTH_SOCK"));
        Files.deleteIfExists(socket);
        // With -D the agent stays in the foreground, so this Process is the agent itself and
        // destroy() ends it.
        agent = new ProcessBuilder("ssh-agent", "-D", "-a", socket.toString()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Waits at most 100 × 50 ms = 5 s for the socket; ssh-add fails if it runs before the
        // socket exists.
        for (int i = 0; i < 100 && !Files.exists(socket); i++) {
            Thread.sleep(50);
        }
        assertEquals(0, new ProcessBuilder("ssh-add", sshd.getUserKey().toString()).inheritIO().start().waitFor());

        StandIn.install("tailscale", null);
        tailnets();
        setup = Host.run("cloud", "tailscale");
        tailnets = Host.run("refresh", "Tailscale connections");
        // Read before the ts-home refresh below, which moves the active account to alice.
        corpActive = ((TailscaleTailnetStore) Host.get().entry("ts-corp.example").getStore()).getState().isActive();
        // Listing a tailnet switches the CLI to its account.
        homeDevices = Host.run("refresh", "ts-home.example");
        // After the switch, alice's account line reads active 1, logged in 1.
        homeAccountActive = StandIn.state("tailscale").contains("alice@ts-home.example 1 1");
    }

    /** Two accounts, both logged in, the second one active, with their devices. */
    private static void tailnets() {
        StandIn.state("tailscale",
                "account a1 ts-home.example alice@ts-home.example 0 1",
                "account b2 ts-corp.example bob@ts-corp.example 1 1",
                "device alice@ts-home.example n1 ts-web 127.0.0.2 1 1",
                "device alice@ts-home.example n2 ts-nas 100.64.0.7 0 0",
                "device bob@ts-corp.example n3 ts-build 127.0.0.2 1 1");
    }

    @AfterAll
    static void stop() throws Exception {
        sshd.close();
        agent.destroy();
        // Waits up to 10 s so the agent has exited before the next test class starts its own.
        agent.waitFor(10, TimeUnit.SECONDS);
    }

    @Test
    void cloudSetupAddsTheInstallWhichListsTheTailnets() {
        // Output is the entry name and its type, separated by a tab.
        assertEquals("Tailscale connections\ttailscaleInstall", setup);
        // A new tailnet's devices are listed with it.
        assertEquals("ts-home.example\ttailscaleTailnet\tin Tailscale connections\n"
                + "ts-web\ttailscaleDevice\tin ts-home.example\nts-nas\ttailscaleDevice\tin ts-home.example\n"
                + "ts-corp.example\ttailscaleTailnet\tin Tailscale connections\n"
                + "ts-build\ttailscaleDevice\tin ts-corp.example", tailnets);
        TailscaleTailnetStore home = Host.get().entry("ts-home.example").getStore().asNeeded();
        assertEquals("alice@ts-home.example", home.getAccount());
        // The account marked in the CLI's list is the active tailnet.
        assertTrue(corpActive);
    }

    @Test
    void theOldestTailnetListsItsDevicesForFreeAndTheNextIsRefused() {
        // Listed with the install already, the devices are found again, not added.
        assertEquals("", homeDevices);
        assertTrue(Host.get().entry("ts-web").getStore() instanceof TailscaleDeviceStore);
        assertTrue(homeAccountActive);
        TailscaleDeviceStore nas = Host.get().entry("ts-nas").getStore().asNeeded();
        assertFalse(nas.getState().getOnline());

        // The second tailnet listed its devices once, with the install; having devices, it then needs the licence.
        tailnets();
        assertThrows(LicenseRequiredException.class, () -> Host.run("refresh", "ts-corp.example"));
        // ts-home stays free after ts-corp was refused.
        assertEquals("", Host.run("refresh", "ts-home.example"));
    }

    @Test
    void deviceShellNeedsTheLoginAnOnlineDeviceAndTailscaleSsh() {
        tailnets();
        // A listed device has no login of its own: the host refuses it as incomplete until its user is set.
        var entry = Host.get().entry("ts-nas");
        assertEquals("A required value is missing", assertThrows(IllegalArgumentException.class, () -> Host.run("shell", "ts-nas", "true")).getMessage());
        TailscaleDeviceStore device = entry.getStore().asNeeded();
        entry.setStoreInternal(device.toBuilder().identity(IdentityValue.of(sshd.getUser())).build(), true);
        var offline = assertThrows(IllegalStateException.class, () -> Host.run("shell", "ts-nas", "true"));
        assertTrue(offline.getMessage().startsWith("Tailscale device is not online"), offline.getMessage());
        // Online flag set to 1, SSH flag left at 0: now only the SSH check fails.
        StandIn.state("tailscale", StandIn.state("tailscale").replace("n2 ts-nas 100.64.0.7 0 0", "n2 ts-nas 100.64.0.7 1 0"));
        var noSsh = assertThrows(IllegalStateException.class, () -> Host.run("shell", "ts-nas", "true"));
        assertTrue(noSsh.getMessage().startsWith("Tailscale SSH is not enabled"), noSsh.getMessage());
        // Only alice's account line fits "<login> <one char> 1". Its active flag is kept and its
        // logged-in flag goes to 0.
        StandIn.state("tailscale", StandIn.state("tailscale").replaceAll("alice@ts-home.example (.) 1", "alice@ts-home.example $1 0"));
        var loggedOut = assertThrows(IllegalStateException.class, () -> Host.run("shell", "ts-nas", "true"));
        assertEquals("Tailscale login is needed", loggedOut.getMessage());
    }

    @Test
    void deviceShellReachesTheDeviceOverTailscaleSsh() throws Throwable {
        tailnets();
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
