package io.miraria.ext.proc.ssh;

import io.miraria.app.ext.ScanProvider;
import io.miraria.core.FilePath;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.Sshd;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class SshConfigTest {

    static Sshd sshd;

    @BeforeAll
    static void start() {
        sshd = new Sshd();
    }

    @AfterAll
    static void stop() {
        sshd.close();
    }

    /** A Host block that logs in to the test server. */
    private static String block(String name, String... extra) {
        // Each block ends in a newline so blocks can be concatenated. extra lines must bring their
        // own indent and newline.
        return "Host " + name + "\n    HostName 127.0.0.1\n    Port " + sshd.getPort() + "\n    User " + sshd.getUser()
                + "\n    IdentityFile " + sshd.getUserKey() + "\n" + String.join("", extra);
    }

    private static String importFile(Path file, String name) throws Throwable {
        Host.run("add", name, new ObjectMapper().writeValueAsString(Map.of("type", "sshConfig", "configFile", file.toString())));
        // refresh prints the entries it found, one per line.
        return Host.run("refresh", name);
    }

    @Test
    void scanOnLocalOffersTheUsersSshConfig() throws Throwable {
        var sc = Host.get().shell("local");
        var local = Host.get().entry("local");
        var config = Path.of(sc.view().userHome().toString(), ".ssh", "config");
        var scan = ScanProvider.getAll().stream().filter(SshConfigScanProvider.class::isInstance).findFirst().orElseThrow();
        // The user's own ~/.ssh is put back as it was.
        var hadDir = Files.isDirectory(config.getParent());
        var saved = Files.exists(config) ? Files.readAllBytes(config) : null;
        try {
            Files.deleteIfExists(config);
            // With no config file, the scan is offered disabled.
            assertTrue(scan.create(local, sc).isDisabled());

            Files.createDirectories(config.getParent());
            Files.writeString(config, block("scan-one-" + sshd.getPort()) + block("scan-two-" + sshd.getPort()));
            assertFalse(scan.create(local, sc).isDisabled());
            var out = Host.run("refresh", "local");
            assertTrue(out.contains("SSH config\tsshConfig\tin local"), out);
            assertTrue(out.contains("scan-one-" + sshd.getPort() + "\tsshConfigHost\tin SSH config"), out);
            assertTrue(out.contains("scan-two-" + sshd.getPort() + "\tsshConfigHost\tin SSH config"), out);
        } finally {
            if (saved != null) {
                Files.write(config, saved);
            } else {
                Files.deleteIfExists(config);
                if (!hadDir) {
                    Files.deleteIfExists(config.getParent());
                }
            }
        }
    }

    @Test
    void importedConfigFileAddsItsHostsAndOneConnects(@TempDir Path dir) throws Throwable {
        var file = Files.writeString(dir.resolve("config"), block("imp-one") + block("imp-two"));
        var out = importFile(file, "imported");
        // Exactly the two hosts, one line each.
        assertEquals(2, out.lines().count(), out);
        assertTrue(out.contains("imp-one\tsshConfigHost\tin imported"), out);
        assertTrue(out.contains("imp-two\tsshConfigHost\tin imported"), out);

        var shell = Host.run("shell", "imp-two", "echo $SSH_CONNECTION");
        // SSH_CONNECTION ends with the server's address and port, so this proves the login reached
        // the test server.
        assertTrue(shell.endsWith("127.0.0.1 " + sshd.getPort()), shell);
    }

    @Test
    void pastedConfigTextConnects() throws Throwable {
        var json = new ObjectMapper().writeValueAsString(Map.of(
                "type", "sshConfigString",
                "gateway", "local",
                "content", block("pasted"),
                "identity", Map.of("type", "inPlace", "identity", Map.of(
                        "username", Map.of("type", "none"), "password", Map.of("type", "none")))));
        Host.run("add", "pasted-text", json);

        var shell = Host.run("shell", "pasted-text", "echo $SSH_CONNECTION");
        assertTrue(shell.endsWith("127.0.0.1 " + sshd.getPort()), shell);
    }

    @Test
    void importedConfigDirectoryReadsItsConfigFileAndItsHostsConnect(@TempDir Path dir) throws Throwable {
        // dir-jump reaches the server through dir-one. Importing the directory reads the file
        // named config in it.
        Files.writeString(dir.resolve("config"), block("dir-one") + block("dir-jump", "    ProxyJump dir-one\n"));
        var out = importFile(dir, "dir-imported");
        assertTrue(out.contains("dir-one\tsshConfigHost\tin dir-imported"), out);
        assertTrue(out.contains("dir-jump\tsshConfigHost\tin dir-imported"), out);

        var shell = Host.run("shell", "dir-one", "echo $SSH_CONNECTION");
        assertTrue(shell.endsWith("127.0.0.1 " + sshd.getPort()), shell);
        var jumped = Host.run("shell", "dir-jump", "echo $SSH_CONNECTION");
        assertTrue(jumped.endsWith("127.0.0.1 " + sshd.getPort()), jumped);
    }

    @Test
    void hostBlockUserWinsOverTheIdentitysUser(@TempDir Path dir) throws Throwable {
        importFile(Files.writeString(dir.resolve("config"), block("usr-one")), "usr-imported");
        var fromFile = ((SshConfigHostStore) Host.get().entry("usr-one").getStore()).toBuilder()
                .identity(IdentityValue.of("nobody")).build();
        try (var sc = fromFile.standaloneControl().start()) {
            assertEquals(sshd.getUser(), sc.executeSimpleStringCommand("whoami"));
        }

        var json = new ObjectMapper().writeValueAsString(Map.of(
                "type", "sshConfigString",
                "gateway", "local",
                "content", block("usr-pasted"),
                "identity", Map.of("type", "inPlace", "identity", Map.of(
                        "username", Map.of("type", "fixed", "username", "nobody"), "password", Map.of("type", "none")))));
        Host.run("add", "usr-pasted-text", json);
        assertEquals(sshd.getUser(), Host.run("shell", "usr-pasted-text", "whoami"));
    }

    @Test
    void hostPatternsAndRepeatedBlocks() {
        var config = SshConfig.parse("""
                User everyone
                Host web db
                    Port 2200
                Host *.lan !x?
                    Port 2300
                Host web
                    Port 2400
                    ForwardX11 yes
                """);
        var names = config.getConfigEntries().stream().map(SshConfig.HostEntry::getName).toList();
        // Options before the first Host form the "*" entry. A Host line with several patterns
        // gives one entry per pattern, and the repeated web adds no entry.
        assertEquals(java.util.List.of("*", "web", "db", "*.lan", "!x?"), names);
        assertEquals("everyone", config.getGlobalEntry().getValueOr("user", null));
        // A repeated Host block adds to the first; the first value of an option wins.
        var web = config.findEntry("WEB").orElseThrow();
        assertEquals("2200", web.getValueOr("Port", null));
        assertTrue(web.getBoolean("forwardx11"));
        // Options of the second web block do not spread to db, though db shared the first block
        // with web.
        assertFalse(config.findEntry("db").orElseThrow().hasKey("ForwardX11"));
        assertTrue(config.findEntry("*.lan").orElseThrow().isPattern());
        assertTrue(config.findEntry("!x?").orElseThrow().isPattern());
        assertFalse(web.isPattern());
    }

    @Test
    void includesAreReadBeforeTheIncludingFile(@TempDir Path dir) throws Throwable {
        Files.createDirectories(dir.resolve("conf.d"));
        Files.writeString(dir.resolve("conf.d/a.conf"), "Host from-glob\n    Port 1\n");
        // b.txt does not match *.conf and must not be read.
        Files.writeString(dir.resolve("conf.d/b.txt"), "Host not-matched\n    Port 2\n");
        Files.writeString(dir.resolve("plain"), "Host from-relative\n    Port 3\n");
        // Including the file itself adds nothing; own appears once.
        Files.writeString(dir.resolve("config"), """
                Include conf.d/*.conf
                Include plain
                Include config
                Host own
                    Port 4
                """);
        var config = SshConfig.read(Host.get().shell("local"), FilePath.of(dir.resolve("config").toString()));
        var names = config.getConfigEntries().stream().map(SshConfig.HostEntry::getName).filter(n -> !n.equals("*")).toList();
        // Relative includes resolve against the config's directory, and included hosts come before
        // the file's own.
        assertEquals(java.util.List.of("from-glob", "from-relative", "own"), names);
    }

    @Test
    void proxyJumpPointsAtTheSiblingEntry(@TempDir Path dir) throws Throwable {
        var file = Files.writeString(dir.resolve("config"),
                block("jump-a") + block("jump-b", "    ProxyJump jump-a\n") + block("jump-c", "    ProxyJump elsewhere\n")
                        + "Host jump-*\n    Port 1\n");
        var out = importFile(file, "jumps");
        assertEquals(3, out.lines().count(), out);

        var a = Host.get().entry("jump-a");
        var b = (SshConfigHostStore) Host.get().entry("jump-b").getStore();
        var c = (SshConfigHostStore) Host.get().entry("jump-c").getStore();
        // A ProxyJump naming a sibling makes that sibling's entry the gateway.
        assertEquals(a, b.getGateway().get());
        assertTrue(((SshConfigHostStore) a.getStore()).isJumpServer());
        assertFalse(b.isJumpServer());
        // A jump host that is no sibling leaves the connection on this machine.
        assertEquals(Host.get().entry("local"), c.getGateway().get());
        // The chain holds the jump hosts only, not the target.
        assertEquals(java.util.List.of((SshBaseStore<?>) a.getStore()), b.getJumpServerChain());

        var shell = Host.run("shell", "jump-b", "echo $SSH_CONNECTION");
        assertTrue(shell.endsWith("127.0.0.1 " + sshd.getPort()), shell);
    }
}
