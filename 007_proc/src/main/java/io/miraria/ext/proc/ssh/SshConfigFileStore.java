/*
 * Reads an SSH config file on a chosen shell host, or on the local shell when no host is set, and
 * turns its concrete host entries into child stores. listChildren opens a session, resolves and
 * checks the file path, then loads the file once to resolve every non-match-all host with its
 * inherited options. It then drops duplicate host blocks and wildcard patterns, and builds an
 * SshConfigHostStore for each remaining name. Each child's identity comes from the parent's
 * breakout identity if there is one, otherwise from the resolved IdentityFile and User options.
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

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("sshConfig")
@Value
@EqualsAndHashCode
@SuperBuilder
@Jacksonized
public class SshConfigFileStore implements FixedHierarchyStore, SelfReferentialStore {

    /**
     * Shell host the file is read on; null is allowed and means the local shell.
     */
    DataStoreEntryRef<ShellStore> host;
    /**
     * May be null, in which case no existence check is done and null is passed on to load and
     * resolveHost.
     */
    ContextualFileReference configFile;

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(host);
    }

    @Override
    public void checkComplete() {
        // A null host passes validation because listChildren falls back to the local shell.
        if (host != null) {
            Validators.isType(host, ShellStore.class);
        }
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        var control = host != null ? host.getStore().getOrStartSession() : LocalShell.getShell();
        // The path is resolved against the shell it will be read from, so a relative reference
        // follows that host.
        var configFile = this.configFile != null ? this.configFile.toAbsoluteFilePath(control) : null;
        if (configFile != null) {
            // A directory is accepted in place of a file. The existence check and loading then
            // target "config" inside it.
            if (control.view().directoryExists(configFile)) {
                configFile = configFile.join("config");
            }

            if (!control.view().fileExists(configFile)) {
                throw ErrorEventFactory.expected(
                        new IllegalArgumentException("SSH config file " + configFile + " does not exist"));
            }
        }

        var config = SshConfigFile.load(
                control, configFile);
        // Maps host name to fully resolved host, in file order, for the identity lookup below.
        var fullHosts = new LinkedHashMap<String, SshConfigHost>();
        for (var h : config.getHosts()) {
            if (h.isMatchAll()) {
                continue;
            }

            var fullHost = SshConfigFile.resolveHost(
                    control, h.getName(), configFile);
            // Drop default identity files unless the host block itself names one
            if (!h.hasOption("IdentityFile") || !h.getOption("IdentityFile", "").contains("id_")) {
                fullHost.getOptions().removeIf(opt -> {
                    return opt.getKey().equalsIgnoreCase("IdentityFile")
                            && opt.getValue().contains("id_");
                });
            }
            fullHosts.put(h.getName(), fullHost);
        }

        // Get unique host entries and remove duplicates
        var linkedHashMap = new LinkedHashMap<String, List<KeyValue>>();
        for (var host : config.getHosts()) {
            // The first block with a given name wins and later blocks with that name are skipped.
            if (linkedHashMap.entrySet().stream()
                    .anyMatch(stringListEntry -> stringListEntry.getKey().equals(host.getName()))) {
                continue;
            }

            // A block whose raw option list equals one already kept is also skipped, so two names
            // with identical options yield only the first.
            if (linkedHashMap.entrySet().stream()
                    .anyMatch(stringListEntry -> stringListEntry.getValue().equals(host.getOptions()))) {
                continue;
            }

            linkedHashMap.put(host.getName(), host.getOptions());
        }
        // True when a match-all block carries options. Children with no derivable identity then
        // get an explicit empty identity.
        var always = config.getHosts().stream().anyMatch(h -> h.isMatchAll() && !h.getOptions().isEmpty());
        return linkedHashMap.entrySet().stream()
                .filter(stringListEntry -> {
                    // Names with "!", "*" or "?" are ssh_config patterns rather than connectable
                    // hosts.
                    return !(stringListEntry.getKey().contains("!")
                            || stringListEntry.getKey().contains("*")
                            || stringListEntry.getKey().contains("?"));
                })
                .map(stringListEntry -> {
                    IdentityValue identity = IdentityValue.ofBreakout(getSelfEntry());
                    var b = SshConfigHostStore.builder()
                            .config(getSelfEntry().ref())
                            .hostEntry(new SshConfigHost(stringListEntry.getKey(), stringListEntry.getValue()))
                            .identity(identity);
                    // Only when the parent supplies no breakout identity is one derived from the
                    // resolved host.
                    if (identity == null) {
                        var hostConfig = fullHosts.get(stringListEntry.getKey());
                        var user = hostConfig.getOption("User", null);
                        var id = SshConfigFile.getIdentityStrategy(hostConfig, control.isLocal());
                        if (id.isPresent()) {
                            // User may be null when the resolved host has no User option.
                            var newId = IdentityValue.of(user, new SecretNoneStrategy(), id.get());
                            b.identity(newId);
                        } else if (always) {
                            b.identity(IdentityValue.none());
                        }
                    }

                    var store = b.build();
                    var ref = DataStoreEntry.createNew(store.getHostEntry().getName(), store);
                    return ref.ref();
                })
                .toList();
    }
}
