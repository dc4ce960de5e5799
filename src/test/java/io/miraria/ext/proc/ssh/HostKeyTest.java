package io.miraria.ext.proc.ssh;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.Sshd;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The recovery steps run when the user picks the offered action (-Dmiraria.errorAction, the error dialog's button).
 */
class HostKeyTest {

    private Sshd sshd;

    @AfterEach
    void stop() {
        // The property is read process-wide. Clearing it keeps an accepted action from applying to
        // a later test's failure.
        System.clearProperty("miraria.errorAction");
        if (sshd != null) {
            sshd.close();
        }
    }

    private String withOptions(String json, String options) {
        // Inserts additionalOptions as the first field; substring(1) drops the opening brace. For
        // example, {"a":1} with options X gives {"additionalOptions":"X","a":1}. Newlines become
        // \n escapes so the value stays one JSON string. json must start with '{'.
        return "{\"additionalOptions\":\"" + options.replace("\n", "\\n") + "\"," + json.substring(1);
    }

    private static String hostKey(Path sshd) throws Exception {
        // A .pub line is "type key comment"; field 1 is the encoded key alone.
        return Files.readString(sshd.resolve("host_ed25519.pub")).split(" ")[1];
    }

    @Test
    void changedHostKeyIsReplacedWhenAccepted(@TempDir Path dir) throws Throwable {
        sshd = new Sshd();
        // Host keys are checked for names that are not local addresses; ssh skips them for loopback unless an alias is set.
        var name = InetAddress.getLocalHost().getHostName();
        // Skipped rather than failed where the host name does not resolve to 127.0.0.1.
        assumeTrue(InetAddress.getByName(name).getHostAddress().equals("127.0.0.1"), name + " does not name 127.0.0.1");
        var known = dir.resolve("known_hosts");
        Host.run("add", "hostkey", withOptions(sshd.storeJson(name, sshd.getPort(), sshd.getUser()),
                "HostKeyAlias hostkey-test\nUserKnownHostsFile " + known));
        var first = hostKey(sshd.getDir());
        // Adding the connection records the server's first key.
        assertTrue(Files.readString(known).contains(" ssh-ed25519 " + first), Files.readString(known));

        sshd.changeHostKey();
        // With no errorAction set, the changed key is a failure and the recorded key stays.
        var declined = assertThrows(Exception.class, () -> Host.run("shell", "hostkey", "echo ok"));
        assertTrue(declined.getMessage().contains("REMOTE HOST IDENTIFICATION HAS CHANGED"), declined.getMessage());
        assertTrue(ErrorEventFactory.fromThrowable(declined).build().isExpected());
        assertTrue(Files.readString(known).contains(first));

        System.setProperty("miraria.errorAction", "acceptHostKey");
        assertEquals("ok", Host.run("shell", "hostkey", "echo ok"));
        var known2 = Files.readString(known);
        assertTrue(known2.contains(" ssh-ed25519 " + hostKey(sshd.getDir())), known2);
        // Accepting replaces the old key instead of adding the new one beside it.
        assertFalse(known2.contains(first), known2);
    }

    @Test
    void missingKeyExchangeMethodIsAddedWhenAccepted() throws Throwable {
        sshd = new Sshd("KexAlgorithms diffie-hellman-group1-sha1,diffie-hellman-group14-sha1");
        // The server offers only these two methods, and the message shows the client accepts
        // neither.
        var declined = assertThrows(Exception.class, () -> Host.run("add", "kex-declined", sshd.storeJson()));
        assertTrue(declined.getMessage().contains("no matching key exchange method found"), declined.getMessage());
        var event = ErrorEventFactory.fromThrowable(declined).build();
        assertEquals(DocumentationLink.SSH_KEX, event.getDocumentationLink());
        assertTrue(event.isExpected());

        System.setProperty("miraria.errorAction", "addUnsupportedKexMethod");
        Host.run("add", "kex", sshd.storeJson());
        // The last algorithm the server offers is the one added.
        var store = (SshStore) Host.get().entry("kex").getStore();
        assertEquals("KexAlgorithms +diffie-hellman-group14-sha1", store.getAdditionalOptions().getGlobalEntry().getBody());
        // Cleared so the next shell succeeds on the stored option alone.
        System.clearProperty("miraria.errorAction");
        assertEquals("ok", Host.run("shell", "kex", "echo ok"));
    }

    @Test
    void missingHostKeyTypeIsAddedWhenAccepted(@TempDir Path dir) throws Throwable {
        var rsa = dir.resolve("host_rsa");
        // waitFor makes sure the key file exists before sshd is started with it.
        new ProcessBuilder("ssh-keygen", "-q", "-t", "rsa", "-N", "", "-f", rsa.toString()).start().waitFor();
        sshd = new Sshd("HostKey " + rsa, "HostKeyAlgorithms ssh-rsa");
        var declined = assertThrows(Exception.class, () -> Host.run("add", "hostkeytype-declined", sshd.storeJson()));
        assertTrue(declined.getMessage().contains("no matching host key type found. Their offer: ssh-rsa"), declined.getMessage());
        assertEquals(DocumentationLink.SSH_HOST_KEYS, ErrorEventFactory.fromThrowable(declined).build().getDocumentationLink());

        System.setProperty("miraria.errorAction", "addUnsupportedHostKeyType");
        Host.run("add", "hostkeytype", withOptions(sshd.storeJson(), "ServerAliveInterval 7"));
        var store = (SshStore) Host.get().entry("hostkeytype").getStore();
        // The added option goes on a new line after the options already set, which are kept.
        assertEquals("ServerAliveInterval 7\nHostKeyAlgorithms +ssh-rsa", store.getAdditionalOptions().getGlobalEntry().getBody());
        assertTrue(Host.run("list").contains("hostkeytype\tssh"));
    }
}
