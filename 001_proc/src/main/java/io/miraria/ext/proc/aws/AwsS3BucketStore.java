/*
 * Represents one S3 bucket, identified by name, under an S3 group entry, and opens it as a file
 * system backed by a local shell. The shell requires the aws licensed feature. It takes its AWS
 * environment from the profile store two levels up (bucket, then group, then the group's parent
 * profile). That environment is applied when the shell initializes and is also emitted as a script
 * snippet for terminals.
 */
package io.miraria.ext.proc.aws;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreDependencies;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.ext.FileSystemStore;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellTerminalInitCommand;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.Validators;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Value
@SuperBuilder(toBuilder = true)
@Jacksonized
@JsonTypeName("awsS3Bucket")
public final class AwsS3BucketStore
        implements FileSystemStore, FixedChildStore, NameableStore, SelfReferentialStore {

    /**
     * The group's parent store must be an AwsProfileStore, because createFileSystem casts to it.
     */
    DataStoreEntryRef<AwsS3GroupStore> group;
    String name;

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(getGroup());
    }

    @Override
    public void checkComplete() {
        Validators.nonNull(group);
        Validators.isType(group, AwsS3GroupStore.class);
        group.checkComplete();
        Validators.nonNull(name);
    }

    @Override
    public OptionalInt getFixedId() {
        // The id depends only on the bucket name, so equally named buckets in different groups get
        // the same id.
        return OptionalInt.of(Objects.hash(name));
    }

    @Override
    public FileSystem createFileSystem() {
        var shellControl = ProcessControlProvider.get().createLocalProcessControl(true);
        shellControl.requireLicensedFeature(LicenseProvider.get().getFeature("aws"));
        // The profile is looked up inside the callback each time it runs, not when the file system
        // is created.
        shellControl.onInit(c -> {
            var profile = (AwsProfileStore) getGroup().getStore().getParent().getStore();
            profile.setEnvironment(c);
        });
        shellControl.withInitSnippet(
                new ShellTerminalInitCommand() {
                    @Override
                    public Optional<String> terminalContent(ShellControl sc) {
                        var profile =
                                (AwsProfileStore) getGroup().getStore().getParent().getStore();
                        // The snippet combines the profile's environment commands with an echo
                        // message. Both are rendered through the shell's dialect, which is why any
                        // dialect is accepted below.
                        var init = profile.createScriptEnvironment(sc)
                                + sc.getShellDialect()
                                        .getEchoCommand(
                                                "Environment variables for the aws s3 cli commands have been set. "
                                                        + "For available commands, see https://docs.aws.amazon.com/cli/latest/reference/s3 and https://docs.aws.amazon.com/cli/latest/reference/s3api/",
                                                false);
                        return Optional.of(init);
                    }

                    @Override
                    public boolean canPotentiallyRunInDialect(ShellDialect dialect) {
                        return true;
                    }
                });
        // The bucket name tells the file system which bucket to operate on.
        return new AwsS3FileSystem(shellControl, getName());
    }
}
