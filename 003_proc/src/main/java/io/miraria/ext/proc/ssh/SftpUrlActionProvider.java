/*
 * Turns sftp URIs into an action that opens the file browser at the URI's path. createAction
 * copies the user, host, port and path out of the URI. executeImpl first looks for a usable stored
 * entry whose SFTP host, port and user match. If none matches, it builds a temporary SSH store
 * routed through the local machine. Either way the SFTP file system is opened asynchronously at
 * the parsed path.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.action.LauncherUrlProvider;
import io.miraria.app.action.SerializableAction;
import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.core.AppLayoutModel;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.core.FilePath;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.vm.VmSftpStore;

import java.net.URI;
import java.util.Comparator;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@EqualsAndHashCode
@NoArgsConstructor
@ToString
public final class SftpUrlActionProvider implements LauncherUrlProvider {

    @Override
    public String getId() {
        return "openSftpUrl";
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends SerializableAction {

        String user;
        String host;
        int port;
        String path;

        @Override
        public void executeImpl() throws Exception {
            // A URI without a host makes the whole action a no-op.
            if (host == null) {
                return;
            }

            var p = port != -1 ? port : 22;
            // A null user matches any stored user. Among several matches, the most recently
            // accessed entry wins.
            var match = DataStorage.get().getStoreEntries().stream()
                    .filter(entry -> {
                        var storeUsable = entry.getValidity().isUsable();
                        return storeUsable
                                && entry.getStore() instanceof VmSftpStore s
                                && s.getSftpHostAddress().equals(host)
                                && (user == null || user.equals(s.getSftpUser()))
                                && s.getSftpPort() == p;
                    })
                    .max(Comparator.comparing(DataStoreEntry::getLastAccess));

            // The browser tab is selected before the file system is opened, so the opened session
            // lands in the visible view.
            AppLayoutModel.get().selectBrowser();

            if (match.isPresent()) {
                var store = (VmSftpStore)
                        match.get().getStore().asNeeded();
                BrowserFullSessionModel.DEFAULT.openFileSystemAsync(
                        match.get().ref(),
                        storeRef -> {
                            var s = (VmSftpStore) storeRef.getStore();
                            return s.createSftpFileSystem();
                        },
                        f -> FilePath.parse(path),
                        null);
            } else {
                // The fallback store uses the local entry as proxy and takes its identity from the
                // URI's user part.
                var ssh = SshStore.builder()
                        .proxy(DataStorage.get().local().ref())
                        .host(HostAddress.of(host))
                        .port(p)
                        .identity(IdentityValue.of(user))
                        .build();
                BrowserFullSessionModel.DEFAULT.openFileSystemAsync(
                        DataStoreEntry.createTempWrapper(ssh).ref().asNeeded(),
                        storeRef -> {
                            var s = (VmSftpStore) storeRef.getStore();
                            return s.createSftpFileSystem();
                        },
                        f -> FilePath.parse(path),
                        null);
            }
        }
    }

    @Override
    public AbstractAction createAction(URI uri) {
        return Action.builder()
                .user(uri.getUserInfo())
                .host(uri.getHost())
                .port(uri.getPort())
                .path(uri.getPath())
                .build();
    }

    @Override
    public String getScheme() {
        return "sftp";
    }
}
