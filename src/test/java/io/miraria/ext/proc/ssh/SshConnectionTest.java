package io.miraria.ext.proc.ssh;

import io.miraria.app.HostMain;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.Sshd;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.*;

class SshConnectionTest {

    static Sshd sshd;

    // A user of the server who may sudo with its password, and its sudoers line
    static final String SUDOER = "mirariasudo";
    /**
     * A drop-in file that grants the sudoer; it is removed in stop().
     */
    static final Path SUDOERS = Path.of("/etc/sudoers.d/" + SUDOER);
    // The sudo tests' own data directory, so that their root entries stay out of the shared host's scans
    static Path sudoData;

    @BeforeAll
    static void start() throws Exception {
        sshd = new Sshd("LogLevel DEBUG1");
        sudoData = Files.createTempDirectory("sudo");
        // sshd reads the authorized keys as the user who logs in; kubectl (the stand-in) is on the user's PATH
        Files.setPosixFilePermissions(sshd.getDir(), PosixFilePermissions.fromString("rwxr-xr-x"));
        Files.setPosixFilePermissions(sshd.getDir().resolve("authorized_keys"), PosixFilePermissions.fromString("rw-r--r--"));
        // The id check lets a rerun reuse a user left behind. The password is set every time.
        sh("id " + SUDOER + " >/dev/null 2>&1 || useradd -m -s /bin/bash " + SUDOER + "; echo " + SUDOER
                + ":sudo-pw27 | chpasswd; mkdir -p ~" + SUDOER + "/bin; ln -sf " + System.getProperty("miraria.stubs")
                + "/kubectl ~" + SUDOER + "/bin/kubectl");
        // timestamp_timeout=0 makes sudo ask on every run, so no test passes on a login cached by
        // another.
        Files.writeString(SUDOERS, SUDOER + " ALL=(ALL) ALL\nDefaults:" + SUDOER + " timestamp_timeout=0\n");
        // Mode 0440, not writable by anyone, as sudo expects of its files.
        Files.setPosixFilePermissions(SUDOERS, PosixFilePermissions.fromString("r--r-----"));
    }

    @AfterAll
    static void stop() throws Exception {
        sshd.close();
        Files.deleteIfExists(SUDOERS);
        // -f: a session of the server may still be closing
        sh("userdel -rf " + SUDOER + " 2>/dev/null");
    }

    private static void sh(String command) throws Exception {
        // Waits for each command so the next step sees its result. Output goes to the test's
        // console.
        new ProcessBuilder("sh", "-c", command).inheritIO().start().waitFor();
    }

    /** An entry of the sudoer keeping this password (none for null), and its "open as root" entry. */
    private static void addSudoer(String name, String password) {
        addSudoerEntry(name, password);
        // "root" adds the "(root)" entry that the tests open by name.
        assertEquals(0, host("", "root", name).code());
    }

    private static void addSudoerEntry(String name, String password) {
        // A kept password is stored base64-encoded. null stores type none, so sudo's prompt
        // reaches the console.
        var kept = password == null ? "{\"type\":\"none\"}" : "{\"type\":\"inPlace\",\"value\":{\"value\":\""
                + Base64.getEncoder().encodeToString(password.getBytes()) + "\"}}";
        // Swaps only the password field; storeJson must contain that exact text.
        assertEquals(0, host("", "add", name, sshd.storeJson("127.0.0.1", sshd.getPort(), SUDOER)
                .replace("\"password\":{\"type\":\"none\"}", "\"password\":" + kept)).code());
    }

    private static Host.Started host(String input, String... args) {
        // Each call is a separate process with the sudo data directory and the given console
        // input.
        return Host.start(HostMain.class, sudoData, input, args);
    }

    @Test
    void shellRunsOnTheServer() throws Throwable {
        Host.run("add", "ssh-shell", sshd.storeJson());
        var out = Host.run("shell", "ssh-shell", "echo $SSH_CONNECTION; uname -s");
        assertTrue(out.matches("127\\.0\\.0\\.1 \\d+ 127\\.0\\.0\\.1 " + sshd.getPort() + "\\s+Linux"), out);
    }

