package io.miraria.ext.proc.git;

import io.miraria.app.core.AppProperties;
import io.miraria.app.core.AppVersion;
import io.miraria.app.issue.ErrorAction;
import io.miraria.app.issue.ErrorEvent;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.storage.DataStorageSyncHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

// Warns when the git vault data was written by a newer version with a different major version,
// or when the current version is known to be incompatible with newer vault data.
public final class GitVaultDowngradeGuard {

    /**
     * Versions that cannot read vault data from newer versions, even within the same major
     * version.
     */
    private static final List<AppVersion> incompatibleVersions = List.of(new AppVersion(11, 4, 0));

    private static Path getVaultDirectory() {
        return DataStorageSyncHandler.getInstance().getDirectory();
    }

    @SneakyThrows
    private static Optional<String> readVaultVersion() {
        var vaultVersionFile = getVaultDirectory().resolve("vaultversion");
        if (Files.exists(vaultVersionFile)) {
            return Optional.of(Files.readString(vaultVersionFile));
        } else {
            return Optional.empty();
        }
    }

    @SneakyThrows
    private static void writeVaultVersion() {
        Files.writeString(getVaultDirectory().resolve("vaultversion"), AppProperties.get().getVersion());
    }

    /**
     * Returns true only when the user chooses to disable git for this session. In every other case
     * the current version is written to the vault, so newer data is marked as accepted.
     */
    public static boolean handleNewerVault() {
        // When there is no vault version or it is compatible, the current version is recorded
        var vaultVersion = readVaultVersion();

        // No existing version
        if (vaultVersion.isEmpty()) {
            writeVaultVersion();
            return false;
        }

        // Invalid version, nothing we can do
        var v = AppVersion.parse(vaultVersion.get());
        if (v.isEmpty()) {
            writeVaultVersion();
            return false;
        }

        // The vault comes from a newer version and the current version is known to be incompatible
        var canonicalVersion = AppProperties.get().getCanonicalVersion();
        var incompatible = canonicalVersion.isPresent()
                && v.get().greaterThan(canonicalVersion.get())
                && incompatibleVersions.stream()
                        .anyMatch(appVersion -> appVersion.equals(canonicalVersion.get()));
        // Incompatible means the vault is newer and the running version is listed in
        // incompatibleVersions, so the warning is shown even within the same major version.
        if (!incompatible) {
            // Only a vault from a newer version matters
            if (canonicalVersion.isEmpty() || !v.get().greaterThan(canonicalVersion.get())) {
                writeVaultVersion();
                return false;
            }

            // We care only if the vault was created by a different major version
            if (canonicalVersion.get().getMajor() == v.get().getMajor()) {
                writeVaultVersion();
                return false;
            }
        }

        // The version is not compatible!
        var disableGit = new AtomicBoolean();
        ErrorEventFactory.fromMessage(
                        "The git vault information comes from the newer MiraRia version "
                                + readVaultVersion().orElse("?")
                                + ". Downgrading vault data to the version "
                                + AppProperties.get().getVersion() + " might not always be possible.\n\n"
                                + "If you are currently in the process of updating MiraRia across multiple systems, you can choose to disable git in this session"
                                + " to perform the update and to prevent overriding newer data.\n\n"
                                + "If you actually want to revert to an older MiraRia version, the best way would be to reset the git repository to an older ref"
                                + " that matches the current version.")
                .expected()
                .customAction(new ErrorAction() {
                    @Override
                    public String getName() {
                        return "Disable git vault for now";
                    }

                    @Override
                    public String getDescription() {
                        return "Don't commit any changes during this session";
                    }

                    @Override
                    public boolean handle(ErrorEvent event) {
                        disableGit.set(true);
                        return true;
                    }
                })
                .handle();
        // The version file is left unchanged here, so the warning appears again in the next
        // session.
        if (disableGit.get()) {
            return true;
        }

        // Accept the issue and set the vault version to the current one
        writeVaultVersion();
        return false;
    }
}
