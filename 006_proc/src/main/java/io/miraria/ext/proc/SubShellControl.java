/*
 * Runs a nested shell inside an already existing parent shell control, borrowing the parent's
 * stdin, stdout, stderr and lock instead of owning a process. start() takes the parent lock,
 * starts the parent and writes a launch command into it. It then waits for start markers and
 * detects the dialect, tty state, charset, OS and temp directory before running init callbacks.
 * exitAndWait() sends the dialect's exit and waits for the exit UUIDs on the parent's streams,
 * while resetData() clears the running, initializing and exiting flags afterwards.
 * prepareIntermediateTerminalOpen() builds a terminal launch command, either as an inline cd or
 * through an init script, and hands it up to the parent or to an active background session.
 */
package io.miraria.ext.proc;

import io.miraria.app.core.AppProperties;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandConfiguration;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ElevationFunction;
import io.miraria.app.process.ElevationHandler;
import io.miraria.app.process.LocalProcessInputStream;
import io.miraria.app.process.LocalProcessOutputStream;
import io.miraria.app.process.ParentSystemAccess;
import io.miraria.app.process.SecretReference;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.process.ShellSecurityPolicy;
import io.miraria.app.process.ShellTerminalInitCommand;
import io.miraria.app.process.ShellTtyState;
import io.miraria.app.process.ShellView;
import io.miraria.app.process.SudoCache;
import io.miraria.app.process.TerminalInitFunction;
import io.miraria.app.process.TerminalInitScriptConfig;
import io.miraria.app.process.WorkingDirectoryFunction;
import io.miraria.app.terminal.TerminalLauncher;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicensedFeature;
import io.miraria.app.util.SecretManager;
import io.miraria.app.util.SecretQuery;
import io.miraria.app.util.ShellTemp;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.proc.util.OutputWaiter;
import io.miraria.ext.proc.util.ProcSecurityPolicy;
import io.miraria.ext.proc.util.ProcessMatcher;
import io.miraria.ext.proc.util.ShellInfoDetector;
import io.miraria.ext.proc.util.ShellSudoCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import lombok.NonNull;
import lombok.Setter;
import lombok.SneakyThrows;

/**
 * Every lock, stream and kill operation goes through the wrapped control, so any work here is
 * serialized with other users of the same parent shell.
 */
public class SubShellControl extends InitializableProcessControl {

    protected final ShellControl wrappedControl;
    /**
     * Fixed at construction: if the parent was not running yet, this control is treated as its
     * owner, and close() then also closes the parent.
     */
    private final boolean manageParent;

    /**
     * launchSubShell builds the command that switches the parent into this shell from this
     * function; left unsupported, no launch command can be prepared.
     */
    @NonNull
    protected ShellOpenFunction dumbOpenFunction = ShellOpenFunction.unsupported();
    /**
     * Used only by prepareIntermediateTerminalOpen to build the command that a terminal runs to
     * reach this shell.
     */
    @NonNull
    protected ShellOpenFunction terminalOpenFunction = ShellOpenFunction.unsupported();
    /**
     * Applied to the parent (or command) control to decide whether launch and terminal commands
     * are wrapped in an elevation step.
     */
    protected ElevationFunction elevationFunction = ElevationFunction.none();
    /**
     * Describes what this shell shares with its parent; it drives elevation-handler forwarding,
     * the effective security policy, the combined local access and the choice of shell view.
     */
    protected ParentSystemAccess parentAccess = ParentSystemAccess.none();

    /**
     * The dialect seen before a dumb-mode switch; launchSubShell records it so a restart
     * relaunches through the switch path.
     */
    protected ShellDialect originalDialect;
    /**
     * UUID of the current launch command; while set it is one of the exit markers that exitAndWait
     * waits for, and resetData clears it.
     */
    protected UUID commandUuid;
    protected ShellSecurityPolicy securityPolicy;
    /**
     * Cached outcome of checkTempScriptSupport, where null means not tested yet; resetData clears
     * it so each launch tests again.
     */
    protected Boolean tempScriptAllowed;
    /** Milliseconds exitAndWait waits for the exit markers, outside application shutdown. */
    @Setter
    private int exitTimeout = 10000;

