/*
 * Implements ProcessControlProvider. It provides factories for local shells, command controls,
 * environment-wrapped and elevated shell stores, VNC tabs and the network scan overlay. The git
 * storage sync handler and the vault user handler are each created on first request and then
 * reused. The local shell dialect is chosen per OS from a fixed list, and toggling cycles through
 * that list. replace redirects a shell store ref to its default environment child when one is
 * marked.
 */
package io.miraria.ext.proc;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.browser.BrowserStoreSessionTab;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.WorkingDirectoryFunction;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.vnc.VncBaseStore;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.base.script.ScriptStoreSetup;
import io.miraria.ext.proc.env.ShellEnvironmentGroupStore;
import io.miraria.ext.proc.env.ShellEnvironmentStore;
import io.miraria.ext.proc.git.GitStorageSyncHandler;
import io.miraria.ext.proc.network.NetworkScanOverlay;
import io.miraria.ext.proc.user.VaultUserManager;
import io.miraria.ext.proc.vnc.VncBrowserTab;

import java.util.List;

public final class ProcessControlProviderImpl extends ProcessControlProvider {

    /**
     * Created on the first getStorageSyncHandler call and returned on every later call; the user
     * handler below follows the same pattern.
     */
    private GitStorageSyncHandler gitStorageSyncHandler;
    private VaultUserManager userStorageHandler;

    @Override
    public ShellStore subShellEnvironment(DataStoreEntryRef<ShellStore> existing, ShellDialect dialect) {
        // Wraps the existing store as the host of an environment store that runs the given
        // dialect.
        return ShellEnvironmentStore.builder()
                .host(existing)
                .shell(dialect)
                .build();
    }

    @Override
    public BrowserStoreSessionTab<?> createVncSession(
            BrowserFullSessionModel browserModel, DataStoreEntryRef<VncBaseStore> entryRef) {
        return new VncBrowserTab(browserModel, entryRef);
    }

    @Override
    public DataStoreEntryRef<ShellStore> elevated(DataStoreEntryRef<ShellStore> existing) {
        // Builds a new entry named after the host plus " (root)", so "server" becomes "server
        // (root)", over an environment store with the elevated flag set.
        var entry = DataStoreEntry.createNew(
                existing.get().getName() + " (root)",
                ShellEnvironmentStore.builder().host(existing).elevated(true).build());
        return entry.ref();
    }

    @Override
    public void reset() {
        SubShellHooks.reset();
    }

    @Override
    public ShellControl withDefaultScripts(ShellControl sc) {
        // The default scripts are set up on sc itself, and the same instance is returned.
        ScriptStoreSetup.controlWithDefaultScripts(sc);
        return sc;
    }

    @Override
    public CommandControl command(ShellControl shellControl, CommandBuilder alternativeInterpreter, CommandBuilder commandBuilder) {
        return new ProcessCommandControl(shellControl, alternativeInterpreter, commandBuilder);
    }

    @Override
    public ShellControl createLocalProcessControl(boolean open) {
        var p = new LocalShellControl(open);
        // New local shells always start in the current user's home directory.
        p.setWorkingDirectory(WorkingDirectoryFunction.fixed(FilePath.of(AppSystemInfo.ofCurrent().getUserHome())));
        return p;
    }

    @Override
    public Object getStorageSyncHandler() {
        if (gitStorageSyncHandler == null) {
            gitStorageSyncHandler = new GitStorageSyncHandler();
        }
        return gitStorageSyncHandler;
    }

    @Override
    public Object getStorageUserHandler() {
        if (userStorageHandler == null) {
            userStorageHandler = new VaultUserManager();
        }
        return userStorageHandler;
    }

    @Override
    public ShellDialect getEffectiveLocalDialect() {
        // Before prefs are loaded, the first dialect for the OS is used instead, for example BASH
        // on Linux.
        return AppPrefs.get() == null
                ? getAvailableLocalDialects().getFirst()
                : AppPrefs.get().localShellDialect().getValue();
    }

    @Override
    public void toggleFallbackShell() {
        var dialects = getAvailableLocalDialects();
        // On Linux, the list is [BASH, SH]; with SH active the index is (1+1)%2=0, so it moves to
        // BASH. A dialect not in the list gives -1+1=0, the first entry. This method writes
        // through AppPrefs.get(), so prefs must be loaded.
        var index = dialects.indexOf(getEffectiveLocalDialect());
        index = (index + 1) % dialects.size();
        AppPrefs.get().setFromExternal(AppPrefs.get().localShellDialect(), dialects.get(index));
        // Resetting the local shell makes the new dialect apply to later local shells.
        LocalShellControl.resetLocalShell();
    }

    public static ProcessControlProviderImpl get() {
        // The cast assumes the registered provider is this class; any other implementation throws
        // ClassCastException.
        return (ProcessControlProviderImpl) ProcessControlProvider.get();
    }

    /**
     * The dialect that toggleFallbackShell switches to.
     */
    public ShellDialect getNextFallbackDialect() {
        var dialects = getAvailableLocalDialects();
        // Uses the same index arithmetic as toggleFallbackShell without writing the preference, so
        // both methods must change together.
        return dialects.get((dialects.indexOf(getEffectiveLocalDialect()) + 1) % dialects.size());
    }

    @Override
    public List<ShellDialect> getAvailableLocalDialects() {
        // The first dialect of each list is the default that getEffectiveLocalDialect falls back
        // to.
        return switch (OsType.ofLocal()) {
            case OsType.Linux linux -> List.of(ShellDialects.BASH, ShellDialects.SH);
            case OsType.MacOs mac -> List.of(ShellDialects.ZSH, ShellDialects.SH);
            case OsType.Windows windows -> List.of(ShellDialects.CMD, ShellDialects.POWERSHELL);
        };
    }

    @Override
    public <T extends DataStore> DataStoreEntryRef<T> replace(DataStoreEntryRef<T> ref) {
        // Null, environment stores and non-shell stores all pass through unchanged; only a plain
        // shell store is looked up further.
        if (ref == null) {
            return null;
        }
        if (ref.getStore() instanceof ShellEnvironmentStore) {
            return ref;
        }
        if (!(ref.getStore() instanceof ShellStore)) {
            return ref;
        }

        // Only the first child of type ShellEnvironmentGroupStore is searched. Its children are
        // the candidate environments.
        var connection = DataStorage.get().getStoreChildren(ref.get()).stream()
                .filter(dataStoreEntry -> dataStoreEntry.getStore() instanceof ShellEnvironmentGroupStore)
                .findFirst();
        if (connection.isEmpty()) {
            return ref;
        }

        // Picks the first environment child whose state has setDefault true. Boolean.TRUE.equals
        // treats a null flag as false, and with no match the original ref is returned.
        var envs = DataStorage.get().getStoreChildren(connection.get());
        var match = envs.stream()
                .filter(e -> {
                    if (e.getStore() instanceof ShellEnvironmentStore t
                            && Boolean.TRUE.equals(t.getState().getSetDefault())) {
                        return true;
                    }
                    return false;
                })
                .findFirst();
        return match.isPresent() ? match.get().ref() : ref;
    }

    @Override
    public ModalOverlay createNetworkScanModal() {
        return NetworkScanOverlay.createOverlay();
    }
}
