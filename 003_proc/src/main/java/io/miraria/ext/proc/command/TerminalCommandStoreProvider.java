/*
 * Lets users create, edit and run TerminalCommandStore entries. launch opens a session on the
 * store's host, builds the command text for that session and runs it in a terminal. guiDialog
 * edits host, snippets and command through separate properties and builds a new store from them on
 * bind. The entry is shown under its host entry, and the id matches the store's JSON type name.
 */
package io.miraria.ext.proc.command;

import io.miraria.app.comp.base.IntegratedTextAreaComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreListChoiceComp;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.terminal.TerminalLaunch;
import io.miraria.core.FailableRunnable;
import io.miraria.ext.base.script.ScriptStore;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;

public final class TerminalCommandStoreProvider implements DataStoreProvider {

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        // The returned runnable does its work only when it is run, so the session is opened at
        // launch time. Building the command from that session filters snippets by the dialect the
        // session actually uses.
        return () -> {
            TerminalCommandStore commandStore = entry.getStore().asNeeded();
            var sc = commandStore.getHost().getStore().getOrStartSession();
            var cmd = commandStore.buildCommand(sc);
            TerminalLaunch.builder()
                    .entry(entry)
                    .alwaysKeepOpen(true)
                    .command(sc.command(cmd))
                    .launch();
        };
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.COMMAND;
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.COMMAND;
    }

    /**
     * Returns the host's entry, so command entries are placed beneath the connection they run on.
     */
    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        TerminalCommandStore commandStore = entry.getStore().asNeeded();
        return commandStore.getHost().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        TerminalCommandStore cs = (TerminalCommandStore) store.getValue();

        // Each field gets its own property. The scripts list is copied into a new observable list,
        // which is empty when the store has none, so dialog edits leave the store's list untouched
        // until bind builds a new store.
        var host = new SimpleObjectProperty<>(cs.getHost());
        var command = new SimpleObjectProperty<>(cs.getCmd());
        var scripts = new SimpleListProperty<>(FXCollections.observableArrayList(
                new ArrayList<>(cs.getScripts() != null ? cs.getScripts() : List.<DataStoreEntryRef<ScriptStore>>of())));
        // Host and command are marked nonNull. The snippet chooser filters out scripts that are
        // already in the list, so no script is added twice.
        return new OptionsBuilder()
                .name("host")
                .description("commandHostDescription")
                .addComp(
                        StoreChoiceComp.host(
                                host, StoreViewState.get().getAllConnectionsCategory()),
                        host)
                .nonNull()
                .name("environmentSnippets")
                .description("commandSnippetsDescription")
                .addComp(
                        new StoreListChoiceComp<>(
                                scripts,
                                ScriptStore.class,
                                scriptStoreEntryRef -> !scripts.contains(scriptStoreEntryRef),
                                StoreViewState.get().getAllScriptsCategory()),
                        scripts)
                .name("command")
                .description("commandDescription")
                .addComp(
                        new IntegratedTextAreaComp(
                                command, false, "command", new SimpleStringProperty("txt")),
                        command)
                .nonNull()
                .bind(
                        () -> {
                            // Runs on bind to build a fresh store from the current values; the
                            // list property itself is passed as scripts.
                            return TerminalCommandStore.builder()
                                    .cmd(command.getValue())
                                    .host(host.getValue())
                                    .scripts(scripts)
                                    .build();
                        },
                        store)
                .buildDialog();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:command_icon.svg";
    }

    /**
     * New entries start on the local machine with no command, so checkComplete fails until a
     * command is entered.
     */
    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        return TerminalCommandStore.builder()
                .host(DataStorage.get().local().ref())
                .build();
    }

    @Override
    public String getId() {
        return "cmd";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(TerminalCommandStore.class);
    }
}
