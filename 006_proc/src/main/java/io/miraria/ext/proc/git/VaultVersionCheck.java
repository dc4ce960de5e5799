/*
 * Protects a git-synced vault from being overwritten by an older app version. The app version that
 * last used the vault is kept in a "vaultversion" file in the sync directory. checkVaultDowngrade
 * compares that version with the running one and stamps the file when no downgrade is found.
 * Otherwise it shows an expected error with an action to disable the git vault for this session,
 * and it returns true only when that action was chosen.
 */
package io.miraria.ext.proc.git;

import io.miraria.app.core.AppProperties;
import io.miraria.app.core.AppVersion;
import io.miraria.app.issue.ErrorAction;
import io.miraria.app.issue.ErrorEvent;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.storage.DataStorageSyncHandler;

import lombok.SneakyThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VaultVersionCheck {

    /**
     * Running versions for which any newer stored version counts as a downgrade, even within the
     * same major version.
     */
    private static final List<AppVersion> downgradeVersions = List.of(
            new AppVersion(11, 4, 0)
    );

    private static Path getVaultDirectory() {
        return DataStorageSyncHandler.getInstance().getDirectory();
    }

    @SneakyThrows
    private static Optional<String> readVaultVersion() {
        var file = getVaultDirectory().resolve("vaultversion");
        if (Files.exists(file)) {
            // The content is parsed later; if it can't be parsed, the check treats it as no
            // downgrade.
            return Optional.of(Files.readString(file));
        } else {
            return Optional.empty();
        }
    }


    @SneakyThrows
    private static void writeVaultVersion() {
        var file = getVaultDirectory().resolve("vaultversion");
        Files.writeString(file, AppProperties.get().getVersion());
    }

    public static boolean checkVaultDowngrade() {
        var fileVersion = readVaultVersion();
        // A missing or unparseable file gives false, and so does an unknown running version. If
        // the running version is listed above and the stored one is greater, the result is true.
        // Otherwise the result is true only when the stored version is greater and its major
        // differs. For example, stored 12.0.0 with running 11.4.0 gives true, stored 11.5.0 with
        // running 11.3.0 gives false, and stored 12.0.0 with running 11.3.0 gives true.
        var lowerVersion = fileVersion.isEmpty()
                ? false : fileVersion.flatMap(AppVersion::parse).isEmpty()
                ? false : AppProperties.get().getCanonicalVersion().isPresent() && fileVersion.flatMap(AppVersion::parse)
                .orElseThrow()
                .greaterThan(AppProperties.get().getCanonicalVersion().orElseThrow()) && downgradeVersions.stream().anyMatch(appVersion -> appVersion.equals(AppProperties.get().getCanonicalVersion().orElseThrow())) ? true
                : AppProperties.get().getCanonicalVersion().isEmpty()
                        ? false : fileVersion.flatMap(AppVersion::parse)
                        .orElseThrow()
                        .greaterThan(AppProperties.get().getCanonicalVersion().orElseThrow())
                        && AppProperties.get().getCanonicalVersion().orElseThrow().getMajor() != fileVersion
                        .flatMap(AppVersion::parse)
                        .orElseThrow()
                        .getMajor();

        // No downgrade, so the vault now records the running version.
        if (!lowerVersion) {
            writeVaultVersion();
            return false;
        }

        var disable = new AtomicBoolean();
        ErrorEventFactory.fromMessage(
                        ("The git vault information comes from the newer MiraRia version %s. Downgrading vault data to the version %s might not always be possible.\n\n"
                                + "If you are currently in the process of updating MiraRia across multiple systems, you can choose to disable git in this session to perform the update and to prevent overriding newer data.\n\n"
                                + "If you actually want to revert to an older MiraRia version, the best way would be to reset the git repository to an older ref that matches the current version.")
                                .formatted(readVaultVersion().orElse("?"), AppProperties.get().getVersion()))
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
                    public boolean handle(ErrorEvent ex) {
                        // Only records the choice; the flag is read once handle() on the event has
                        // returned.
                        disable.set(true);
                        return true;
                    }
                })
                .handle();
        // When disabled, the file keeps the newer version.
        if (disable.get()) {
            return true;
        }

        // When the warning is dismissed, the running version is stamped, so the next check by this
        // version finds no newer stored version.
        writeVaultVersion();
        return false;
    }
}