    public SubShellControl(ShellControl parent) {
        this.wrappedControl = parent;
        // Must be read before anything here starts the parent, otherwise a parent started by this
        // control would look externally managed.
        this.manageParent = !parent.isRunning(false);
        this.elevationHandler = new ElevationHandler() {

            @Override
            public boolean handleRequest(UUID requestId, CountDown countDown, boolean confirmIfNeeded, boolean interactive) {
                // When the parent access reports the same users, the parent's handler answers the
                // prompt, so the request is forwarded unchanged.
                if (getParentSystemAccess().supportsSameUsers()) {
                    return getParent().getElevationHandler().handleRequest(requestId, countDown, confirmIfNeeded, interactive);
                }

                // Otherwise an askpass expectation is registered under this handler's secret id,
                // prompting for the secret and asking for elevation confirmation only when
                // confirmIfNeeded is set.
                var pt = SecretManager.expectAskpass(
                        requestId,
                        getSecretRef().getSecretId(),
                        List.of(SecretQuery.confirmElevationIfNeeded(SecretQuery.prompt(true), confirmIfNeeded)),
                        SecretQuery.prompt(false),
                        List.of(),
                        List.of(),
                        countDown,
                        interactive);
                pt.preAdvance(3);
                return true;
            }

            @Override
            public SecretReference getSecretRef() {
                // Mirrors handleRequest: with the same users the secret reference is the parent's,
                // so both layers read one stored secret.
                if (getParentSystemAccess().supportsSameUsers()) {
                    return parent.getElevationHandler().getSecretRef();
                }

                // Without a source store a new random UUID is generated on each call, so two calls
                // return references to different secrets.
                var id = getSourceStoreId().orElse(UUID.randomUUID());
                return new SecretReference(id, 3);
            }
        };
    }

    @Override
    public void setDumbOpen(@NonNull ShellOpenFunction openFunction) {
        this.dumbOpenFunction = openFunction;
    }

    @Override
    public void setTerminalOpen(@NonNull ShellOpenFunction openFunction) {
        this.terminalOpenFunction = openFunction;
    }

    /**
     * Never empty, because the constructor already dereferences the parent.
     */
    public Optional<ShellControl> getParentControl() {
        return Optional.of(wrappedControl);
    }

    @Override
    public SudoCache getSudoCache() {
        // Created lazily on first use and then kept for the life of this control.
        if (sudoCache == null) {
            sudoCache = new ShellSudoCache(this);
        }
        return sudoCache;
    }

    @Override
    public void closeStdout() {
        wrappedControl.closeStdout();
    }

    @Override
    public List<UUID> getExitUuids() {
        // Copies the parent's markers and appends this shell's launch UUID; for example parent [A]
        // with commandUuid B gives [A, B], and after resetData just [A].
        var exits = wrappedControl.getExitUuids();
        var list = new ArrayList<>(exits);
        if (commandUuid != null) {
            list.add(commandUuid);
        }
        return list;
    }

    @Override
    public ParentSystemAccess getParentSystemAccess() {
        return parentAccess;
    }

    @Override
    public ParentSystemAccess getLocalSystemAccess() {
        // Folds this layer's access onto the parent's local access, so isLocal() is true only when
        // every layer up the chain is the identity.
        return ParentSystemAccess.combine(getParent().getLocalSystemAccess(), getParentSystemAccess());
    }

    @Override
    public boolean isLocal() {
        return getLocalSystemAccess().isIdentity();
    }

    @Override
    public ReentrantLock getLock() {
        return wrappedControl.getLock();
    }

    @Override
    public ShellDialect getOriginalShellDialect() {
        // Falls back to the current dialect when no switch was recorded.
        if (originalDialect != null) {
            return originalDialect;
        }

        return getShellDialect();
    }

    @Override
    public void setOriginalShellDialect(ShellDialect originalDialect) {
        this.originalDialect = originalDialect;
    }

    @Override
    public ShellControl start() {
        // Holding the parent lock keeps other users from writing to the parent while the launch
        // command and its markers are in flight; the lock is reentrant, so nested calls on this
        // thread do not block.
        wrappedControl.getLock().lock();
        try {
            startSubShell();
        } finally {
            wrappedControl.getLock().unlock();
        }
        return this;
    }

    @Override
    public LocalProcessInputStream getStdout() {
        return wrappedControl.getStdout();
    }

    @Override
    public LocalProcessOutputStream getStdin() {
        return wrappedControl.getStdin();
    }

    @Override
    public LocalProcessInputStream getStderr() {
        return wrappedControl.getStderr();
    }

    @Override
    public void checkLicenseOrThrow() {
        // The parent is checked first; a fully local chain then needs nothing more.
        wrappedControl.checkLicenseOrThrow();

        if (getLocalSystemAccess().isIdentity()) {
            return;
        }

        // Before the shell has started, the stored dialect and OS name stand in for the detected
        // ones; if both are unknown, only the required feature list is checked.
        var dialect = getShellDialect() != null ? getShellDialect() : getStoredShellDialect();
        if (dialect != null) {
            LicenseProvider.get()
                    .getFeature(dialect.getLicenseFeatureId())
                    .throwIfUnsupported();
        }
        var os = Optional.ofNullable(getOsName() != null ? getOsName() : getStoredOsName());
        if (os.isPresent()) {
            LicenseProvider.get().checkOsNameOrThrow(os.get());
        }

        for (LicensedFeature feature : requiredLicensedFeatures) {
            feature.throwIfUnsupported();
        }
    }

