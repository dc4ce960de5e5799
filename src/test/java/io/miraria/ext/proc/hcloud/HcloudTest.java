package io.miraria.ext.proc.hcloud;

import io.miraria.app.HostMain;
import io.miraria.app.storage.DataStorageSyncHandler;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.Sshd;
import io.miraria.ext.proc.StandIn;
import io.miraria.ext.uacc.LicencePagesTest;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

// Hetzner Cloud through the start: the cloud setup with its token login, the contexts and servers, and the servers'
// shell, start, stop and metrics, with the hcloud stand-in whose servers are the test's sshd.
class HcloudTest {

    static Sshd sshd;

    @BeforeAll
    static void start() throws Exception {
        sshd = new Sshd();
        servers("off");
        Host.get();
        StandIn.install("hcloud", null);
        // The shared start is already logged in: its config file in the vault's data holds the token.
        var config = DataStorageSyncHandler.getInstance().getDataFile(Path.of("hcloud-config.toml"));
        Files.createDirectories(config.getParent());
        Files.writeString(config, "active_context = \"prod\"\n\n[[contexts]]\n  name = \"prod\"\n  token = \"tok-prod\"\n");
        Host.run("cloud", "hcloud");
    }

    @AfterAll
    static void stop() {
        sshd.close();
    }

    private static void servers(String dbStatus) {
        StandIn.state("hcloud",
                "server tok-prod 101 hc-web running 127.0.0.1 ::/128 fsn1-dc14",
                "server tok-prod 102 hc-db " + dbStatus + " 127.0.0.1 ::/128 nbg1-dc3",
                "server tok-dev 201 hc-dev running 127.0.0.1 ::/128 hel1-dc2");
    }

    @Test
    void cloudSetupLogsInWithTheTokenAndListsContextsAndServers(@TempDir Path data) throws Exception {
        StandIn.install("hcloud", data);
        var config = data.resolve("data").resolve("hcloud-config.toml");
        Files.createDirectories(config.getParent());
        Files.createFile(config);
        var setup = Host.start(HostMain.class, data, "tok-dev\n\n", "cloud", "hcloud");
        assertEquals(0, setup.code(), setup.out());
        assertTrue(setup.out().endsWith("Hetzner Cloud\thcloudInstall\ndefault\thcloudContext\tin Hetzner Cloud\n"
                + "hc-dev\thcloudServer\tin default"), setup.out());
        var written = Files.readString(config);
        assertTrue(written.contains("name = \"default\"") && written.contains("token = \"tok-dev\""), written);
        // With its toggle off, the context still shows its running server.
        var list = Host.start(HostMain.class, data, "", "list").out();
        assertTrue(list.contains("hc-dev\thcloudServer"), list);
    }

    @Test
    void serverShellIsRefusedThenReachesTheServer() throws Exception {
        servers("off");
        // A listed server has no login of its own: its port and login are set, as its settings dialog does.
        var entry = Host.get().entry("hc-web");
        HcloudServerStore server = entry.getStore().asNeeded();
        var configured = server.toBuilder().port(sshd.getPort()).identity(StandIn.identity(sshd)).build();
        configured.setState(server.getState());
        entry.setStoreInternal(configured, true);
        assertThrows(LicenseRequiredException.class, () -> Host.run("shell", "hc-web", "whoami"));

        // Behind the check: the server's shell.
        try (var sc = configured.standaloneControl().start()) {
            var out = sc.command("echo $SSH_CONNECTION; whoami").readStdoutOrThrow();
            assertTrue(out.matches("127\\.0\\.0\\.1 \\d+ 127\\.0\\.0\\.1 " + sshd.getPort() + "\\s+" + sshd.getUser()), out);
        }
    }

    @Test
    void startAndStopAreRefusedThenChangeTheServersState() throws Throwable {
        servers("off");
        HcloudServerStore server = Host.get().entry("hc-db").getStore().asNeeded();
        assertThrows(LicenseRequiredException.class, server::start);
        assertThrows(LicenseRequiredException.class, server::stop);

        // Behind the check: what start and stop do after it.
        var context = server.getParent().getStore();
        var cli = context.getInstall().getStore().view().forContext(context.getName());
        cli.powerOnServer(server.getName());
        server.refreshState(false);
        assertEquals("running", server.getState().getState());
        cli.shutdownServer(server.getName());
        server.refreshState(false);
        assertEquals("off", server.getState().getState());
        assertTrue(StandIn.state("hcloud").contains("102 hc-db off"));
    }

    @Test
    void metricsRunInTheTerminalWithTheServersContext() throws Exception {
        servers("running");
        var log = Path.of(System.getenv().getOrDefault("TMPDIR", "/tmp"), "miraria-hcloud", "metrics");
        Files.deleteIfExists(log);
        assertEquals(0, Host.runInTerminal("action", "hc-web", "hcloudMetrics"));
        assertEquals("hc-web cpu\nhc-web disk\nhc-web network\n", Files.readString(log));
    }

    @Test
    void copyIpPutsTheRunningServersAddressOnTheClipboard() throws Exception {
        LicencePagesTest.startFx();
        servers("off");
        var stopped = assertThrows(IllegalStateException.class, () -> Host.run("action", "hc-db", "copyIp"));
        assertEquals("Server is not running", stopped.getMessage());

        servers("running");
        // The start's own process keeps the address on the display's clipboard until its input ends.
        var copied = Host.runCopying("action", "hc-db", "copyIp");
        assertEquals("127.0.0.1", copied.text(), copied.out());
        assertEquals(0, copied.code(), copied.out());
        assertTrue(copied.out().contains("Copied 127.0.0.1\nDone copyIp"), copied.out());
    }
}
