package io.miraria.ext.proc;

import io.miraria.app.HostMain;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStorageUserHandler;
import io.miraria.ext.proc.ssh.SshStore;
import io.miraria.ext.uacc.LicencePagesTest;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.kordamp.ikonli.javafx.FontIcon;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.*;

// The start doing the host's part: sessions kept while it runs, connections opened through their default environment,
// the host's own switches and menus, launcher URLs and the network scan page.
class StartTest {

    /**
     * One sshd serves every test of the class.
     */
    private static Sshd sshd;

    @BeforeAll
    static void start() {
        sshd = new Sshd();
    }

    @AfterAll
    static void stop() {
        sshd.close();
    }

    /**
     * Each call is a new JVM on DATA and must exit with 0; on failure the message shows its
     * output.
     */
    private static String run(Path data, String... args) {
        var started = Host.start(HostMain.class, data, "", args);
        assertEquals(0, started.code(), started.out());
        return started.out();
    }

    @Test
    void startedTunnelForwardsUntilTheStartIsStopped(@TempDir Path data) throws Exception {
        // A free local port for the tunnel's origin.
        int port;
        try (var s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        run(data, "add", "host", sshd.storeJson());
        // The tunnel forwards to the sshd itself, so a connection through it gets the SSH
        // greeting.
        run(data, "add", "tunnel", "{\"type\":\"sshLocalTunnel\",\"host\":\"host\",\"originPort\":" + port
                + ",\"remoteAddress\":\"127.0.0.1\",\"remotePort\":" + sshd.getPort() + "}");
        var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Started by hand, because Host.start closes input at once and waits for exit, while here
        // open input keeps the start running.
        var process = new ProcessBuilder(java, "--add-opens", "java.base/java.io=ALL-UNNAMED", "-cp",
                System.getProperty("java.class.path"), HostMain.class.getName(), "--data", data.toString(), "terminal", "tunnel")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        try {
            // Still forwarding a while after the command itself has run: the ssh server greets through the tunnel.
            String greeting = null;
            // Waits up to 100 × 100 ms for the first greeting.
            for (int i = 0; i < 100 && greeting == null; i++) {
                Thread.sleep(100);
                greeting = greeting(port);
            }
            assertNotNull(greeting, "no forward on " + port);
            // Still forwarding 1.5 s later shows the forward lasts beyond the command's own run.
            Thread.sleep(1500);
            assertTrue(process.isAlive());
            assertTrue(greeting(port).startsWith("SSH-2.0"));
            // Closing input is what ends the start here; it must exit with 0 within 30 s.
            process.getOutputStream().close();
            assertTrue(process.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, process.exitValue());
            // After a short pause the origin port must no longer answer.
            Thread.sleep(300);
            assertNull(greeting(port), "the forward outlived the start");
        } finally {
            process.destroyForcibly();
        }
    }

    /**
     * Reads the first 7 bytes, the length of "SSH-2.0". Returns null on refusal, timeout or no
     * data.
     */
    private static String greeting(int port) {
        try (var s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(5000);
            var line = new String(s.getInputStream().readNBytes(7));
            return line.isEmpty() ? null : line;
        } catch (IOException e) {
            return null;
        }
    }

    @Test
    void defaultEnvironmentOpensForShell(@TempDir Path data) {
        run(data, "refresh", "local");
        // $0 names the shell that ran the command.
        assertEquals("bash", run(data, "shell", "local", "echo $0"));
        run(data, "action", "zsh", "makeShellEnvironmentDefault");
        assertEquals("zsh", run(data, "shell", "local", "echo $0"));
    }

    @Test
    void fallbackShellSwitchRootAndSubShellFromTheStart(@TempDir Path data) throws Exception {
        // The switch lasts across starts in the same data directory, and a second call turns it
        // back.
        assertEquals("Local shell sh", run(data, "fallback"));
        // readlink of /proc/$$/exe names the real binary, so sh shows up as dash.
        assertEquals("dash", run(data, "shell", "local", "basename $(readlink /proc/$$/exe)"));
        assertEquals("Local shell bash", run(data, "fallback"));
        assertEquals("bash", run(data, "shell", "local", "basename $(readlink /proc/$$/exe)"));

        assertEquals("Added local (root)", run(data, "root", "local"));
        assertEquals("0", run(data, "shell", "local (root)", "id -u"));
        assertEquals("Added local (fish)", run(data, "subshell", "local", "fish"));
        // Written in fish syntax; the parentheses substitution only works in fish.
        assertEquals("fish", run(data, "shell", "local (fish)", "echo $fish_pid >/dev/null; basename (readlink /proc/$fish_pid/exe)"));

        // A command entry has no shell to elevate: refused by the new entry's own check.
        run(data, "add", "say-hi", "{\"type\":\"cmd\",\"host\":\"local\",\"cmd\":\"echo hi\"}");
        // Host.start is used directly because exit code 1 is expected here.
        var refused = Host.start(HostMain.class, data, "", "root", "say-hi");
        assertEquals(1, refused.code(), refused.out());
        assertTrue(refused.out().endsWith("The chosen connection is not of type ShellStore"), refused.out());
    }

    @Test
    void savedDesktopApplicationLoadsInTheNextStart(@TempDir Path data) {
        run(data, "add", "desk", sshd.storeJson());
        run(data, "add", "Files", "{\"type\":\"desktopApplication\",\"desktop\":\"desk\",\"path\":\"thunar\"}");
        assertTrue(run(data, "list").contains("Files\tdesktopApplication"));
    }

    @Test
    void editorEntryOfTheOpenInIdeMenu(@TempDir Path data) throws Exception {
        // The editors' call log is cleared, so its last line belongs to this run.
        var calls = Path.of(System.getenv().getOrDefault("TMPDIR", "/tmp"), "miraria-editors", "calls");
        Files.deleteIfExists(calls);
        run(data, "add", "ide host", sshd.storeJson());
        // -Duser.home goes in as a JVM option, so the ssh config is written under DATA.
        var out = run(data, "-Duser.home=" + data, "action", "ide host", "openInVsCode", "cursor");
        assertTrue(out.endsWith("Done cursor"), out);
        // The entry name "ide host" turns into the alias "ide_host_miraria".
        assertEquals("cursor --remote ssh-remote+ide_host_miraria", Files.readAllLines(calls).getLast());
        assertTrue(Files.readString(data.resolve(".ssh/config")).contains("Host ide_host_miraria"));

        var none = Host.start(HostMain.class, data, "", "action", "ide host", "openInVsCode", "notepad");
        assertEquals(1, none.code());
        assertTrue(none.out().endsWith("No item notepad in openInVsCode"), none.out());
    }

    @Test
    void sftpUrlOpensTheMatchingEntry(@TempDir Path data) throws Exception {
        Files.writeString(data.resolve("a.txt"), "a");
        run(data, "add", "sftp host", sshd.storeJson());
        // User, address, port and path of the URL must match the entry; the path here is DATA
        // itself.
        var out = run(data, "url", "sftp://" + sshd.getUser() + "@127.0.0.1:" + sshd.getPort() + data);
        assertTrue(out.contains("Opened sftp host at " + data), out);
        assertTrue(out.contains("FILE\t" + data.resolve("a.txt")), out);

        // An unknown user matches no entry, so the start fails without reaching "Done".
        var refused = Host.start(HostMain.class, data, "", "url", "sftp://nobody-here@127.0.0.1:" + sshd.getPort() + data);
        assertEquals(1, refused.code(), refused.out());
        assertFalse(refused.out().contains("Done"), refused.out());
    }

    @Test
    void networkScanPageAddsTheSshServer() throws Exception {
        LicencePagesTest.startFx();
        var page = new CompletableFuture<String>();
        // The page call blocks until the page closes, so it runs on its own daemon thread.
        Thread.ofPlatform().daemon().start(() -> page.complete(Host.run("page", "scan")));
        // Polls for the window up to 300 × 100 ms, about 30 s.
        var stage = waitFor(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && "networkScan".equals(s.getTitle()))
                .findFirst()
                .orElse(null));
        onFx(() -> {
            var root = stage.getScene().getRoot();
            ((TextField) root.lookup(".text-field")).setText(String.valueOf(sshd.getPort()));
            @SuppressWarnings("unchecked")
            var store = (ComboBox<Object>) root.lookup(".combo-box");
            // The item is picked by its text matching the local entry's ref.
            store.setValue(store.getItems().stream()
                    .filter(r -> r.toString().equals(DataStorage.get().local().ref().toString()))
                    .findFirst()
                    .orElseThrow());
            return null;
        });
        // The scan finishes later, so the check box is polled until one for this port shows up
        // selected.
        var found = waitFor(() -> onFx(() -> stage.getScene().getRoot().lookupAll(".check-box").stream()
                .map(CheckBox.class::cast)
                .filter(c -> c.getText().startsWith("127.0.0.1:" + sshd.getPort()) && c.isSelected())
                .findFirst()
                .orElse(null)));
        assertNotNull(found);
        onFx(() -> {
            stage.getScene().getRoot().lookupAll(".button").stream()
                    .map(Button.class::cast)
                    .filter(b -> b.getText().equals("ok"))
                    .findFirst()
                    .orElseThrow()
                    .fire();
            return null;
        });
        // The page call returns once OK was fired.
        page.get(60, TimeUnit.SECONDS);
        var added = DataStorage.get().getStoreEntries().stream()
                .filter(e -> e.getStore() instanceof SshStore s && s.getPort() == sshd.getPort())
                .findFirst()
                .orElseThrow();
        // The new entry must be saved as a file named by its uuid.
        assertTrue(Files.exists(Host.dataDir().resolve("connections/" + added.getUuid() + ".json")));

        // The shared host forgets it again: other tests' scans name their entry the same.
        var entries = DataStorage.class.getDeclaredField("entries");
        entries.setAccessible(true);
        ((List<?>) entries.get(DataStorage.get())).remove(added);
        Files.delete(Host.dataDir().resolve("connections/" + added.getUuid() + ".json"));
    }

