/*
 * Adds a hub leaf that opens a store's host in WinSCP on Windows. The check hook returns the
 * executable path, and Action reads that result back from the provider's available field; a null
 * path makes the action return without doing anything. Action builds the command line from the
 * store's effective host and port, key file, username and password, then runs it through the local
 * shell marked sensitive.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.hub.action.impl.InitHubLeafProvider;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.CommandSupport;
import io.miraria.app.util.LabelGraphic;
import io.miraria.app.util.LocalShell;
import io.miraria.app.util.WindowsRegistry;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.base.identity.ssh.KeyFileStrategy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.regex.Pattern;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class SshWinScpOpenActionProvider extends InitHubLeafProvider<b<?>, Path> {

    protected final Path findWinScpPath() {
        // Non-Windows hosts get null, which Action treats as not available.
        if (OsType.getLocal() != OsType.WINDOWS) {
            return null;
        }

        try (var sc = LocalShell.getShell().start()) {
            // A program found by findProgram takes precedence over the registry URL handler.
            var winScpExeFound = CommandSupport.findProgram(sc, "WinSCP.exe");
            if (winScpExeFound.isPresent()) {
                return winScpExeFound.get().asLocalPath();
            }

            // Registry hive HKEY_CURRENT_USER
            var assocDefaultIcon = WindowsRegistry.local()
                    .readStringValueIfPresent(
                            0x80000001,
                            "Software\\Classes\\WinSCP.Url\\DefaultIcon");
            // The machine-wide hive is consulted only when the per-user value is absent.
            if (assocDefaultIcon.isEmpty()) {
                // Registry hive HKEY_LOCAL_MACHINE
                assocDefaultIcon = WindowsRegistry.local()
                        .readStringValueIfPresent(
                                0x80000002, "Software\\Classes\\WinSCP.Url\\DefaultIcon");
            }
            var assoc = assocDefaultIcon.flatMap(s -> {
                // The regex accepts only a quoted path followed by a comma and an icon index; for
                // example, "C:\Tools\WinSCP.exe",0 yields C:\Tools\WinSCP.exe, while an unquoted
                // value yields empty.
                var m = Pattern.compile("\"(.+)\",\\d+").matcher(s);
                if (m.matches()) {
                    return Optional.of(Path.of(m.group(1)));
                }

                return Optional.empty();
            });
            // A registry path that does not exist on disk is dropped, so stale entries resolve to
            // null.
            return assoc.filter(Files::exists).orElse(null);
        }
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<b<?>> store) {
        return AppI18n.observable("openWinScp");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<b<?>> store) {
        return new LabelGraphic.IconGraphic("mdi2o-open-in-app");
    }

    @Override
    public Class<?> getApplicableClass() {
        return b.class;
    }

    @Override
    public String getId() {
        return "openSshWinScp";
    }

    @Override
    protected Object check() {
        return findWinScpPath();
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<b<?>> {

        @Override
        public void executeImpl() {
            // The cast relies on check having stored either a Path or null in available.
            var winScpPath = (Path)
                    ((SshWinScpOpenActionProvider) getProvider()).available;
            if (winScpPath == null) {
                return;
            }

            try (var sc = LocalShell.getShell().start()) {
                var store = getRef().getStore();
                store.startGatewayTunnelIfNeeded();
                var pc = CommandBuilder.of()
                        .addFile(winScpPath)
                        .addLiteral(store.getEffectiveHostName() + ":" + store.getEffectivePort());
                var strategy = store.getIdentityStrategy();
                if (strategy instanceof KeyFileStrategy keyFileStrategy) {
                    var absoluteKeyPath = keyFileStrategy.getFile().toAbsoluteFilePath(sc);
                    // The .ppk path is the key's base name plus .ppk, checked on the local disk.
                    // If it is missing, the action fails with an expected error instead of
                    // launching.
                    var keyPath = FilePath.of(absoluteKeyPath.getBaseName() + ".ppk");
                    if (!Files.exists(keyPath.asLocalPath())) {
                        throw ErrorEventFactory.expected(new IllegalArgumentException(
                                "Required PuTTY .ppk key file " + keyPath
                                        + " not found. Please create a .ppk with the same key name to use this funtionality"));
                    }

                    pc.addQuotedKeyValue("/privatekey", keyPath.toString());
                    // A passphrase is fetched only when the askpass strategy expects a query that
                    // needs no user interaction; otherwise no /passphrase is passed.
                    if (keyFileStrategy.getAskpassStrategy().expectsQuery()
                            && !keyFileStrategy.getAskpassStrategy().query().requiresUserInteraction()) {
                        var passphraseResult = keyFileStrategy
                                .getAskpassStrategy()
                                .query()
                                .query("Passphrase for key");
                        if (passphraseResult.getSecret() != null) {
                            pc.addQuotedKeyValue(
                                    "/passphrase",
                                    passphraseResult.getSecret().getSecretValue());
                        }
                    }
                }

                // Without a configured user, no /username is added and the password prompt label
                // shows ? instead.
                var user = store.getUser().hasUser() ? store.getUser().retrieveUsername() : null;
                if (user != null) {
                    pc.addQuotedKeyValue("/username", user);
                }

                // A null secret from the password query leaves /password out of the command.
                if (store.getPassword().expectsQuery()) {
                    var passwordResult = store.getPassword().query().query("Password for " + (user != null ? user : "?"));
                    if (passwordResult.getSecret() != null) {
                        pc.addQuotedKeyValue("/password", passwordResult.getSecret().getSecretValue());
                    }
                }

                var c = sc.command(pc);
                // Marked sensitive because the command line can carry the passphrase and password
                // in clear text.
                c.sensitive();
                c.execute();
            }
        }
    }
}
