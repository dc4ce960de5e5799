/*
 * A saved command under JSON type name cmd, made of a shell host reference, optional script
 * references, the command text and a command type. checkComplete validates that the parts are
 * present and of the right types. buildCommand puts the text of each script that is compatible
 * with the given shell before the command text.
 */
package io.miraria.ext.proc.command;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreDependencies;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellScript;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.script.ScriptStore;
import io.miraria.ext.base.script.ScriptStoreSetup;

import java.util.List;

import lombok.SneakyThrows;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuppressWarnings("DuplicatedCode")
@SuperBuilder
@Jacksonized
@JsonTypeName("cmd")
@Value
public class CommandStore implements DataStore {

    DataStoreEntryRef<ShellStore> host;
    List<DataStoreEntryRef<ScriptStore>> scripts;
    ShellScript cmd;
    CommandType cmdType;

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(host, scripts);
    }

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(cmd);
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.getStore().checkComplete();
        if (scripts != null) {
            for (var script : scripts) {
                Validators.isType(script, ScriptStore.class);
            }
        }
    }

    @SneakyThrows
    public String buildCommand(ShellControl proc) {
        var scriptPart = "";
        // A null or empty script list leaves the script part as the empty string.
        if (scripts != null && scripts.size() > 0) {
            // The flattened script list is reduced to scripts whose store reports itself
            // compatible with proc.
            var filtered = ScriptStoreSetup.flatten(scripts).stream()
                    .filter(scriptStoreDataStoreEntry -> {
                        return scriptStoreDataStoreEntry
                                .getStore()
                                .isCompatible(proc);
                    })
                    .toList();

            // Check that every script text is available before joining them
            for (var script : filtered) {
                script.getStore().getTextSource().checkAvailable();
            }
            // Script texts are joined with newlines, and a final newline is added so the command
            // starts on its own line. For example, scripts "a" and "b" with command "ls" give
            // "a\nb\nls".
            scriptPart =
                    String.join("\n", filtered.stream().map(script -> script.getStore().getTextSource().getText().getValue())
                            .toList()) + "\n";
        }

        // The result is stripped, so whitespace-only input counts as empty and is reported as an
        // expected error instead of being returned.
        var full = (scriptPart + cmd).strip();
        if (full.isEmpty()) {
            throw ErrorEventFactory.expected(new IllegalStateException("Command is empty"));
        }
        return full;
    }
}
