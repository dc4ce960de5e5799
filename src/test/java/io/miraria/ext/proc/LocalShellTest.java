package io.miraria.ext.proc;

import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellDialects;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LocalShellTest {

    @Test
    void providersAreRegistered() {
        var out = Host.run("providers");
        assertTrue(out.contains("processControl\tio.miraria.ext.proc.ProcessControlProviderImpl"), out);
        assertTrue(out.contains("prefs\tio.miraria.ext.proc.ProcPrefs"), out);
        assertTrue(out.contains("jackson\tio.miraria.ext.proc.util.DeserializerModule"), out);
        assertTrue(out.contains("dialect\tbash") && out.contains("dialect\tfish") && out.contains("dialect\tcmd"), out);
        assertTrue(out.contains("connection\tcmd"), out);
    }

    @Test
    void localShellRunsCommands() {
        assertEquals("one\ntwo", Host.run("shell", "local", "echo one; echo two"));
        assertSame(ShellDialects.BASH, Host.get().shell("local").getShellDialect());
    }

    @Test
    void exitCodeAndStderrAreReported() {
        var exit = assertThrows(ProcessOutputException.class, () -> Host.run("shell", "local", "exit 3"));
        assertEquals(3, exit.getExitCode());
        var missing = assertThrows(ProcessOutputException.class, () -> Host.run("shell", "local", "ls /nonexistent"));
        assertTrue(missing.getMessage().contains("No such file or directory"), missing.getMessage());
    }

    @Test
    void outputWithoutNewlineIsKept() {
        assertEquals("abc", Host.run("shell", "local", "printf abc"));
        assertEquals("after", Host.run("shell", "local", "echo after"));
    }

    @Test
    void fallbackToggleSwitchesToSh() {
        var provider = ProcessControlProviderImpl.get();
        try {
            provider.toggleFallbackShell();
            assertSame(ShellDialects.SH, provider.getEffectiveLocalDialect());
            assertSame(ShellDialects.SH, Host.get().shell("local").getShellDialect());
        } finally {
            provider.toggleFallbackShell();
        }
        assertSame(ShellDialects.BASH, Host.get().shell("local").getShellDialect());
    }
}
