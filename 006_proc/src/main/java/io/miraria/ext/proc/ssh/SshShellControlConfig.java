/*
 * Turns an immutable, Lombok-built SSH connection description into a CommandBuilder for the ssh or
 * sftp client. Some parts are fixed at build time: the executable, fixed -o options, the ProxyJump
 * choice and the secret query list. Others are deferred to elements, environment suppliers and
 * setup callbacks that run against the target ShellControl: per-host config options, the generated
 * config file, identity preparation and askpass wiring. When jump servers or additional config
 * exist, one element writes a temporary ssh config. That config includes the user and system
 * configs and holds an entry for each jump host, so ProxyJump can name the hosts. On Windows,
 * askpass paths pass through prepareAskpassPath so that ssh receives an ASCII-only path.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppInstallation;
import io.miraria.app.core.AppNames;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.ext.DataStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.issue.TrackEvent;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.SecretReference;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.util.HostHelper;
import io.miraria.app.process.LocalShell;
import io.miraria.app.util.ScriptHelper;
import io.miraria.app.util.SecretManager;
import io.miraria.app.util.SecretQuery;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.core.FailableBiFunction;
import io.miraria.core.FilePath;
import io.miraria.core.KeyValue;
import io.miraria.core.OsType;
import io.miraria.core.SecretValue;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.proc.util.AskpassHelper;

import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;

@Builder(toBuilder = true)
@Getter
@ToString
@EqualsAndHashCode
public final class SshShellControlConfig {

    // "ssh" (the default) or "sftp"; the sftp client takes the same -o/-i/-F options.
    private final String baseExecutable;
    /**
     * Called once per buildCommand with the possibly shortened command and the terminal flag; the
     * string it builds per control becomes baseElement.
     */
    private final FailableBiFunction<String, Boolean, CommandBuilder, Exception> baseCommand;
    /**
     * Package-private so LocalhostQueryFormatter can read it; it also decides
     * StrictHostKeyChecking in buildConfigOptions, for jump hosts as well.
     */
    final String displayHostName;
    private final SecretRetrievalStrategy password;
    private final SshIdentityStrategy identity;
    private final boolean checkLocalhostKey;
    private final boolean forwardX11;
    private final boolean noInteraction;
    private final SshConfig additionalOptions;
    /**
     * Queried again at each use, for askpass registration and for SecretReference lookups of
     * stored secrets.
     */
    private final Supplier<UUID> secretId;
    private final DataStore sourceStore;
    /**
     * Appended verbatim as one element after the fixed options.
     */
    private final String tunnelArguments;
    final boolean isForwardedToLocalhost;
    /**
     * Merged into the generated config file; its "*" entry receives the Include lines in front of
     * its own options.
     */
    private final SshConfig additionalConfig;
    /**
     * May be null; code reads it only through getNonNullJumpServers so that loops see an empty
     * list instead.
     */
    private final List<SshBaseStore<?>> jumpServers;

    private List<SshBaseStore<?>> getNonNullJumpServers() {
        return jumpServers != null ? jumpServers : List.of();
    }

    /**
     * Returns the local ssh-sk-helper as a path the target can use, or null when executables are
     * unsupported, the program is not found or translation leaves the path unchanged. Each call
     * starts and closes its own local shell.
     */
    private static FilePath findSkHelperPath(ShellControl pc) throws Exception {
        if (!pc.getLocalSystemAccess().supportsExecutables()) {
            return null;
        }

        try (var localShell = LocalShell.getShell().start()) {
            var l = CommandSupport.findProgram(localShell, "ssh-sk-helper");
            if (l.isEmpty()) {
                return null;
            }

            var translated = pc.getLocalSystemAccess().translateFromLocalSystemPath(l.get());
            if (translated.equals(l.get())) {
                return null;
            }

            return translated;
        }
    }

    /**
     * Produces per-host options in a fixed order; identity options always come last. It is used
     * for the main host and appended to each jump host's first config entry.
     */
    private List<KeyValue> buildConfigOptions(
            SecretRetrievalStrategy pwAuth,
            SshIdentityStrategy identityStrategy,
            boolean x11,
            boolean checkLocalKey,
            ShellControl sc) {
        var list = new ArrayList<KeyValue>();

        // With no password strategy, ssh is stopped from falling back to an interactive password
        // prompt.
        if (pwAuth instanceof SecretNoneStrategy) {
            list.add(new KeyValue("PasswordAuthentication", "no"));
        }
        list.add(new KeyValue("ControlMaster", "no"));
        // When no AppPrefs instance exists, preference-dependent options are skipped and the
        // defaults below apply.
        if (AppPrefs.get() != null && AppPrefs.get().sshVerboseOutput().get()) {
            list.add(new KeyValue("LogLevel", "DEBUG1"));
        }

        // Three cases in priority order: a local network address disables checking, the preference
        // selects "ask", and otherwise unknown keys are accepted while changed keys still fail.
        if (HostHelper.isLocalNetworkAddress(displayHostName)) {
            list.add(new KeyValue("StrictHostKeyChecking", "no"));
        } else if (AppPrefs.get() != null
                && AppPrefs.get().dontAcceptNewHostKeys().get()) {
            list.add(new KeyValue("StrictHostKeyChecking", "ask"));
        } else {
            list.add(new KeyValue("StrictHostKeyChecking", "accept-new"));
        }

        if (x11) {
            list.add(new KeyValue("ForwardX11", "yes"));
            // ForwardX11Trusted is added for every OS except Linux.
            if (sc.getOsType() != OsType.LINUX) {
                list.add(new KeyValue("ForwardX11Trusted", "yes"));
            }
        }

        if (!checkLocalKey) {
            list.add(new KeyValue("NoHostAuthenticationForLocalhost", "yes"));
        }

        list.addAll(identityStrategy.configOptions());
        return list;
    }

    final LocalhostQueryFormatter createQueryFormatter() {
        return new LocalhostQueryFormatter(this);
    }

    @SneakyThrows
    final CommandBuilder buildCommand(String command, boolean terminal) {
        if (command != null) {
            // Shorten quoted paths below a Windows user directory whose name contains spaces
            // to the part relative to that directory
            var p = Pattern.compile("\".+?\\\\Users\\\\([^\\\\]+)\\\\(.+)\"");
            var matcher = p.matcher(command);
            if (matcher.find() && matcher.group(1).contains(" ")) {
                command = matcher.replaceFirst("\"$2\"");
            }
        }

        var base = baseCommand.apply(command, terminal);
        boolean noCommand = command == null;
        var sftp = "sftp".equals(baseExecutable);
        // Evaluated lazily per control, so the sftp and marker adjustments apply to the string
        // built for that control.
        CommandBuilder.Element baseElement = control -> {
            var normal = base.buildBase(control);
            if (sftp) {
                // sftp names the port option -P; its -p preserves times
                normal = normal.replaceFirst("(^|\\s)-p(\\s)", "$1-P$2");
            }

            // Home Assistant OS hosts: explicitly select the MAC algorithm
            if (normal.toLowerCase().contains("homeassistant")
                    || normal.toLowerCase().contains("hassio")
                    || normal.toLowerCase().contains("haos")) {
                return CommandBuilder.of()
                        .add(normal)
                        .add("-m")
                        .addQuoted("hmac-sha2-256-etm@openssh.com")
                        .buildFull(control);
            }

            return normal;
        };

        var builder = CommandBuilder.of()
                .add((CommandBuilder.Element)
                        c -> {
                            // With a null control or a non-Windows OS, the name is returned
                            // without the PATH check; on Windows the check looks for "ssh" even
                            // when sftp is built.
                            if (c != null && c.getOsType() == OsType.WINDOWS) {
                                try {
                                    CommandSupport.isInLocalPathOrThrow("OpenSSH client", "ssh");
                                } catch (Exception ex) {
                                    // The error is preconfigured with a help link before being
                                    // rethrown, so the reported failure carries it.
                                    ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex)
                                            .link(
                                                    "https://learn.microsoft.com/en-us/windows-server/administration/openssh/openssh-overview"));
                                    throw ex;
                                }
                            }

                            return sftp ? "sftp" : "ssh";
                        });
        // sftp takes no options after the destination, so there the base command goes last
        if (!sftp) {
            // For ssh the base command sits right after the executable; for sftp it is added near
            // the end instead.
            builder.add(baseElement);
        }

        builder.setup(control -> {
            // Index 1 places these options directly after the executable, ahead of the options
            // appended below; OpenSSH keeps the first value it obtains for each option.
            builder.add(
                    1,
                    SshConfig.toCommandArgs(
                            buildConfigOptions(password, identity, forwardX11, checkLocalhostKey, control)));
        });

        // Let clients that do not know these options ignore them
        builder.add("-oIgnoreUnknown=\"RemoteCommand,WarnWeakCrypto\"");

        // Do not use a remote command from the config file unless we open a terminal without a command
        if (!terminal || !noCommand) {
            builder.add("-oRemoteCommand=none");
        }

        // Suppress weak crypto warnings
        builder.add("-oWarnWeakCrypto=no");
        // A keepalive every 5 seconds with 2 unanswered probes allowed means a dead server is
        // dropped after roughly 10 seconds.
        builder.add("-oServerAliveInterval=5");
        builder.add("-oServerAliveCountMax=2");
        if (sftp) {
            // sftp has no tty options; it always talks through its own subsystem
        } else if (terminal) {
            builder.add("-tt");
        } else {
            // Forced -tt here needs both developer mode and the force-tty preference; without
            // AppPrefs, -T is used.
            var ttyDebug = (AppPrefs.get() != null
                    && AppPrefs.get().developerMode().getValue()
                    && AppPrefs.get().developerForceSshTty().get());
            builder.add(ttyDebug ? "-tt" : "-T");
        }

        // Point OpenSSH to the ssh-sk-helper of the local system if its path differs there
        builder.environment("SSH_SK_HELPER", control -> {
            var found = findSkHelperPath(control);
            return found != null ? found.toString() : null;
        });

        // A LinkedHashMap keeps the jump servers in list order, which carries into the config
        // entries and the ProxyJump list.
        Map<SshBaseStore<?>, SshConfig> jumpConfigs = new LinkedHashMap<>();
        for (var jump : getNonNullJumpServers()) {
            jumpConfigs.put(jump, jump.toConfigHost());
        }

        if (additionalConfig != null || jumpConfigs.size() > 0) {
            builder.add((CommandBuilder.Element) control -> {
                if (control == null) {
                    // With no control there is nowhere to write the file, so a fixed placeholder
                    // is returned instead of real arguments.
                    return "< file>";
                }

                List<KeyValue> configOptions = new ArrayList<>();

                // A config file host's own file first: its -F is replaced by the generated config's
                if (sourceStore instanceof SshConfigHostStore h && h.getConfig().getStore().getConfigFile() != null) {
                    var hostConfigFile = h.getConfig().getStore().getConfigFile().toAbsoluteFilePath(control);
                    // A directory stands for the file named "config" in it, as when the file was listed.
                    if (control.view().directoryExists(hostConfigFile)) {
                        hostConfigFile = hostConfigFile.join("config");
                    }
                    configOptions.add(new KeyValue("Include", "\"" + hostConfigFile + "\""));
                }
                // Include the user and system config files in the generated config
                configOptions.add(new KeyValue("Include", "\"" + SshConfig.getUserConfigPath(control) + "\""));
                configOptions.add(new KeyValue("Include", "\"" + SshConfig.getSystemConfigPath(control) + "\""));

                List<SshConfig.HostEntry> extraEntries = new ArrayList<>();
                // The "*" entry always ends up first. With additionalConfig's own "*" entry
                // [User=x], the result is [Include host file, Include user, Include system,
                // User=x], followed by its other entries.
                if (additionalConfig != null) {
                    extraEntries.addAll(additionalConfig.copy().getConfigEntries());
                    if (additionalConfig.findEntry("*").isPresent()) {
                        extraEntries.remove(additionalConfig.getGlobalEntry());
                        var options = new ArrayList<>(additionalConfig.getGlobalEntry().getConfig());
                        options.addAll(0, configOptions);
                        extraEntries.addFirst(new SshConfig.HostEntry("*", options));
                    } else {
                        extraEntries.addFirst(new SshConfig.HostEntry("*", configOptions));
                    }
                } else {
                    extraEntries.addFirst(new SshConfig.HostEntry("*", configOptions));
                }
                for (var nameAndConfig : jumpConfigs.entrySet()) {
                    // Each jump's options are appended to the first entry of its copied config,
                    // using the jump's password, identity and X11 flag but this config's
                    // checkLocalhostKey.
                    var jumpConfig = nameAndConfig.getValue().copy().getConfigEntries();
                    jumpConfig
                            .getFirst()
                            .getConfig()
                            .addAll(buildConfigOptions(
                                    nameAndConfig.getKey().getPassword(),
                                    nameAndConfig.getKey().getIdentityStrategy(),
                                    nameAndConfig.getKey().hasX11Forward(),
                                    checkLocalhostKey,
                                    control));
                    var filtered = new ArrayList<>(jumpConfig);
                    // A jump's "*" entries are dropped so that the file keeps the single global
                    // entry built above.
                    filtered.removeIf(h -> h.getName().equals("*"));
                    extraEntries.addAll(filtered);
                }

                var config = new SshConfig(extraEntries, List.of());

                var content = config.toConfigString();
                var tempDir = control.getSystemTemporaryDirectory().join("miraria-config");
                // The config lands in a "miraria-config" folder under the target's temporary
                // directory, and the returned file is the one passed to ssh.
                FilePath tempConfig = control.view().writeTextFileDeterministic(tempDir, content);

                // Restrict permissions of the config file
                if (control.getOsType() != OsType.WINDOWS) {
                    control.command(CommandBuilder.of()
                                    .add("chmod", "600")
                                    .addFile(tempConfig))
                            .executeAndCheck();
                }

                // The full config text is attached to the trace event.
                TrackEvent.withTrace("Writing SSH config")
                        .tag("file", tempConfig)
                        .tag("content", content)
                        .handle();

                // Returns the arguments that point ssh at the generated file, built for this
                // control.
                return SshConfig.configFileArgs(control, tempConfig).buildFull(control);
            });
        }

        // Disable jumps unless jump servers, proxy jumps or a proxy command are configured
        if (jumpConfigs.size() == 0 && (additionalConfig == null || additionalConfig.getProxyJumps().isEmpty())) {
            // OpenSSH lets ProxyJump and ProxyCommand compete, with the first one given winning,
            // so a command-line ProxyJump=none would suppress a ProxyCommand from config.
            var hasProxyCommand = additionalConfig != null
                    && additionalConfig.getConfigEntries().stream()
                            .anyMatch(h -> h.getConfig().stream()
                                    .anyMatch(option -> option.getKey().equals("ProxyCommand")));
            if (!hasProxyCommand) {
                builder.add("-oProxyJump=none");
            }
        } else if (jumpConfigs.size() != 0) {
            // The jump hosts are defined in the generated config, so only their names are needed here
            var bareJumps = jumpConfigs.values().stream()
                    .map(s -> s.getConfigEntries().getFirst().getName())
                    .toList();
            if (!bareJumps.isEmpty()) {
                builder.add("-oProxyJump=\"" + String.join(",", bareJumps) + "\"");
            }
        }

        CommandBuilder finalBuilder = builder;
        var queries = new ArrayList<SecretQuery>();
        // Query order is each jump's identity and then its password, followed by this host's
        // identity and then its password; only strategies that expect a query contribute.
        for (var jump : getNonNullJumpServers()) {
            if (jump.getIdentityStrategy().getAskpassStrategy().expectsQuery()) {
                queries.add(jump.getIdentityStrategy().getAskpassStrategy().query());
            }
            if (jump.getPassword().expectsQuery()) {
                queries.add(jump.getPassword().query());
            }
        }
        if (identity.getAskpassStrategy().expectsQuery()) {
            queries.add(identity.getAskpassStrategy().query());
        }
        if (getPassword().expectsQuery()) {
            queries.add(getPassword().query());
        }

        // Parent preparation runs for every jump identity before this host's identity.
        builder.setup(control -> {
            for (var jump : getNonNullJumpServers()) {
                jump.getIdentityStrategy().prepareParent(control);
            }
            identity.prepareParent(control);
        });

        if (getAdditionalOptions() != null) {
            // Pass the additional options directly on the command line
            builder.add(
                    1,
                    SshConfig.toCommandArgs(
                            getAdditionalOptions().getConfigEntries().getFirst().getConfig()));
        }

        if (tunnelArguments != null) {
            builder.add(tunnelArguments);
        }

        // The identity strategy adds its own arguments, such as key options, to the same builder.
        identity.buildCommand(finalBuilder);

        // Without X11 forwarding, DISPLAY is always localhost:0.0; with it, the control's DISPLAY
        // is kept unless it is blank or equals the dialect's unexpanded variable reference.
        builder.environment("DISPLAY", control -> {
            var def = "localhost:0.0";
            if (!forwardX11) {
                return def;
            }

            var h = control.view().getEnvironmentVariable("DISPLAY");
            return (h.isBlank() || h.equals(control.getShellDialect().environmentVariable("DISPLAY"))) ? def : h;
        });

        if (forwardX11) {
            // Runs once at build time, not per control.
            X11Support.setupX11();
        }

        builder.setup(control -> {
            // With executable support, prompts go through the registered askpass handler.
            // Otherwise a terminal gets a script prepared from stored secrets, and a non-terminal
            // gets a passthrough script.
            if (control.getLocalSystemAccess().supportsExecutables()) {
                // Set askpass variable to fake askpass executable
                SecretManager.expectAskpass(
                        finalBuilder.getUuid(),
                        secretId.get(),
                        queries,
                        SecretQuery.prompt(false),
                        List.of(new SecretPromptHandler()),
                        List.of(createQueryFormatter()),
                        finalBuilder.getCountDown(),
                        control.isInteractive());

                var requestId = finalBuilder.getUuid();
                var askpassSecretId = secretId.get();

                // Always use askpass for prompts
                finalBuilder.fixedEnvironment("SSH_ASKPASS_REQUIRE", "force");
                finalBuilder.add(1, "-oNumberOfPasswordPrompts=3");

                // One path sets SSH_ASKPASS through the helper's environment support; the other
                // writes a script for the target shell and uses its ASCII-safe path.
                if (control.getLocalSystemAccess().supportsExecutableEnvironment()) {
                    AskpassHelper.addAskpassEnvironment(
                            finalBuilder,
                            "[ssh]",
                            requestId,
                            askpassSecretId,
                            "SSH_ASKPASS");
                } else {
                    finalBuilder.environment("SSH_ASKPASS", shell -> prepareAskpassPath(
                                            shell,
                                            AskpassHelper.createAskpassScript(
                                                    shell, requestId, askpassSecretId, "[ssh]"))
                                    .toString());
                }

                // Re-wraps whatever SSH_ASKPASS was just set to, so on Windows its path also
                // passes through prepareAskpassPath.
                // Unset when no askpass program can be offered (no beacon server runs).
                var setup = finalBuilder.getEnvironmentVariables().get("SSH_ASKPASS");
                if (setup != null) {
                    // The new supplier evaluates the previous one when run, so the earlier value
                    // is kept and only its path is transformed.
                    finalBuilder.environment(
                            "SSH_ASKPASS",
                            shell -> prepareAskpassPath(
                                            shell, FilePath.of(setup.evaluate(shell)))
                                    .toString());
                }
            } else {
                if (terminal) {
                    // Reuse already known secrets for the terminal session
                    var idSecret = SecretManager.get(new SecretReference(
                            secretId.get(), identity.getAskpassStrategy().expectsQuery() ? 1 : 0));
                    var pwSecret = SecretManager.get(new SecretReference(secretId.get(), 0));
                    if (AppPrefs.get()
                            .disableTerminalRemotePasswordPreparation()
                            .get()
                            || (idSecret.isEmpty() && pwSecret.isEmpty())) {
                        // Askpass stays unconfigured when the preference disables preparation or
                        // no secret is stored, so ssh prompts in the terminal itself.
                        return;
                    }

                    // The password goes into the script first, then the identity secret.
                    var list = new ArrayList<SecretValue>();
                    pwSecret.ifPresent(list::add);
                    idSecret.ifPresent(list::add);
                    var file = ScriptHelper.createTerminalPreparedAskpassScript(list, control, true);
                    applyAskpassEnvironment(control, finalBuilder, file);
                } else {
                    // Same registration as the executable branch, with a script created for this
                    // control standing in as the askpass program.
                    SecretManager.expectAskpass(
                            finalBuilder.getUuid(),
                            secretId.get(),
                            queries,
                            SecretQuery.prompt(false),
                            List.of(new SecretPromptHandler()),
                            List.of(createQueryFormatter()),
                            finalBuilder.getCountDown(),
                            control.isInteractive());
                    var file = AskpassHelper.createStderrPassthroughScript(
                            control, finalBuilder.getUuid(), "[ssh]");
                    applyAskpassEnvironment(control, finalBuilder, file);
                }
            }
        });

        if (sftp) {
            // sftp gets its destination last, after every option.
            builder.add(baseElement);
        }

        if (command != null) {
            // Added last, so ssh treats it as the remote command.
            builder.add(command);
        }

        return builder;
    }

    /**
     * Non-Windows systems and ASCII-only paths are returned unchanged. For example, a non-ASCII
     * home C:\Users\Zoë holding an ASCII-only remainder such as AppData\x\askpass.bat yields that
     * remainder, after a cd into the home so it resolves.
     */
    private FilePath prepareAskpassPath(ShellControl shellControl, FilePath path) throws Exception {
        // On Windows, use an askpass path with only ASCII characters
        if (shellControl.getOsType() != OsType.WINDOWS) {
            return path;
        }

        if (!hasNonAsciiChars(path)) {
            return path;
        }

        // First try to translate using the user home location
        var remoteHome = shellControl.view().userHome();
        if (path.startsWith(remoteHome)) {
            var without = path.relativize(remoteHome);
            if (!hasNonAsciiChars(without)) {
                shellControl.view().cd(remoteHome);
                return without;
            }
        }

        try {
            // Fallback: the CLI executable is copied into the local app data bin folder. The path
            // returned is relative to the user home and points at that copy rather than the given
            // file.
            var target = AppSystemInfo.ofWindows()
                    .getLocalAppData()
                    .resolve(AppNames.ofCurrent().getName())
                    .resolve("bin")
                    .resolve("miraria.exe");
            Files.createDirectories(target.getParent());
            Files.copy(AppInstallation.ofCurrent().getCliExecutablePath(), target, StandardCopyOption.REPLACE_EXISTING);
            shellControl.view().cd(remoteHome);
            return FilePath.of(AppSystemInfo.ofCurrent().getUserHome().relativize(target));
        } catch (Exception ex) {
            // Failures are reported in omitted form, and the original path is returned.
            ErrorEventFactory.fromThrowable(ex).omit().handle();
            return path;
        }
    }

    private static boolean hasNonAsciiChars(FilePath path) {
        // Any UTF-16 code unit above 127 counts, including each half of a surrogate pair.
        for (char c : path.toString().toCharArray()) {
            if (c > 127) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forces askpass for every prompt, with the script path made ASCII-safe, and puts the
     * three-prompt limit right after the executable.
     */
    private void applyAskpassEnvironment(ShellControl pc, CommandBuilder builder, FilePath file) throws Exception {
        builder.fixedEnvironment(
                Map.of("SSH_ASKPASS", prepareAskpassPath(pc, file).toString(), "SSH_ASKPASS_REQUIRE", "force"));
        builder.add(1, "-oNumberOfPasswordPrompts=3");
    }
}
