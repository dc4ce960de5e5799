/*
 * Describes a saved shell command bound to a host connection, with optional script snippets that
 * run before it. buildCommand turns the store into one text to send through a session of that
 * host, and checkComplete is the validation step.
 */
package io.miraria.ext.proc.command;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.script.ScriptStore;
import io.miraria.ext.base.script.ScriptStoreSetup;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("cmd")
@SuperBuilder
@Jacksonized
@Getter
@EqualsAndHashCode
@ToString
public final class TerminalCommandStore implements DataStore {

    private final DataStoreEntryRef<ShellStore> host;
    private final List<DataStoreEntryRef<ScriptStore>> scripts;
    private final String cmd;

    /**
     * Requires cmd and host to be set, host to be a ShellStore, and the host store itself to be
     * complete; scripts may be null.
     */
    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(cmd);
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.getStore().checkComplete();
    }

    /**
     * Example: compatible snippets "a" and "b" with cmd "ls" give "a\nb\nls". Snippets that don't
     * match pc's dialect are dropped, and if all of them are dropped the result is "\nls".
     */
    public String buildCommand(ShellControl pc) {
        var sb = new StringBuilder();
        if (scripts != null && scripts.size() > 0) {
            sb.append(String.join(
                            "\n",
                            ScriptStoreSetup.flatten(scripts).stream()
                                    .filter(scr -> scr.getStore().isCompatible(pc.getShellDialect()))
                                    .map(ref -> ref.getStore().getCommands())
                                    .toList()))
                    .append("\n");
        }
        return sb.toString() + cmd;
    }
}
