/*
 * Prepares a git command so that its ssh and signing steps can run without a terminal. It sets
 * GIT_SSH_COMMAND to an ssh call built from the configured SSH identity, sends password prompts
 * through the app's askpass helper, and on Windows points git at a gpg that works and adds git's
 * bundled usr/bin and mingw64/bin folders to PATH. configureCommand is called on each command
 * before it runs, and each call registers an expected askpass exchange with SecretManager. The ssh
 * and gpg probe results live in static fields shared by all calls. The PATH change happens once
 * per shell session, and those sessions are held weakly.
 */
package io.miraria.ext.proc.git;

import io.miraria.app.ext.PrefsProvider;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.CommandSupport;
import io.miraria.app.util.SecretManager;
import io.miraria.app.util.SecretQuery;
import io.miraria.core.OsType;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.proc.SshPrefs;
import io.miraria.ext.proc.ssh.SshConfig;
import io.miraria.ext.proc.util.AskpassEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

public final class GitCommandConfigurer {

    private static final UUID askpassRequestId = UUID.fromString("e19e1468-8a73-49e6-ac31-02022250e900");
    /**
     * Random for each process, unlike the fixed request id above.
     */
    private static final UUID askpassSessionId = UUID.randomUUID();
    /**
     * These are null until first probed; after that a non-null reference with an empty value means
     * the probe found nothing, so the ssh and gpg probes run at most once per process.
     */
    private static AtomicReference<String> windowsSshPath;
    private static AtomicReference<String> windowsGpgPath;
    private static AtomicReference<String> windowsGitPathApplied;
    /**
     * Sessions that already got the PATH extension; add returns false for a known session, so the
     * PATH step is skipped.
     */
    private static final Set<ShellControl> windowsGitPathSessions =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    static String toDisplayLabel(String command) {
        if (command.contains("https")
                && command.contains("Password")
                && command.contains("github.com")) {
            return command.replaceAll("Password", "Personal access token");
        }

        if (command.contains("Password")) {
            return command.replaceAll("Password", "Password/token");
        }

        return command;
    }

    private static CommandBuilder buildSshCommand(ShellControl parent) {
        SshIdentityStrategy identity = null;
        // Any exception while reading the preference or from checkComplete leaves identity null,
        // so ssh runs with no identity arguments.
        try {
            SshIdentityStrategy configured = PrefsProvider.get(SshPrefs.class).sshIdentity().getValue();
            configured.checkComplete();
            identity = configured;
        } catch (Exception ignored) {
            // An incomplete identity is left unused
        }

        if (identity != null) {
            identity.prepareParent(parent);
        }

        String sshPath = "ssh";
        if (parent.getOsType() == OsType.WINDOWS) {
            // The first call on Windows checks for the bundled OpenSSH client through the shell it
            // was given. If the client is missing, the reference stays empty and "ssh" from PATH
            // is used from then on.
            if (windowsSshPath == null) {
                windowsSshPath = new AtomicReference<>();
                if (parent.getShellDialect()
                        .createFileExistsCommand(parent, "C:/Windows/System32/OpenSSH/ssh.exe")
                        .executeAndCheck()) {
                    windowsSshPath.set("C:/Windows/System32/OpenSSH/ssh.exe");
                }
            }

            if (windowsSshPath.get() != null) {
                sshPath = windowsSshPath.get();
            }
        }

        // Non-interactive ssh without host key prompts and without X11 or agent forwarding
        CommandBuilder sshBuilder = CommandBuilder.of()
                .addFile(sshPath)
                .add(
                        "-T",
                        "-o",
                        "StrictHostKeyChecking=accept-new",
                        "-oForwardX11=no",
                        "-oForwardX11Trusted=no",
                        "-oForwardAgent=no");

        if (identity != null) {
            identity.buildCommand(sshBuilder);
            // The identity's config options go in at index 1, right after the executable and
            // before "-T".
            sshBuilder.add(1, SshConfig.toCommandArgs(identity.configOptions()));
        }

        return sshBuilder;
    }

