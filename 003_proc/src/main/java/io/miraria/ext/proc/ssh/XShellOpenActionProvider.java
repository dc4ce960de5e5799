/*
 * Adds an action to SSH store entries that opens a saved session of the same name in a locally
 * installed Windows client. The provider looks for the client executable first on PATH and then in
 * an App Paths registry value, and check returns that path. createAction captures the entry's
 * display name. At run time the action looks for a ".xsh" session file with that name in the
 * highest-numbered version folder under the user's Documents directory. It then launches the
 * executable with that file.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.action.SerializableAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.impl.InitHubLeafProvider;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.WindowsRegistry;
import io.miraria.core.OsType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.OptionalInt;

import javafx.beans.value.ObservableValue;

import lombok.SneakyThrows;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class XShellOpenActionProvider extends InitHubLeafProvider<SshBaseStore<?>, Path> {

    /**
     * Returns null on non-Windows systems or when neither lookup finds the executable; the local
     * shell is closed once the lookup ends.
     */
    protected Path findXshellPath() {
        if (OsType.ofLocal() != OsType.WINDOWS) {
            return null;
        }

        try (var shell = LocalShell.getShell().start()) {
            // Check if xshell is in PATH
            var fromPath = shell.view().findProgram("xshell");
            if (fromPath.isPresent()) {
                return fromPath.get().asLocalPath();
            }

            // Check registry otherwise
            return WindowsRegistry.local()
                    .readStringValueIfPresent(
                            WindowsRegistry.HKEY_LOCAL_MACHINE,
                            "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\Xshell.exe")
                    .map(Path::of)
                    .orElse(null);
        }
    }

    @Override
    protected Object check() {
        return findXshellPath();
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<SshBaseStore<?>> store) {
        return AppI18n.observable("openXShell");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<SshBaseStore<?>> o) {
        return new LabelGraphic.IconGraphic("mdi2o-open-in-app");
    }

    @Override
    public Class<?> getApplicableClass() {
        return SshBaseStore.class;
    }

    @SuperBuilder
    @Jacksonized
    public static class XShellOpenAction extends SerializableAction {
        /**
         * The entry display name set by createAction, matched case-insensitively against session
         * file names.
         */
        String name;

        @Override
        public void executeImpl() {
            var provider = (XShellOpenActionProvider) getProvider();
            var available = provider.available;
            // Without a located executable, the action returns silently.
            if (available == null) {
                return;
            }

            var file = getSessionFile(name);
            if (file.isEmpty()) {
                // A missing session file raises an expected error that names the file it looked
                // for.
                throw ErrorEventFactory.expected(
                        new UnsupportedOperationException("No xshell session file with name " + name + ".xsh was found"));
            }

            try (var shell = LocalShell.getShell().start()) {
                // The command is the executable followed by the session file path, each added as a
                // file argument.
                shell.executeSimpleCommand(CommandBuilder.of()
                                .addFile(available.toString())
                                .addFile(file.get().toString()));
            }
        }

        @SneakyThrows
        private Optional<Path> getSessionFile(String sessionName) {
            // Without a local PowerShell, the Documents folder cannot be resolved, so no session
            // is found.
            var localPowershell = LocalShell.getLocalPowershell();
            if (localPowershell.isEmpty()) {
                return Optional.empty();
            }

            // The Documents path is asked from .NET rather than built from the user profile,
            // because that folder can be relocated.
            var path = Path.of(localPowershell.get().command("[Environment]::GetFolderPath([Environment+SpecialFolder]::MyDocuments)").readStdoutOrThrow());
            var netSarangDir = path.resolve("NetSarang Computer");
            if (!Files.exists(netSarangDir)) {
                return Optional.empty();
            }

            // Use the highest numbered version directory
            OptionalInt version;
            try (var list = Files.list(netSarangDir)) {
                // Entries whose names are not integers map to -1, so with "6", "7" and "Common"
                // the maximum is 7, and with only non-numeric entries it is -1.
                version = list.mapToInt(path1 -> {
                            try {
                                return Integer.parseInt(path1.getFileName().toString());
                            } catch (NumberFormatException e) {
                                return -1;
                            }
                        })
                        .max();
            }

            // An empty directory gives an empty OptionalInt, and -1 means no numeric folder; both
            // end the lookup.
            if (version.isEmpty() || version.getAsInt() == -1) {
                return Optional.empty();
            }

            var versionDir = netSarangDir.resolve("" + version.getAsInt());
            var sessionDir = versionDir.resolve("Xshell").resolve("Sessions");
            if (!Files.exists(sessionDir)) {
                return Optional.empty();
            }

            // Files.walk descends into subfolders, so sessions kept in folders are found too; the
            // first match in walk order wins.
            try (var list = Files.walk(sessionDir)) {
                return list.filter(Files::isRegularFile)
                        .filter(file -> file.getFileName().toString().equalsIgnoreCase(sessionName + ".xsh"))
                        .findFirst();
            }
        }
    }

    @Override
    public String getId() {
        return "openSshXshell";
    }

    @Override
    public AbstractAction createAction(DataStoreEntryRef<SshBaseStore<?>> store) {
        // The name is fixed when the action is created, so a later rename of the entry does not
        // change the session the action looks for.
        var name = DataStorage.get().getStoreEntryDisplayName(store.get());
        return XShellOpenAction.builder().name(name).build();
    }
}