    @Override
    public String prepareIntermediateTerminalOpen(TerminalInitFunction toExecute, TerminalInitScriptConfig config, WorkingDirectoryFunction workingDirectory) {
        wrappedControl.getLock().lock();
        try {
            // Prefers the live dialect and falls back to the stored one, which may also be absent.
            var dialect = Optional.ofNullable(getShellDialect() != null ? getShellDialect() : getStoredShellDialect());
            // The lambda counts a command as applicable unless the dialect is known and the
            // command cannot run there. Whenever a working directory or any such command exists,
            // checkTempScriptSupport returning true (scripts barred by policy or the touch test
            // failed) drops both, and clear() removes the init commands from this control for
            // later calls too.
            if (workingDirectory.isSpecified() || initCommands.stream().anyMatch(command -> {
                if (dialect.isPresent() && !command.canPotentiallyRunInDialect(dialect.get())) {
                    return false;
                }

                return true;
            })) {
                if (checkTempScriptSupport(this)) {
                    workingDirectory = WorkingDirectoryFunction.none();
                    initCommands.clear();
                }
            }

            String content;
            // The direct path needs no init script, only an optional inline cd. The license is
            // checked here because no session is started that would check it.
            var direct = isDirectTerminalOpen(toExecute, config, workingDirectory, this);
            if (direct) {
                checkLicenseOrThrow();
                content = getInlineCdCommand(workingDirectory);
            } else {
                var store = getSourceStore();
                // For a shell store whose stored dialect can interact or is unknown, and which has
                // no stored tty, a background session is started so it can serve as the source
                // below.
                if (store.isPresent() && store.get() instanceof ShellStore shellStore) {
                    var initDialect = getStoredShellDialect();
                    var initTtyState = getStoredTtyState();
                    var hasInteraction = initDialect == null || initDialect.getDumbMode().supportsAnyPossibleInteraction();
                    var noTty = initTtyState == null || initTtyState == ShellTtyState.NONE;
                    if (hasInteraction && noTty) {
                        shellStore.getOrStartSession();
                    }
                }
                // The background session is cast to SubShellControl; without one, this control
                // itself is started and used as the source.
                var sourceSession = (SubShellControl) getActiveReplacementBackgroundSession().orElse(this);
                content = createTerminalInitCommand(sourceSession, toExecute, config, workingDirectory);
            }

            // Commands run through the parent's background session if one is alive. Otherwise the
            // parent itself is used, so this sub shell exits first to free the parent's stdin, and
            // the parent is closed again afterwards.
            var replacementSession = getParent().getActiveReplacementBackgroundSession();
            var commandControl = replacementSession.orElse(getParent());
            var dedicated = replacementSession.isEmpty();
            if (dedicated) {
                exitAndWait();
            }
            commandControl.start();

            String fullCommand;
            if (content != null) {
                fullCommand = terminalOpenFunction.prepareWithInitCommand(content)
                        .buildFull(commandControl);
            } else {
                fullCommand = terminalOpenFunction.prepareWithoutInitCommand().buildFull(commandControl);
            }

            var elevate = elevationFunction.apply(commandControl);
            // Demotion applies when a target user is set and differs from the user the command
            // control reports.
            var demote = user != null && !user.equals(commandControl.view().user());
            if (elevate || demote) {
                // A prefix such as "sudo" is passed as "[sudo]"; without a prefix, null is passed.
                fullCommand = commandControl.getShellDialect().getAskpass().elevateTerminalCommandWithPreparedAskpass(
                        commandControl, commandControl.getElevationHandler(), fullCommand, elevationFunction.getPrefix() != null ? "[" + elevationFunction.getPrefix() + "]" : null, user);
            }

            TrackEvent.withDebug("Preparing for terminal open")
                    .tag("terminalCommand", fullCommand)
                    .handle();
            // The parent wraps the finished command in its own terminal open, so the call recurses
            // up the chain of controls until the outermost one produces the final command.
            var fullOpenCommand = commandControl.prepareIntermediateTerminalOpen(TerminalInitFunction.fixed(fullCommand), config, WorkingDirectoryFunction.none());
            if (dedicated) {
                commandControl.close();
            }

            return fullOpenCommand;
        } finally {
            wrappedControl.getLock().unlock();
        }
    }

    @Override
    public ShellControl withSecurityPolicy(ShellSecurityPolicy p) {
        this.securityPolicy = p;
        return this;
    }

    @Override
    public ShellSecurityPolicy getEffectiveSecurityPolicy() {
        // Only a shell with no access to its parent uses its own policy, or a default
        // ProcSecurityPolicy when none is set. Otherwise the parent's policy wins and the one set
        // here is ignored.
        if (!parentAccess.supportsAnyAccess()) {
            if (securityPolicy != null) {
                return securityPolicy;
            }
            return new ProcSecurityPolicy(true);
        }

        return getParent().getEffectiveSecurityPolicy();
    }

    @Override
    public String buildElevatedCommand(CommandConfiguration command, String prefix, UUID requestId, CountDown countDown, String user) {
        // Elevation uses this shell's dialect askpass with the wrapped handler, in contrast to
        // launchSubShell, which elevates through the parent.
        return getShellDialect().getAskpass()
                .elevateDumbCommand(
                        this,
                        requestId,
                        wrapElevationHandler(elevationHandler),
                        countDown,
                        prefix,
                        user,
                        command);
    }

