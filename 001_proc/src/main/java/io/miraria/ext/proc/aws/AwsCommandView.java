/*
 * Wraps the aws command-line tool: each request is built as an aws command run on a local shell,
 * with the config and credentials files pinned through environment variables, and its text or JSON
 * output is parsed into profile entries, EC2 instances or S3 buckets. fromStore creates one shared
 * shell control under a lock and takes file paths from the first usable install store, or from the
 * home-directory defaults when there is none. build is the common path for profile-level calls: it
 * adds timeouts and environment, lets the caller's consumer append the subcommand, then attaches
 * error formatting and exception conversion. ProfileCommandView wraps build to insert the profile
 * option and borrows the outer view's shell control.
 */
package io.miraria.ext.proc.aws;

import com.fasterxml.jackson.databind.JsonNode;

import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandView;
import io.miraria.app.process.CommandViewBase;
import io.miraria.app.process.ProcessExceptionConverter;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.IniFile;
import io.miraria.core.JacksonMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.SneakyThrows;

@Getter
public class AwsCommandView extends CommandViewBase {

    /**
     * Created lazily on the first fromStore call and only assigned while null, so every view from
     * fromStore runs its commands on this same process control.
     */
    private static ShellControl sharedControl;

    /**
     * May be null when the public constructor is used directly; build then sets no AWS_CONFIG_FILE
     * variable.
     */
    private final Path configFile;
    private final Path credentialsFile;

    public static Path defaultConfigPath() {
        return AppSystemInfo.ofCurrent().getUserHome().resolve(".aws", "config");
    }

    public static Path defaultCredentialsPath() {
        return AppSystemInfo.ofCurrent().getUserHome().resolve(".aws", "credentials");
    }

    /**
     * The lock keeps two concurrent first calls from each creating a shell control; the configFile
     * argument only matters when an install store exists, and otherwise the home defaults are used
     * whatever it is.
     */
    public static synchronized AwsCommandView fromStore(Path configFile) {
        if (sharedControl == null) {
            sharedControl =
                    ProcessControlProvider.get().createLocalProcessControl(true).start();
        }
        // Takes the first usable entry holding an AwsInstallStore, in the order the storage
        // returns its entries.
        var install = DataStorage.get().getStoreEntries().stream()
                .filter(entry -> entry.getValidity().isUsable() && entry.getStore() instanceof AwsInstallStore)
                .findFirst();
        if (install.isEmpty()) {
            return new AwsCommandView(sharedControl, defaultConfigPath(), defaultCredentialsPath());
        }

        var s = (AwsInstallStore) install.get().getStore();
        // A non-null configFile overrides only the config path; the credentials path always comes
        // from the install store.
        return new AwsCommandView(sharedControl, configFile != null ? configFile : s.getConfigFilePath(), s.getCredentialsFilePath());
    }

