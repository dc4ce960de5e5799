/*
 * Represents an SSH config file on a host and derives its child connections from the file's Host
 * blocks. Listing children opens a session on the host, or uses the local shell when no host is
 * set, resolves the file path, and parses the file. Each named block is then looked up to get its
 * fully resolved options, the blocks are de-duplicated and wildcard names dropped, and each
 * remaining block becomes a new SshHostStore entry referring back to this store. Identities for
 * those entries come either from a breakout of this store's own entry or from the resolved
 * options.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreDependencies;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.LocalShell;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.core.KeyValue;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.LinkedHashMap;
import java.util.List;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("sshConfig")
@SuperBuilder(builderClassName = "SshConfigFileStoreBuilder")
@Jacksonized
@lombok.Value
public class SshConfigFileStore implements FixedHierarchyStore, SelfReferentialStore {

    /**
     * A null host means the config file is read through the local shell.
     */
    DataStoreEntryRef<ShellStore> host;
    ContextualFileReference configFile;

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(host);
    }

    @Override
    public void checkComplete() {
        // Only a set host is type-checked; a null host passes.
        if (host != null) {
            Validators.isType(host, ShellStore.class);
        }
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        var parentSession = host != null ? host.getStore().getOrStartSession() : LocalShell.getShell();

        // A directory path is accepted and has config appended, so a reference to ~/.ssh reads
        // ~/.ssh/config; a missing file raises an expected error rather than returning no
        // children.
        var configFilePath = configFile != null ? configFile.toAbsoluteFilePath(parentSession) : null;
        if (configFile != null) {
            var filePath = configFilePath;
            if (parentSession.view().directoryExists(filePath)) {
                filePath = filePath.join("config");
            }
            if (!parentSession.view().fileExists(filePath)) {
                throw ErrorEventFactory.expected(new IllegalArgumentException("SSH config file " + filePath + " does not exist"));
            }
            configFilePath = filePath;
        }

        // When no config file is set, a null path is passed on to the parser and to each lookup.
        var parsedOptions = SshOptions.parse(parentSession, configFilePath);
        var resolvedHosts = new LinkedHashMap<String, SshOptions.SshConfigHostEntry>();
        for (var e : parsedOptions.getHostEntries()) {
            // Match blocks never become children; they only affect identity handling through
            // hasMatchConfig below.
            if (e.isMatch()) {
                continue;
            }

            // Resolve host name
            var lookup = SshOptions.lookup(parentSession, e.getHost(), configFilePath);
            // Unless the block itself names an IdentityFile containing id_, resolved IdentityFile
            // options containing id_ are removed, so such keys reach the child only when the block
            // asks for them.
            if (!e.hasOption("IdentityFile") || !e.getOption("IdentityFile", "").contains("id_")) {
                lookup.getOptions().removeIf(option -> option.getKey().equalsIgnoreCase("IdentityFile") && option.getValue().contains("id_"));
            }
            // Resolved options are kept per host name; a later block with the same name replaces
            // the earlier lookup.
            resolvedHosts.put(e.getHost(), lookup);
        }

        // Avoid duplicates
        var filteredHosts = new LinkedHashMap<String, List<KeyValue>>();
        for (var e : parsedOptions.getHostEntries()) {
            if (e.isMatch()) {
                continue;
            }

            // The first block with a given name wins, and a block whose option list equals one
            // already kept is dropped, so Host a and Host b with identical options yield only a.
            if (filteredHosts.entrySet().stream().anyMatch(o -> o.getKey().equals(e.getHost()))) {
                continue;
            }

            if (filteredHosts.entrySet().stream().anyMatch(o -> o.getValue().equals(e.getOptions()))) {
                continue;
            }

            filteredHosts.put(e.getHost(), e.getOptions());
        }

        // Whether any non-empty Match block exists in the config
        var hasMatchConfig = parsedOptions.getHostEntries().stream().anyMatch(sshConfigHostEntry -> sshConfigHostEntry.isMatch() && !sshConfigHostEntry.getOptions().isEmpty());

        return filteredHosts.entrySet().stream()
                .filter(stringListEntry -> {
                    // Just skip any weird opt out things
                    if (stringListEntry.getKey().contains("!")
                            || stringListEntry.getKey().contains("*")
                            || stringListEntry.getKey().contains("?")) {
                        return false;
                    }

                    return true;
                })
                .map(e -> {
                    var identity = IdentityValue.ofBreakout(getSelfEntry());
                    var storeBuilder = SshHostStore.builder()
                            .config(getSelfEntry().ref())
                            .hostEntry(new SshOptions.SshConfigHostEntry(e.getKey(), e.getValue()))
                            .identity(identity);
                    // When the breakout gives no identity, the user and an identity strategy are
                    // taken from the resolved options; if no strategy is found, an explicit empty
                    // identity is set only when some non-empty Match block exists, otherwise the
                    // identity stays null.
                    if (identity == null) {
                        // Add identity from the resolved host options
                        var lookup = resolvedHosts.get(e.getKey());
                        var user = lookup.getOption("User", null);
                        var identityStrategy = SshOptions.findIdentityStrategy(lookup, parentSession.isLocal());
                        if (identityStrategy.isPresent()) {
                            storeBuilder.identity(IdentityValue.of(user, new SecretNoneStrategy(), identityStrategy.get()));
                        } else {
                            if (hasMatchConfig) {
                                storeBuilder.identity(IdentityValue.none());
                            }
                        }
                    }
                    var store = storeBuilder.build();
                    // Each child entry is named after its host alias and is created fresh on every
                    // listing.
                    return DataStoreEntry.createNew(store.getHostEntry().getHost(), store).ref();
                })
                .toList();
    }
}
