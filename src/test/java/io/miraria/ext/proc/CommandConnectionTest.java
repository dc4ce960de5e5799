package io.miraria.ext.proc;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class CommandConnectionTest {

    @Test
    void savedCommandRunsInTerminal(@TempDir Path dir) throws Exception {
        var marker = dir.resolve("ran");
        // The command writes into a temp file, so the test sees that it really ran in the terminal
        // JVM and not only that the exit code was 0.
        Host.run("add", "say-hi", "{\"type\":\"cmd\",\"host\":\"local\",\"cmd\":\"echo hi > " + marker + "\"}");
        assertTrue(Host.run("list").contains("say-hi\tcmd"));
        assertEquals(0, Host.runInTerminal("terminal", "say-hi"));
        assertEquals("hi", Files.readString(marker).strip());
    }

    @Test
    void incompleteCommandIsRefused() {
        // An entry without "host" must fail to add and must leave nothing saved behind it.
        assertThrows(Throwable.class, () -> Host.run("add", "no-host", "{\"type\":\"cmd\",\"cmd\":\"true\"}"));
        assertFalse(Host.run("list").contains("no-host"));
    }
}
