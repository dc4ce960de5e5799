package io.miraria.ext.proc.env;

import io.miraria.app.storage.DataStorage;
import io.miraria.core.FilePath;
import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.ProcessControlProviderImpl;

import java.io.ByteArrayInputStream;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ShellEnvironmentTest {

    private static void add(String name, String fields) {
        // The fields are spliced into the JSON as given, so callers pass them already quoted.
        Host.run("add", name, "{\"type\":\"shellEnvironment\",\"host\":\"local\"," + fields + "}");
    }

    @Test
    void environmentsRunTheirShells() {
        add("zsh-env", "\"shell\":\"zsh\"");
        add("fish-env", "\"shell\":\"fish\"");
        add("dash-env", "\"shell\":\"dash\"");
        // A version such as "5.9" shows that zsh, not the host's shell, ran the command.
        assertTrue(Host.run("shell", "zsh-env", "echo $ZSH_VERSION").matches("\\d+\\.\\d+.*"));
        assertTrue(Host.run("shell", "fish-env", "echo $FISH_VERSION").matches("\\d+\\.\\d+.*"));
        assertEquals("dash", Host.run("shell", "dash-env", "echo $0"));
    }

    @Test
    void elevatedAndOtherUser() {
        add("root-env", "\"shell\":\"bash\",\"elevated\":true");
        // An elevated environment runs as uid 0.
        assertEquals("0", Host.run("shell", "root-env", "id -u"));

        // The user is created only when missing, without a home (-M), so the test runs again on
        // the same machine.
        Host.run("shell", "local", "id mirariatest >/dev/null 2>&1 || useradd -M -s /bin/sh mirariatest");
        add("user-env", "\"shell\":\"sh\",\"user\":\"mirariatest\"");
        assertEquals("mirariatest", Host.run("shell", "user-env", "whoami"));
    }

    @Test
    void otherUserFilesAreWrittenAsThatUser() {
        Host.run("shell", "local", "id mirariatest >/dev/null 2>&1 || useradd -M -s /bin/sh mirariatest");
        add("user-env", "\"shell\":\"sh\",\"user\":\"mirariatest\"");
        var file = "/tmp/miraria-owner-" + UUID.randomUUID();
        try {
            // The file is written through the other user's environment; the size is the one byte
            // of "x".
            Host.get().shell("user-env").view().writeStreamFile(FilePath.of(file), new ByteArrayInputStream("x".getBytes()), 1);
            assertEquals("mirariatest", Host.run("shell", "local", "stat -c %U " + file));
        } finally {
            Host.run("shell", "local", "rm -f " + file);
        }
    }

    @Test
    void scansAddEachShellOnce() {
        Host.run("refresh", "local");
        for (var shell : new String[] {"bash", "zsh", "fish"}) {
            assertTrue(DataStorage.get().getStoreEntries().stream().anyMatch(e -> e.getStore() instanceof ShellEnvironmentStore s
                    && s.getShell().getId().equals(shell)), shell);
        }
        assertTrue(Host.run("list").contains("Shell environments\tshellEnvironmentGroup"));
        // A second scan prints nothing: no shell is added twice.
        assertEquals("", Host.run("refresh", "local"));
    }

    @Test
    void defaultEnvironmentReplacesTheHost() {
        Host.run("refresh", "local");
        var env = DataStorage.get().getStoreEntries().stream()
                .filter(e -> e.getStore() instanceof ShellEnvironmentStore s && s.getShell().getId().equals("zsh"))
                .findFirst().orElseThrow();
        var local = DataStorage.get().local().ref();
        // The action toggles: the first makes the zsh environment replace the local host, the
        // second turns that back.
        Host.run("action", env.getName(), "makeShellEnvironmentDefault");
        assertEquals(env, ProcessControlProviderImpl.get().replace(local).get());
        Host.run("action", env.getName(), "makeShellEnvironmentDefault");
        assertEquals(DataStorage.get().local(), ProcessControlProviderImpl.get().replace(local).get());
    }

    @Test
    void missingShellIsReported() {
        // The add throws, and nothing is saved under that name.
        var e = assertThrows(Exception.class, () -> add("xonsh-env", "\"shell\":\"xonsh\""));
        assertTrue(e.getMessage().contains("not installed"), e.getMessage());
        assertFalse(Host.run("list").contains("xonsh-env"));
    }
}
