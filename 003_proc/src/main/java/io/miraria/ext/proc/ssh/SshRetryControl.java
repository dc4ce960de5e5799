/*
 * Wraps an ssh client process as a sub-shell and, when the session fails to start, reads ssh's
 * error output to recover where it can, then retries. Before rethrowing, convertException decodes
 * octal escapes in the output and attaches expected-error flags and documentation links.
 * startSession loops: each handler checks one failure pattern (changed host key, no shared key
 * exchange, host key or MAC algorithm, Windows key file permissions, openpubkey key), asks the
 * user, applies the change and restarts. Handlers that rewrite the connection options store the
 * new config in the static sessionCache under the original store object, and the open functions
 * built in create read that cache whenever they build the ssh command.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.issue.ErrorAction;
import io.miraria.app.issue.ErrorEvent;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ElevationHandler;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.SecretReference;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.process.TerminalInitFunction;
import io.miraria.app.process.TerminalInitScriptConfig;
import io.miraria.app.process.WorkingDirectoryFunction;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretQuery;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.StorageElement;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.base.identity.ssh.CustomAgentStrategy;
import io.miraria.ext.base.identity.ssh.GpgAgentStrategy;
import io.miraria.ext.base.identity.ssh.KeyFileStrategy;
import io.miraria.ext.base.identity.ssh.OpenSshAgentStrategy;
import io.miraria.ext.base.identity.ssh.OtherExternalAgentStrategy;
import io.miraria.ext.base.identity.ssh.PageantStrategy;
import io.miraria.ext.proc.SubShellControl;
import io.miraria.ext.proc.cloud.CloudHostSshStore;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.NonNull;

public final class SshRetryControl extends SubShellControl {

    /**
     * Keyed by object identity, not equals, so only the exact store object the control was created
     * with finds the rewritten config. Written by the algorithm handlers, read by the open
     * functions each time a command is built.
     */
    private static final Map<DataStore, SshCommandConfig> sessionCache = new IdentityHashMap<>();
    /**
     * Not final: the algorithm handlers replace it with a copy that points at the updated store
     * and options, so later error conversion and retries see the new host options.
     */
    private SshCommandConfig connectionConfig;
    /**
     * The source store object from the config passed to create. It stays fixed even after
     * connectionConfig is rebuilt, so it stays the sessionCache key across retries.
     */
    private final DataStore storeKey;

    private SshRetryControl(ShellControl shellControl, SshCommandConfig config) {
        super(shellControl);
        this.connectionConfig = config;
        this.storeKey = config.getSourceStore();
    }

    /**
     * Builds the control and wires every hook before it is returned: elevation secrets, plain and
     * terminal open functions, error conversion, source store, shell state callbacks and the
     * dialect. Callers are expected to use this factory, since the constructor alone sets none of
     * these hooks.
     */
    public static SshRetryControl create(ShellControl shellControl, SshCommandConfig config) {
        var shell = new SshRetryControl(shellControl, config);
        shell.setElevationHandler(new ElevationHandler() {
            @Override
            public boolean handleRequest(
                    UUID requestId, CountDown countDown, boolean inTerminal, boolean initialAttempt) {
                // With no secret reference there is nothing to ask for, so false is returned and
                // the shell's previous handler, chained with orElse below, is left to answer.
                var ref = getSecretRef();
                if (ref == null) {
                    return false;
                }

                var provider = SecretManager.expectAskpass(
                        requestId,
                        ref.getSecretId(),
                        List.of(SecretQuery.confirmElevationIfNeeded(config.getPrompt().query(), inTerminal)),
                        SecretQuery.prompt(false),
                        List.of(config.getPrimaryPrompt()),
                        List.of(config.getSecondaryPrompt()),
                        countDown,
                        initialAttempt);
                provider.preAdvance(ref.getSubId());
                return true;
            }

            @Override
            public SecretReference getSecretRef() {
                // A reference exists only when the prompt expects a query. Its sub id is 1 when
                // the askpass strategy of the identity also expects a query and 0 otherwise, e.g.
                // password prompt plus key passphrase gives sub id 1.
                var ref = config.getPrompt().expectsQuery() ? new SecretReference(
                        config.getSecretUuid().get(),
                        config.getIdentityStrategy().getAskpassStrategy().expectsQuery() ? 1 : 0) : null;
                return ref;
            }
        }.orElse(shell.getElevationHandler()));
        // Each open function looks up the cache using the current config's source store and falls
        // back to the current config, so a config stored after an algorithm change is used when
        // the command is next built.
        shell.setDumbOpen(new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                // A null init command builds the plain ssh invocation; false marks a non-terminal
                // (dumb) session, while the terminal open functions below pass true.
                return sessionCache.getOrDefault(shell.connectionConfig.getSourceStore(), shell.connectionConfig)
                        .buildCommand(null, false);
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String s) {
                return sessionCache.getOrDefault(shell.connectionConfig.getSourceStore(), shell.connectionConfig)
                        .buildCommand(s, false);
            }
        });
        shell.setTerminalOpen(new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                return sessionCache.getOrDefault(shell.connectionConfig.getSourceStore(), shell.connectionConfig)
                        .buildCommand(null, true);
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String s) {
                return sessionCache.getOrDefault(shell.connectionConfig.getSourceStore(), shell.connectionConfig)
                        .buildCommand(s, true);
            }
        });
        // Every exception passing through this control is rewritten by convertException, which
        // decodes its output and attaches error metadata.
        shell.withExceptionConverter(throwable -> {
            return shell.convertException(throwable);
        });
        // Set before the state callbacks so the control and its handlers can resolve the store
        // entry through getSourceStore.
        shell.withSourceStore(config.getSourceStore());

        // Any kind of ssh shell might be stateful
        if (config.getSourceStore() instanceof StatefulDataStore<?> s
                && ShellStoreState.class.isAssignableFrom(s.getStateClass())) {
            // The unchecked casts hold because the condition above checked that the store's state
            // class is a ShellStoreState.
            shell.withShellStateInit((StatefulDataStore<? extends ShellStoreState>) s);
            shell.withShellStateFail((StatefulDataStore<? extends ShellStoreState>) s);
        }

        // A dialect name of exactly "sftp" wins over the no-interaction flag; if neither applies
        // the dialect stays as the base control sets it.
        if (config.getDialectName().equals("sftp")) {
            shell.setOriginalShellDialect(ShellDialects.SFTP);
        } else if (config.isNoInteraction()) {
            shell.setOriginalShellDialect(ShellDialects.NO_INTERACTION);
        }

        return shell;
    }

    @Override
    public String prepareIntermediateTerminalOpen(
            TerminalInitFunction function, TerminalInitScriptConfig scriptConfig, WorkingDirectoryFunction dir) {
        // Intermediate terminal opens never show the MOTD init function, so it is taken out before
        // the superclass builds the script.
        reorderSession(false);
        var r = super.prepareIntermediateTerminalOpen(function, scriptConfig, dir);
        return r;
    }

    @Override
    protected boolean prepareTerminalInit(
            TerminalInitFunction function,
            TerminalInitScriptConfig scriptConfig,
            WorkingDirectoryFunction dir,
            ShellControl sc) {
        // Only when the superclass reports false is the MOTD init moved to the front; a true
        // result leaves the init list as it was.
        if (!super.prepareTerminalInit(function, scriptConfig, dir, sc)) {
            reorderSession(true);
            return false;
        }

        return true;
    }

    private void reorderSession(boolean loginEnv) {
        // Removing first keeps the instance from appearing twice when addFirst runs; with loginEnv
        // false the call only removes it.
        initFunctions.remove(SshMotdTerminalInit.getInstance());

        // Put the MOTD init function in front of all other init functions
        if (loginEnv) {
            initFunctions.addFirst(SshMotdTerminalInit.getInstance());
        }
    }

    /**
     * Returns the same throwable it is given; the work is done as side effects on its output and
     * on the error builder.
     */
    private Throwable convertException(Throwable original) {
        // With no message there is nothing for the pattern checks below to read, so the output is
        // not decoded either.
        if (original.getMessage() == null) {
            return original;
        }

        if (original instanceof ProcessOutputException pe) {
            var out = pe.getOutput();
            // Works on UTF-8 bytes so multi-byte characters pass through untouched and decoded
            // escape bytes can rejoin into multi-byte characters, e.g. "\303\251" becomes the two
            // bytes of one accented letter.
            var c = out.getBytes(StandardCharsets.UTF_8);
            var decoded = new ByteArrayOutputStream(c.length);
            for (int i = 0; i < c.length; i++) {
                var b = c[i];
                // Needs a backslash and three following bytes, all octal digits. "a\101b" turns
                // into "aAb", while "\19x" or a backslash too close to the end is copied
                // unchanged.
                if (b == '\\' && i + 3 < c.length) {
                    var next = i + 1;
                    var first = c[next];
                    if (first < '0' || first > '7') {
                        decoded.write(c[i]);
                        continue;
                    }

                    var second = c[next + 1];
                    if (second < '0' || second > '7') {
                        decoded.write(c[i]);
                        continue;
                    }

                    var third = c[next + 2];
                    if (third < '0' || third > '7') {
                        decoded.write(c[i]);
                        continue;
                    }

                    // The digits are joined behind a leading "0", so Integer.decode reads them as
                    // octal: "\101" becomes "0101", which is 65. Digits 8 or 9 fail the range
                    // checks above, so the backslash is copied as is.
                    var oct = Integer.decode("0" + (first - '0') + (second - '0') + (third - '0'));
                    decoded.write(oct);
                    // Skips the three digits; the loop's own increment then moves past the last
                    // one.
                    i = i + 3;
                } else {
                    decoded.write(c[i]);
                }
            }

            // The decoded text replaces the exception's output, so the later checks in
            // startSession and the handlers match readable text.
            pe.replaceOutput(decoded.toString(StandardCharsets.UTF_8));
        }

        var builder = ErrorEventFactory.fromThrowable(original);

        // Any of these substrings in the message marks the error as expected rather than an
        // internal failure.
        builder.expectedIfContains(
                "Broken pipe",
                "No route to host",
                "No such host is known",
                "Connection closed by remote host",
                "Operation timed out",
                "Connection timed out",
                "Could not resolve hostname",
                "Permission denied",
                "Connection timed out during banner exchange",
                "Connection refused",
                "Host key verification failed",
                "message authentication code incorrect",
                "Network is unreachable",
                "remote: Shell access is not supported.",
                "Unknown error",
                "agent refused operation",
                "Connection reset",
                "no matching MAC found",
                "no matching key exchange method found",
                "no matching host key type found",
                "error in libcrypto");

        // The link checks below run on the lower-cased message, so ssh's mixed-case wording still
        // matches.
        var lower = original.getMessage().toLowerCase();
        // The first matching case picks the link; a message holding both "no route to host" and
        // "connection timed out" gets the no-route link only.
        if (lower.contains("client_loop: send disconnect: connection reset")
                || lower.contains("client_loop: send disconnect: broken pipe")) {
            builder.documentationLink(DocumentationLink.SSH_BROKEN_PIPE);
        } else if (lower.contains("no matching mac found")) {
            builder.documentationLink(DocumentationLink.SSH_MACS);
        } else if (lower.contains("no matching key exchange method found")) {
            builder.documentationLink(DocumentationLink.SSH_KEX);
        } else if (lower.contains("no matching host key type found")) {
            builder.documentationLink(DocumentationLink.SSH_HOST_KEYS);
        } else if (lower.contains("bad file descriptor")) {
            builder.documentationLink(DocumentationLink.SSH_BAD_FILE_DESCRIPTOR);
        } else if (lower.contains("kex_exchange_identification: connection closed by remote host")) {
            builder.documentationLink(DocumentationLink.SSH_CONNECTION_CLOSED);
        } else if (lower.contains("no route to host")) {
            builder.documentationLink(DocumentationLink.SSH_NO_ROUTE);
        } else if (lower.contains("connection timed out")) {
            builder.documentationLink(DocumentationLink.SSH_CONNECTION_TIMEOUT);
        } else if (lower.contains("connection to unknown port 65535 timed out")) {
            builder.documentationLink(DocumentationLink.SSH_JUMP_SERVERS);
        } else if (lower.contains("shell did not start up in time as we did not receive any response")
                || lower.contains("shell did not respond within timeout interval")) {
            builder.documentationLink(DocumentationLink.SSH_SHELL_TIMEOUT);
        } else {
            // Only when no earlier case matched: a host containing ":" such as "fe80::1" is
            // treated as IPv6, and "permission denied" counts only at the very end of the message.
            if (connectionConfig.getHost().contains(":")
                    && (lower.endsWith("permission denied")
                            || lower.contains("network is unreachable")
                            || lower.contains("unknown error"))) {
                builder.documentationLink(DocumentationLink.SSH_IPV6);
            }
        }

        // Applies when the identity uses one of the five agent strategies with a public key set,
        // telling the user the agent probably lacks the matching private key.
        if (lower.contains("error in libcrypto")
                && (connectionConfig.getIdentityStrategy() instanceof OpenSshAgentStrategy o
                        && o.getPublicKey() != null
                        || connectionConfig.getIdentityStrategy() instanceof CustomAgentStrategy c
                                && c.getPublicKey() != null
                        || connectionConfig.getIdentityStrategy() instanceof OtherExternalAgentStrategy e
                                && e.getPublicKey() != null
                        || connectionConfig.getIdentityStrategy() instanceof PageantStrategy p
                                && p.getPublicKey() != null
                        || connectionConfig.getIdentityStrategy() instanceof GpgAgentStrategy g
                                && g.getPublicKey() != null)) {
            builder.description(
                            "Unable to find key in agent. Does the agent contain the matching private key for the public key you specified?")
                    .expected();
        }

        // The builder is handed to preconfigure, not reported here, so the metadata is attached to
        // the throwable that is returned.
        ErrorEventFactory.preconfigure(builder);
        return original;
    }

    /**
     * Retries until the session starts or a failure is rethrown. Each handler returns false when
     * its case does not apply, true after it has changed something and restarted the shell, and
     * throws the error when the user declines. The handlers are tried in a fixed order and the
     * first that returns true causes another start attempt.
     */
    @Override
    public void startSession() {
        while (true) {
            final ProcessOutputException e;
            try {
                super.startSession();
                break;
            } catch (ProcessOutputException b) {
                // Without storage no entry can be looked up or updated, so the raw exception is
                // rethrown unconverted.
                if (DataStorage.get() == null) {
                    throw b;
                }

                // The cast holds because convertException returns its argument unchanged in type.
                var converted = (ProcessOutputException) convertException(b);
                e = converted;
            }

            // Output reporting a successful unlock means the start can be tried again right away
            // after restarting the parent shell.
            if (e.getOutput() != null && e.getOutput().contains("System successfully unlocked")) {
                // The output reports a successful unlock, so restart and try again
                kill();
                shell.start();
                continue;
            }

            if (handleHostKeyChanged(e)) {
                continue;
            }

            if (handleKexChanged(e)) {
                continue;
            }

            if (handleHostKeyAlgorithmChanged(e)) {
                continue;
            }

            if (handleMacAlgorithmChanged(e)) {
                continue;
            }

            if (handlePermissionFailure(e)) {
                continue;
            }

            if (handleOpenPubKey(e)) {
                continue;
            }

            // Clear the stored secrets of this entry before rethrowing
            var uuid =
                    DataStorage.get()
                            .getStoreEntryIfPresent(connectionConfig.getSourceStore(), true)
                            .or(() -> DataStorage.get()
                                    .getStoreEntryInProgressIfPresent(
                                            connectionConfig.getSourceStore()))
                            .map(StorageElement::getUuid)
                            .orElse(UUID.randomUUID());
            // When the store has no saved or in-progress entry, a fresh random UUID is used as the
            // key.
            SecretManager.clearAll(uuid);

            throw e;
        }
    }

    /**
     * Handles a rejected key file that belongs to an openpubkey setup by offering to run "opkssh
     * login" and then retrying.
     */
    private boolean handleOpenPubKey(ProcessOutputException e) {
        var store = getSourceStore();
        if (store.isEmpty()) {
            return false;
        }

        if (!(store.get() instanceof IdentityStore s)) {
            return false;
        }

        if (!(s.getIdentityStrategy() instanceof KeyFileStrategy keyFile)) {
            return false;
        }

        if (!isInteractive()) {
            return false;
        }

        // Requires a "Permission denied" output and a configured key file; any other failure falls
        // through to the final false.
        if (e.getOutput() != null && e.getOutput().contains("Permission denied") && keyFile.getFile() != null) {
            var file = keyFile.getFile().toAbsoluteFilePath(shell);
            // Only the local shell is checked: the absolute key path must end in "id_ecdsa" and
            // opkssh must be found on the path.
            if (!shell.isLocal() || !file.toString().endsWith("id_ecdsa") || shell.view().findProgram("opkssh").isEmpty()) {
                return false;
            }

            // The public key sits beside the private key with ".pub" appended; its text must
            // contain "openpubkey".
            var pub = FilePath.of(file + ".pub");
            if (!shell.view().fileExists(pub) || !shell.view().readTextFile(pub).contains("openpubkey")) {
                return false;
            }

            // The ssh process is stopped before the user is asked, since the session cannot
            // continue.
            kill();
            var id = new AtomicBoolean();
            // The flag is set only if the user picks the custom action; it is read right after
            // handle() returns, and if still false the original error is rethrown.
            ErrorEventFactory.fromThrowable(e)
                    .customAction(new ErrorAction() {
                        @Override
                        public String getName() {
                            return AppI18n.get("refreshOpenpubkey");
                        }

                        @Override
                        public String getDescription() {
                            return AppI18n.get("refreshOpenpubkeyDescription");
                        }

                        @Override
                        public boolean handle(ErrorEvent event) {
                            id.set(true);
                            return true;
                        }
                    })
                    .expected()
                    .handle();
            if (!id.get()) {
                throw e;
            }

            // Runs the login on the parent shell; afterwards true makes startSession try the
            // connection again.
            shell.command(CommandBuilder.of().add("opkssh", "login")).execute();
            return true;
        }

        return false;
    }

    /**
     * Handles a changed server key by removing the stale known_hosts entry with ssh-keygen, after
     * the user agrees. Disabled host key checking or a non-interactive session leaves the error to
     * the caller.
     */
    private boolean handleHostKeyChanged(ProcessOutputException e) {
        if (connectionConfig.isHostKeyCheckDisabled()) {
            return false;
        }

        if (!isInteractive()) {
            return false;
        }

        if (e.getOutput() == null
                || (!e.getOutput().contains("REMOTE HOST IDENTIFICATION HAS CHANGED")
                        && !e.getOutput().contains("you have requested strict checking"))) {
            return false;
        }

        // ssh names the known_hosts file in this sentence; without it there is no file to edit and
        // the handler gives up.
        var p = Pattern.compile("Add correct host key in (.+) to get rid of this message.");
        var m = p.matcher(e.getOutput());
        if (!m.find()) {
            return false;
        }

        var keyPath = m.group(1);
        // On Windows the captured path is rewritten into a form Path.of can open on the local
        // machine.
        if (OsType.ofLocal() == OsType.WINDOWS) {
            // Collapses doubled backslashes into single ones, e.g.
            // "C:\\\\Users\\\\name/.ssh/known_hosts" becomes "C:\Users\name/.ssh/known_hosts".
            keyPath = keyPath.replaceAll("\\\\\\\\", "\\\\");
            // Replaces everything up to the user's ".ssh" folder with the local Windows user home
            // in unix form; quoteReplacement keeps backslashes or "$" in the home path from being
            // read as group references.
            keyPath = keyPath.replaceFirst(
                    ".+?\\\\Users\\\\.+?/.ssh",
                    Matcher.quoteReplacement(FilePath.of(AppSystemInfo.ofWindows().getUserHome())
                                    .toUnix()
                            + "/.ssh"));
        }

        // The file is checked on the local file system, so a path that cannot be found there ends
        // the handler.
        if (!Files.exists(Path.of(keyPath))) {
            return false;
        }

        kill();
        var id = new AtomicBoolean();
        ErrorEventFactory.fromThrowable(e)
                .customAction(new ErrorAction() {
                    @Override
                    public String getName() {
                        return AppI18n.get("acceptHostKey");
                    }

                    @Override
                    public String getDescription() {
                        return AppI18n.get("acceptHostKeyDescription");
                    }

                    @Override
                    public boolean handle(ErrorEvent event) {
                        id.set(true);
                        return true;
                    }
                })
                .expected()
                .handle();
        if (!id.get()) {
            throw e;
        }

        // Matches text such as "Offending ECDSA key in /home/u/.ssh/known_hosts:12 " and captures
        // 12, the one-based line of the stale key.
        var offendingPattern = Pattern.compile("Offending .+:(\\d+)\\s");
        var offendingMatcher = offendingPattern.matcher(e.getOutput());
        var host = connectionConfig.getHost();
        // Without an offending line the host name from the config is passed to ssh-keygen.
        if (offendingMatcher.find()) {
            try {
                var line = Integer.parseInt(offendingMatcher.group(1));
                var keys = Files.readString(Path.of(keyPath));
                var offendingKey = keys.lines().toList().get(line - 1);
                host = offendingKey.split("\\s+")[0];
            } catch (Exception exception) {
                // A bad number, unreadable file or short file is reported silently and the config
                // host is kept.
                ErrorEventFactory.fromThrowable(e).omit().handle();
            }
        }

        shell.start();
        // ssh-keygen -R deletes every key for that host from the named file, so the next attempt
        // sees the server key as new.
        shell.executeSimpleCommand("ssh-keygen -f \"%s\" -R \"%s\"".formatted(keyPath, host));
        return true;
    }

    /**
     * Handles a server whose key exchange methods the client does not use by default. It picks a
     * method both sides support, asks the user, appends it to the store's extra options and caches
     * the rebuilt config for the retry.
     */
    private boolean handleKexChanged(ProcessOutputException e) {
        if (getSourceStore().isEmpty()) {
            return false;
        }

        // A saved entry is preferred over one still being created; without either the updated
        // store could not be saved, so the handler stops.
        var entry = DataStorage.get()
                .getStoreEntryIfPresent(getSourceStore().get(), true)
                .or(() -> DataStorage.get()
                        .getStoreEntryInProgressIfPresent(
                                getSourceStore().get()));
        if (entry.isEmpty()) {
            return false;
        }

        if (!isInteractive()) {
            return false;
        }

        if (e.getOutput() == null || !e.getOutput().contains("no matching key exchange method found")) {
            return false;
        }

        // For other store types only the documentation link is attached, and the error goes on
        // unchanged.
        if (!(getSourceStore().get() instanceof SshDataStore) && !(getSourceStore().get() instanceof CloudHostSshStore)) {
            ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(e).documentationLink(DocumentationLink.SSH_KEX));
            return false;
        }

        // Captures the server's comma-separated method list up to the end of that line.
        var p = Pattern.compile("Their offer: (.+)");
        var m = p.matcher(e.getOutput());
        if (!m.find()) {
            return false;
        }

        var theyOffer = m.group(1);
        // An offer made only of commas, such as ",", splits into an empty array and is rejected
        // here.
        var split = theyOffer.split(",");
        if (split.length == 0) {
            return false;
        }

        // Restart the shell before querying the locally supported algorithms
        kill();
        shell.restart();
        // Lists the local client's supported methods via "ssh -Q kex" on the freshly restarted
        // parent shell.
        var client = queryAlgorithms(shell, "kex");
        // Find match with client list
        var intersection = new ArrayList<>(client);
        // retainAll keeps the client's order, so the first client method the server offers is
        // chosen. Client "a,b,c" and server offer "c,b" give b.
        intersection.retainAll(Arrays.asList(split));
        if (intersection.isEmpty()) {
            return false;
        }

        // Effectively final copy for the anonymous action, which puts the method name in its
        // description.
        var toAdd = intersection.getFirst();
        AtomicBoolean app = new AtomicBoolean();
        ErrorEventFactory.fromThrowable(e)
                .customAction(new ErrorAction() {
                    @Override
                    public String getName() {
                        return AppI18n.get("addUnsupportedKexMethod");
                    }

                    @Override
                    public String getDescription() {
                        return AppI18n.get("addUnsupportedKexMethodDescription", toAdd);
                    }

                    @Override
                    public boolean handle(ErrorEvent event) {
                        app.set(true);
                        return true;
                    }
                })
                .expected()
                .handle();
        if (!app.get()) {
            throw e;
        }

        // The two branches do the same thing for the two store types, which build their own
        // copies.
        if (getSourceStore().get() instanceof SshDataStore s) {
            var current = s.getAdditionalOptions();
            // The "+" appends to ssh's default list instead of replacing it. The existing option
            // lines are kept and the new option is put on a new line below them.
            var add = "KexAlgorithms +" + toAdd;
            // Each existing option line gets a trailing newline and the new line is appended, e.g.
            // "Compression yes" becomes "Compression yes\nKexAlgorithms
            // +diffie-hellman-group14-sha1"; with no options only the new line is kept.
            var apply = s.toBuilder()
                    .additionalOptions(current != null
                            ? current.getOptionLines().stream().map(l -> l.getValue() + "\n").collect(Collectors.joining()) + add
                            : add)
                    .build();
            // The order matters: the entry is saved first, the store's gateway tunnel is started
            // if it needs one, and then this control and its config switch to the new store
            // object.
            DataStorage.get().updateEntryStore(entry.get(), apply);
            apply.startGatewayTunnelIfNeeded();
            withSourceStore(apply);
            this.connectionConfig = connectionConfig.toBuilder()
                    .sourceStore(apply)
                    .additionalOptions(apply.getAdditionalOptions())
                    .build();
            // Stored under the original store object, so the open functions and any control later
            // created with that object build the command with the added option.
            sessionCache.put(storeKey, this.connectionConfig);
        } else if (getSourceStore().get() instanceof CloudHostSshStore s) {
            var current = s.getAdditionalOptions();
            var add = "KexAlgorithms +" + toAdd;
            var apply = s.toBuilder()
                    .additionalOptions(current != null
                            ? current.getOptionLines().stream().map(l -> l.getValue() + "\n").collect(Collectors.joining()) + add
                            : add)
                    .build();
            DataStorage.get().updateEntryStore(entry.get(), apply);
            apply.startGatewayTunnelIfNeeded();
            withSourceStore(apply);
            this.connectionConfig = connectionConfig.toBuilder()
                    .sourceStore(apply)
                    .additionalOptions(apply.getAdditionalOptions())
                    .build();
            sessionCache.put(storeKey, this.connectionConfig);
        }

        return true;
    }

    /**
     * Same flow as handleKexChanged, but for server host key types: "ssh -Q key" supplies the
     * client list and a "HostKeyAlgorithms +" line is appended.
     */
    private boolean handleHostKeyAlgorithmChanged(ProcessOutputException e) {
        if (getSourceStore().isEmpty()) {
            return false;
        }

        var entry = DataStorage.get()
                .getStoreEntryIfPresent(getSourceStore().get(), true)
                .or(() -> DataStorage.get()
                        .getStoreEntryInProgressIfPresent(
                                getSourceStore().get()));
        if (entry.isEmpty()) {
            return false;
        }

        if (!isInteractive()) {
            return false;
        }

        if (e.getOutput() == null || !e.getOutput().contains("no matching host key type found")) {
            return false;
        }

        if (!(getSourceStore().get() instanceof SshDataStore) && !(getSourceStore().get() instanceof CloudHostSshStore)) {
            ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(e).documentationLink(DocumentationLink.SSH_HOST_KEYS));
            return false;
        }

        var p = Pattern.compile("Their offer: (.+)");
        var m = p.matcher(e.getOutput());
        if (!m.find()) {
            return false;
        }

        var theyOffer = m.group(1);
        var split = theyOffer.split(",");
        if (split.length == 0) {
            return false;
        }

        // Restart the shell before querying the locally supported algorithms
        kill();
        shell.restart();
        var client = queryAlgorithms(shell, "key");
        var intersection = new ArrayList<>(client);
        intersection.retainAll(Arrays.asList(split));
        if (intersection.isEmpty()) {
            return false;
        }

        var toAdd = intersection.getFirst();
        AtomicBoolean app = new AtomicBoolean();
        ErrorEventFactory.fromThrowable(e)
                .customAction(new ErrorAction() {
                    @Override
                    public String getName() {
                        return AppI18n.get("addUnsupportedHostKeyType");
                    }

                    @Override
                    public String getDescription() {
                        return AppI18n.get("addUnsupportedHostKeyTypeDescription", toAdd);
                    }

                    @Override
                    public boolean handle(ErrorEvent event) {
                        app.set(true);
                        return true;
                    }
                })
                .expected()
                .handle();
        if (!app.get()) {
            throw e;
        }

        if (getSourceStore().get() instanceof SshDataStore s) {
            var current = s.getAdditionalOptions();
            // The "+" adds the type to ssh's default list rather than replacing it.
            var add = "HostKeyAlgorithms +" + toAdd;
            var apply = s.toBuilder()
                    .additionalOptions(current != null
                            ? current.getOptionLines().stream().map(l -> l.getValue() + "\n").collect(Collectors.joining()) + add
                            : add)
                    .build();
            DataStorage.get().updateEntryStore(entry.get(), apply);
            apply.startGatewayTunnelIfNeeded();
            withSourceStore(apply);
            this.connectionConfig = connectionConfig.toBuilder()
                    .sourceStore(apply)
                    .additionalOptions(apply.getAdditionalOptions())
                    .build();
            sessionCache.put(storeKey, this.connectionConfig);
        } else if (getSourceStore().get() instanceof CloudHostSshStore s) {
            var current = s.getAdditionalOptions();
            var add = "HostKeyAlgorithms +" + toAdd;
            var apply = s.toBuilder()
                    .additionalOptions(current != null
                            ? current.getOptionLines().stream().map(l -> l.getValue() + "\n").collect(Collectors.joining()) + add
                            : add)
                    .build();
            DataStorage.get().updateEntryStore(entry.get(), apply);
            apply.startGatewayTunnelIfNeeded();
            withSourceStore(apply);
            this.connectionConfig = connectionConfig.toBuilder()
                    .sourceStore(apply)
                    .additionalOptions(apply.getAdditionalOptions())
                    .build();
            sessionCache.put(storeKey, this.connectionConfig);
        }

        return true;
    }

    /**
     * Same flow as handleKexChanged, for message authentication codes: "ssh -Q mac" supplies the
     * client list and a "MACs +" line is appended.
     */
    private boolean handleMacAlgorithmChanged(ProcessOutputException e) {
        if (getSourceStore().isEmpty()) {
            return false;
        }

        var entry = DataStorage.get()
                .getStoreEntryIfPresent(getSourceStore().get(), true)
                .or(() -> DataStorage.get()
                        .getStoreEntryInProgressIfPresent(
                                getSourceStore().get()));
        if (entry.isEmpty()) {
            return false;
        }

        if (!isInteractive()) {
            return false;
        }

        if (e.getOutput() == null || !e.getOutput().contains("no matching MAC found")) {
            return false;
        }

        if (!(getSourceStore().get() instanceof SshDataStore) && !(getSourceStore().get() instanceof CloudHostSshStore)) {
            ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(e).documentationLink(DocumentationLink.SSH_MACS));
            return false;
        }

        var p = Pattern.compile("Their offer: (.+)");
        var m = p.matcher(e.getOutput());
        if (!m.find()) {
            return false;
        }

        var theyOffer = m.group(1);
        var split = theyOffer.split(",");
        if (split.length == 0) {
            return false;
        }

        // Restart the shell before querying the locally supported algorithms
        kill();
        shell.restart();
        var client = queryAlgorithms(shell, "mac");
        var intersection = new ArrayList<>(client);
        intersection.retainAll(Arrays.asList(split));
        if (intersection.isEmpty()) {
            return false;
        }

        var toAdd = intersection.getFirst();
        AtomicBoolean app = new AtomicBoolean();
        ErrorEventFactory.fromThrowable(e)
                .customAction(new ErrorAction() {
                    @Override
                    public String getName() {
                        return AppI18n.get("addUnsupportedMacType");
                    }

                    @Override
                    public String getDescription() {
                        return AppI18n.get("addUnsupportedMacTypeDescription", toAdd);
                    }

                    @Override
                    public boolean handle(ErrorEvent event) {
                        app.set(true);
                        return true;
                    }
                })
                .expected()
                .handle();
        if (!app.get()) {
            throw e;
        }

        if (getSourceStore().get() instanceof SshDataStore s) {
            var current = s.getAdditionalOptions();
            // The new MAC line goes below any existing option lines and the result is saved to the
            // entry and cached.
            var add = "MACs +" + toAdd;
            var apply = s.toBuilder()
                    .additionalOptions(current != null
                            ? current.getOptionLines().stream().map(l -> l.getValue() + "\n").collect(Collectors.joining()) + add
                            : add)
                    .build();
            DataStorage.get().updateEntryStore(entry.get(), apply);
            apply.startGatewayTunnelIfNeeded();
            withSourceStore(apply);
            this.connectionConfig = connectionConfig.toBuilder()
                    .sourceStore(apply)
                    .additionalOptions(apply.getAdditionalOptions())
                    .build();
            sessionCache.put(storeKey, this.connectionConfig);
        } else if (getSourceStore().get() instanceof CloudHostSshStore s) {
            var current = s.getAdditionalOptions();
            var add = "MACs +" + toAdd;
            var apply = s.toBuilder()
                    .additionalOptions(current != null
                            ? current.getOptionLines().stream().map(l -> l.getValue() + "\n").collect(Collectors.joining()) + add
                            : add)
                    .build();
            DataStorage.get().updateEntryStore(entry.get(), apply);
            apply.startGatewayTunnelIfNeeded();
            withSourceStore(apply);
            this.connectionConfig = connectionConfig.toBuilder()
                    .sourceStore(apply)
                    .additionalOptions(apply.getAdditionalOptions())
                    .build();
            sessionCache.put(storeKey, this.connectionConfig);
        }

        return true;
    }

    /**
     * Handles Windows OpenSSH rejecting a private key file because others can read it, by
     * rewriting the file's access control list after the user agrees.
     */
    private boolean handlePermissionFailure(ProcessOutputException e) {
        // The key file comes from the config's identity strategy, made absolute against the parent
        // shell; any other strategy or no file gives null.
        var file = connectionConfig.getIdentityStrategy() instanceof KeyFileStrategy keyFile
                        && keyFile.getFile() != null
                ? keyFile.getFile().toAbsoluteFilePath(shell)
                : null;

        if (!isInteractive()) {
            return false;
        }

        if (e.getOutput() == null || !e.getOutput().contains("It is required that your private key files are NOT accessible by others")) {
            return false;
        }

        if (file == null) {
            return false;
        }

        // Only Windows shells are handled, since the icacls and takeown commands below exist only
        // there.
        if (shell.getOsType() != OsType.WINDOWS) {
            return false;
        }

        kill();
        var id = new AtomicBoolean();
        // The explaining prefix is attached to a wrapped copy; the original e is what gets
        // rethrown if the user declines.
        ErrorEventFactory.fromThrowable(ProcessOutputException.withPrefix("Windows OpenSSH does not accept the " +
                "file permissions of your private key file. To fix this, either move the file into any subdirectory in " +
                "your user home directory or attempt to fix the permissions below.", e))
                .customAction(new ErrorAction() {
                    @Override
                    public String getName() {
                        return AppI18n.get("modifyHostKeyPermissions");
                    }

                    @Override
                    public String getDescription() {
                        return AppI18n.get("modifyHostKeyPermissionsDescription");
                    }

                    @Override
                    public boolean handle(ErrorEvent event) {
                        id.set(true);
                        return true;
                    }
                })
                .documentationLink(DocumentationLink.SSH_KEY_PERMISSIONS)
                .expected()
                .handle();
        if (!id.get()) {
            throw e;
        }

        // The shell is started again because kill() ran above, and the commands are forced through
        // cmd so %UserName% expands.
        shell.start();
        shell.enforceDialect(ShellDialects.CMD, sc -> {
            // Turns off inheritance on the file while keeping the inherited entries as explicit
            // ones, so they can be edited below.
            var command = CommandBuilder.of()
                    .add("Icacls")
                    .addFile(file)
                    .add("/t", "/Inheritance:d")
                    .build(sc);
            command.execute();
            // /Grant:r replaces any existing grants for the current user with full control.
            var command2 = CommandBuilder.of()
                    .add("Icacls")
                    .addFile(file)
                    .add("/t", "/Grant:r")
                    .addQuoted("%UserName%:F")
                    .build(sc);
            command2.execute();
            // Makes the current user the owner of the key file.
            var command3 = CommandBuilder.of()
                    .add("TakeOwn", "/F")
                    .addFile(file)
                    .build(sc);
            command3.execute();
            // Removes the grants of the two quoted group SIDs, leaving access to the current user.
            var command4 = CommandBuilder.of()
                    .add("Icacls")
                    .addFile(file)
                    .add("/t", "/Remove:g")
                    .addQuoted("*S-1-5-32-545")
                    .addQuoted("*S-1-5-11")
                    .build(sc);
            command4.execute();
            return null;
        });
        return true;
    }

    /**
     * Runs "ssh -Q" with the given type, which prints one supported algorithm per line.
     */
    private static List<String> queryAlgorithms(ShellControl pc, String cryptoType) {
        var com = CommandBuilder.of().add("ssh", "-Q", cryptoType);
        var list = pc.command(com).readStdoutIfPossible();
        // Unreadable output yields an empty list, so the calling handler finds no shared algorithm
        // and returns false.
        if (list.isEmpty()) {
            return List.of();
        }

        return list.get().lines().toList();
    }
}
