/*
 * Offers an action on SSH config file entries that turns the inline identities of their child
 * hosts into standalone identity stores and points the children at them. The action refreshes the
 * children first, collects each child's in-place identity under a name, adds a store for each name
 * if no matching store exists, and then replaces each child's identity with a reference to that
 * store. A notification and a jump to the identities category follow only when at least one new
 * identity store was created.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppLayoutModel;
import io.miraria.app.cred.KeyFileStrategy;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.ext.base.identity.IdentityStore;
import io.miraria.ext.base.identity.IdentityValue;

import java.time.Duration;
import java.util.HashMap;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public class SshConfigIdentityExtractActionProvider implements HubLeafProvider<SshConfigFileStore> {

    @Override
    public AbstractAction createAction(DataStoreEntryRef<SshConfigFileStore> r) {
        return Action.builder().ref(r).build();
    }

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<SshConfigFileStore> r) {
        return AppI18n.observable("extractReusableIdentities");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<SshConfigFileStore> r) {
        return new LabelGraphic.IconGraphic("mdi2a-account-arrow-left");
    }

    @Override
    public Class<SshConfigFileStore> getApplicableClass() {
        return SshConfigFileStore.class;
    }

    @Override
    public String getId() {
        return "extractSshConfigIdentities";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<SshConfigFileStore> {

        @Override
        public void executeImpl() {
            // The host session comes from the config's host, or from the local machine when no
            // host is set.
            DataStoreEntryRef<ShellStore> ref = this.ref.get().<SshConfigFileStore>getStore().getHost() != null ? this.ref.get().<SshConfigFileStore>getStore().getHost().asNeeded(): DataStorage.get().local().ref();
            // The session is used only to resolve key file references to absolute paths when
            // naming identities.
            var session = ref.<ShellStore>getStore().getOrStartSession();

            // Children are refreshed before reading them so the extraction works on what the
            // config file currently yields.
            DataStorage.get().refreshChildren(this.ref.get());
            var identityMap = new HashMap<String, IdentityValue>();
            for (DataStoreEntry c : DataStorage.get().getStoreChildren(this.ref.get())) {
                var sshHostStore = c.getStore().<SshHostStore>asNeeded();

                var id = sshHostStore.getIdentity();
                // Children with no identity, an explicit empty identity, or an identity that is
                // already a reference are skipped.
                if (id == null || IdentityValue.none().equals(id)) {
                    continue;
                }

                if (!id.isInPlace()) {
                    continue;
                }

                var identityStore = id.unwrap();
                String name;
                // A key file identity is named after the key file, so /home/u/.ssh/id_ed25519
                // becomes id_ed25519; any other identity takes the child entry's name. Two
                // children producing the same name keep only the later identity.
                if (identityStore.getSshIdentity() instanceof KeyFileStrategy pub) {
                    var full = pub.getFile().toAbsoluteFilePath(session);
                    name = full.getFileName();
                } else {
                    name = c.getName();
                }
                identityMap.put(name, id);
            }

            var missingAdded = false;
            var idRefs = new HashMap<IdentityValue, DataStoreEntryRef<IdentityStore>>();
            for (var entry : identityMap.entrySet()) {
                var identityValue = entry.getValue().unwrap();
                // Presence is checked before adding, so missingAdded records whether any store is
                // new rather than reused.
                var stored = DataStorage.get().getStoreEntryIfPresent(identityValue, false);
                if (stored.isEmpty()) {
                    missingAdded = true;
                }
                // The returned entry is either the existing matching store or the newly added one,
                // so idRefs always maps to a usable reference.
                var found = DataStorage.get().addStoreIfNotPresent(entry.getKey(), identityValue);
                idRefs.put(entry.getValue(), found.ref());
            }

            for (DataStoreEntry c : DataStorage.get().getStoreChildren(this.ref.get())) {
                var sshHostStore = c.getStore().<SshHostStore>asNeeded();
                var oldId = sshHostStore.getIdentity();
                // Children are matched by identity equality, so every child whose identity equals
                // a kept value is rewired, and any other child keeps its identity.
                var updatedId = idRefs.get(oldId);
                if (updatedId == null) {
                    continue;
                }

                var newId = IdentityValue.Ref.builder().ref(updatedId).build();
                // A child that already holds the same reference is not rewritten.
                if (newId.equals(oldId)) {
                    continue;
                }

                var newStore =  sshHostStore.toBuilder().identity(newId).build();
                DataStorage.get().updateEntryStore(c, newStore);
            }

            if (missingAdded) {
                // The identities category is brought into view and the notification stays for 15
                // seconds.
                StoreViewState.get().selectCategoryIntoViewIfNeeded(StoreViewState.get().getAllIdentitiesCategory());
                AppLayoutModel.get()
                        .showQueueEntry(
                                AppLayoutModel.QueueEntry.ofNotification("identitiesAdded", "mdi2a-account-arrow-left"),
                                Duration.ofSeconds(15),true);
            }
        }
    }
}
