/*
 * Represents an AWS CLI profile that belongs to an AWS install entry. It works in one of two
 * modes: it reuses a named profile from existing configuration when sourceFromFile is true, or
 * builds one from a region, an access key id and a secret retrieval strategy. For built profiles,
 * prepareTempConfig registers an askpass expectation and writes a config whose credential_process
 * calls the application CLI back, so the secret is fetched only when the AWS CLI needs it. view,
 * setEnvironment and createScriptEnvironment each point the CLI at that profile and at the
 * install's credentials file. Unless MFA is configured, the profile exposes EC2 and S3 group
 * entries as children.
 */
package io.miraria.ext.proc.aws;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.core.AppInstallation;
import io.miraria.app.ext.DataStoreDependencies;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ValidationException;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.SecretManager;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.util.SecretQuery;
import io.miraria.app.util.SecretQueryResult;
import io.miraria.app.secret.SecretQueryState;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicensedFeature;
import io.miraria.app.util.Validators;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.UuidHelper;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Value
@SuperBuilder(toBuilder = true)
@Jacksonized
@JsonTypeName("awsProfile")
public final class AwsProfileStore
        implements FixedChildStore, FixedHierarchyStore, SelfReferentialStore {

    /**
     * The install entry supplies the shared credentials file path. The license check clears it so
     * that profiles differing only in install compare equal.
     */
    DataStoreEntryRef<AwsInstallStore> install;

    /**
     * Read only in file mode; built profiles use the sanitized entry name instead.
     */
    String name;
    ConfigDetails configDetails;
    /**
     * Selects the mode and decides which fields checkComplete requires.
     */
    Boolean sourceFromFile;

    String region;
    String accessKeyId;
    SecretRetrievalStrategy secretAccessKey;

    @Builder
    @Jacksonized
    @Value
    public static class ConfigDetails {

        /**
         * Only its presence matters here, since any non-null value makes requiresMfa true.
         */
        Integer mfaTimeout;
    }

    // Writes a temporary AWS config whose credential process requests the secret key through askpass
    private Path prepareTempConfig() {
        if (!sourceFromFile) {
            // Every character that is neither a word character nor a space becomes '-', so
            // "prod/eu.1" becomes "prod-eu-1". The same expression runs in view and the
            // environment methods so that the profile header matches AWS_PROFILE.
            var name = getSelfEntry().getName().replaceAll("[^\\w ]", "-");

            var cli = AppInstallation.ofCurrent().getCliExecutablePath();
            // The same request id is put into the --request argument of credential_process, which
            // ties the CLI's askpass call to the expectation registered below.
            var request = UuidHelper.generateFromObject(this);
            var secretQuery = secretAccessKey.query();
            SecretManager.expectAskpass(request, getSelfEntry().getUuid(), List.of(new SecretQuery() {
                @Override
                public SecretQueryResult query(String prompt) {
                    // States other than NORMAL are returned unchanged, so no JSON is built without
                    // a secret.
                    var d = secretQuery.query(prompt);
                    if (d.getState() != SecretQueryState.NORMAL) {
                        return d;
                    }

                    // This is the credential-process JSON (Version 1) that the AWS CLI reads from
                    // the command's standard output.
                    var formatted = """
                    {
                      "Version": 1,
                      "AccessKeyId": "%s",
                      "SecretAccessKey": "%s"
                    }
                    """.formatted(accessKeyId, d.getSecret().getSecretValue());
                    return new SecretQueryResult(InPlaceSecretValue.of(formatted), SecretQueryState.NORMAL);
                }

                @Override
                public Duration cacheDuration() {
                    // Caching and interaction follow the wrapped secret query, so wrapping it in
                    // JSON does not change how often the user is asked.
                    return secretQuery.cacheDuration();
                }

                public boolean retryOnFail() {
                    return true;
                }

                @Override
                public boolean requiresUserInteraction() {
                    return secretQuery.requiresUserInteraction();
                }
            }),
                    SecretQuery.prompt(false),
                    List.of(),
                    List.of(),
                    CountDown.of(),
                    true);
            // For example, entry "prod/eu" with region eu-west-1 yields "[profile prod-eu]",
            // "region=eu-west-1" and a credential_process line ending in "Secret access key for
            // profile prod-eu".
            var content = "[profile " + name + "]\n" + "region=" + getRegion() + "\n"
                    + "credential_process = \"" + cli + "\" askpass --request " + request + " --id "
                    + getSelfEntry().getUuid() + " \"Secret access key for profile " + name + "\"\n";

            // The file is named "config" under the system temporary directory, and its local path
            // is returned.
            var loc = LocalShell.getShell()
                    .view()
                    .writeTextFileDeterministic(
                            LocalShell.getShell().getSystemTemporaryDirectory().join("config"), content)
                    .asLocalPath();
            return loc;
        }
        // File-sourced profiles need no generated config, and callers only use the result in built
        // mode.
        return null;
    }

    public AwsCommandView.ProfileCommandView view() {
        if (!sourceFromFile) {
            var name = getSelfEntry().getName().replaceAll("[^\\w ]", "-");
            var configLocation = prepareTempConfig();
            return AwsCommandView.fromStore(configLocation).forProfile(name);
        }

        // In file mode no config location is passed and the stored profile name is used.
        return AwsCommandView.fromStore(null).forProfile(name);
    }

    public void setEnvironment(ShellControl shellControl) {
        if (!sourceFromFile) {
            var name = getSelfEntry().getName().replaceAll("[^\\w ]", "-");
            // This runs before AWS_CONFIG_FILE is set, so the variable names a file that has
            // already been written.
            var configLocation = prepareTempConfig();
            shellControl.view().setEnvironmentVariable("AWS_PROFILE", name);
            shellControl.view().setEnvironmentVariable("AWS_CONFIG_FILE", configLocation.toString());
        } else {
            shellControl.view().setEnvironmentVariable("AWS_PROFILE", name);
        }

        // Set in both modes, taking its value from the install store.
        shellControl
                .view()
                .setEnvironmentVariable(
                        "AWS_SHARED_CREDENTIALS_FILE",
                        getInstall().getStore().getCredentialsFilePath().toString());
    }

    /**
     * Produces the same variables as setEnvironment, but as newline-terminated commands in the
     * shell's own dialect, for use in scripts and terminals.
     */
    public String createScriptEnvironment(ShellControl sc) {
        var init = "";
        if (!sourceFromFile) {
            var name = getSelfEntry().getName().replaceAll("[^\\w ]", "-");
            var configLocation = prepareTempConfig();
            init += sc.getShellDialect().getSetEnvironmentVariableCommand("AWS_PROFILE", name) + "\n";
            init +=
                    sc.getShellDialect().getSetEnvironmentVariableCommand("AWS_CONFIG_FILE", configLocation.toString())
                            + "\n";
        } else {
            init += sc.getShellDialect().getSetEnvironmentVariableCommand("AWS_PROFILE", name) + "\n";
        }

        init += sc.getShellDialect()
                        .getSetEnvironmentVariableCommand(
                                "AWS_SHARED_CREDENTIALS_FILE",
                                getInstall()
                                        .getStore()
                                        .getCredentialsFilePath()
                                        .toString())
                + "\n";
        return init;
    }

    @Override
    public boolean requiresMfa() {
        // Checkers should note that checkComplete requires configDetails only in file mode.
        return configDetails != null && configDetails.getMfaTimeout() != null;
    }

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    @Override
    public Optional<LicensedFeature> checkLicenseRequirement() {
        // When the aws feature is unsupported, only one profile may go unlicensed. The code
        // collects profiles that have at least one child entry, orders them by last modification,
        // strips install and drops duplicates by value equality. For oldest-first profiles A, B
        // and C, A gets index 0 and passes, while B (index 1) returns the feature. A profile that
        // is not in the list gets -1 and passes.
        var feature = LicenseProvider.get().getFeature("aws");
        if (!feature.isSupported()) {
            var stores = DataStorage.get().getStoreEntries().stream()
                    .filter(e -> e.getStore() instanceof AwsProfileStore
                            && !DataStorage.get()
                                    .getStoreChildren((DataStoreEntry) e)
                                    .isEmpty())
                    .sorted(Comparator.comparing(e -> ((DataStoreEntry) e).getLastModified()))
                    .map(e -> e.getStore())
                    .map(s ->
                            ((AwsProfileStore) s).toBuilder().install(null).build())
                    .distinct()
                    .toList();
            var idx = stores.indexOf(toBuilder().install(null).build());
            if (idx > 0) {
                return Optional.of(feature);
            }
        }

        return Optional.empty();
    }

    @Override
    public boolean canManuallyRefresh() {
        return false;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        // With MFA configured no child groups are offered.
        if (requiresMfa()) {
            return List.of();
        }

        var list = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>();
        // Each call creates new entries whose parent is this profile's own entry.
        var ec2 = DataStoreEntry.createNew(
                        "EC2 instances",
                        AwsEc2GroupStore.builder().parent(getSelfEntry().ref()).build())
                .<AwsEc2GroupStore>ref();
        list.add(ec2);
        var s3 = DataStoreEntry.createNew(
                        "S3 buckets", AwsS3GroupStore.builder().parent(getSelfEntry().ref()).build())
                .<AwsS3GroupStore>ref();
        list.add(s3);
        return list;
    }

    @Override
    public FixedChildStore merge(FixedChildStore update) {
        // The update replaces this store entirely, and nothing from the current state is kept.
        return update;
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(install);
    }

    @Override
    public void checkComplete() throws Throwable {
        Validators.nonNull(region);
        Validators.nonNull(install);
        Validators.isType(install, AwsInstallStore.class);
        install.checkComplete();

        if (!sourceFromFile) {
            Validators.nonNull(accessKeyId);
            Validators.nonNull(secretAccessKey);
            secretAccessKey.checkComplete();
            // A strategy that passes its own checks is still rejected when it supplies no secret.
            if (secretAccessKey instanceof SecretNoneStrategy) {
                throw new ValidationException("Secret access key must be specified");
            }
        } else {
            Validators.nonNull(name);
            Validators.nonNull(configDetails);
        }
    }

    @Override
    public OptionalInt getFixedId() {
        // Only file-sourced profiles have a fixed id, which is a hash of the profile name; a null
        // sourceFromFile gives none.
        return sourceFromFile != null && sourceFromFile ? OptionalInt.of(Objects.hash(name)) : OptionalInt.empty();
    }
}
