package io.miraria.ext.proc.ssh;

import io.miraria.app.action.ActionProvider;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.core.FilePath;
import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.Sshd;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The editors' command lines are played by stubs/bin/editor (symlinked under each name), which must be on PATH.
 */
class EditorActionTest {

    static Sshd sshd;

    @BeforeAll
    static void start() {
        sshd = new Sshd();
    }

    @AfterAll
    static void stop() {
        sshd.close();
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void editorsWriteTheirHostBlockAndOpenTheRemotePath(@TempDir Path home) throws Throwable {
        // Checked first so a missing stubs/bin fails with this message and not with an unrelated
        // error further down.
        assertTrue(SshProviders.CURSOR.getLocation().isPresent(), "stubs/bin is not on PATH");
        // The stubs record each command line in this file; deleting it first means getLast() only
        // sees calls made by this test.
        var calls = Path.of(System.getenv().getOrDefault("TMPDIR", "/tmp"), "miraria-editors", "calls");
        Files.deleteIfExists(calls);
        Host.run("add", "editor host", sshd.storeJson());
        var ref = (DataStoreEntryRef) Host.get().entry("editor host").ref();
        var config = home.resolve(".ssh/config");
        var userHome = System.getProperty("user.home");
        // user.home is JVM-wide, so it is pointed at the temp dir only for the actions that write
        // ~/.ssh/config, and restored in finally even when an assertion fails.
        System.setProperty("user.home", home.toString());
        try {
            // The open-in-IDE menu, as the hub shows it for the connection.
            var menu = ServiceLoader.load(ActionProvider.class).stream()
                    .map(ServiceLoader.Provider::get)
                    .filter(OpenInIdeBranchProvider.class::isInstance)
                    .map(OpenInIdeBranchProvider.class::cast)
                    .findFirst()
                    .orElseThrow();
            var opened = new ArrayList<String>();
            for (var item : menu.getChildren(ref)) {
                var leaf = (HubLeafProvider) item;
                assertTrue(leaf.isApplicable(ref), leaf.getName(ref).getValue().toString());
                leaf.createAction(ref).executeSync();
                // split with limit -1 gives n+1 pieces for n matches, so "length - 1" counts
                // blocks. Two blocks give 3 pieces and fail. Each editor must reuse the block
                // instead of appending another.
                assertEquals(1, Files.readString(config).split("Host editor_host_miraria\n", -1).length - 1, Files.readString(config));
                opened.add(Files.readAllLines(calls).getLast());
            }
            // The menu's children are expected in exactly this order.
            assertEquals(List.of("code", "code-insiders", "cursor", "windsurf", "kiro", "trae", "codium"),
                    opened.stream().map(l -> l.split(" ")[0]).toList());
            // Every editor opens the same alias, the one the entry "editor host" is written as.
            assertTrue(opened.stream().allMatch(l -> l.endsWith(" --remote ssh-remote+editor_host_miraria")), opened.toString());

            // From the file browser, with the remote folder.
            SshCursorActionProvider.Action.builder().ref(ref).file(FilePath.of("/srv/my app")).build().executeSync();
            // The remote folder follows the alias as the last part of the recorded line.
            assertEquals("cursor --remote ssh-remote+editor_host_miraria /srv/my app", Files.readAllLines(calls).getLast());
        } finally {
            System.setProperty("user.home", userHome);
        }

        // The written block is one ssh itself can use.
        var ssh = new ProcessBuilder("ssh", "-F", config.toString(), "-o", "BatchMode=yes", "editor_host_miraria", "echo", "via-block")
                .redirectErrorStream(true)
                .start();
        // BatchMode=yes makes ssh fail instead of prompting. A block without a usable port, user
        // or key ends here as an error text, not a hang.
        assertEquals("via-block", new String(ssh.getInputStream().readAllBytes()).strip());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void userHostBlockAfterAGeneratedBlockIsKept(@TempDir Path home) throws Throwable {
        Host.run("add", "kept host", sshd.storeJson());
        var config = Files.createDirectories(home.resolve(".ssh")).resolve("config");
        // A stale block for the generated alias comes before two user blocks. The action must
        // rewrite only its own block.
        Files.writeString(config, "Host kept_host_miraria\n    Port 1\n\nHost mine\n    HostName h\n\nHost other\n    HostName o\n");
        var userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            var ref = (DataStoreEntryRef) Host.get().entry("kept host").ref();
            SshCursorActionProvider.Action.builder().ref(ref).file(FilePath.of("/srv")).build().executeSync();
        } finally {
            System.setProperty("user.home", userHome);
        }
        var written = Files.readString(config);
        assertTrue(written.contains("Host mine\n    HostName h\n"), written);
        // Exactly one copy means the old block was replaced, not kept next to a new one.
        assertEquals(1, written.split("Host kept_host_miraria\n", -1).length - 1, written);
    }
}