    @Override
    public void restart() {
        // Runs under the parent lock so that no other user sees the gap between close and start;
        // close() may also close a managed parent, which wrappedControl.restart() then brings
        // back.
        wrappedControl.getLock().lock();
        try {
            close();
            // Restart parent shell
            wrappedControl.restart();
            start();
        } finally {
            wrappedControl.getLock().unlock();
        }
    }

    @Override
    public ShellControl elevated(ElevationFunction elevationFunction) {
        this.elevationFunction = elevationFunction;
        return this;
    }

    @Override
    public Optional<ShellControl> getActiveReplacementBackgroundSession() {
        // A replacement exists only for shell stores whose stored dialect can interact or is
        // unknown, whose stored tty state is NONE or unknown, and whose session passes
        // checkSessionAlive; any failed check gives empty.
        var store = getSourceStore();
        if (store.isEmpty() || !(store.get() instanceof ShellStore shellStore)) {
            return Optional.empty();
        }

        var initDialect = getStoredShellDialect();
        if (initDialect != null && !initDialect.getDumbMode().supportsAnyPossibleInteraction()) {
            return Optional.empty();
        }

        var initTtyState = getStoredTtyState();
        if (initTtyState != null && initTtyState != ShellTtyState.NONE) {
            return Optional.empty();
        }

        var session = shellStore.getSession();
        if (session == null) {
            return Optional.empty();
        }

        if (shellStore.checkSessionAlive()) {
            return Optional.of(session.getShellControl());
        } else {
            return Optional.empty();
        }
    }

    @Override
    public ShellView view() {
        // A local view is chosen only for an identity access with the same users; otherwise the
        // view that super.view() provides is used.
        if (shellView == null) {
            var access = getLocalSystemAccess();
            if (access.isIdentity() && access.supportsSameUsers()) {
                shellView = new LocalShellView(this);
            }
        }

        return super.view();
    }

    @Override
    public void setNonInteractive() {
        // Applied to the parent as well, since this shell's input and output pass through the
        // parent's streams.
        wrappedControl.setNonInteractive();
        super.setNonInteractive();
    }

    @Override
    @SneakyThrows
    public void exitAndWait() {
        wrappedControl.getLock().lock();
        try {
            // Running state comes from the parent first; a shell that has already gone only needs
            // its flags reset.
            refreshRunningState();
            if (!running) {
                resetData();
                return;
            }

            TrackEvent.withInfo("Exiting sub shell ...")
                    .tag("type", getShellDialect().getId())
                    .tag("command", name)
                    .tag("id", commandUuid)
                    .handle();

            // exitHandler runs before exiting is set, and nothing is written when any parent
            // stream is already closed.
            exitHandler.accept(this);
            exiting = true;
            if (!isAnyStreamClosed()) {
                getShellDialect().getDumbMode().prepareDumbExit(this);
                if (isRunning(true)) {
                    // Exit waits 1 second during application shutdown and the exit timeout otherwise.
                    var timeout = System.currentTimeMillis() + (AppOperationMode.isInShutdown() ? 1000 : exitTimeout);
                    boolean stdoutExit;
                    boolean stderrExit;
                    stderrExit = false;
                    // With separate streams stderr is polled first for any exit marker; an empty
                    // result there skips the stdout wait, because the || short-circuits.
                    if (getParent().getTtyState().isHasSeparateStreams()) {
                        stderrExit = OutputWaiter.waitFor(
                                        wrappedControl.getStderr(),
                                        wrappedControl.getCharset(),
                                        getExitUuids().stream().map(uuid -> uuid.toString()).toList(),
                                        null,
                                        timeout,
                                        false)
                                .isEmpty();
                    }

                    stdoutExit = stderrExit || OutputWaiter.waitFor(
                                    wrappedControl.getStdout(),
                                    wrappedControl.getCharset(),
                                    getExitUuids().stream().map(uuid -> uuid.toString()).toList(),
                                    null,
                                    timeout,
                                    true)
                            .isEmpty();
                    // The timeout error is thrown only when the process still runs and the
                    // combined flag is set, and resetData is then skipped.
                    if (isRunning(true) && stdoutExit) {
                        throw ErrorEventFactory.expected(
                                new IOException("Wait for shell exit timed out as the process did not exit in time"));
                    }
                }
            }

            TrackEvent.info("Exit complete");
            resetData();

        } finally {
            wrappedControl.getLock().unlock();
        }
    }

    /**
     * Called on exit, on kill and when startSubShell finds a dead shell; it also clears the
     * parent's sub-shell flag that launchSubShell set.
     */
    public void resetData() {
        this.running = false;
        this.commandUuid = null;
        this.initializing = false;
        this.exiting = false;
        this.tempScriptAllowed = null;
        wrappedControl.setSubShellActive(false);
    }

    @Override
    public void refreshRunningState() {
        wrappedControl.refreshRunningState();
        // Can only lower running to false; a running parent never marks this shell as running.
        if (!wrappedControl.isRunning(false)) {
            running = false;
        }
    }