    public static ProcessExceptionConverter exceptionConverter() {
        // The converter always returns the exception it was given; it only marks it as expected,
        // attaches a help link or rewrites its output.
        return e -> {
            if (e instanceof ProcessOutputException outputException) {
                // Output containing "AccessDenied" or "Connect timeout" is flagged as expected
                // rather than treated as a program error.
                ErrorEventFactory.expectedIfContains(e, "AccessDenied", "Connect timeout");
                // A null message is treated as empty so the contains checks below cannot throw.
                var msg = e.getMessage() != null ? e.getMessage() : "";
                if (msg.contains(
                        "SessionManagerPlugin is not found. Please refer to SessionManager Documentation here: http://docs.aws.amazon.com/console/systems-manager/session-manager-plugin-not-found")) {
                    ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(e)
                            .link(
                                    "https://docs.aws.amazon.com/systems-manager/latest/userguide/session-manager-working-with-install-plugin.html")
                            .expected());
                    // The long plugin-not-found text is replaced with a short message about the
                    // missing plugin.
                    outputException.replaceOutput(
                            "AWS CLI SessionManagerPlugin is not installed but required for SSM features");
                } else if (msg.contains("An error occurred (TargetNotConnected) when calling the StartSession operation")
                ) {
                    ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(e)
                            .link(
                                    "https://docs.aws.amazon.com/systems-manager/latest/userguide/session-manager-getting-started.html"));
                }
            }
            return e;
        };
    }

    public AwsCommandView(ShellControl shellControl, Path configFile, Path credentialsFile) {
        super(shellControl);
        this.configFile = configFile;
        this.credentialsFile = credentialsFile;
    }

    /**
     * Leaves aws error text unchanged so the message checks in exceptionConverter see the original
     * output.
     */
    private static String identityFormatter(String s) {
        return s;
    }

    private static CommandBuilder baseCommand() {
        return CommandBuilder.of().addFile("aws");
    }

    /**
     * The caller's consumer runs after the global options and environment are set, so the
     * arguments it adds follow them on the command line.
     */
    protected CommandControl build(Consumer<CommandBuilder> c) {
        var cmd = baseCommand();
        // Read and connect timeouts of 10 seconds each stop a hung network call from blocking the
        // shared shell indefinitely.
        cmd.add("--cli-read-timeout", "10", "--cli-connect-timeout", "10");
        if (configFile != null) {
            cmd.fixedEnvironment("AWS_CONFIG_FILE", configFile.toString());
        }
        if (credentialsFile != null) {
            cmd.fixedEnvironment("AWS_SHARED_CREDENTIALS_FILE", credentialsFile.toString());
        }
        // One attempt only, so a failing call surfaces its error at once instead of after retries.
        cmd.fixedEnvironment("AWS_MAX_ATTEMPTS", "1");
        c.accept(cmd);
        return shellControl
                .command(cmd)
                .withErrorFormatter(AwsCommandView::identityFormatter)
                .withExceptionConverter(exceptionConverter());
    }

    public AwsCommandView startShell() {
        shellControl.start();
        return this;
    }

    @SneakyThrows
    public boolean isConfigured() {
        // An empty list-profiles output means no profile exists, and the credentials check is
        // skipped.
        var hasAtLeastOneProfile =
                !build(cmd -> cmd.add("configure", "list-profiles")).readStdoutOrThrow().isEmpty();
        if (!hasAtLeastOneProfile) {
            return false;
        }

        // Looks under the user home directory for a [default] section; both a profile and that
        // section are needed for true.
        var credentials = AppSystemInfo.ofCurrent().getUserHome().resolve(".aws", "credentials");
        if (Files.exists(credentials) && Files.readString(credentials).contains("[default]")) {
            return true;
        }

        return false;
    }

    /**
     * Uses the same formatter and converter as build but adds neither the timeout options nor the
     * file environment, so it runs the bare aws help command.
     */
    public boolean isInstalled() {
        return shellControl
                .command(baseCommand().add("help"))
                .withErrorFormatter(AwsCommandView::identityFormatter)
                .withExceptionConverter(exceptionConverter())
                .executeAndCheck();
    }

    /**
     * Output of the form "aws-cli/<n> ..." is split on whitespace, the first token is split at its
     * first slash, and "aws-cli v<n>" is returned.
     */
    public String getVersion() {
        var out = shellControl
                .command(baseCommand().add("--version"))
                .readStdoutOrThrow();
        var cut = out.split("\\s+")[0];
        var v = cut.split("/", 2)[1];
        return "aws-cli v" + v;
    }

    /**
     * Lists profile names from the CLI, then fills MFA and region details for each from the config
     * file, asking the CLI for the region only when the file gives no MFA setting.
     */
    public List<DataStoreEntryRef<AwsProfileStore>> loadProfileEntries(DataStoreEntryRef<AwsInstallStore> install) {
        IniFile file = null;
        var profiles = build(cmd -> cmd.add("configure", "list-profiles"))
                .readStdoutOrThrow()
                .lines()
                .toList();
        var entries = new ArrayList<DataStoreEntryRef<AwsProfileStore>>();
        for (String profile : profiles) {
            String region = null;
            // The config file is read once, on the first profile; with no profiles it is never
            // read, and if it does not exist the whole result is empty.
            if (file == null) {
                if (Files.exists(configFile)) {
                    file = IniFile.load(configFile);
                } else {
                    return List.of();
                }
            }

            // In the config file the default profile's section is named "default" and every other
            // one "profile <name>", e.g. profile dev is looked up under "profile dev".
            var section = file.getEntries().get(profile.equals("default") ? "default" : "profile " + profile);
            AwsProfileStore.ConfigDetails details = null;
            if (section != null) {
                var mfaSerial = section.get("mfa_serial");
                var mfaDuration = section.get("duration_seconds");
                // With mfa_serial set and no duration_seconds the timeout is 3600; with
                // duration_seconds 7200 it is 7200; without mfa_serial it stays null. A
                // non-numeric duration throws NumberFormatException from parseInt.
                var mfaSeconds = mfaSerial != null
                        ? (mfaDuration != null ? Integer.parseInt(mfaDuration) : 3600)
                        : null;
                details = AwsProfileStore.ConfigDetails.builder()
                        .mfaTimeout(mfaSeconds)
                        .build();
                if (mfaSeconds != null) {
                    // The region is taken from the section only in the MFA case; otherwise it is
                    // left for the CLI lookup below.
                    region = section.get("region");
                }
            }

            // Runs when the profile has no section or no MFA setting, asking the CLI for the
            // profile's effective settings.
            if (details == null || details.getMfaTimeout() == null) {
                var configure =
                        build(cmd -> cmd.add("configure", "list", "--profile").addQuoted(profile))
                                .readStdoutOrThrow();
                for (String line :
                        configure.lines().skip(1).toList()) {
                    // The rows are column-aligned: "    region    eu-west-1    config-file    ~/.aws/config".
                    var splits = line.strip().split("\\s+");
                    if (line.strip().startsWith("region")) {
                        region = splits[1].strip();
                        // An unset region prints as "<not set>", and splitting on whitespace
                        // leaves "<not" as the second token, which is mapped to null.
                        if (region.equals("<not")) {
                            region = null;
                        }
                        // Stops at the first region row, so later rows are never parsed.
                        break;
                    }
                }
            }

            var store = AwsProfileStore.builder()
                    .install(install)
                    .name(profile)
                    .region(region)
                    .configDetails(details)
                    .sourceFromFile(true)
                    .build();
            // Each entry is named after its profile and marked as sourced from the file.
            var entry = DataStoreEntry.createNew(profile, store);
            entries.add(entry.ref());
        }
        return entries;
    }

    public ProfileCommandView forProfile(String profile) {
        return new ProfileCommandView(profile);
    }

    @Override
    public CommandView start() {
        return startShell();
    }

    @lombok.Value
    public static class Ec2Instance {

        String instanceName;
        String instanceId;
        String instanceType;
        String publicDnsName;
        String state;
    }

    @lombok.Value
    public static class S3Bucket {

        String name;
    }

    public class ProfileCommandView extends CommandView {

        /**
         * Captures the enclosing view so every call reuses its file paths, shell control and build
         * options.
         */
        private AwsCommandView owner = AwsCommandView.this;

        private final String profile;

        public ProfileCommandView(String profile) {
            this.profile = profile;
        }

        public AwsCommandView getOwner() {
            return owner;
        }

        @Override
        protected CommandControl build(Consumer<CommandBuilder> c) {
            // Puts the profile option ahead of the caller's arguments, e.g. listBuckets runs aws
            // with the timeouts, then --profile dev, then s3 ls.
            return owner.build(cmd -> {
                cmd.add("--profile").addQuoted(profile);
                c.accept(cmd);
            });
        }

        /**
         * The paths are turned into strings now, so each element returns the same fixed value
         * whatever shell control it is given.
         */
        public Map<String, CommandBuilder.Element> getEnvironment() {
            var config = owner.configFile.toString();
            var credentials = owner.credentialsFile.toString();
            return Map.of(
                    "AWS_CONFIG_FILE",
                    sc -> config,
                    "AWS_SHARED_CREDENTIALS_FILE",
                    sc -> credentials);
        }

        @Override
        protected ShellControl getShellControl() {
            return owner.getShellControl();
        }

        public ProfileCommandView startControl() {
            owner.shellControl.start();
            return this;
        }

        /**
         * Returns a command string instead of running it; profile and target are inserted as given
         * and %p is kept literally in the result.
         */
        public String getSshCommand(String instanceName) {
            return "aws ssm start-session --profile "
                    + profile
                    + " --target "
                    + instanceName
                    + " --document-name AWS-StartSSHSession --parameters portNumber=%p";
        }

        @SneakyThrows
        public JsonNode getFederationToken(String user, String policyArns) {
            // The command's JSON output is parsed into a tree and returned without further checks.
            var readJson = build(cmd -> cmd.add("sts", "get-federation-token", "--name")
                            .addQuoted(user)
                            .add("--policy-arns")
                            .addQuoted(policyArns))
                    .readStdoutOrThrow();
            return JacksonMapper.getDefault().readTree(readJson);
        }

        public void startInstance(String name) {
            build(cmd -> cmd.add("ec2", "start-instances", "--instance-ids").addQuoted(name))
                    .execute();
        }

        public void stopInstance(String name) {
            build(cmd -> cmd.add("ec2", "stop-instances", "--instance-ids").addQuoted(name))
                    .execute();
        }

        public void hibernateInstance(String name) {
            // Same as stopInstance except for the --hibernate flag.
            build(cmd -> cmd.add("ec2", "stop-instances", "--hibernate", "--instance-ids")
                            .addQuoted(name))
                    .execute();
        }

        public CommandControl startSession(String name) {
            // Returned without being run, so the caller decides how to start the session and
            // handle its interactive streams.
            return build(cmd -> cmd.add("ssm", "start-session", "--target").addQuoted(name));
        }

        @SneakyThrows
        public List<Ec2Instance> listInstances(String filter) {
            var cmd = build(model -> {
                model.add("ec2", "describe-instances");
                if (filter != null) {
                    model.add("--filters").addQuoted(filter);
                }
            });
            List<Ec2Instance> instances = new ArrayList<>();
            var jsonTree = JacksonMapper.getDefault().readTree(cmd.readStdoutOrThrow());
            var reservations = jsonTree.required("Reservations");
            reservations.forEach(reservation -> {
                var reservationInstances = reservation.required("Instances");
                reservationInstances.forEach(instance -> {
                    var instanceId = instance.required("InstanceId").asText();
                    var publicDnsName = instance.required("PublicDnsName").asText();
                    // An empty PublicDnsName, as for an instance without a public address, becomes
                    // null.
                    if (publicDnsName.isEmpty()) {
                        publicDnsName = null;
                    }

                    String name = null;
                    if (instance.has("Tags")) {
                        var tags = instance.required("Tags");
                        // If several tags have the key Name the last one wins; untagged instances
                        // keep a null name.
                        for (JsonNode tag : tags) {
                            var key = tag.required("Key").asText();
                            if (key.equals("Name")) {
                                name = tag.required("Value").asText();
                            }
                        }
                    }
                    var instanceType = instance.required("InstanceType").asText();
                    var state =
                            instance.required("State").required("Name").asText();
                    instances.add(
                            new Ec2Instance(name, instanceId, instanceType, publicDnsName, state));
                });
            });
            return instances;
        }

        /**
         * Each output line is split into at most three fields, date, time and name, so "<date>
         * <time> logs" gives the bucket logs.
         */
        public List<S3Bucket> listBuckets() {
            var instances = new ArrayList<S3Bucket>();
            var cmd = build(model -> model.add("s3", "ls"));
            var cmdResult = cmd.readStdoutOrThrow();
            cmdResult.lines().forEach(s -> {
                var split = s.split("\\s+", 3);
                // Lines with fewer than three fields carry no bucket name and are skipped.
                if (split.length != 3) {
                    return;
                }

                var buck = split[2];
                instances.add(new S3Bucket(buck));
            });
            return instances;
        }

        /**
         * Starting a profile view starts the owner's shared shell control and returns this profile
         * view.
         */
        public CommandView start() {
            return startControl();
        }
    }
}
