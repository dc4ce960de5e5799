/*
 * Reads an SSH config file through the local shell and turns each of its non-pattern host blocks
 * into a child host store. listChildren resolves the file reference to an absolute path and treats
 * a directory as the file named "config" inside it. A missing file raises an expected error before
 * parsing. After parsing, each child gets this store's own entry as its config reference, an
 * identity derived from that entry, and a jump-server flag when its name is a ProxyJump target.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.List;

import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Value
@SuperBuilder
@Jacksonized
@JsonTypeName("sshConfig")
public class SshConfigFileStore implements FixedHierarchyStore, SelfReferentialStore {

    /**
     * May be null: then no existence check runs and a null path is handed to SshConfig.read.
     */
    ContextualFileReference configFile;

    public SshConfigFileStore(ContextualFileReference configFile) {
        this.configFile = configFile;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        var sc = LocalShell.getShell();
        var configPath = configFile != null ? configFile.toAbsoluteFilePath(sc) : null;
        if (configFile != null) {
            // A reference resolving to a directory /d is read as /d/config, the same rule
            // buildBaseCommand applies when passing the file to ssh.
            if (sc.view().directoryExists(configPath)) {
                configPath = configPath.join("config");
            }

            if (!sc.view().fileExists(configPath)) {
                throw ErrorEventFactory.expected(new IllegalArgumentException("SSH config file " + configPath + " does not exist"));
            }
        }

        // The resolved path is parsed here, including the directory-to-"config" resolution above.
        var config = SshConfig.read(sc, configPath);
        var globalEntry = config.getGlobalEntry();
        var jumpServers = config.getProxyJumps();
        // Pattern blocks such as wildcard hosts are dropped, so they never become stores.
        return config.getConfigEntries().stream()
                .filter(optionLine -> !optionLine.isPattern())
                .map(optionLine -> {
                    var globalIdentity = IdentityValue.ofBreakout(getSelfEntry());
                    var hostBuilder = SshConfigHostStore.builder()
                            .config(getSelfEntry().ref())
                            .hostEntry(optionLine)
                            .identity(globalIdentity);
                    // When no global identity comes from this entry but the host block or global
                    // block names an identity, an explicit none identity replaces null, since
                    // checkComplete on the host store rejects a null identity.
                    if (globalIdentity == null && (SshConfig.getIdentityStrategy(optionLine).isPresent() || SshConfig.getIdentityStrategy(globalEntry).isPresent())) {
                        hostBuilder.identity(IdentityValue.none());
                    }
                    // Any block whose name appears among the ProxyJump targets is marked as a jump
                    // server.
                    if (jumpServers.contains(optionLine.getName())) {
                        hostBuilder.jumpServer(true);
                    }
                    var s = hostBuilder
                            .build();
                    // The entry is named after the host alias, which also feeds the child's fixed
                    // id, so later listings match children by name.
                    return DataStoreEntry.createNew(s.getHostEntry().getName(), s).<SshConfigHostStore>ref();
                })
                .toList();
    }
}
