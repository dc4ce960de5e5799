/*
 * Keeps one shared observable copy of the vault entries held by VaultState and builds settings UI
 * around it. reload refreshes the copy and, on request, marks a restart as needed. createContent
 * shows one of two views depending on whether the copy is empty. createOptions builds the group
 * secret strategy settings.
 */
package io.miraria.ext.proc.user;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.base.MultiContentComp;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.platform.OptionsChoiceBuilder;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.prefs.VaultAuthentication;
import io.miraria.app.storage.DataStorageGroupStrategy;
import io.miraria.app.util.DocumentationLink;

import java.util.LinkedHashMap;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.Getter;

public final class VaultUserManager {

    private static final VaultUserManager instance;

    static {
        instance = new VaultUserManager();
    }

    @Getter
    private final ObservableList<VaultEntry> vaults = FXCollections.observableArrayList();

    public static VaultUserManager getInstance() {
        return instance;
    }

    final void reload(boolean restart) {
        // The list is updated through PlatformThread because UI bindings observe it.
        PlatformThread.runLaterIfNeededBlocking(() -> {
            var prev = VaultState.get();
            vaults.setAll(prev.getEntries());

            if (restart) {
                AppPrefs.get().getRequiresRestart().set(true);
                // An authentication type is filled in only when none is set, so an existing choice
                // is kept.
                if (AppPrefs.get().vaultAuthentication().getValue() == null) {
                    AppPrefs.get().setFromExternal(AppPrefs.get().vaultAuthentication(), VaultAuthentication.USER);
                }
            }
        });
    }

    public final BaseRegionBuilder<?, ?> createContent() {
        var map = new LinkedHashMap<BaseRegionBuilder<?, ?>, ObservableValue<Boolean>>();
        // Exactly one of the two bindings is true at a time, so one view is visible; the
        // LinkedHashMap keeps the insertion order.
        map.put(new EmptyVaultsComp(), Bindings.isEmpty(vaults));
        map.put(new NonEmptyVaultsComp(), Bindings.isNotEmpty(vaults));
        return new MultiContentComp(false, map);
    }

    /**
     * The choice control and GroupSecretComp share the given property, so a strategy picked in one
     * is seen by the other; null is allowed as a choice.
     */
    public final OptionsBuilder createOptions(ObjectProperty<DataStorageGroupStrategy> groupStrategy) {
        return new OptionsBuilder()
                .nameAndDescription("groupSecretStrategy")
                .documentationLink(DocumentationLink.GROUP_VAULTS)
                .licenseRequirement("team")
                .addComp(OptionsChoiceBuilder.builder()
                        .property(groupStrategy)
                        .allowNull(true)
                        .available(DataStorageGroupStrategy.getClasses())
                        .build()
                        .build()
                        .buildComp()
                        .maxWidth(600),
                        groupStrategy)
                .addComp(new GroupSecretComp(groupStrategy))
                .hide(groupStrategy.isNull());
    }
}
