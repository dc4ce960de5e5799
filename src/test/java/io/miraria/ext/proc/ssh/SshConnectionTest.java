package io.miraria.ext.proc.ssh;

import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.Sshd;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SshConnectionTest {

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
    void shellRunsOnTheServer() throws Throwable {
        Host.get().add("ssh-shell", sshd.storeJson());
        var out = Host.run("shell", "ssh-shell", "echo $SSH_CONNECTION; uname -s");
        assertTrue(out.matches("(?s)127\\.0\\.0\\.1 \\d+ 127\\.0\\.0\\.1 " + sshd.getPort() + "\\s+Linux"), out);
    }
}
