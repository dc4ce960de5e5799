/*
 * Provides a hub action that toggles whether a shell environment is the default for its host.
 * getName and getIcon read the same setDefault flag to pick the label and the icon, and a null
 * flag counts as not default. The nested Action clears the flag on every environment under the
 * host's group entry and then sets this environment's flag to the opposite of its earlier value.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;

import java.util.Objects;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class ShellEnvironmentDefaultActionProvider implements HubLeafProvider<ShellEnvironmentStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<ShellEnvironmentStore> ref) {
        return Action.builder().ref(ref).build();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<ShellEnvironmentStore> store) {
        // Comparing against Boolean.TRUE makes a null flag behave like FALSE, so an environment
        // with no stored flag shows "setDefault".
        return AppI18n.observable(
                Objects.equals(store.getStore().getState().getSetDefault(), Boolean.TRUE)
                        ? "removeDefault"
                        : "setDefault");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<ShellEnvironmentStore> store) {
        if (Objects.equals(store.getStore().getState().getSetDefault(), Boolean.TRUE)) {
            return new LabelGraphic.IconGraphic("mdsmz-star_border");
        } else {
            return new LabelGraphic.IconGraphic("mdsmz-star");
        }
    }

    @Override
    public Class<ShellEnvironmentStore> getApplicableClass() {
        return ShellEnvironmentStore.class;
    }

    @Override
    public String getId() {
        return "makeShellEnvironmentDefault";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<ShellEnvironmentStore> {

        @Override
        public void executeImpl() {
            var env = ref.getStore();

            // The group store is rebuilt from the host reference only to look up its existing
            // entry. When the host has no group entry, the action returns and the flag stays
            // unchanged.
            var strayEntry = DataStorage.get()
                    .getStoreEntryIfPresent(
                            ShellEnvironmentGroupStore.builder()
                                    .parent(env.getHost())
                                    .build(),
                            false);
            if (strayEntry.isEmpty()) {
                return;
            }

            // The flag is read before the loop because the loop also resets this environment if it
            // is one of the children. Read afterwards, it would always be FALSE and the default
            // could never be removed.
            var isDefault = Objects.equals(env.getState().getSetDefault(), Boolean.TRUE);
            // Only one environment per host can be the default, so clear the flag on all of them first
            var children = DataStorage.get().getStoreChildren(strayEntry.get());
            children.forEach(dataStoreEntry -> {
                if (dataStoreEntry.getStore() instanceof ShellEnvironmentStore es) {
                    es.setState(
                            es.getState().toBuilder().setDefault(Boolean.FALSE).build());
                }
            });

            // Example: if this environment was the default, all flags are cleared and this one
            // becomes false, leaving no default. Otherwise its siblings are cleared and this one
            // becomes true.
            env.setState(env.getState().toBuilder().setDefault(!isDefault).build());
        }
    }
}
