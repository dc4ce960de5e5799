// Stand-in for the host application's ScriptStoreSetup: applies the saved init scripts to a shell and flattens script lists.
package io.miraria.ext.base.script;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellTerminalInitCommand;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;

public final class ScriptStoreSetup {

    private ScriptStoreSetup() {}

    /** Adds each saved init script that fits the shell's dialect to the shell's terminal init. */
    public static void controlWithDefaultScripts(ShellControl sc) {
        if (DataStorage.get() == null) {
            return;
        }
        for (var e : DataStorage.get().getStoreEntries()) {
            if (!(e.getStore() instanceof ScriptStore script) || !script.isInitScript()) {
                continue;
            }
            sc.withInitSnippet(new ShellTerminalInitCommand() {
                @Override
                public Optional<String> terminalContent(ShellControl shellControl) {
                    return Optional.of(script.getCommands());
                }

                @Override
                public boolean canPotentiallyRunInDialect(ShellDialect dialect) {
                    return script.isCompatible(dialect);
                }
            });
        }
    }

    /** The scripts once each, in order. */
    public static List<DataStoreEntryRef<ScriptStore>> flatten(List<DataStoreEntryRef<ScriptStore>> scripts) {
        return List.copyOf(new LinkedHashSet<>(scripts));
    }
}
