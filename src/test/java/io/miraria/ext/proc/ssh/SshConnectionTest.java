package io.miraria.ext.proc.ssh;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.Sshd;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class SshConnectionTest {

    static Sshd sshd;

    @BeforeAll
    static void start() {
        sshd = new Sshd("LogLevel DEBUG1");
    }

    @AfterAll
    static void stop() {
        sshd.close();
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
        assertFalse(Host.run("list").contains("ssh-wrong-"));
    }

    @Test
    void terminalOpensAnInteractiveSession() throws Throwable {
        Host.run("add", "ssh-terminal", sshd.storeJson());
        var log = sshd.getDir().resolve("sshd.log");
        var ptys = Files.readString(log).split("session_pty_req", -1).length;

        assertEquals(0, Host.runInTerminal("terminal", "ssh-terminal"));
        assertEquals(ptys + 1, Files.readString(log).split("session_pty_req", -1).length);
    }
}