    @Override
    public void closeStdin() {
        wrappedControl.closeStdin();
    }

    @Override
    public boolean isAnyStreamClosed() {
        return wrappedControl.isAnyStreamClosed();
    }

    @Override
    public void close() {
        wrappedControl.getLock().lock();
        try {
            TrackEvent.withTrace("Closing sub shell ...")
                    .tag("manageParent", manageParent)
                    .handle();
            // exitAndWait is called first, while the parent still exists to receive the exit
            // command.
            exitAndWait();
            if (manageParent) {
                // Close parent shell
                wrappedControl.close();
            }
        } catch (Exception ex) {
            // Any failure during exit or parent close kills this shell and the parent, then
            // rethrows.
            kill();
            throw ex;
        } finally {
            wrappedControl.getLock().unlock();
        }
    }

    @Override
    public void shutdown() {
        close();
        // The parent is shut down after close() whether or not this control manages it.
        wrappedControl.shutdown();
    }

    @Override
    public void kill() {
        wrappedControl.getLock().lock();
        try {
            // Captured before resetData clears running, so killHandler fires only for a shell that
            // was really up; the parent is killed in every case.
            var wasRunning = running;
            TrackEvent.withTrace("Killing sub shell")
                    .tag("command", name)
                    .handle();

            resetData();

            if (wasRunning) {
                killHandler.run();
            }
            // Kill parent shell
            wrappedControl.kill();
        } finally {
            wrappedControl.getLock().unlock();
        }
    }

    @Override
    public void killExternal() {
        this.wrappedControl.killExternal();
    }

    private String createTerminalInitCommand(
            SubShellControl sourceSession,
            TerminalInitFunction toExecute,
            TerminalInitScriptConfig config,
            WorkingDirectoryFunction workingDirectory) {
        try {
            // The source may be a background session or this control; starting it first gives a
            // live dialect for the checks below.
            sourceSession.start();
            sourceSession.checkLicenseOrThrow();

            // Same temp-script rule as in prepareIntermediateTerminalOpen, but checked against the
            // source session's live dialect.
            if (workingDirectory.isSpecified() || initCommands.stream()
                    .anyMatch(command -> command.canPotentiallyRunInDialect(sourceSession.getShellDialect()))) {
                if (checkTempScriptSupport(sourceSession)) {
                    workingDirectory = WorkingDirectoryFunction.none();
                    initCommands.clear();
                }
            }

            var direct = isDirectTerminalOpen(toExecute, config, workingDirectory, sourceSession);
            if (direct) {
                return sourceSession.getInlineCdCommand(workingDirectory);
            }

            // Only do this if shell has interaction
            if (!sourceSession.getShellDialect().getDumbMode().supportsAnyPossibleInteraction()) {
                return null;
            }

            // The script always starts with the dialect's terminal environment commands, then
            // exports the application session id.
            List<String> contentList = new ArrayList<>();
            contentList.add(sourceSession.getOriginalShellDialect().prepareTerminalEnvironmentCommands());
            contentList.add(sourceSession.getShellDialect()
                    .getSetEnvironmentVariableCommand("MIRARIA_SESSION", AppProperties.get().getSessionId().toString()));

            var initEntries = new ArrayList<String>();
            for (ShellTerminalInitCommand initCommand : initCommands) {
                if (!initCommand.canPotentiallyRunInDialect(sourceSession.getOriginalShellDialect())) {
                    continue;
                }

                Optional<String> terminalContent = initCommand.terminalContent(sourceSession);
                if (terminalContent.isPresent()) {
                    initEntries.add(terminalContent.get());
                }
            }

            // The config's terminal commands are used only when there is nothing to execute; for
            // example with toExecute giving "htop", initEntries ends with the init command
            // contents and then "htop", and no config string.
            var toExecuteString = toExecute.isSpecified() ? toExecute.apply(sourceSession) : null;
            var configString =
                    toExecuteString == null && config.getTerminalSpecificCommands().isSpecified()
                            ? config.getTerminalSpecificCommands().apply(sourceSession)
                            : null;

            if (configString != null) {
                initEntries.add(configString);
            }

            if (toExecuteString != null) {
                initEntries.add(toExecuteString);
            }

            // Whether the script exits cleanly depends on the command to execute, and that flag
            // goes both into the file and into the command that runs it.
            var cleanExit = sourceSession.isUsableCommand(toExecuteString);
            var file = TerminalLauncher.constructTerminalInitFile(
                    sourceSession.getOriginalShellDialect(),
                    sourceSession,
                    workingDirectory,
                    contentList,
                    initEntries,
                    config,
                    cleanExit);
            return sourceSession.getOriginalShellDialect().terminalInitCommand(sourceSession, file.toString(), cleanExit);
        } catch (Exception ex) {
            kill();
            throw ex;
        }
    }

