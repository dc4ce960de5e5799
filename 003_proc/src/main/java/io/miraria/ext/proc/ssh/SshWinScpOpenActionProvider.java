/*
 * Adds a hub action that launches a local WinSCP executable against an SSH store's host and port,
 * passing key file, username and secrets as command-line switches. check runs
 * findWinScpExecutable, and the Action reads that result back through the provider's available
 * field when it executes. A null result means no executable, and the action then returns without
 * doing anything. The lookup happens only on a local Windows system: the PATH first, then the
 * WinSCP.Url icon registration in the user registry hive, then in the machine hive.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.app.hub.action.impl.InitHubLeafProvider;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStoreEntryRef;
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

public final class SshWinScpOpenActionProvider extends InitHubLeafProvider<SshBaseStore<?>, Path> {

    @Override
    protected Object check() throws Exception {
        return findWinScpExecutable();
    }

    /**
     * Returns null when the local system isn't Windows or when no candidate exists on disk; the
     * local shell is opened only for the PATH lookup and closed afterwards.
     */
    protected Path findWinScpExecutable() throws Exception {
        if (OsType.ofLocal() != OsType.WINDOWS) {
            return null;
        }

        try (var cc = LocalShell.getShell().start()) {
            var fromPath = cc.view().findProgram("WinSCP.exe");
            if (fromPath.isPresent()) {
                return fromPath.get().asLocalPath();
            }

            // HKEY_CURRENT_USER first, then HKEY_LOCAL_MACHINE
            var file = WindowsRegistry.local().readStringValueIfPresent(WindowsRegistry.HKEY_CURRENT_USER,  "Software\\Classes\\WinSCP.Url\\DefaultIcon");
            if (file.isEmpty()) {
                file = WindowsRegistry.local().readStringValueIfPresent(WindowsRegistry.HKEY_LOCAL_MACHINE, "Software\\Classes\\WinSCP.Url\\DefaultIcon");
            }
            // The DefaultIcon value must be a quoted path followed by an icon index, e.g.
            // "C:\Apps\WinSCP.exe",0 yields C:\Apps\WinSCP.exe; a value of any other shape, or a
            // path that doesn't exist, gives null.
            return file.flatMap(s -> {
                            var m = Pattern.compile("\"(.+)\",\\d+").matcher(s);
                            if (m.matches()) {
                                return Optional.of(Path.of(m.group(1)));
                            } else {
                                return Optional.empty();
                            }
                        })
                    .filter(p -> Files.exists(p))
                    .orElse(null);
        }
    }

    @Override
    public Class<?> getApplicableClass() {
        return SshBaseStore.class;
    }

    @Override
    public String getId() {
        return "openSshWinScp";
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<SshBaseStore<?>> store) {
        return AppI18n.observable("openWinScp");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<SshBaseStore<?>> store) {
        return new LabelGraphic.IconGraphic("mdi2o-open-in-app");
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<SshBaseStore<?>> {

        @Override
        public void executeImpl() throws Exception {
            // The executable comes from the provider's check result, not from a new lookup here.
            var exec = ((SshWinScpOpenActionProvider) getProvider()).available;
            if (exec == null) {
                return;
            }

            try (var cc = LocalShell.getShell().start()) {
                var store = (SshBaseStore<?>) ref.getStore();
                // The gateway tunnel is started before the effective host name and port are read
                // for the host:port argument, e.g. host example.org and port 22 give the literal
                // example.org:22.
                store.startGatewayTunnelIfNeeded();
                var cmd = CommandBuilder.of().addFile(exec).addLiteral(store.getEffectiveHostName() + ":" + store.getEffectivePort());
                var id = store.getIdentityStrategy();
                if (id instanceof KeyFileStrategy keyStrategy) {
                    var file = keyStrategy.getFile().toAbsoluteFilePath(cc);
                    // The .ppk path is the key file's base name with ".ppk" appended; when that
                    // file is absent an expected error is thrown, so nothing is launched.
                    var ppkFile = FilePath.of(file.getBaseName().toString() + ".ppk");
                    if (!Files.exists(ppkFile.asLocalPath())) {
                        throw ErrorEventFactory.expected(new IllegalArgumentException("Required PuTTY .ppk key file " + ppkFile + " not found. Please create a .ppk with the same key name to use this funtionality"));
                    } else {
                        cmd.addQuotedKeyValue("/privatekey", ppkFile.toString());
                    }
                    // The passphrase is queried only when the askpass strategy expects one and can
                    // answer without user interaction, and a null secret leaves the /passphrase
                    // switch out.
                    if (keyStrategy.getAskpassStrategy().expectsQuery() && !keyStrategy.getAskpassStrategy().query().requiresUserInteraction()) {
                        var r = keyStrategy.getAskpassStrategy().query().query("Passphrase for key");
                        if (r.getSecret() != null) {
                            cmd.addQuotedKeyValue("/passphrase", r.getSecret().getSecretValue());
                        }
                    }
                }

                // A username is passed only when the store has one; without it the password prompt
                // label falls back to "?".
                var user = store.getUser().hasUser() ? store.getUser().retrieveUsername() : null;
                if (user != null) {
                    cmd.addQuotedKeyValue("/username", user);
                }

                if (store.getPassword().expectsQuery()) {
                    var r = store.getPassword().query().query("Password for " + (user != null ? user : "?"));
                    if (r.getSecret() != null) {
                        cmd.addQuotedKeyValue("/password", r.getSecret().getSecretValue());
                    }
                }

                CommandControl command = cc.command(cmd);
                // Marked sensitive before execution because the command line may carry the
                // password and passphrase values.
                command.sensitive();
                command.execute();
            }
        }
    }
}
