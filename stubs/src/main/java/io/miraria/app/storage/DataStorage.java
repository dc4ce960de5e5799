// Stand-in for the host application's DataStorage: the saved entries in memory, always with the local machine as "local".
package io.miraria.app.storage;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.LocalStore;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DataStorage {

    public static final UUID LOCAL_ID = new UUID(0, 1);

    private static DataStorage INSTANCE;

    private final List<DataStoreEntry> entries = new CopyOnWriteArrayList<>();
    private final DataStoreEntry local;

    private DataStorage() {
        local = new DataStoreEntry(LOCAL_ID, "local", new LocalStore());
        entries.add(local);
    }

    /** Called by the start before it loads the saved entries; null until then. */
    public static synchronized void init() {
        if (INSTANCE == null) {
            INSTANCE = new DataStorage();
        }
    }

    public static DataStorage get() {
        return INSTANCE;
    }

    /** The vault directory: the start's data directory (connections/, users.json, vaultkey, data/). */
    public static java.nio.file.Path getStorageDirectory() {
        return io.miraria.app.core.AppProperties.get().getDataDir();
    }

    /** The vault's folder for synced data files. */
    public java.nio.file.Path getDataDir() {
        return getStorageDirectory().resolve("data");
    }

    /** The vault's own AES key, kept in DATA/vaultkey (made on first use); user passphrase keys are salted with it. */
    @lombok.SneakyThrows
    public synchronized javax.crypto.SecretKey getVaultKey() {
        var file = getStorageDirectory().resolve("vaultkey");
        if (!java.nio.file.Files.exists(file)) {
            var bytes = new byte[32];
            new java.security.SecureRandom().nextBytes(bytes);
            java.nio.file.Files.createDirectories(file.getParent());
            java.nio.file.Files.writeString(file, java.util.Base64.getEncoder().encodeToString(bytes));
        }
        var bytes = java.util.Base64.getDecoder().decode(java.nio.file.Files.readString(file).strip());
        return new javax.crypto.spec.SecretKeySpec(bytes, "AES");
    }

    /** Writes the stored state again with the current keys: the user handler saves its users, then the sync handler records it. */
    public void forceRewrite() {
        if (DataStorageUserHandler.getInstance() != null) {
            DataStorageUserHandler.getInstance().save();
        }
        if (DataStorageSyncHandler.getInstance() != null) {
            DataStorageSyncHandler.getInstance().afterStorageSave();
        }
    }

    public DataStoreEntry local() {
        return local;
    }

    public List<DataStoreEntry> getStoreEntries() {
        return List.copyOf(entries);
    }

    /** Adds the entry unless one with its UUID or name exists; returns the entry that is kept. */
    public synchronized DataStoreEntry addStoreEntryIfNotPresent(DataStoreEntry entry) {
        var existing = entries.stream()
                .filter(e -> e.getUuid().equals(entry.getUuid()) || e.getName().equals(entry.getName()))
                .findFirst();
        if (existing.isPresent()) {
            return existing.get();
        }
        entries.add(entry);
        return entry;
    }

    public DataStoreEntry addStoreIfNotPresent(String name, DataStore store) {
        return addStoreIfNotPresent(null, name, store);
    }

    /** The entry holding an equal store, or a new entry (named after the name, made unique) for it. */
    public synchronized DataStoreEntry addStoreIfNotPresent(DataStoreEntry parent, String name, DataStore store) {
        var existing = getStoreEntryIfPresent(store, false);
        if (existing.isPresent()) {
            return existing.get();
        }
        var entry = DataStoreEntry.createNew(uniqueName(name), store);
        entries.add(entry);
        return entry;
    }

    /** A synthetic entry (a group below the parent): the one holding an equal store, else a new one. */
    public DataStoreEntry getOrCreateNewSyntheticEntry(DataStoreEntry parent, String name, DataStore store) {
        return addStoreIfNotPresent(parent, name, store);
    }

    /** The name the entry's provider shows for it. */
    public String getStoreEntryDisplayName(DataStoreEntry entry) {
        var provider = entry.getProvider();
        return provider != null ? provider.displayName(entry) : entry.getName();
    }

    // Names are references here, so a taken name gets a number.
    private String uniqueName(String name) {
        var n = name;
        for (int i = 2; getStoreEntryIfPresent(n).isPresent(); i++) {
            n = name + " " + i;
        }
        return n;
    }

    /** By name or by UUID text. */
    public Optional<DataStoreEntry> getStoreEntryIfPresent(String nameOrUuid) {
        return entries.stream()
                .filter(e -> e.getName().equals(nameOrUuid) || e.getUuid().toString().equals(nameOrUuid))
                .findFirst();
    }

    /** With identityOnly the very same store object must be held, otherwise an equal one is enough. */
    public Optional<DataStoreEntry> getStoreEntryIfPresent(DataStore store, boolean identityOnly) {
        var same = entries.stream().filter(e -> e.getStore() == store).findFirst();
        if (same.isPresent() || identityOnly) {
            return same;
        }
        return entries.stream().filter(e -> Objects.equals(e.getStore(), store)).findFirst();
    }

    /** The entry the provider shows this one below, if any. */
    public Optional<DataStoreEntry> getDefaultDisplayParent(DataStoreEntry entry) {
        return Optional.ofNullable(entry.getProvider() != null ? entry.getProvider().getDisplayParent(entry) : null);
    }

    /** The entry's color, else the one of the entry it is shown below. */
    public String getEffectiveColor(DataStoreEntry entry) {
        return entry.getColor() != null
                ? entry.getColor()
                : getDefaultDisplayParent(entry).map(this::getEffectiveColor).orElse(null);
    }

    /** The entries whose provider shows them below the given entry. */
    public List<DataStoreEntry> getStoreChildren(DataStoreEntry entry) {
        return entries.stream()
                .filter(e -> !e.equals(entry))
                .filter(e -> e.getProvider() != null && entry.equals(e.getProvider().getDisplayParent(e)))
                .toList();
    }

    /**
     * Lists the children of a FixedHierarchyStore entry again: new ones are added (in the parent's
     * category), ones already there (same class and fixed id) are merged into the existing entry.
     */
    public synchronized void refreshChildrenOrThrow(DataStoreEntry entry) throws Exception {
        if (entry.getStore() instanceof io.miraria.ext.base.service.FixedServiceCreatorStore) {
            // The services a store names are listed in a group of their own below it.
            var group = io.miraria.ext.base.service.FixedServiceGroupStore.builder().parent(entry.ref()).build();
            refreshChildrenOrThrow(addStoreIfNotPresent(entry, "Services", group));
        }
        if (!(entry.getStore() instanceof io.miraria.app.ext.FixedHierarchyStore h)) {
            return;
        }
        var listed = h.listChildren();
        // The host checks the store's licence requirement, as the listing left it, before it takes what was listed.
        entry.getStore().checkLicenseOrThrow();
        // No listing means nothing changed.
        if (listed == null) {
            return;
        }
        var existing = getStoreChildren(entry);
        // The existing children that are listed again.
        var found = new java.util.ArrayList<DataStoreEntry>();
        for (var ref : listed) {
            var child = ref.get();
            if (!(child.getStore() instanceof io.miraria.app.ext.FixedChildStore fc)) {
                continue;
            }
            var matches = existing.stream()
                    .filter(e -> e.getStore() instanceof io.miraria.app.ext.FixedChildStore o
                            && o.getClass() == fc.getClass()
                            && o.getFixedId().isPresent()
                            && o.getFixedId().equals(fc.getFixedId()))
                    .toList();
            found.addAll(matches);
            var match = matches.stream().findFirst();
            DataStoreEntry kept;
            if (match.isPresent()) {
                var old = (io.miraria.app.ext.FixedChildStore) match.get().getStore();
                var merged = old.merge(fc);
                // The kept state is the older one with the newly listed one laid over it.
                if (old instanceof io.miraria.app.ext.StatefulDataStore os
                        && fc instanceof io.miraria.app.ext.StatefulDataStore ns
                        && merged instanceof io.miraria.app.ext.StatefulDataStore ms) {
                    ms.setState(os.getState().mergeCopy(ns.getState()));
                }
                match.get().setStoreInternal(merged, true);
                kept = match.get();
            } else {
                var added = new DataStoreEntry(child.getUuid(), uniqueName(child.getName()), child.getStore());
                added.setCategoryUuid(entry.getCategoryUuid());
                added.setLastModified(child.getLastModified());
                added.setStorageCreationDate(child.getStorageCreationDate());
                entries.add(added);
                kept = added;
                // A new child that lists children of its own lists them at once; a failure there is only reported.
                if (added.getStore() instanceof io.miraria.app.ext.FixedHierarchyStore) {
                    refreshChildren(added);
                }
            }
            if (kept.getProvider() != null) {
                kept.getProvider().onParentRefresh(kept);
            }
        }
        // Listed children that are no longer listed go, unless the store keeps them.
        if (h.removeLeftovers()) {
            existing.stream().filter(e -> e.getStore() instanceof io.miraria.app.ext.FixedChildStore && !found.contains(e))
                    .forEach(this::deleteStoreEntry);
        }
        if (entry.getProvider() != null) {
            entry.getProvider().onChildrenRefresh(entry);
        }
    }

    /** Removes the entry and the entries shown below it. */
    public synchronized void deleteStoreEntry(DataStoreEntry entry) {
        getStoreChildren(entry).forEach(this::deleteStoreEntry);
        entries.remove(entry);
    }

    /** As refreshChildrenOrThrow; a failure is reported and gives false. */
    public boolean refreshChildren(DataStoreEntry entry) {
        try {
            refreshChildrenOrThrow(entry);
            return true;
        } catch (Exception e) {
            io.miraria.app.issue.ErrorEventFactory.fromThrowable(e).handle();
            return false;
        }
    }

    /** The entry that the creation dialog (the start's add) is checking, when it holds this very store. */
    public Optional<DataStoreEntry> getStoreEntryInProgressIfPresent(DataStore store) {
        var e = inProgress;
        return e != null && e.getStore() == store ? Optional.of(e) : Optional.empty();
    }

    private volatile DataStoreEntry inProgress;

    /** Set while a new entry is being checked, before it is added; null afterwards. */
    public void setEntryInProgress(DataStoreEntry entry) {
        this.inProgress = entry;
    }
}