    /**
     * Returns true when temp scripts cannot be used, either because the policy forbids them or the
     * Linux touch-and-remove test failed. A source that is not running returns false without
     * caching; on other OS types the result is cached as false.
     */
    private boolean checkTempScriptSupport(SubShellControl sourceSession) {
        if (tempScriptAllowed != null) {
            return tempScriptAllowed;
        }

        if (!sourceSession.isRunning(false)) {
            return false;
        }

        if (!getEffectiveSecurityPolicy().permitTempScriptCreation()) {
            return true;
        }

        if (sourceSession.getOsType() == OsType.LINUX) {
            // Creates and deletes a probe file in the system temp directory; only a failure of
            // that command pair marks scripts as unusable.
            var test = sourceSession
                    .getSystemTemporaryDirectory()
                    .join("miraria-test");
            var worksAsExpected =
                    sourceSession
                            .command(CommandBuilder.of()
                                    .add("touch")
                                    .addFile(test)
                                    .add("&&", "rm", "-f")
                                    .addFile(test))
                            .executeAndCheck();

            if (!worksAsExpected) {
                tempScriptAllowed = true;
                return true;
            }
        }

        tempScriptAllowed = false;
        return false;
    }

    private String getInlineCdCommand(WorkingDirectoryFunction workingDirectory) {
        // Returns null when no working directory is set; otherwise the original dialect's inline
        // cd for the resolved path.
        if (workingDirectory.isSpecified()) {
            FilePath dir = workingDirectory.apply(this);
            return getOriginalShellDialect().getLaunchCommand().inlineCdCommand(dir.toString());
        } else {
            return null;
        }
    }

    /**
     * Decides whether the terminal can open without an init script. Anything to execute forces the
     * script path, while a dialect without interaction or a stored tty forces the direct path. The
     * remaining checks require a stored running flag, a known dialect and OS, a fixed working
     * directory that supports an inline cd, and no init command that applies.
     */
    protected boolean isDirectTerminalOpen(
            TerminalInitFunction toExecute,
            TerminalInitScriptConfig config,
            WorkingDirectoryFunction workingDirectory,
            ShellControl sourceSession) {
        if (toExecute.isSpecified() || config.getTerminalSpecificCommands().isSpecified()) {
            return false;
        }

        if (originalDialect != null) {
            if (!originalDialect.getDumbMode().supportsAnyPossibleInteraction()) {
                return true;
            }
        }

        // NO_INTERACTION is treated here as an unknown stored dialect, so it does not force the
        // direct path.
        var initDialect = Optional.ofNullable(getStoredShellDialect() == ShellDialects.NO_INTERACTION
                ? null
                : getStoredShellDialect());
        if (initDialect.isPresent()
                && !initDialect.get().getDumbMode().supportsAnyPossibleInteraction()) {
            return true;
        }

        var initTtyState = getStoredTtyState();
        if (initTtyState != null && initTtyState != ShellTtyState.NONE) {
            return true;
        }

        // Only a stored running flag of true continues; null or false means the shell must be
        // started to build a script.
        var initElevated = getStoredRunning();
        if (initElevated == null || !initElevated) {
            return false;
        }

        // On non-Windows systems, an elevated open whose source is not running and has no stored
        // secret needs the session to ask for it, so it is not direct.
        if (!sourceSession.isRunning(false)
                && elevationFunction.isSpecified()
                && osType != OsType.WINDOWS) {
            if (SecretManager.get(getElevationHandler().getSecretRef()).isEmpty()) {
                return false;
            }
        }

        var os = Optional.ofNullable(getStoredOsName());
        if (initDialect.isEmpty() || os.isEmpty()) {
            return false;
        }

        if (freeVersion && !getLocalSystemAccess().isIdentity()) {
            LicenseProvider.get()
                    .checkOsNameOrThrow(os.get());
        }

        // A working directory that must be computed at runtime needs the script; a fixed one works
        // only if the dialect can express an inline cd for it.
        if (workingDirectory.isSpecified() && !workingDirectory.isFixed()) {
            return false;
        }

        if (workingDirectory.isSpecified()
                && workingDirectory.isFixed()
                && getOriginalShellDialect()
                        .getLaunchCommand()
                        .inlineCdCommand(workingDirectory.apply(this).toString())
                        == null) {
            return false;
        }

        // When temp scripts are barred, the direct path is the only option left, even with init
        // commands present.
        if (!getEffectiveSecurityPolicy().permitTempScriptCreation()) {
            return true;
        }

        var applicableInitCommands =
                initCommands.stream().filter(command -> {
                    if (shellDialect != null && !command.canPotentiallyRunInDialect(shellDialect)) {
                        return false;
                    }

                    return true;
                }).toList();
        if (applicableInitCommands.size() > 0) {
            return false;
        }

        return true;
    }

    @SneakyThrows
    protected void startSubShell() {
        // A dead shell is reset first, so stale running or initializing flags do not block a
        // relaunch.
        var alive = isRunning(true);
        if (!alive) {
            resetData();
        }

        if (running) {
            return;
        }

        if (initializing) {
            return;
        }

        // A running parent with a closed stream cannot receive the launch command.
        if (wrappedControl.isRunning(true) && isAnyStreamClosed()) {
            throw new IllegalStateException("Stdin is closed");
        }

        wrappedControl.start();

        // Any launch failure kills this shell and the parent, reports the throwable and rethrows
        // it converted. The secret request tied to this control is completed on both paths.
        try {
            launchSubShell();
            SubShellHooks.register(this);
        } catch (Throwable t) {
            kill();
            startupFailHandler.accept(t);
            throw exceptionConverter.convert(t);
        } finally {
            SecretManager.completeRequest(getUuid());
        }
    }