    public static CommandBuilder configureCommand(ShellControl shellControl, CommandBuilder base) {
        // Fix windows GPG
        if (OsType.getLocal() == OsType.WINDOWS && windowsGpgPath == null) {
            windowsGpgPath = new AtomicReference<>();
            var gpgExecutable = CommandSupport.findProgram(shellControl, "gpg.exe");
            if (gpgExecutable.isPresent()) {
                // Try to run gpg to see whether it actually works
                var signKey = shellControl.command(
                                CommandBuilder.of().add("git", "config", "get", "user.signingkey"))
                        .readStdoutIfPossible();
                // A signing key given as a file path, meaning text with a slash or backslash,
                // counts as usable even when the keyring lists nothing.
                var signKeyIsPath = signKey.isPresent()
                        && (signKey.get().contains("\\") || signKey.get().contains("/"));

                var keys = shellControl
                        .command(CommandBuilder.of().addFile(gpgExecutable.get()).add("--list-keys"))
                        .readStdoutIfPossible();
                var hasValidKeys = keys.isPresent() && !keys.get().isBlank();

                // gpg.exe is kept only when it lists keys or the signing key is a path; otherwise
                // no gpg.program override is added.
                if (hasValidKeys || signKeyIsPath) {
                    windowsGpgPath.set(gpgExecutable.get().toString());
                }
            }
        }

        // Add required bins to PATH on Windows
        if (shellControl.getOsType() == OsType.WINDOWS && windowsGitPathSessions.add(shellControl)) {
            windowsGitPathApplied = new AtomicReference<>();
            var gitExec = shellControl.view().findProgram("git");
            if (gitExec.isPresent()) {
                // Two levels up from the git executable, e.g. C:/Program Files/Git/cmd/git.exe
                // gives C:/Program Files/Git, from which usr/bin and mingw64/bin are added.
                var parent = gitExec.get().getParent().getParent();
                shellControl
                        .command(shellControl
                                .getShellDialect()
                                .addToPathVariableCommand(
                                        List.of(
                                                parent.join("usr", "bin").toString(),
                                                parent.join("mingw64", "bin")
                                                        .toString()),
                                true))
                        .execute();
                windowsGitPathApplied.set(gitExec.get().toString());
            }
        }

        var sshBuilder = buildSshCommand(shellControl);

        // GIT_SSH_COMMAND is rendered now for this shell, and the identity's extra environment
        // variables are copied next. OpenSSH only uses SSH_ASKPASS when DISPLAY is set unless
        // SSH_ASKPASS_REQUIRE says otherwise, which is set to force below.
        base.fixedEnvironment(Map.of("DISPLAY", "localhost:0.0", "GIT_SSH_COMMAND", sshBuilder.buildBase(shellControl)));
        base.environment(sshBuilder.getEnvironmentVariables());

        var query = new ArrayList<SecretQuery>();
        var handler = new AskpassSecretRetrievalStrategy() {

            @Override
            public boolean abort(ShellControl pc) {
                return false;
            }
        };
        query.add(handler);
        query.add(handler);

        SshIdentityStrategy identity = PrefsProvider.get(SshPrefs.class).sshIdentity().getValue();
        if (identity != null && identity.getAskpassStrategy() != null
                && identity.getAskpassStrategy().expectsQuery()) {
            // When the identity has its own askpass strategy that expects a query, that query goes
            // first, so the first prompt goes to the identity strategy.
            query.addFirst(new StrategySecretQuery(identity));
        }

        var success = new AskpassSecretRetrievalStrategy() {
            public boolean abort(ShellControl pc) {
                return true;
            }
        };

        var failure = new AskpassSecretRetrievalStrategy() {
            public boolean abort(ShellControl pc) {
                return false;
            }
        };

        // Registration happens here, before the command is returned; the same session and request
        // ids are passed to AskpassEnvironment.configure below.
        SecretManager.expectAskpass(
                askpassSessionId,
                askpassRequestId,
                query,
                handler,
                List.of(success, failure),
                List.of(),
                CountDown.of(),
                true);
        // GIT_ASKPASS and SSH_ASKPASS are both set up, with prompts labelled "[git]".
        AskpassEnvironment.configure(
                base, "[git]", askpassSessionId, askpassRequestId, "GIT_ASKPASS", "SSH_ASKPASS");
        base.fixedEnvironment("SSH_ASKPASS_REQUIRE", "force");

        // Inserted at index 1 because git's -c options must come before the subcommand. The
        // element is evaluated when the command is built, so it reflects the gpg probe and returns
        // null when no usable gpg was found.
        base.add(
                1,
                (CommandBuilder.Element) shellControl1 -> {
                    if (windowsGpgPath != null && windowsGpgPath.get() != null) {
                        return "-c gpg.program=\"" + windowsGpgPath.get() + "\"";
                    } else {
                        return null;
                    }
                });
        return base;
    }
}
