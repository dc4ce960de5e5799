/*
 * Provider with id cmd that launches, edits and creates CommandStore entries. Launching hands the
 * entry to its command type, which gets the shell command through buildCommand. The dialog edits
 * host, scripts, command text and command type, and rebuilds a fresh CommandStore on every change.
 * A missing command type is treated as CommandType.Default in launch, in the dialog and in the
 * summary. New entries start on the local host.
 */
package io.miraria.ext.proc.command;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.base.IntegratedTextAreaComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreListChoiceComp;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.platform.OptionsChoiceBuilder;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.FailableRunnable;
import io.miraria.ext.base.script.ScriptStore;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;

public final class CommandStoreProvider implements DataStoreProvider {

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry in) {
        // The store is read when the runnable runs, not when launch is called, so edits made in
        // between are used.
        return () -> {
            CommandStore s = in.getStore().asNeeded();
            CommandType type = s.getCmdType() != null ? s.getCmdType() : new CommandType.Default();
            // The command type receives the entry reference and a function. It calls buildCommand
            // with whatever ShellControl it opens, so scripts are filtered against that shell.
            type.execute(in.ref(), sc -> s.buildCommand(sc));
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

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry store) {
        CommandStore s = store.getStore().asNeeded();
        // The command is shown under its host entry.
        return s.getHost().get();
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry store, Property<DataStore> propertyValue) {
        var s = (CommandStore) propertyValue.getValue();
        var host = new SimpleObjectProperty<>(s.getHost());
        var command = new SimpleObjectProperty<>(s.getCmd());
        // The scripts are copied into a new observable list so that edits in the dialog do not
        // change the original store's list. A null list starts the dialog empty.
        var scripts = new SimpleListProperty<>(
                FXCollections.observableArrayList(new ArrayList<>(s.getScripts() != null ? s.getScripts() : List.of())));
        var type = new SimpleObjectProperty<>(s.getCmdType() != null ? s.getCmdType() : new CommandType.Default());

        // The form asks for host, snippets, command text and command type. Host is required, and
        // the type choice does not allow null.
        return new OptionsBuilder()
                .name("host")
                .description("commandHostDescription")
                .addComp(
                        new StoreChoiceComp<>(
                                store,
                                host,
                                ShellStore.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        host)
                .nonNull()
                .name("environmentSnippets")
                .description("commandSnippetsDescription")
                .addComp(
                        new StoreListChoiceComp<ScriptStore>(
                                scripts, ScriptStore.class,
                                scriptEntry -> {
                                    // A script entry is offered only while it is not already in
                                    // the selected list, which keeps the selection free of
                                    // duplicates.
                                    if (!scripts.contains(scriptEntry)) {
                                        return true;
                                    }
                                    return false;
                                }, StoreViewState.get().getAllScriptsCategory()),
                        scripts)
                .name("command")
                .description("commandDescription")
                .addComp(IntegratedTextAreaComp.script(host, command), command)
                .nameAndDescription("commandType")
                .sub(
                        OptionsChoiceBuilder.builder()
                                .available(CommandType.availableTypes())
                                .allowNull(false)
                                .property(type)
                                .build()
                                .build(),
                        type)
                .bind(
                        () -> {
                            // Every change builds a new CommandStore from the four properties
                            // alone, and the store receives the dialog's observable scripts list
                            // itself.
                            return CommandStore.builder()
                                    .cmd(command.getValue())
                                    .host(host.getValue())
                                    .scripts(scripts)
                                    .cmdType(type.getValue())
                                    .build();
                        },
                        propertyValue)
                .buildDialog();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        return "proc:command_icon.svg";
    }

    @Override
    public DataStore defaultStore(DataStoreCategory cat) {
        // The default targets the local host with the Default type and has no command.
        // checkComplete therefore fails until a command is entered.
        return CommandStore.builder().host(DataStorage.get().local().ref()).cmdType(new CommandType.Default()).build();
    }

    @Override
    public String getId() {
        return "cmd";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(CommandStore.class);
    }

    @Override
    public String summaryString(StoreEntryWrapper w) {
        var store = w.getStore().getValue().<CommandStore>asNeeded();
        var type = store.getCmdType() != null ? store.getCmdType() : new CommandType.Default();
        // The summary text is the translated summary key of the command type, using Default when
        // the type is null.
        return AppI18n.get(type.getSummaryKey());
    }

    @Override
    public BaseRegionBuilder<?, ?> stateDisplay(StoreEntryWrapper w) {
        // Command entries always show the SUCCESS state.
        return new SystemStateComp(SystemStateComp.State.SUCCESS);
    }
}