    @SneakyThrows
    public void launchSubShell() {
        // Check what kind of shell we have initially
        CommandBuilder switchShellCommand = null;
        // NO_INTERACTION is treated as no stored dialect, so it never supplies a switch dialect.
        var initDialect = getStoredShellDialect() == ShellDialects.NO_INTERACTION
                ? null
                : getStoredShellDialect();
        var originalShellDialect = Optional.ofNullable(originalDialect != null ? originalDialect : initDialect);
        // If the known original dialect defines a switch dialect, the dialect builds an inline
        // dumb command and is recorded as original; otherwise the plain dumb open command is used.
        var switchType = originalShellDialect
                .map(
                        shellDialect -> shellDialect.getDumbMode().getSwitchDialect())
                .orElse(null);
        if (switchType != null) {
            TrackEvent.withTrace("Switching to " + switchType.getDisplayName())
                    .handle();
            switchShellCommand = originalShellDialect
                    .get()
                    .getDumbMode()
                    .prepareInlineDumbCommand(this, dumbOpenFunction);
            this.originalDialect = originalShellDialect.get();
        }

        if (switchShellCommand == null) {
            switchShellCommand = dumbOpenFunction.prepareWithoutInitCommand();
        }

        if (switchShellCommand == null) {
            throw new IllegalStateException("Invalid command");
        }

        // Built against the parent, because the parent's shell executes this line.
        var fullCommand = switchShellCommand.buildFull(wrappedControl);
        if (fullCommand.isBlank()) {
            throw new IllegalStateException("Invalid command");
        }

        var countDown = switchShellCommand.getCountDown();
        // The switch command's UUID becomes the launch UUID, which serves both as an exit marker
        // and as the elevation request id.
        commandUuid = switchShellCommand.getUuid();
        var elevate = elevationFunction.apply(wrappedControl);
        var demote = user != null && !user.equals(wrappedControl.view().user());
        if (elevate || demote) {
            fullCommand = wrappedControl.buildElevatedCommand(
                    new ElevationConfig(fullCommand, null), elevationFunction.getPrefix() != null ? "[" + elevationFunction.getPrefix() + "]" : null, commandUuid, countDown, user);
        }

        name = fullCommand;
        TrackEvent.withInfo("Starting sub shell ...")
                .tag("manageParent", manageParent)
                .tag("command", name)
                .tag("elevated", elevate)
                .handle();

        var scriptFile = wrappedControl.getShellDialect().requiresScript(fullCommand);
        // Start and echo ids are random for each launch, while commandUuid is passed in two other
        // slots; the script flag comes from the parent dialect's requiresScript check.
        var command = new SubShellCommand(
                UUID.randomUUID(),
                commandUuid,
                UUID.randomUUID(),
                commandUuid,
                fullCommand,
                null,
                getParent().getTtyState().isHasSeparateStreams(),
                scriptFile);

        TrackEvent.withTrace("Executing sub shell command...")
                .tag("command", fullCommand)
                .handle();

        var commandContent = command.fullCommand(wrappedControl);
        // The parent is flagged as hosting a sub shell before the line is written; resetData
        // clears the flag.
        wrappedControl.setSubShellActive(true);
        wrappedControl.writeLine(commandContent);
        var prepared = commandContent;
        var finalCommand = command;
        var killCountdown = countDown;

        {
            var shell = this;
            var environmentTimeout = 5000;
            // Start markers get 5000 ms: stdout always, and stderr too when the parent has
            // separate streams. The results are not checked here.
            var confirmationTimeout = System.currentTimeMillis() + environmentTimeout;
            OutputWaiter.waitFor(shell.wrappedControl.getStdout(), shell.wrappedControl.getCharset(), List.of(finalCommand.getStartId().toString()), prepared,
                    confirmationTimeout, false);
            if (shell.getParent().getTtyState().isHasSeparateStreams()) {
                OutputWaiter.waitFor(shell.wrappedControl.getStderr(), shell.wrappedControl.getCharset(), List.of(finalCommand.getStartEchoId().toString()), prepared,
                        confirmationTimeout, true);
            }


            shell.running = true;
            // The kill countdown runs for 5000 * 5 = 25000 ms while the matcher waits for the
            // shell to respond.
            killCountdown.start(environmentTimeout * 5);
            // Launching is set only after running, so a start call made from inside the matcher
            // returns early instead of initializing a second time.
            shell.initializing = true;
            // Verify that shell session has started
            var matcher = new ProcessMatcher(shell, shell.wrappedControl.getCharset(), prepared, shell.commandUuid.toString(), killCountdown, shell.originalDialect);
            // matchStart settles the actual dialect from output, which may differ from the stored
            // one.
            matcher.matchStart();
            shell.shellDialect = matcher.getDetectedDialect();

            if (shell.freeVersion) {
                LicenseProvider.get()
                        .getFeature(shell.getShellDialect().getLicenseFeatureId())
                        .throwIfUnsupported();
            }

            var hasSwitch = shell.getShellDialect().getDumbMode().getSwitchDialect() != null;
            // A detected dialect that defines a switch is recorded as original, and restart()
            // relaunches, so the next launch takes the switch branch above.
            if (hasSwitch) {
                originalDialect = shell.getShellDialect();
                shell.restart();
                return;
            }

            var interactive = shell.getShellDialect().getDumbMode().supportsAnyPossibleInteraction();
            // Without any interaction no probing is possible: init callbacks run directly and
            // launch ends here.
            if (!interactive) {
                for (var action : initCallbacks) {
                    action.accept(shell);
                }

                return;
            }

            if (shell.getStdin().isClosed()) {
                throw new IllegalStateException();
            }

            // The dialect prepares the inline switch and the matcher reads the tty state from its
            // output.
            shell.shellDialect.getDumbMode().prepareInlineShellSwitch(shell);
            matcher.matchShellSwitch();

            shell.ttyState = matcher.getTtyState();

            var event = TrackEvent.withInfo("Detected shell environment...")
                    .tag("shellType", shell.getShellDialect().getId())
                    .tag("ttyState", shell.getTtyState());


            if (shell.charset == null) {
                shell.charset = shell.getShellDialect().determineCharset(shell);
            }

            if (shell.osType == null) {
                shell.osType = ShellInfoDetector.detectOsType(shell);
            }

            shell.getShellDialect().getDumbMode().prepareDumbInit(shell);

            if (shell.systemTemporaryDirectory == null) {
                shell.systemTemporaryDirectory = ShellInfoDetector.detectTempDirectory(shell);
            }

            ShellTemp.checkTempDirectory(shell);

            if (shell.osName == null) {
                shell.osName = ShellInfoDetector.detectOsName(shell);
            }

            event.tag("charset", shell.charset.name())
                    .tag("osType", shell.osType.getName())
                    .tag("temp", shell.systemTemporaryDirectory)
                    .handle();

            // Free-version checks of the OS name apply only to non-local chains, after the name is
            // detected.
            if (shell.freeVersion && !shell.getLocalSystemAccess().isIdentity()) {
                LicenseProvider.get()
                        .checkOsNameOrThrow(shell.osName);
            }

            // initializing is cleared only after initializeShell returns, so nested start calls
            // stay no-ops until then.
            shell.initializeShell();
            shell.initializing = false;
        }
    }