    @Test
    void pageIconsAreDrawnWithTheirFont() throws Exception {
        LicencePagesTest.startFx();
        var page = LicencePagesTest.buildInScene(() -> DataStorageUserHandler.getInstance().createOverview().build());
        var texts = new ArrayList<String>();
        onFx(() -> {
            page.lookupAll(".labeled").forEach(n -> texts.add(((Labeled) n).getText()));
            return null;
        });
        assertFalse(page.lookupAll(".ikonli-font-icon").isEmpty());
        // No label text starting with "mdi2" means the icon codes were drawn by the icon font, not
        // shown as plain text.
        assertTrue(texts.stream().noneMatch(t -> t != null && t.startsWith("mdi2")), texts.toString());
    }

    /**
     * Returns the first non-null value; after 30 s fail throws, so its return value is never used.
     */
    private static <T> T waitFor(Supplier<T> supplier) throws Exception {
        for (int i = 0; i < 300; i++) {
            var value = supplier.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        return fail("timed out");
    }

    /**
     * Runs SUPPLIER on the FX thread and waits for it; its error comes back from join wrapped in
     * CompletionException. Calling this on the FX thread itself would block forever.
     */
    private static <T> T onFx(Supplier<T> supplier) {
        var result = new AtomicReference<T>();
        var done = new CompletableFuture<Void>();
        Platform.runLater(() -> {
            try {
                result.set(supplier.get());
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.join();
        return result.get();
    }
}
