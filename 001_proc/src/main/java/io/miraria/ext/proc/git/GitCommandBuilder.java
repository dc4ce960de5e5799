/*
 * Turns a caller's git command into one that can run unattended on a shell. It builds the ssh
 * command git should use from the configured identity strategy, registers askpass queries and
 * prompt filters with SecretManager under fixed session and request ids, sets the askpass and ssh
 * environment, and inserts -c options. Static caches are shared across all calls: the Windows ssh
 * path, the gpg program path, and the shells whose PATH already holds git's tool folders.
 * configureGpgProgram runs first so that the gpg option added at the end can read its result.
 */
package io.miraria.ext.proc.git;

import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.app.ext.PrefsProvider;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.SecretManager;
import io.miraria.app.util.SecretQuery;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.core.OsType;
import io.miraria.ext.proc.ProcPrefs;
import io.miraria.ext.proc.ssh.SshConfig;
import io.miraria.ext.proc.util.AskpassHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

public final class GitCommandBuilder {

    /**
     * Fixed request id, paired with the per-process sessionId both in SecretManager.expectAskpass
     * and in the askpass environment, so prompts from the askpass program reach the queries
     * registered here.
     */
    public static final UUID askpassRequestId = UUID.fromString("e19e1468-8a73-49e6-ac31-02022250e900");
    private static final UUID sessionId = UUID.randomUUID();
    /**
     * Lazy caches: null means not checked yet, and an empty reference means checked with nothing
     * found.
     */
    private static AtomicReference<String> windowsSshPath;
    private static AtomicReference<String> gpgProgramPath;
    private static AtomicReference<String> gitProgramPath;
    /**
     * Windows shells whose PATH has already been extended with git's tool folders; weak keys let
     * discarded shells drop out.
     */
    private static final Set<ShellControl> gitPathShells =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    static String scrubPasswordPrompt(String v) {
        // User friendly prompt if we everything defaults to PAT
        if (v.contains("https") && v.contains("Password") && v.contains("github.com")) {
            return v.replaceAll("Password", "Personal access token");
        }

        if (v.contains("Password")) {
            return v.replaceAll("Password", "Password/token");
        }

        return v;
    }

    /**
     * Strategies that passed checkComplete; a failing one is not added, so it is checked again on
     * the next call.
     */
    private static final Set<SshIdentityStrategy> checkedStrategies = new HashSet<>();

    /**
     * Builds ssh with forwarding disabled, then lets the identity strategy add its arguments and
     * config options; identity failures are swallowed so plain ssh still results.
     */
    private static CommandBuilder createSshCommand(ShellControl pc) {
        // A missing or incomplete identity strategy is skipped
        SshIdentityStrategy strategy = null;
        try {
            // With no strategy configured the cast yields null, checkComplete then throws, and the
            // catch leaves strategy null.
            var configured = (SshIdentityStrategy) PrefsProvider.get(ProcPrefs.class)
                    .getIdentityStrategy()
                    .getValue();
            if (!checkedStrategies.contains(configured)) {
                configured.checkComplete();
                checkedStrategies.add(configured);
            }
            strategy = configured;
        } catch (Exception ignored) {
        }

        if (strategy != null) {
            try {
                strategy.prepareParent(pc);
            } catch (Exception e) {
                ErrorEventFactory.fromThrowable(e).handle();
            }
        }

        var path = "ssh";
        if (pc.getOsType() == OsType.WINDOWS) {
            // Checked once per process on the first Windows shell; when the Windows OpenSSH binary
            // is absent, plain "ssh" from the PATH is used.
            if (windowsSshPath == null) {
                windowsSshPath = new AtomicReference<>();
                var hasSsh = pc.getShellDialect().createFileExistsCommand(pc, "C:/Windows/System32/OpenSSH/ssh.exe").executeAndCheck();
                if (hasSsh) {
                    windowsSshPath.set("C:/Windows/System32/OpenSSH/ssh.exe");
                }
            }
            if (windowsSshPath.get() != null) {
                path = windowsSshPath.get();
            }
        }

        var ssh = CommandBuilder.of().addFile(path)
                        .add("-T", "-oForwardX11=no", "-oForwardX11Trusted=no", "-oForwardAgent=no");
        if (strategy != null) {
            try {
                strategy.buildCommand(ssh);
                // Config options go in at index 1, right after the ssh program path.
                ssh.add(1, SshConfig.toCommandArgs(strategy.configOptions()));
            } catch (Exception ignored) {
            }
        }

        return ssh;
    }

