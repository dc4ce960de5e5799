package io.miraria.ext.proc.env;

import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.Sshd;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

// The file browser's "open" menus on a directory of an ssh connection, run from the start as its context menu would.
class OpenMenuTest {

    /**
     * One server for all tests, saved as the connection "menu host".
     */
    private static Sshd sshd;

    @BeforeAll
    static void start() {
        sshd = new Sshd();
        Host.run("add", "menu host", sshd.storeJson());
    }

    @AfterAll
    static void stop() {
        sshd.close();
    }

    @Test
    void editorEntriesOpenTheRemoteFolder(@TempDir Path home) throws Exception {
        var dir = Files.createDirectory(home.resolve("my project"));
        // Each editor's call adds a line to this file; the last line is the call just made.
        var calls = Path.of(System.getenv().getOrDefault("TMPDIR", "/tmp"), "miraria-editors", "calls");
        var userHome = System.getProperty("user.home");
        // The ssh config for the remote host is written under user.home, so it goes to this temp
        // folder; the finally restores the property.
        System.setProperty("user.home", home.toString());
        try {
            for (var item : List.of("vsCode", "vsCodium", "cursor", "windsurf", "kiro", "trae", "antigravity")) {
                assertEquals("Done " + item, Host.run("menu", "menu host", dir.toString(), "openInVsCode", item));
                var last = Files.readAllLines(calls).getLast();
                // The host alias is the connection name with its space turned into an underscore
                // and "_miraria" added: "menu host" becomes "menu_host_miraria".
                assertTrue(last.endsWith(" --remote ssh-remote+menu_host_miraria " + dir), last);
            }
        } finally {
            System.setProperty("user.home", userHome);
        }
        var config = Files.readString(home.resolve(".ssh/config"));
        // With limit -1 the split keeps trailing parts, so parts minus one counts the block
        // headers: after seven editors there is still exactly one.
        assertEquals(1, config.split("Host menu_host_miraria\n", -1).length - 1, config);
    }

    @Test
    void entryOnADirectoryListedBeforeOthersEndsAtOnce(@TempDir Path home) throws Exception {
        for (int i = 0; i < 5; i++) {
            Files.createDirectory(home.resolve("project" + i));
        }
        // The one that the folder's listing gives first, as find reads the folder in the same order.
        Path dir;
        try (var listed = Files.list(home)) {
            // The first entry of the folder's listing.
            dir = listed.findFirst().orElseThrow();
        }
        var userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        var start = System.currentTimeMillis();
        try {
            assertEquals("Done cursor", Host.run("menu", "menu host", dir.toString(), "openInVsCode", "cursor"));
        } finally {
            System.setProperty("user.home", userHome);
        }
        // The run has to end within 20 seconds.
        assertTrue(System.currentTimeMillis() - start < 20_000, "took " + (System.currentTimeMillis() - start) + " ms");
    }

    @Test
    void openSftpOpensTheDirectoryInANewTab(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("a.txt"), "a");
        var shown = new ByteArrayOutputStream();
        var out = System.out;
        System.setOut(new PrintStream(shown, true));
        try {
            Host.run("menu", "menu host", dir.toString(), "openSftp");
        } finally {
            System.setOut(out);
        }
        var lines = shown.toString().lines().toList();
        assertTrue(lines.contains("Opened menu host at " + dir), shown.toString());
        // The new tab's listing shows the file inside the folder.
        assertTrue(lines.contains("FILE\t" + dir.resolve("a.txt")), shown.toString());

        // On a file the entry does not apply, and the run throws with the path in its message.
        var file = assertThrows(IllegalArgumentException.class, () -> Host.get().run(List.of("menu", "menu host", dir.resolve("a.txt").toString(), "openSftp")));
        assertEquals("Menu entry openSftp does not apply to " + dir.resolve("a.txt"), file.getMessage());
    }

    @Test
    void openAsRootIsNotOfferedToASessionThatRunsAsRoot(@TempDir Path dir) throws Exception {
        // The test is skipped unless the server logs in as root.
        assumeTrue(sshd.getUser().equals("root"), "the test's sshd logs in a user that is not root");
        // A session that runs as root has the entry greyed out: the start does not run it (a sudoer's: SshConnectionTest).
        var offered = assertThrows(IllegalArgumentException.class, () -> Host.get().run(List.of("menu", "menu host", dir.toString(), "openAsRoot")));
        assertEquals("Menu entry openAsRoot does not apply to " + dir, offered.getMessage());
    }
}