    @SneakyThrows
    protected void initializeShell() {
        // Exports the application session id first, then changes directory when a working
        // directory resolves to non-null, and then runs the init callbacks.
        writeLine(getShellDialect()
                .getSetEnvironmentVariableCommand(
                        "MIRARIA_SESSION", AppProperties.get().getSessionId().toString()));

        if (workingDirectoryFunction.isSpecified()) {
            var dir = workingDirectoryFunction.apply(this);
            if (dir != null) {
                view().cd(dir.toString());
            }
        }

        for (var action : initCallbacks) {
            action.accept(this);
        }

        // The final echo sync makes the output of the writes above drain before callers read the
        // streams.
        waitForEchoSync();
    }

    /**
     * Writes a random marker and waits up to 10000 ms for it. With separate streams it is echoed
     * to stdout and stderr, and any non-blank stderr result is logged as a warning; otherwise only
     * stdout is used.
     */
    protected void waitForEchoSync() {
        // Echo a marker and wait for it to make sure the streams are flushed
        var marker = UUID.randomUUID();
        var timeout = System.currentTimeMillis() + 10_000L;
        if (getTtyState().isHasSeparateStreams()) {
            writeLine(" " + getShellDialect().getEchoCommand(marker.toString(), false) + getShellDialect().getConcatenationOperator()
                    + getShellDialect().getEchoCommand(marker.toString(), true));
            OutputWaiter.waitFor(getStdout(), getCharset(), List.of(marker.toString()), null, timeout, false);
            var line = OutputWaiter.waitFor(getStderr(), getCharset(), List.of(marker.toString()), null, timeout, true);
            if (line.isPresent() && !line.get().isBlank()) {
                TrackEvent.withWarn(line.get()).handle();
            }
            return;
        }

        writeLine(" " + getShellDialect().getEchoCommand(marker.toString(), false));
        OutputWaiter.waitFor(getStdout(), getCharset(), List.of(marker.toString()), null, timeout, false);
    }

    /**
     * The same control as wrappedControl; the nested classes and overrides reach the parent
     * through this method.
     */
    public ShellControl getParent() {
        return wrappedControl;
    }

    @Override
    public void setParentSystemAccess(ParentSystemAccess parentAccess) {
        this.parentAccess = parentAccess;
    }
}