    static void configureGpgProgram(ShellControl pc) {
        // On Windows, gpg.program is passed to each git invocation only when signing is configured
        // and the gpg found on the PATH is usable
        if (OsType.ofLocal() != OsType.WINDOWS) {
            return;
        }

        // The reference is created before the checks, so they run at most once per process; if
        // they stop early or find nothing it stays empty and no gpg.program option is added.
        if (gpgProgramPath == null) {
            gpgProgramPath = new AtomicReference<>();

            // First, check if gpg and the git configuration requires it
            // If not, we don't have to do anything
            var shouldSet =
                    OsType.ofLocal() == OsType.WINDOWS
                            ? pc.view()
                                    .findProgram("gpg.exe")
                                    .map(gpg -> {
                                        // Signing counts as configured when any of
                                        // user.signingkey, commit.gpgsign or tag.gpgSign can be
                                        // read, since git config get fails for an unset key.
                                        if (!pc.command(
                                                                CommandBuilder.of()
                                                                        .add("git", "config", "get", "user.signingkey"))
                                                        .executeAndCheck()
                                                && !pc.command(CommandBuilder.of()
                                                                .add("git", "config", "get", "commit.gpgsign"))
                                                        .executeAndCheck()
                                                && !pc.command(CommandBuilder.of()
                                                                .add("git", "config", "get", "tag.gpgSign"))
                                                        .executeAndCheck()) {
                                            return false;
                                        }

                                        return true;
                                    })
                                    .orElse(false)
                            : false;
            if (!shouldSet) {
                return;
            }

            // Find a viable gpg path
            var gpgPath = pc.view().findProgram("gpg.exe").orElseThrow();

            // Check whether the signing key is set to a file path
            var pathCommandOutput = pc.command(CommandBuilder.of()
                            .add("git", "config", "get", "user.signingkey"))
                    .readStdoutIfPossible();
            // A key value with a slash or backslash, such as C:/keys/sign.asc, is treated as a
            // file path.
            var setToPath = pathCommandOutput.isPresent()
                    && (pathCommandOutput.get().contains("\\")
                            || pathCommandOutput.get().contains("/"));

            var listKeysCommandOutput = pc.command(CommandBuilder.of().addFile(gpgPath).add("--list-keys"))
                    .readStdoutIfPossible();
            // Blank --list-keys output means this gpg has no keys.
            var hasKeys = listKeysCommandOutput.isPresent()
                    && !listKeysCommandOutput.get().isBlank();

            // Let's config gpg only if there are keys available in the selected gpg implementation or if the
            // signing key is set to a path
            boolean setGpgProgram = hasKeys || setToPath;
            if (setGpgProgram) {
                gpgProgramPath.set(gpgPath.toString());
            }
        }
    }