    @Test
    void wrongPortAndWrongUserFailWithSshsMessage() throws Throwable {
        int closed;
        // Binding port 0 picks a free port, and closing it leaves a port that nothing listens on.
        try (var s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        var port = assertThrows(Exception.class,
                () -> Host.run("add", "ssh-wrong-port", sshd.storeJson("127.0.0.1", closed, sshd.getUser())));
        assertTrue(port.getMessage().contains("port " + closed + ": Connection refused"), port.getMessage());
        assertTrue(ErrorEventFactory.fromThrowable(port).build().isExpected());

        var user = assertThrows(Exception.class,
                () -> Host.run("add", "ssh-wrong-user", sshd.storeJson("127.0.0.1", sshd.getPort(), "nosuchuser")));
        assertTrue(user.getMessage().contains("nosuchuser@127.0.0.1: Permission denied (publickey)"), user.getMessage());
        assertTrue(ErrorEventFactory.fromThrowable(user).build().isExpected());
        // Neither failed add leaves an entry behind.
        assertFalse(Host.run("list").contains("ssh-wrong-"));
    }

    @Test
    void terminalOpensAnInteractiveSession() throws Throwable {
        Host.run("add", "ssh-terminal", sshd.storeJson());
        var log = sshd.getDir().resolve("sshd.log");
        // session_pty_req lines come from the DEBUG1 log level set in start(); the count grows by
        // one per terminal.
        var ptys = Files.readString(log).split("session_pty_req", -1).length;

        assertEquals(0, Host.runInTerminal("terminal", "ssh-terminal"));
        assertEquals(ptys + 1, Files.readString(log).split("session_pty_req", -1).length);
    }

    @Test
    void rootShellWithThePasswordKept() {
        addSudoer("sudo-kept", "sudo-pw27");
        // SUDO_USER shows that root was reached through sudo from the login user.
        assertEquals("0 " + SUDOER, host("", "shell", "sudo-kept (root)", "echo $(id -u) $SUDO_USER").out());
    }

    @Test
    void rootShellAsksOnTheConsoleWhenNoneIsKept() {
        addSudoer("sudo-ask", null);
        var started = host("sudo-pw27\n", "shell", "sudo-ask (root)", "id -u");
        assertEquals(0, started.code(), started.out());
        // The prompt names the sudoer, and the command's output follows it.
        assertTrue(started.out().matches("(?s).*password for " + SUDOER + ".*: 0"), started.out());
    }

    @Test
    void wrongPasswordIsRefusedWithSudosMessage() {
        addSudoer("sudo-wrong", "not-it");
        // sudo asks again twice; the host asks those on the console
        var started = host("nor-this\nnor-that\n", "shell", "sudo-wrong (root)", "id -u");
        assertEquals(164, started.code(), started.out());
        assertTrue(started.out().contains("sudo: 3 incorrect password attempts"), started.out());
    }

    @Test
    void openAsRootReopensTheDirectoryInAnElevatedTab() {
        addSudoerEntry("sudo-menu", "sudo-pw27");
        // /root is listed by root alone: the new tab's file system runs elevated
        var started = host("", "menu", "sudo-menu", "/root", "openAsRoot");
        assertEquals(0, started.code(), started.out());
        assertTrue(started.out().contains("Opened sudo-menu (root) at /root\n"), started.out());
        assertTrue(started.out().contains("\t/root/."), started.out());
    }

    @Test
    void refreshRunsElevatedScans() {
        addSudoer("sudo-scan", "sudo-pw27");
        // kubectl finds no config of the user, so the Kubernetes scan asks it again through sudo
        var started = host("", "refresh", "sudo-scan");
        assertEquals(0, started.code(), started.out());
        assertTrue(started.out().contains("Kubernetes clusters\tk8sCmd\tin sudo-scan"), started.out());
        // "rror" matches both "Error" and "error".
        assertFalse(started.out().contains("rror"), started.out());
    }
}
