package io.miraria.ext.proc.nswitch;

import static org.junit.jupiter.api.Assertions.*;

import io.miraria.app.HostMain;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.Sshd;
import io.miraria.ext.uacc.LicencePagesTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// An ssh connection to the stand-in switch CLI (stubs/bin/switch-cli), which the test's sshd runs for its user.
class SwitchPortTest {

    private static Sshd sshd;
    private static Path state;
    private static String scanned;

    @BeforeAll
    static void connect() throws Exception {
        // Each run gets a fresh directory. The switch CLI keeps its port lines in this file, one
        // per port, as "name|description|...".
        state = Files.createTempDirectory("switch").resolve("ports");
        sshd = new Sshd("ForceCommand " + Path.of("stubs/bin/switch-cli").toAbsolutePath() + " " + state);
        Host.run("add", "switch", sshd.storeJson());
        // The switch is scanned once, and the tests share these entries and the switch's state.
        scanned = Host.run("refresh", "switch");
    }

    @AfterAll
    static void stop() {
        sshd.close();
    }

    private static String listed(String port) {
        // Returns null when the port is not in the host's list.
        return Host.run("list").lines().filter(l -> l.startsWith(port + "\t")).findFirst().orElse(null);
    }

    /** Whether the host's connection list shows the port. */
    private static boolean shown(String port) {
        var entry = Host.get().entry(port);
        return entry.getProvider().shouldShow(new StoreEntryWrapper(entry));
    }

    private static String switchLine(String port) throws Exception {
        // Throws when the switch has no line for the port.
        return Files.readAllLines(state).stream().filter(l -> l.startsWith(port + "|")).findFirst().orElseThrow();
    }

    @Test
    void scanAddsThePortsGroupWithoutUnconnectedPorts() {
        assertTrue(scanned.contains("Network ports\tnswitchGroup\tin switch"), scanned);
        for (var port : new String[] {"Gi1/0/1", "Gi1/0/2", "Gi1/0/3", "Gi1/0/4", "Gi1/0/5"}) {
            assertTrue(scanned.contains(port + "\tnswitchPort\tin Network ports"), scanned);
        }
        assertTrue(listed("Gi1/0/1").contains("{\"customName\":\"uplink\",\"status\":\"connected\",\"vlan\":\"trunk\",\"speed\":\"a-1000\"}"));
        assertTrue(shown("Gi1/0/1"));
        // Gi1/0/3 is not connected, so it is hidden.
        assertFalse(shown("Gi1/0/3"));
    }

    @Test
    void enableTurnsThePortOn() throws Exception {
        assertEquals("Done enableNswitchPort", Host.run("action", "Gi1/0/4", "enableNswitchPort"));
        assertTrue(switchLine("Gi1/0/4").startsWith("Gi1/0/4|spare port|0|"));
        assertTrue(listed("Gi1/0/4").contains("\"status\":\"connected\""));
    }

    @Test
    void shutDownAndResetChangeThePort() throws Exception {
        Host.run("action", "Gi1/0/2", "shutDownNswitchPort");
        assertTrue(listed("Gi1/0/2").contains("\"status\":\"disabled\""));
        Host.run("action", "Gi1/0/2", "resetNswitchPort");
        assertTrue(listed("Gi1/0/2").contains("\"status\":\"connected\""));
    }

    @Test
    void trunkPortAsksFirst() throws Exception {
        // This is a separate start on the same data, answering "n" to the confirmation the trunk
        // port asks for.
        var refused = Host.start(HostMain.class, Host.dataDir(), "n\n", "action", "Gi1/0/1", "shutDownNswitchPort");
        assertTrue(refused.out().endsWith("Cancelled shutDownNswitchPort"), refused.out());
        // Once refused, the port keeps its line unchanged.
        assertTrue(switchLine("Gi1/0/1").startsWith("Gi1/0/1|uplink|0|"));
        var confirmed = Host.start(HostMain.class, Host.dataDir(), "y\n", "action", "Gi1/0/1", "resetNswitchPort");
        assertTrue(confirmed.out().endsWith("Done resetNswitchPort"), confirmed.out());
    }

    @Test
    void refreshListsThePortsAgain() throws Exception {
        assertFalse(shown("Gi1/0/5"));
        // The state is edited behind the host's back. A refresh run from any port reads the whole
        // switch again.
        Files.writeString(state, Files.readString(state).replace("Gi1/0/5||0|down", "Gi1/0/5||0|up"));
        assertEquals("Done refresh", Host.run("action", "Gi1/0/1", "refresh"));
        assertTrue(listed("Gi1/0/5").contains("\"status\":\"connected\""));
        assertTrue(shown("Gi1/0/5"));
    }

    @Test
    void showAllListsUnconnectedPorts() {
        assertNull(listed("Gi1/0/3"));
        // The group's toggle shows unconnected ports. It is toggled back so the other tests see
        // them hidden.
        assertEquals("Toggled Network ports: on", Host.run("action", "Network ports", "toggle"));
        assertNotNull(listed("Gi1/0/3"));
        Host.run("action", "Network ports", "toggle");
        assertNull(listed("Gi1/0/3"));
    }

    @Test
    void statusShowsThePortInAModal() throws Exception {
        LicencePagesTest.startFx();
        Host.run("action", "Gi1/0/1", "statusNswitchPort");
        String text = null;
        // Polls up to 100 times at 100 ms, about 10 s, until the port status modal shows text.
        for (int i = 0; i < 100 && (text == null || text.isEmpty()); i++) {
            Thread.sleep(100);
            // Windows are only read on the FX thread.
            text = onFx(() -> Window.getWindows().stream()
                    .filter(w -> w instanceof Stage s && "portStatus".equals(s.getTitle()))
                    .map(w -> ((TextArea) w.getScene().getRoot().lookup(".text-area")).getText())
                    .findFirst()
                    .orElse(null));
        }
        assertNotNull(text);
        assertTrue(text.startsWith("Gi1/0/1 is up, line protocol is up (connected)\n  Description: uplink"), text);
        // Every window is closed so later tests find none left.
        onFx(() -> Window.getWindows().stream().toList().forEach(w -> ((Stage) w).close()));
    }

    @Test
    void portTheSwitchLacksIsRefused() {
        NswitchGroupStore group = Host.get().entry("Network ports").getStore();
        var e = assertThrows(IllegalArgumentException.class, () -> group.view().getPortStatus("Gi9/0/9"));
        // The switch's error comes back together with the command that caused it.
        assertEquals("show interfaces Gi9/0/9: Invalid input detected at '^' marker.", e.getMessage());
    }

    private static <T> T onFx(java.util.concurrent.Callable<T> task) throws Exception {
        var result = new CompletableFuture<T>();
        // An exception from the task completes the future, so get rethrows it wrapped in an
        // ExecutionException. After 10 s, get throws a TimeoutException.
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    private static void onFx(Runnable task) throws Exception {
        onFx(() -> {
            task.run();
            return null;
        });
    }
}