    /**
     * Mutates and returns the same builder; it must run before the command is executed so the
     * askpass registration and environment are in place.
     */
    public static CommandBuilder prepareGitCommand(ShellControl pc, CommandBuilder builder) {
        configureGpgProgram(pc);

        // add returns true only the first time a shell is seen, so the PATH is extended once per
        // shell, and gitProgramPath is reset for it.
        if (pc.getOsType() == OsType.WINDOWS && gitPathShells.add(pc)) {
            gitProgramPath = new AtomicReference<>();

            var git = pc.view().findProgram("git");
            if (git.isPresent()) {
                // Two getParent calls climb from e.g. C:/Git/cmd/git.exe to C:/Git, the base for
                // usr/bin and mingw64/bin.
                var parent = git.get().getParent().getParent();
                // Add the usr/bin and mingw64/bin folders of the git installation to the PATH
                // so that builtin programs are available
                pc.command(pc.getShellDialect()
                                .addToPathVariableCommand(
                                        List.of(parent.join("usr", "bin").toString(), parent.join("mingw64", "bin").toString()),
                                        true))
                        .execute();
                gitProgramPath.set(git.get().toString());
            }
        }

        var ssh = createSshCommand(pc);
        // GIT_SSH_COMMAND carries the full ssh command line, so git's ssh connections get the
        // identity options and disabled forwarding; the ssh builder's own variables are added
        // after.
        builder.fixedEnvironment(Map.of(
                "DISPLAY",
                "localhost:0.0",
                "GIT_SSH_COMMAND",
                ssh.buildBase(pc)));
        builder.environment(ssh.getEnvironmentVariables());

        var queries = new ArrayList<SecretQuery>();
        var genericAskpassQuery = new GitAskpassQuery();
        queries.add(genericAskpassQuery);
        queries.add(genericAskpassQuery);

        var strategy = (SshIdentityStrategy) PrefsProvider.get(ProcPrefs.class)
                .getIdentityStrategy()
                .getValue();
        // addFirst places the strategy's own query ahead of the generic one, only when its askpass
        // strategy expects a query.
        if (strategy != null && strategy.getAskpassStrategy() != null && strategy.getAskpassStrategy().expectsQuery()) {
            queries.addFirst(new StrategyAskpassQuery(strategy));
        }

        var user = PrefsProvider.get(ProcPrefs.class).getUsername().getValue();
        // A username is used only when one is configured and not blank.
        var username = user != null && !user.isBlank();

        var retrievalStrategy = (SecretRetrievalStrategy)
                PrefsProvider.get(ProcPrefs.class).getPasswordStrategy().getValue();
        var canRetrieveSecrets = false;
        // The password strategy counts only when checkComplete passes; any exception leaves
        // canRetrieveSecrets false, which disables PasswordPromptFilter.
        try {
            if (retrievalStrategy != null) {
                retrievalStrategy.checkComplete();
                canRetrieveSecrets = true;
            }
        } catch (Exception ignored) {
        }

        var usernameFilter = new UsernamePromptFilter(username, user);
        var passwordFilter = new PasswordPromptFilter(canRetrieveSecrets, retrievalStrategy);
        // The queries, the generic query passed separately, and the username and password filters
        // are all registered under the session and request ids before the environment pointing the
        // askpass program at them is set.
        SecretManager.expectAskpass(
                sessionId,
                askpassRequestId,
                queries,
                genericAskpassQuery,
                List.of(usernameFilter, passwordFilter),
                List.of(),
                CountDown.of(),
                true);

        AskpassHelper.addAskpassEnvironment(builder, "[git]", sessionId, askpassRequestId, "GIT_ASKPASS", "SSH_ASKPASS");

        // Force ssh to always use the askpass program
        builder.fixedEnvironment("SSH_ASKPASS_REQUIRE", "force");

        // Disable the git credential helper when both a username and a password strategy are configured
        if (username && canRetrieveSecrets) {
            builder.add(1, "-c", "credential.helper=\"\"");
        }

        // Given as a function of the command control, so gpgProgramPath is read when the function
        // is called; null adds nothing. It also goes in at index 1.
        builder.add(1, commandControl -> {
            if (gpgProgramPath != null && gpgProgramPath.get() != null) {
                return "-c gpg.program=\"" + gpgProgramPath.get() + "\"";
            } else {
                return null;
            }
        });

        return builder;
    }
}
