/*
 * Runs a command store's command on its host in one of three ways: in a terminal, as a background
 * command the caller waits for, or as a background command started without waiting. Jackson picks
 * the implementation from the "type" property by each class's type name, and getTypeClasses lists
 * the three classes. Each execute casts the entry's host store to ShellStore and passes a function
 * that builds the command text from the shell control that will run it.
 */
package io.miraria.ext.proc.command;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ScriptHelper;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.SystemState;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.terminal.TerminalLaunch;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.OsType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import lombok.Builder;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
public interface CommandStoreType {

    /**
     * Returns a new list on each call, in the order Terminal, BackgroundAsync, BackgroundSync.
     */
    static List<Class<?>> getTypeClasses() {
        var l = new ArrayList<Class<?>>();
        l.add(Terminal.class);
        l.add(BackgroundAsync.class);
        l.add(BackgroundSync.class);
        return l;
    }

    /**
     * Each implementation returns a fixed key for its summary text, separate from its static
     * options name key.
     */
    String getSummaryKey();

    /**
     * The function receives the shell control that will run the command and returns the command
     * line for it.
     */
    void execute(DataStoreEntryRef<CommandStore> entry, Function<ShellControl, String> command);

    @JsonTypeName("backgroundSync")
    @Value
    @Builder
    @Jacksonized
    class BackgroundSync implements CommandStoreType {

        /**
         * Fixed key for naming this option; it differs from the summary key returned by
         * getSummaryKey.
         */
        public static String getOptionsNameKey() {
            return "commandTypeSyncBackground";
        }

        @Override
        @SneakyThrows
        public final void execute(DataStoreEntryRef<CommandStore> ref, Function<ShellControl, String> cmd) {
            // Uses a new control from the host's shell function, not the shared session that
            // getOrStartSession returns.
            // The command text is computed only when the builder is evaluated against the shell,
            // so it can depend on that shell.
            try (var sc = ((ShellStore) ref.getStore().getHost().getStore()).shellFunction().control();
                    var command = sc.command(CommandBuilder.of()
                            .add((shell) ->
                                    cmd.apply((ShellControl) shell)))
                    .start()) {
                // Blocks until the command finishes. The command and the control are both closed
                // before the catch runs, and any exception, including one from opening the
                // control, is rethrown through ErrorEventFactory.expected.
                command.execute();
            } catch (Exception e) {
                throw ErrorEventFactory.expected(e);
            }
        }

        @Override
        public final String getSummaryKey() {
            return "syncBackgroundCommand";
        }
    }

    @JsonTypeName("backgroundAsync")
    @Value
    @Builder
    @Jacksonized
    class BackgroundAsync implements CommandStoreType {

        public static String getOptionsNameKey() {
            return "commandTypeAsyncBackground";
        }

        @Override
        public final void execute(DataStoreEntryRef<CommandStore> ref, Function<ShellControl, String> cmd) {
            // The host store is cast without a check, so a host whose store is not a ShellStore
            // fails here with ClassCastException.
            var store = (ShellStore) ref.getStore().getHost().getStore();
            // Non-Windows systems with a known OS launch the command through an async script
            var os =
                    store instanceof StatefulDataStore sds
                                    && sds.getState() instanceof SystemState s
                                    && s.getOsType() != null
                            ? s.getOsType()
                            : null;
            // The OS is null when the store keeps no SystemState or its OS type is unset, so
            // unknown systems and Windows both take the thread-based branch.
            if (os != null && os != OsType.WINDOWS) {
                var sc = store.getOrStartSession();
                // The command text is built once against the shared session and written to an exec
                // script. The dialect's open-script command is then launched asynchronously, so
                // this call does not wait for the script to finish.
                var file = ScriptHelper.createExecScript(sc, cmd.apply(sc));
                var shellCommand =
                        sc.getShellDialect().getOpenScriptCommand(file.toString());
                sc.command(sc.getShellDialect().launchAsync(shellCommand, false)).execute();
            } else {
                // This branch hands the work to runFailableAsync, where the command runs on its
                // own control; try-with-resources closes that control when the command completes.
                ThreadHelper.runFailableAsync(() -> {
                    try (var sc = store.shellFunction().control()) {
                        sc.command(CommandBuilder.of().add((sh) -> cmd.apply(sh))).execute();
                    }
                });
            }
        }

        @Override
        public final String getSummaryKey() {
            return "asyncBackgroundCommand";
        }
    }

    @JsonTypeName("terminal")
    @Value
    @Builder
    @Jacksonized
    class Terminal implements CommandStoreType {

        public static String getOptionsNameKey() {
            return "commandTypeTerminalBackground";
        }

        @Override
        public final void execute(DataStoreEntryRef<CommandStore> ref, Function<ShellControl, String> cmd) {
            var store = (ShellStore) ref.getStore().getHost().getStore();
            // Unlike BackgroundSync, the terminal command is built on the shared session from
            // getOrStartSession rather than on a new control.
            var sc = store.getOrStartSession();
            var terminalCommand = sc.command(CommandBuilder.of().add((sh) -> cmd.apply((ShellControl) sh)));
            TerminalLaunch.builder()
                    .entry(ref.get())
                    .pauseOnExit(true)
                    .command(terminalCommand)
                    .launch();
        }

        @Override
        public final String getSummaryKey() {
            return "terminalBackgroundCommand";
        }
    }
}
