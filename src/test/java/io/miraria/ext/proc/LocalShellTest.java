package io.miraria.ext.proc;

import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellOpenFunction;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LocalShellTest {

    @Test
    void providersAreRegistered() {
        var out = Host.run("providers");
        // Each line of the providers output is "kind<TAB>name".
        assertTrue(out.contains("processControl\tio.miraria.ext.proc.ProcessControlProviderImpl"), out);
        assertTrue(out.contains("prefs\tio.miraria.ext.proc.ProcPrefs"), out);
        assertTrue(out.contains("jackson\tio.miraria.ext.proc.util.DeserializerModule"), out);
        assertTrue(out.contains("dialect\tbash") && out.contains("dialect\tfish") && out.contains("dialect\tcmd"), out);
        assertTrue(out.contains("connection\tcmd"), out);
    }

    @Test
    void localShellRunsCommands() {
        assertEquals("one\ntwo", Host.run("shell", "local", "echo one; echo two"));
        // Bash is the default dialect of the local shell.
        assertSame(ShellDialects.BASH, Host.get().shell("local").getShellDialect());
    }

    @Test
    void exitCodeAndStderrAreReported() {
        // A nonzero exit surfaces as ProcessOutputException that carries the code.
        var exit = assertThrows(ProcessOutputException.class, () -> Host.run("shell", "local", "exit 3"));
        assertEquals(3, exit.getExitCode());
        var missing = assertThrows(ProcessOutputException.class, () -> Host.run("shell", "local", "ls /nonexistent"));
        assertTrue(missing.getMessage().contains("No such file or directory"), missing.getMessage());
    }

    @Test
    void outputWithoutNewlineIsKept() {
        // Output without a trailing newline must come back whole and must not spill into the next
        // command's output.
        assertEquals("abc", Host.run("shell", "local", "printf abc"));
        assertEquals("after", Host.run("shell", "local", "echo after"));
    }

    @Test
    void fallbackToggleSwitchesToSh() {
        var provider = ProcessControlProviderImpl.get();
        // The toggle is global to the shared provider; the finally block switches it back so the
        // other tests keep bash.
        try {
            provider.toggleFallbackShell();
            assertSame(ShellDialects.SH, provider.getEffectiveLocalDialect());
            assertSame(ShellDialects.SH, Host.get().shell("local").getShellDialect());
        } finally {
            provider.toggleFallbackShell();
        }
        assertSame(ShellDialects.BASH, Host.get().shell("local").getShellDialect());
    }

    @Test
    void failedCommandBuildLeavesTheShellUnlocked() throws Exception {
        // The host is started first so that the provider exists.
        Host.get();
        try (var sc = ProcessControlProvider.get().createLocalProcessControl(true).start()) {
            // A part that throws while the command is built must fail start without leaving the
            // shell locked.
            assertThrows(Exception.class, () -> sc.command(CommandBuilder.of().add(s -> {
                throw new IllegalStateException("no");
            })).start());
            // Runs from another thread, so a lock still held would block it instead of being taken
            // again by its holder; 20 s is the limit.
            var other = CompletableFuture.supplyAsync(() -> sc.command("echo ok").readStdoutOrThrow());
            assertEquals("ok", other.get(20, TimeUnit.SECONDS));
        }
    }

    @Test
    void inputReachesACommandInAPtySubShell() throws Exception {
        Host.get();
        var sub = ProcessControlProvider.get().createLocalProcessControl(true).subShell();
        // Both the dumb and the terminal open run sh inside script, so the sub shell sits on a
        // pty.
        var open = new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                return CommandBuilder.ofString("script -qfc sh /dev/null");
            }

            @Override
            public CommandBuilder prepareWithInitCommand(String command) {
                return CommandBuilder.ofString(command);
            }
        };
        sub.setDumbOpen(open);
        sub.setTerminalOpen(open);
        sub.setOriginalShellDialect(ShellDialects.SH);
        var s = sub.start();
        try {
            var c = s.command("head -n 1");
            c.start();
            // Stdout is read on another thread before input is written, since head waits for its
            // line.
            var out = CompletableFuture.supplyAsync(() -> new String(assertDoesNotThrow(() -> c.getStdout().readAllBytes())));
            c.getStdin().write("hello\n".getBytes());
            // The flush is needed for the line to reach head through the pty.
            c.getStdin().flush();
            assertTrue(out.get(20, TimeUnit.SECONDS).contains("hello"));
            c.close();
        } finally {
            // Killing in finally stops the pty shell from lingering when an assertion fails.
            s.kill();
        }
    }
}
