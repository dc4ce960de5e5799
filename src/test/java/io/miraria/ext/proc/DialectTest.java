package io.miraria.ext.proc;

import io.miraria.app.process.ShellDialects;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DialectTest {

    @Test
    void subShellsAreDetectedAndRunCommands() throws Exception {
        var local = Host.get().shell("local");
        for (var id : new String[] {"dash", "zsh", "fish", "csh"}) {
            var dialect = ShellDialects.byIdIfPresent(id).orElseThrow();
            // Each sub shell is opened from the local shell and closed before the next id is
            // tried.
            try (var sub = local.subShell(dialect).start()) {
                // The dialect reported must be the same instance that was asked for.
                assertSame(dialect, sub.getOriginalShellDialect(), id);
                assertEquals("ok " + id, sub.command("echo ok " + id).readStdoutOrThrow());
            }
        }
    }

    @Test
    void fishSetVariableKeepsASingleQuote() {
        var set = ShellDialects.byIdIfPresent("fish").orElseThrow().getSetEnvironmentVariableCommand("X", "it's");
        // The fish command passes through bash's own argument quoting, so the single quote has to
        // survive two layers of quoting.
        assertEquals("it's", Host.run("shell", "local", "fish -c " + ShellDialects.BASH.fileArgument(set + "; echo $X")));
    }
}
