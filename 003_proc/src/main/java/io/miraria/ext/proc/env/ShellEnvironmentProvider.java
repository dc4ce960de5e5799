/*
 * Supplies the app with everything needed to show, group, create and edit shell environment
 * entries: a host connection plus an optional shell dialect, user or elevation, init scripts and
 * inline commands. `guiDialog` copies a store's fields into JavaFX properties and lays out the
 * editing form. It binds a supplier that builds a new `ShellEnvironmentStore` from those
 * properties back into the dialog's store property. `getSyntheticParent` places each environment
 * under a "Shell environments" group entry belonging to its host. `defaultStore` seeds new entries
 * with the local machine as host and every other field empty.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.IntegratedTextAreaComp;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreCreationCategory;
import io.miraria.app.ext.GuiDialog;
import io.miraria.app.ext.ShellDialectChoiceComp;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreListChoiceComp;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.StoreStateFormat;
import io.miraria.ext.base.script.ScriptStore;
import io.miraria.ext.base.script.SimpleScriptStore;
import io.miraria.ext.base.store.ShellStoreProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;

public final class ShellEnvironmentProvider implements ShellStoreProvider {

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.SHELL_ENVIRONMENTS;
    }

    @Override
    public String displayName(DataStoreEntry entry) {
        // The label combines the host's display name with the entry name, for example "my-server
        // (bash)".
        var s = (ShellEnvironmentStore) entry.getStore();
        var host = DataStorage.get().getStoreEntryDisplayName(s.getHost().get());
        return host + " (" + entry.getName() + ")";
    }

    @Override
    public boolean shouldShowScan() {
        return false;
    }

    @Override
    public DataStoreCreationCategory getCreationCategory() {
        return DataStoreCreationCategory.COMMAND;
    }

    @Override
    public DataStoreEntry getSyntheticParent(DataStoreEntry input) {
        // Environments are grouped under a synthetic entry attached to their host. The entry is
        // created on first use and reused for later environments of the same host.
        ShellEnvironmentStore store = input.getStore().asNeeded();
        var config = ShellEnvironmentGroupStore.builder()
                .parent(store.getHost())
                .build();
        return DataStorage.get().getOrCreateNewSyntheticEntry(store.getHost().get(), "Shell environments", config);
    }

    @Override
    public GuiDialog guiDialog(DataStoreEntry entry, Property<DataStore> store) {
        // Each store field gets its own property so the form controls can edit it. Nothing is
        // written back until the supplier bound at the end builds a new store.
        var s = store.getValue().<ShellEnvironmentStore>asNeeded();

        var hostProperty = new SimpleObjectProperty<>(s.getHost());
        var commandsProperty = new SimpleObjectProperty<>(s.getCommands());
        var shellProperty = new SimpleObjectProperty<>(s.getShell());
        var elevatedProperty = new SimpleBooleanProperty(s.isElevated());
        var userProperty = new SimpleStringProperty(s.getUser());
        // The effective scripts are copied into a new observable list, so adding or removing
        // scripts in the form works on that copy.
        var scriptsProperty = new SimpleListProperty<>(FXCollections.observableArrayList(new ArrayList<>(s.getEffectiveScripts())));

        // These dialects are the only shell choices offered in the dialog. A null selection stands
        // for the host's default shell.
        var allowedDialects = List.of(
                ShellDialects.SH,
                ShellDialects.BASH,
                ShellDialects.ZSH,
                ShellDialects.FISH,
                ShellDialects.ASH,
                ShellDialects.DASH,
                ShellDialects.CMD,
                ShellDialects.POWERSHELL,
                ShellDialects.POWERSHELL_CORE,
                ShellDialects.NUSHELL,
                ShellDialects.XONSH);

        // Decides which scripts the snippet picker offers. Scripts that are already selected are
        // hidden. `SimpleScriptStore` scripts must be init scripts, and must also be compatible
        // with the chosen shell when one is set. Script stores of any other type always pass.
        Predicate<DataStoreEntryRef<ScriptStore>> scriptPredicate = scriptRef -> {
            if (scriptsProperty.contains(scriptRef)) {
                return false;
            }
            if (scriptRef.getStore() instanceof SimpleScriptStore simpleScriptStore) {
                if (!simpleScriptStore.isInitScript()) {
                    return false;
                }

                if (shellProperty.getValue() != null
                        && !simpleScriptStore.isCompatible(shellProperty.getValue())) {
                    return false;
                }
            }
            return true;
        };

        // Fields appear in the order connection, shell type, run-as user, snippets, script
        // contents. Only the connection is marked non-null. Both the snippets and the commands
        // field are disabled when the chosen dialect's dumb mode supports no interaction; a null
        // (default) shell keeps them enabled. `RunAsUserComp` writes two properties, so both are
        // registered for that row.
        return new OptionsBuilder()
                .name("connection")
                .description("environmentConnectionDescription")
                .addComp(
                        new StoreChoiceComp<>(
                                StoreChoiceComp.Mode.OTHER,
                                entry,
                                hostProperty,
                                ShellStore.class,
                                null,
                                StoreViewState.get().getAllConnectionsCategory()),
                        hostProperty)
                .nonNull()
                .name("shellType")
                .description("shellTypeDescription")
                .addComp(
                        new ShellDialectChoiceComp(
                                allowedDialects, shellProperty, ShellDialectChoiceComp.NullHandling.NULL_IS_DEFAULT),
                        shellProperty)
                .nameAndDescription("runAsUser")
                .documentationLink(DocumentationLink.SHELL_ENVIRONMENTS_USER)
                .addComp(new RunAsUserComp(
                        hostProperty, userProperty, elevatedProperty))
                .addProperty(userProperty)
                .addProperty(elevatedProperty)
                .name("environmentSnippets")
                .description("environmentSnippetsDescription")
                .addComp(
                        new StoreListChoiceComp<>(
                                scriptsProperty,
                                ScriptStore.class,
                                scriptPredicate,
                                StoreViewState.get().getAllScriptsCategory()),
                        scriptsProperty)
                .disable(BindingsHelper.map(
                        shellProperty,
                        shellDialect -> shellDialect != null
                                && !shellDialect.getDumbMode().supportsAnyPossibleInteraction()))
                .name("scriptContents")
                .description("environmentScriptDescription")
                .documentationLink(DocumentationLink.SHELL_ENVIRONMENTS_SCRIPTS)
                .addComp(
                        new IntegratedTextAreaComp(commandsProperty, false, "commands", Bindings.createStringBinding(() -> {
                            // This supplies the editor's script file ending, which follows the
                            // chosen dialect and falls back to "sh" when the default shell is
                            // selected.
                            return shellProperty.getValue() != null ? shellProperty.getValue().getScriptFileEnding() : "sh";
                        }, shellProperty)),
                        commandsProperty)
                .disable(BindingsHelper.map(
                        shellProperty,
                        shellDialect -> shellDialect != null
                                && !shellDialect.getDumbMode().supportsAnyPossibleInteraction()))
                .bind(
                        () -> {
                            // The store is rebuilt from the current property values on each
                            // change. The script list is copied again so the store does not share
                            // the form's observable list.
                            return new ShellEnvironmentStore(
                                    commandsProperty.getValue(),
                                    hostProperty.getValue(),
                                    shellProperty.getValue(),
                                    elevatedProperty.get(),
                                    userProperty.get(),
                                    new ArrayList<>(scriptsProperty.get()));
                        },
                        store)
                .buildDialog();
    }

    @Override
    public String getDisplayIconFileName(DataStore store) {
        // With no store there is no shell to look at, so the generic environment icon is used.
        // Otherwise the icon is the one for the store's shell dialect.
        if (store == null) {
            return "proc:shellEnvironment_icon.svg";
        }

        var s = ShellDialectChoiceComp.getImageName(store.<ShellEnvironmentStore>asNeeded().getShell());
        return s;
    }

    @Override
    public DataStore defaultStore(DataStoreCategory category) {
        // New entries start on the local machine with no commands, the default shell, no
        // elevation, no user and an empty script list.
        return new ShellEnvironmentStore(
                null,
                DataStorage.get().local().ref(),
                null,
                false,
                null,
                List.of());
    }

    @Override
    public String getId() {
        return "shellEnvironment";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(ShellEnvironmentStore.class);
    }

    @Override
    public Comp<?> stateDisplay(StoreEntryWrapper w) {
        return new SystemStateComp(SystemStateComp.State.shellState(w));
    }

    @Override
    public ObservableValue<String> informationString(StoreSection section) {
        return StoreStateFormat.shellEnvironment(section, false, null);
    }
}
