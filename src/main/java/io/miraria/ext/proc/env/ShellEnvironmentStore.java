package io.miraria.ext.proc.env;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellEnvironmentStoreState;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.script.ScriptStore;
import io.miraria.ext.base.script.ScriptStoreSetup;

import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.jackson.Jacksonized;

/**
 * A shell environment on a host: a sub shell of the host's shell in the chosen dialect (null means
 * the host's own dialect), optionally elevated through sudo or run as another user, with init
 * scripts and commands for terminals. Equal stores describe the same environment, which is how
 * the scans and the elevated lookups find an existing one.
 */
@Getter
@EqualsAndHashCode
@ToString
@JsonTypeName("shellEnvironment")
public final class ShellEnvironmentStore implements ShellStore, StatefulDataStore<ShellEnvironmentStoreState> {

    // Package-private: the open functions of SudoShellFunction read them directly.
    final String commands;
    final DataStoreEntryRef<ShellStore> host;
    final ShellDialect shell;
    final boolean elevated;
    final String user;
    final List<DataStoreEntryRef<ScriptStore>> scripts;

    /**
     * Used by both the builder and Jackson; scripts are copied into an unmodifiable list, which
     * rejects null entries, so later edits to the passed list do not change equality.
     */
    @Builder
    @Jacksonized
    public ShellEnvironmentStore(
            String commands,
            DataStoreEntryRef<ShellStore> host,
            ShellDialect shell,
            boolean elevated,
            String user,
            List<DataStoreEntryRef<ScriptStore>> scripts) {
        this.commands = commands;
        this.host = host;
        this.shell = shell;
        this.elevated = elevated;
        this.user = user;
        // No scripts and an empty list are the same environment.
        this.scripts = scripts != null ? List.copyOf(scripts) : List.of();
    }

    @Override
    public Class<ShellEnvironmentStoreState> getStateClass() {
        return ShellEnvironmentStoreState.class;
    }

    @Override
    public void checkComplete() throws Throwable {
        // Only the host is required; commands, shell, user and scripts may all be absent.
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        // An incomplete host makes this store incomplete too.
        host.checkComplete();
    }

    /** The chosen scripts, each once. */
    public List<DataStoreEntryRef<ScriptStore>> getEffectiveScripts() {
        return ScriptStoreSetup.flatten(scripts);
    }

    /** Fails when the chosen shell cannot be started by the host shell. */
    void checkCompatibility(ShellControl sc) {
        // No chosen shell means the host's own dialect, so there is nothing to look for.
        if (shell == null) {
            return;
        }

        // Looked up by executable name, e.g. "pwsh" for PowerShell Core.
        if (sc.view().findProgram(shell.getExecutableName()).isEmpty()) {
            // Marked expected, since a missing shell is for the user to install.
            throw ErrorEventFactory.expected(new IllegalStateException("Shell " + shell.getDisplayName() + " ("
                    + shell.getExecutableName() + ") is not installed on " + host.get().getName()));
        }
    }

    @Override
    public ShellControlFunction shellFunction() {
        // A new function on every call, reading this store's fields.
        return new SudoShellFunction(this);
    }
}
