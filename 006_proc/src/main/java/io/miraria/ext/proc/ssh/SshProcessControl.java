/*
 * Runs an ssh client as a sub-shell on top of a parent shell control and recovers from common
 * connection failures. The create method wires in four pieces: password elevation through askpass,
 * command builders for plain and terminal opens, an exception converter that tags ssh errors and
 * attaches documentation links, and the shell dialect. launchSubShell retries in a loop. Each
 * handle method recognizes one failure in the process output, shows an error event whose custom
 * action flips a shared AtomicBoolean, then repairs the setup and returns true to retry. It throws
 * the exception when the action is not chosen. The kex and host key handlers replace the config
 * field, and later opens read it.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.ext.StatefulDataStore;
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
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.StorageElement;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.SecretManager;
import io.miraria.app.util.SecretQuery;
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

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import lombok.NonNull;

public final class SshProcessControl extends SubShellControl {

    /**
     * Not final because handleUnsupportedKex and handleUnsupportedHostKeyType swap in a rebuilt
     * copy with the new source store and options. The open functions read process.config on each
     * call, so a retry picks up the change.
     */
    private SshShellControlConfig config;

    public SshProcessControl(ShellControl processControl, SshShellControlConfig config) {
        super(processControl);
        this.config = config;
    }

    public static SshProcessControl create(ShellControl parent, SshShellControlConfig config) {
        var process = new SshProcessControl(parent, config);
        // Answers elevation prompts with the connection password through askpass. It is combined
        // with the handler already on the process via orElse.
        process.setElevationHandler(new ElevationHandler() {

            @Override
            public SecretReference getSecretRef() {
                // No secret reference when the password does not expect a query; handleRequest
                // then returns false and does not register an askpass expectation.
                if (!config.getPassword().expectsQuery()) {
                    return null;
                }

                // The sub id is 1 when the identity's askpass strategy also expects a query, and 0
                // otherwise. handleRequest passes it to preAdvance on the registered expectation.
                return new SecretReference(
                        config.getSecretId().get(),
                        config.getIdentity().getAskpassStrategy().expectsQuery()
                                ? 1
                                : 0);
            }

            @Override
            public boolean handleRequest(
                    UUID requestId, CountDown countDown, boolean confirmIfNeeded, boolean interactive) {
                var ref = getSecretRef();
                if (ref == null) {
                    return false;
                }

                var s = ref.getSecretId();
                // Registers an askpass expectation for this request id under the password's secret
                // id, with one query, one prompt handler and the config's query formatter.
                var p = SecretManager.expectAskpass(
                        requestId,
                        s,
                        List.of(SecretQuery.confirmElevationIfNeeded(config.getPassword().query(), confirmIfNeeded)),
                        SecretQuery.<String>prompt(false),
                        List.of(new SecretPromptHandler<String>()),
                        List.of(config.createQueryFormatter()),
                        countDown,
                        interactive);
                p.preAdvance(ref.getSubId());
                return true;
            }
        }.orElse(process.getElevationHandler()));
        // Both functions delegate to config.buildCommand: the init command, or null when there is
        // none, and false for plain opens or true for terminal opens.
        process.setDumbOpen(new ShellOpenFunction() {

            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                return process.config.buildCommand(null, false);
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                return process.config.buildCommand(command, false);
            }
        });
        process.setTerminalOpen(new ShellOpenFunction() {

            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                return process.config.buildCommand(null, true);
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                return process.config.buildCommand(command, true);
            }
        });
        // The converter always returns the same throwable; its only effect is the error event it
        // preconfigures. A null message is returned at once because every check below reads the
        // message text.
        process.withExceptionConverter(throwable -> {
            if (throwable.getMessage() == null) {
                return throwable;
            }

            var ev = ErrorEventFactory.fromThrowable(throwable);
            // The event is marked expected when the message contains any one of these fragments,
            // for example "ssh: connect to host x port 22: Connection refused".
            ev.expectedIfContains(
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

            // The checks use lowercase text so they ignore case. This else-if chain attaches at
            // most one documentation link, and the first match wins. For example, "client_loop:
            // send disconnect: Broken pipe" gets the broken pipe link, and the later branches are
            // not tested.
            var lower = throwable.getMessage().toLowerCase();
            if (lower.contains("client_loop: send disconnect: connection reset")
                    || lower.contains("client_loop: send disconnect: broken pipe")) {
                ev.documentationLink(DocumentationLink.SSH_BROKEN_PIPE);
            } else if (lower.contains("no matching mac found")) {
                ev.documentationLink(DocumentationLink.SSH_MACS);
            } else if (lower.contains("no matching key exchange method found")) {
                ev.documentationLink(DocumentationLink.SSH_KEX);
            } else if (lower.contains("no matching host key type found")) {
                ev.documentationLink(DocumentationLink.SSH_HOST_KEYS);
            } else if (lower.contains("kex_exchange_identification: connection closed by remote host")) {
                ev.documentationLink(DocumentationLink.SSH_CONNECTION_CLOSED);
            } else if (lower.contains("no route to host")) {
                ev.documentationLink(DocumentationLink.SSH_NO_ROUTE);
            } else if (lower.contains("connection timed out")) {
                ev.documentationLink(DocumentationLink.SSH_CONNECTION_TIMEOUT);
            } else if (lower.contains("shell did not start up in time as we did not receive any response")
                    || lower.contains("shell did not respond within timeout interval")) {
                ev.documentationLink(DocumentationLink.SSH_SHELL_TIMEOUT);
            } else if (process.config.getDisplayHostName().contains(":")
                    && (lower.endsWith("permission denied")
                            || lower.contains("network is unreachable")
                            || lower.contains("unknown error"))) {
                ev.documentationLink(DocumentationLink.SSH_IPV6);
            }
            // Unlike the chain above, this check and the next one are independent ifs. Each sets
            // its own description and can apply alongside a documentation link.
            if (lower.contains("this service allows sftp connections only")) {
                ev.description("MiraRia does not support explicit SFTP connections right now")
                        .expected();
            }
            // This applies to libcrypto errors on agent-based identities that have a public key
            // configured. The message then points at a key missing from the agent instead of a
            // crypto failure.
            if (lower.contains("error in libcrypto")
                    && ((process.config.getIdentity() instanceof OpenSshAgentStrategy a
                                    && a.getPublicKey() != null)
                            || (process.config.getIdentity() instanceof CustomAgentStrategy s
                                    && s.getPublicKey() != null)
                            || (process.config.getIdentity() instanceof OtherExternalAgentStrategy s
                                    && s.getPublicKey() != null)
                            || (process.config.getIdentity() instanceof PageantStrategy p
                                    && p.getPublicKey() != null)
                            || (process.config.getIdentity() instanceof GpgAgentStrategy a
                                    && a.getPublicKey() != null))) {
                ev.description(
                                "Unable to find key in agent. Does the agent contain the matching private key for the public key you specified?")
                        .expected();
            }

            // The configured event is handed to preconfigure, and the throwable itself passes
            // through unchanged.
            ErrorEventFactory.preconfigure(ev);
            return throwable;
        });
        process.withSourceStore(config.getSourceStore());

        // Shell state init and fail hooks apply only to stateful stores whose state class is
        // ShellStoreState or a subclass. That check is what makes the unchecked casts below hold.
        if (config.getSourceStore() instanceof StatefulDataStore<?> s) {
            if (ShellStoreState.class.isAssignableFrom(s.getStateClass())) {
                process.withShellStateInit((StatefulDataStore<ShellStoreState>) s);
                process.withShellStateFail((StatefulDataStore<ShellStoreState>) s);
            }
        }

        // The sftp client talks the SFTP dialect, whatever the interaction setting.
        if ("sftp".equals(config.getBaseExecutable())) {
            process.setOriginalShellDialect(ShellDialects.SFTP);
        } else if (config.isNoInteraction()) {
            process.setOriginalShellDialect(ShellDialects.NO_INTERACTION);
        }

        return process;
    }

    @Override
    public String prepareIntermediateTerminalOpen(
            TerminalInitFunction init, TerminalInitScriptConfig scriptConfig, WorkingDirectoryFunction workingDirectory) {
        // Intermediate terminal opens always drop the MOTD init command, so a pass that previously
        // added it does not carry it over.
        updateMotdInitCommand(false);
        return super.prepareIntermediateTerminalOpen(init, scriptConfig, workingDirectory);
    }

    @Override
    protected boolean isDirectTerminalOpen(
            TerminalInitFunction init,
            TerminalInitScriptConfig scriptConfig,
            WorkingDirectoryFunction workingDirectory,
            ShellControl sourceSession) {
        // Besides answering the question, this method changes initCommands: when the terminal
        // cannot open directly, the MOTD command is put first. Callers therefore see init commands
        // that depend on this call having run.
        if (!super.isDirectTerminalOpen(init, scriptConfig, workingDirectory, sourceSession)) {
            updateMotdInitCommand(true);
            return false;
        }

        return true;
    }

    /**
     * Removing first means repeated calls never leave two MOTD commands. addFirst makes it run
     * before every other init command.
     */
    private void updateMotdInitCommand(boolean withMotd) {
        initCommands.remove(MotdInitCommand.getInstance());
        if (withMotd) {
            initCommands.addFirst(MotdInitCommand.getInstance());
        }
    }

    @Override
    public void launchSubShell() {
        // Repeat infinitely until we handled an exception without repeating it
        while (true) {
            try {
                super.launchSubShell();
                break;
            } catch (ProcessOutputException ex) {
                // Without data storage no store entry can be looked up or updated, so nothing is
                // retried.
                if (DataStorage.get() == null) {
                    throw ex;
                }

                if (ex.getOutput() != null && ex.getOutput().contains("System successfully unlocked")) {
                    // Restart the connection and try again after the unlock
                    kill();
                    wrappedControl.start();
                    continue;
                }

                // Handlers are tried in a fixed order: changed host key, key exchange, host key
                // type, Windows key permissions, then openpubkey. Each returns false to pass the
                // failure on, true after a repair to loop again, or throws ex when its action was
                // not chosen.
                if (handleChangedHostKey(ex)) {
                    continue;
                }

                if (handleUnsupportedKex(ex)) {
                    continue;
                }

                if (handleUnsupportedHostKeyType(ex)) {
                    continue;
                }

                if (handleWindowsKeyPermissions(ex)) {
                    continue;
                }

                if (handleOpenpubkey(ex)) {
                    continue;
                }

                // The id whose secrets are cleared comes from the saved entry for the source
                // store, then from an entry in progress, and is a fresh random UUID when neither
                // exists.
                UUID entry = DataStorage.get()
                        .getStoreEntryIfPresent(config.getSourceStore(), true)
                        .or(() -> DataStorage.get().getStoreEntryInProgressIfPresent(config.getSourceStore()))
                        .map(StorageElement::getUuid)
                        .orElse(UUID.randomUUID());
                SecretManager.clearAll(entry);
                throw ex;
            }
        }
    }

    private boolean handleWindowsKeyPermissions(ProcessOutputException ex) {
        // The key path is resolved against the wrapped control; it stays null for identities that
        // are not key files or have no file, and that makes the handler pass.
        var file = config.getIdentity() instanceof KeyFileStrategy k && k.getFile() != null
                ? k.getFile().toAbsoluteFilePath(wrappedControl)
                : null;
        if (!this.isInteractive()
                || ex.getOutput() == null
                || !ex.getOutput()
                        .contains("It is required that your private key files are NOT accessible by others")
                || file == null
                || wrappedControl.getOsType() != OsType.WINDOWS) {
            return false;
        }

        // The ssh process is killed before the error event is shown, so the failed session is not
        // left running while the action is awaited.
        kill();

        var accepted = new AtomicBoolean();
        var ev = ErrorEventFactory.fromThrowable(ProcessOutputException.withParagraph(
                        "Windows OpenSSH does not accept the file permissions of your private key file. To fix this, either move the file into any subdirectory in your user home directory or attempt to fix the permissions below.",
                        ex))
                .customAction(new ModifyHostKeyPermissionsAction(accepted))
                .documentationLink(DocumentationLink.SSH_KEY_PERMISSIONS)
                .expected();
        ev.handle();
        if (!accepted.get()) {
            throw ex;
        }

        // The wrapped control is restarted after the kill. The commands run in the CMD dialect
        // because %UserName% is expanded by cmd. In order, they disable inheritance, grant the
        // current user full control with replacement, take ownership, and remove the grants of the
        // two quoted group identifiers.
        wrappedControl.start();
        wrappedControl.enforceDialect(ShellDialects.CMD, control -> {
            CommandBuilder.of()
                    .add("Icacls")
                    .addFile(file)
                    .add("/t", "/Inheritance:d")
                    .build(control)
                    .execute();

            CommandBuilder.of()
                    .add("Icacls")
                    .addFile(file)
                    .add("/t", "/Grant:r")
                    .addQuoted("%UserName%:F")
                    .build(control)
                    .execute();

            CommandBuilder.of()
                    .add("TakeOwn", "/F")
                    .addFile(file)
                    .build(control)
                    .execute();

            CommandBuilder.of()
                    .add("Icacls")
                    .addFile(file)
                    .add("/t", "/Remove:g")
                    .addQuoted("*S-1-5-32-545")
                    .addQuoted("*S-1-5-11")
                    .build(control)
                    .execute();
            return null;
        });

        return true;
    }

    private boolean handleOpenpubkey(ProcessOutputException ex) {
        // The openpubkey recovery applies only to an SshBaseStore source whose identity is a key
        // file and an interactive session that reported "Permission denied".
        var store = getSourceStore();
        if (store.isEmpty()) {
            return false;
        }

        if (!(store.get() instanceof SshBaseStore c)) {
            return false;
        }

        if (!(c.getIdentityStrategy() instanceof KeyFileStrategy k)) {
            return false;
        }

        if (!this.isInteractive()
                || ex.getOutput() == null
                || !ex.getOutput().contains("Permission denied")) {
            return false;
        }

        // getFile is null-checked here, as in handleWindowsKeyPermissions.
        if (k.getFile() == null) {
            return false;
        }
        var identityFile = k.getFile().toAbsoluteFilePath(wrappedControl);
        // The remaining conditions are that the shell is local, the key file name ends in
        // id_ecdsa, and opkssh is found as a program. The key's ".pub" file must also exist and
        // contain "openpubkey".
        if (!wrappedControl.isLocal()
                || !identityFile.toString().endsWith("id_ecdsa")
                || wrappedControl.view().findProgram("opkssh").isEmpty()) {
            return false;
        }

        var pubkeyFile = FilePath.of(identityFile + ".pub");
        if (!wrappedControl.view().fileExists(pubkeyFile)
                || !wrappedControl.view().readTextFile(pubkeyFile).contains("openpubkey")) {
            return false;
        }

        kill();
        var accepted = new AtomicBoolean();
        var ev = ErrorEventFactory.fromThrowable(ex)
                .customAction(new RefreshOpenpubkeyAction(accepted))
                .expected();
        ev.handle();
        if (!accepted.get()) {
            throw ex;
        }

        // opkssh login runs on the wrapped control right after the event, and true makes
        // launchSubShell start the connection again.
        wrappedControl.command(CommandBuilder.of().add("opkssh", "login")).execute();
        return true;
    }

    private boolean handleUnsupportedKex(ProcessOutputException ex) {
        var store = getSourceStore();
        if (store.isEmpty()) {
            return false;
        }

        // A store entry, saved or in progress, must exist, because the repair writes the new
        // options back into it.
        var existingStore = DataStorage.get()
                .getStoreEntryIfPresent(store.get(), true)
                .or(() -> DataStorage.get().getStoreEntryInProgressIfPresent(store.get()));
        if (existingStore.isEmpty()) {
            return false;
        }

        if (!this.isInteractive()
                || ex.getOutput() == null
                || !ex.getOutput().contains("no matching key exchange method found")) {
            return false;
        }

        // Other store types get only the key exchange documentation link on their error event and
        // no automatic repair.
        if (!(store.get() instanceof SshStore) && !(store.get() instanceof CloudHostSshStore)) {
            ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex)
                    .documentationLink(DocumentationLink.SSH_KEX));
            return false;
        }

        // The server's offer is taken from the first "Their offer:" line, up to its end, as a
        // comma-separated list.
        var pattern = Pattern.compile("Their offer: (.+)");
        var matcher = pattern.matcher(ex.getOutput());
        if (!matcher.find()) {
            return false;
        }

        var ciphers = matcher.group(1);
        // Servers end their offer with markers that are no methods (kex-strict-s-v00@openssh.com, ext-info-s)
        var split = java.util.Arrays.stream(ciphers.strip().split(","))
                .filter(m -> !m.startsWith("kex-strict-") && !m.startsWith("ext-info-"))
                .toArray(String[]::new);
        if (split.length == 0) {
            return false;
        }

        var method = split[split.length - 1];
        // The process is killed and the wrapped control restarted before the event is shown, so a
        // retry starts from a fresh parent shell.
        kill();
        wrappedControl.restart();

        var accepted = new AtomicBoolean();
        var ev = ErrorEventFactory.fromThrowable(ex)
                .customAction(new AddUnsupportedKexMethodAction(accepted))
                .expected();
        ev.handle();
        if (!accepted.get()) {
            throw ex;
        }

        // The new line is joined with a newline after the body of the first config entry of the
        // existing options, or it becomes the whole option text when there were none. The result
        // is written to the entry, set as the source store, and copied into config so the retried
        // command carries it.
        if (store.get() instanceof SshStore st) {
            var oldConfig = st.getAdditionalOptions();
            var newLine = "KexAlgorithms +" + method;
            var finalConfig = st.toBuilder()
                    .additionalOptions(
                            oldConfig != null
                                    ? oldConfig.getConfigEntries().getFirst().getBody() + "\n" + newLine
                                    : newLine)
                    .build();
            existingStore.get().setStoreInternal(finalConfig, false);
            this.withSourceStore(finalConfig);
            this.config = this.config.toBuilder()
                    .sourceStore(finalConfig)
                    .additionalOptions(finalConfig.getAdditionalOptions())
                    .build();
            return true;
        }

        // Same update as for SshStore, applied to a cloud host store, with that store's builder
        // and options.
        if (store.get() instanceof CloudHostSshStore st) {
            var oldConfig = st.getAdditionalOptions();
            var newLine = "KexAlgorithms +" + method;
            var finalConfig = st.toBuilder()
                    .additionalOptions(
                            oldConfig != null
                                    ? oldConfig.getConfigEntries().getFirst().getBody() + "\n" + newLine
                                    : newLine)
                    .build();
            existingStore.get().setStoreInternal(finalConfig, false);
            this.withSourceStore(finalConfig);
            this.config = this.config.toBuilder()
                    .sourceStore(finalConfig)
                    .additionalOptions(finalConfig.getAdditionalOptions())
                    .build();
            return true;
        }

        return false;
    }

    private boolean handleUnsupportedHostKeyType(ProcessOutputException ex) {
        var store = getSourceStore();
        if (store.isEmpty()) {
            return false;
        }

        var existingStore = DataStorage.get()
                .getStoreEntryIfPresent(store.get(), true)
                .or(() -> DataStorage.get().getStoreEntryInProgressIfPresent(store.get()));
        if (existingStore.isEmpty()) {
            return false;
        }

        if (!this.isInteractive()
                || ex.getOutput() == null
                || !ex.getOutput().contains("no matching host key type found")) {
            return false;
        }

        if (!(store.get() instanceof SshStore) && !(store.get() instanceof CloudHostSshStore)) {
            ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex)
                    .documentationLink(DocumentationLink.SSH_HOST_KEYS));
            return false;
        }

        // Unlike the key exchange handler, the offer is split without dropping marker names. For
        // example, "Their offer: a,b" yields the option line "HostKeyAlgorithms +b".
        var pattern = Pattern.compile("Their offer: (.+)");
        var matcher = pattern.matcher(ex.getOutput());
        if (!matcher.find()) {
            return false;
        }

        var ciphers = matcher.group(1);
        var split = ciphers.split(",");
        if (split.length == 0) {
            return false;
        }

        var method = split[split.length - 1];
        kill();
        wrappedControl.restart();

        var accepted = new AtomicBoolean();
        var ev = ErrorEventFactory.fromThrowable(ex)
                .customAction(new AddUnsupportedHostKeyTypeAction(accepted))
                .expected();
        ev.handle();
        if (!accepted.get()) {
            throw ex;
        }

        // The new line is appended after the body of the first existing config entry, or used
        // alone when there is none. It is then saved to the entry, set as the source store and
        // copied into config.
        if (store.get() instanceof SshStore st) {
            var oldConfig = st.getAdditionalOptions();
            var newLine = "HostKeyAlgorithms +" + method;
            var finalConfig = st.toBuilder()
                    .additionalOptions(
                            oldConfig != null
                                    ? oldConfig.getConfigEntries().getFirst().getBody() + "\n" + newLine
                                    : newLine)
                    .build();
            existingStore.get().setStoreInternal(finalConfig, false);
            this.withSourceStore(finalConfig);
            this.config = this.config.toBuilder()
                    .sourceStore(finalConfig)
                    .additionalOptions(finalConfig.getAdditionalOptions())
                    .build();
            return true;
        }

        if (store.get() instanceof CloudHostSshStore st) {
            var oldConfig = st.getAdditionalOptions();
            var newLine = "HostKeyAlgorithms +" + method;
            var finalConfig = st.toBuilder()
                    .additionalOptions(
                            oldConfig != null
                                    ? oldConfig.getConfigEntries().getFirst().getBody() + "\n" + newLine
                                    : newLine)
                    .build();
            existingStore.get().setStoreInternal(finalConfig, false);
            this.withSourceStore(finalConfig);
            this.config = this.config.toBuilder()
                    .sourceStore(finalConfig)
                    .additionalOptions(finalConfig.getAdditionalOptions())
                    .build();
            return true;
        }

        return false;
    }

    private boolean handleChangedHostKey(ProcessOutputException ex) {
        // Connections flagged as forwarded to localhost are never repaired here, and neither are
        // non-interactive sessions.
        if (config.isForwardedToLocalhost()) {
            return false;
        }

        if (!this.isInteractive()) {
            return false;
        }

        if (ex.getOutput() == null || !(ex.getOutput().contains("REMOTE HOST IDENTIFICATION HAS CHANGED")
                || ex.getOutput().contains("you have requested strict checking"))) {
            return false;
        }

        // The path of the known hosts file is read from ssh's "Add correct host key in ... to get
        // rid of this message." line; without it the handler passes.
        var pattern = Pattern.compile("Add correct host key in (.+) to get rid of this message.");
        var matcher = pattern.matcher(ex.getOutput());
        if (!matcher.find()) {
            return false;
        }

        var file = matcher.group(1);
        // On a local Windows system, doubled backslashes are collapsed, and a "\Users\<name>/.ssh"
        // prefix is rewritten with the current user. For example,
        // "C:\\Users\\<name>/.ssh/known_hosts" becomes "C:/Users/<current user>/.ssh/known_hosts".
        if (OsType.ofLocal() == OsType.WINDOWS) {
            var unix = file.replaceAll("\\\\\\\\", "\\\\");
            file = unix.replaceFirst("\\\\Users\\\\.+?/.ssh", "/Users/" + System.getProperty("user.name") + "/.ssh");
        }

        kill();

        var accepted = new AtomicBoolean();
        var ev = ErrorEventFactory.fromThrowable(ex)
                .customAction(new AcceptHostKeyAction(accepted))
                .expected();
        ev.handle();
        if (!accepted.get()) {
            throw ex;
        }

        // The host to remove starts as the display host name and is replaced by the target of
        // ssh's own "-R" hint when present. After that, a name read from the offending line may
        // replace it.
        var pattern2 = Pattern.compile("Offending .+:(\\d+)\\s");
        var matcher2 = pattern2.matcher(ex.getOutput());
        var host = config.getDisplayHostName();
        // A hashed line does not show its name; ssh's own "-R name" hint (the alias, or [host]:port) does
        var hint = Pattern.compile("-R \"?([^\"\\s]+)\"?").matcher(ex.getOutput());
        if (hint.find()) {
            host = hint.group(1);
        }
        if (matcher2.find()) {
            try {
                int offending = Integer.parseInt(matcher2.group(1));
                var content2 = Files.readString(Path.of(file));
                var lines = content2.lines().toList();
                var line = lines.get(offending - 1);
                var parsedHost = line.split("\\s+")[0];
                if (!parsedHost.startsWith("|") && Pattern.matches("[\\w.:\\[\\]|=+/,*?!@-]+", parsedHost)) {
                    host = parsedHost;
                }
            } catch (Exception e) {
                ErrorEventFactory.fromThrowable(ex).omit().handle();
            }
        }

        wrappedControl.start();
        wrappedControl
                .command(CommandBuilder.of()
                        .add("ssh-keygen", "-f")
                        .addFile(FilePath.of(file))
                        .add("-R")
                        .addQuoted(host))
                .execute();

        return true;
    }
}
