/*
 * Describes one S3 bucket as a saved connection that belongs to a group entry and can be opened as
 * a file system. Lombok generates the builder, JSON support, getters, equality and string form,
 * and the type name "awsS3Bucket" links it to its provider. createFileSystem needs checkComplete
 * to have passed first, because it dereferences the group chain without null checks.
 */
package io.miraria.ext.proc.aws;

import com.fasterxml.jackson.annotation.JsonTypeName;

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

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@Getter
@EqualsAndHashCode
@ToString
@JsonTypeName("awsS3Bucket")
public final class AwsS3BucketStore implements
        FileSystemStore,
        FixedChildStore,
        NameableStore,
        SelfReferentialStore {

    /**
     * Reference to the owning group entry; the display parent, the completeness check and the
     * shell environment are all reached through it.
     */
    private final DataStoreEntryRef<r> group;
    private final String name;

    @Override
    public void checkComplete() throws Throwable {
        // The order matters: the null check comes before the type check and before
        // group.checkComplete(), which would otherwise fail on null.
        Validators.nonNull(group);
        Validators.isType(group, r.class);
        group.checkComplete();
        Validators.nonNull(name);
    }

    @Override
    public OptionalInt getFixedId() {
        // The id comes only from the name, boxed as a one-element varargs array, so name "a" gives
        // 31 + 97 = 128.
        return OptionalInt.of(Objects.hash(name));
    }

    @Override
    public FileSystem createFileSystem() {
        // Runs a local process, so the bucket is reached through tools on this machine rather than
        // through a remote shell.
        var s = ProcessControlProvider.get().createLocalProcessControl(true);
        s.requireLicensedFeature(LicenseProvider.get().getFeature("aws"));
        // Each started shell is handed to the store of the group's parent entry, which is looked
        // up again on every init and not cached.
        s.onInit(sc -> ((l) getGroup().getStore().getParent().getStore()).setEnvironment(sc));
        s.withInitSnippet(
                new ShellTerminalInitCommand() {

                    // Holds the enclosing store so the group chain is read when terminal content
                    // is requested, not when the snippet is built.
                    private final AwsS3BucketStore store = AwsS3BucketStore.this;

                    @Override
                    public Optional<String> terminalContent(ShellControl shellControl) {
                        var var = ((l) store.getGroup().getStore().getParent().getStore()).createScriptEnvironment(shellControl);
                        // The environment script comes before the echo, so the variables are set
                        // before the notice prints; the dialect builds the echo so the notice
                        // suits the shell in use.
                        return Optional.of(var + shellControl.getShellDialect().getEchoCommand("Environment variables for the aws s3 cli commands have been set. For available commands, see https://docs.aws.amazon.com/cli/latest/reference/s3 and https://docs.aws.amazon.com/cli/latest/reference/s3api/", false));
                    }

                    @Override
                    public boolean canPotentiallyRunInDialect(ShellDialect shellDialect) {
                        // Returning true lets the snippet run in every shell dialect.
                        return true;
                    }
                }, true);
        // The bucket name goes with the shell control, so every file operation runs through that
        // shell.
        return new q(s, name);
    }
}
