/*
 * Launches and manages the local background shell process that other code sends commands to.
 * start() calls initialize(), which calls launchProcess() to spawn the shell. initialize() then
 * wraps the three pipes in platform-specific streams, detects the dialect and tty state with
 * ProcessMatcher, and writes the session variable, working directory, PATH entry and init
 * callbacks into the shell. exitAndWait(), kill() and shutdown() end the process, and resetData()
 * returns the instance to its unstarted state. All of these run under one reentrant lock. The
 * detected OS name and temp directory are cached in static fields shared by every instance, and
 * any failed initialize() clears them.
 */
package io.miraria.ext.proc;

import io.miraria.app.core.AppProperties;
import io.miraria.app.core.AppSid;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.CommandConfiguration;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ElevationFunction;
import io.miraria.app.process.LocalProcessInputStream;
import io.miraria.app.process.LocalProcessOutputStream;
import io.miraria.app.process.ParentSystemAccess;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.process.ShellSecurityPolicy;
import io.miraria.app.process.ShellSpawnException;
import io.miraria.app.process.ShellTtyState;
import io.miraria.app.process.ShellView;
import io.miraria.app.process.SudoCache;
import io.miraria.app.process.TerminalInitFunction;
import io.miraria.app.process.TerminalInitScriptConfig;
import io.miraria.app.process.WorkingDirectoryFunction;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.terminal.TerminalLauncher;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.ShellTemp;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.proc.io.BufferedProcessInputStream;
import io.miraria.ext.proc.io.BufferedProcessOutputStream;
import io.miraria.ext.proc.io.ReflectiveProcessInputStream;
import io.miraria.ext.proc.io.ReflectiveProcessOutputStream;
import io.miraria.ext.proc.util.ProcessMatcher;
import io.miraria.ext.proc.util.ShellInfoDetector;
import io.miraria.ext.proc.util.ShellSudoCache;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;

public final class LocalShellControl extends InitializableProcessControl {

    /**
     * Generated once when the class is loaded, so every instance in the same run shares this
     * value.
     */
    static final UUID instanceId = UUID.randomUUID();
    /** Milliseconds exitAndWait waits for the process to end. */
    @Setter
    private int exitTimeout = 7500;
    /**
     * Filled by the first initialize() that detects it and reused by later instances, which then
     * skip detection; cleared by clearCachedValues() and by any failed initialize().
     */
    private static String cachedOsName;
    /**
     * Shared across instances like cachedOsName, and reset under the same conditions.
     */
    private static FilePath cachedTempPath;
    /**
     * Reentrant, so nested locked calls on one thread work, such as restart() to shutdown() to
     * exitAndWait(), or start() to initialize() to kill().
     */
    @Getter
    private final ReentrantLock lock = new ReentrantLock() {

        @Override
        public void lock() {
            super.lock();
        }

        @Override
        public void unlock() {
            // Unlock releases only when the current thread holds the lock, so an unmatched or
            // extra unlock() does nothing instead of throwing IllegalMonitorStateException.
            if (super.isHeldByCurrentThread()) {
                super.unlock();
            }
        }
    };
    /**
     * Decides whether close() ends the shell, which documentation link a startup error shows, and
     * whether the fallback-shell action is offered.
     */
    private final boolean occasional;
    /**
     * Null whenever no shell is started; resetData() sets it back to null.
     */
    private Process process;
    private LocalProcessOutputStream stdinStream;
    private LocalProcessInputStream stdoutStream;
    private LocalProcessInputStream stderrStream;

    public LocalShellControl(boolean occasional) {
        this.occasional = occasional;
        // buildElevatedCommand() later wraps this handler for the dialect's askpass.
        elevationHandler = new LocalElevationHandler();
    }

    public static void clearCachedValues() {
        cachedTempPath = null;
        cachedOsName = null;
    }

    /**
     * Drops the local background shell and the cached details, so that the next local shell is
     * launched with the current local dialect.
     */
    @SneakyThrows
    public static void resetLocalShell() {
        // Caches are cleared first, so the session started next detects the OS name and temp
        // directory again.
        clearCachedValues();
        // With no DataStorage, only the cached values are cleared.
        if (DataStorage.get() != null) {
            ((ShellStore) DataStorage.get().local().getStore()).stopSessionIfNeeded();
        }
    }

    @Override
    public ShellView view() {
        // Created lazily on first use, then reused for this instance.
        if (shellView == null) {
            this.shellView = new LocalShellView(this);
        }
        return shellView;
    }

    @Override
    public void exitAndWait() throws IOException {
        lock.lock();
        try {
            // A process that has already died makes running false, and the method only resets
            // state.
            refreshRunningState();
            if (!running) {
                resetData();
                return;
            }
            // exitHandler runs before the exiting flag is set and while the streams are still
            // open.
            exitHandler.accept(this);
            exiting = true;

            if (process.isAlive()) {
                // If a stream is already closed or the application is shutting down, the dialect's
                // exit sequence is skipped and the process is destroyed instead.
                var kill = isAnyStreamClosed() || AppOperationMode.isInShutdown();
                if (!kill) {
                    getShellDialect()
                            .getDumbMode()
                            .prepareDumbExit(this);
                }
                getStdout().close();
                getStderr().close();
                getStdinStream().close();

                if (kill) {
                    process.destroy();
                }

                try {
                    // The wait is capped at the exit timeout, and interruption is ignored. resetData()
                    // drops the process reference whether or not it exited in time.
                    process.waitFor(exitTimeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            // Also reached when the process had already died between the running check and here.
            resetData();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public SudoCache getSudoCache() {
        // Created lazily and kept for the life of this instance.
        if (sudoCache == null) {
            sudoCache = new ShellSudoCache(this);
        }
        return sudoCache;
    }

    /**
     * Clears the process, streams and flags so that start() launches a new process. Dialect,
     * charset, OS name and temp directory are left as they are, so a later initialize() reuses
     * them.
     */
    public void resetData() {
        uuid = null;
        running = false;
        process = null;
        stdinStream = null;
        stdoutStream = null;
        stderrStream = null;
        initializing = false;
        exiting = false;
    }

    @Override
    public void refreshRunningState() {
        // Derived on each call rather than tracked, so a process that died on its own reads as not
        // running after this.
        this.running = process != null && process.isAlive();
    }

    @Override
    public void closeStdin() {
        lock.lock();
        try {
            if (process == null) {
                return;
            }

            getStdinStream().close();
            // The lock stays held through the 100 ms pause, so other locked operations wait until
            // it ends.
            ThreadHelper.sleep(100);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isAnyStreamClosed() {
        // With no process, the streams are null, so the method answers false before touching them.
        if (process == null) {
            return false;
        }
        // A single closed stream is enough for true; exitAndWait() then destroys the process.
        if (getStdinStream().isClosed() || getStdout().isClosed() || getStderr().isClosed()) {
            return true;
        }

        return false;
    }

    @Override
    public void close() {
        lock.lock();
        try {
            // close() only ends occasional shells. For any other shell, close() leaves the
            // process running.
            if (!occasional) {
                return;
            }

            // Takes the lock a second time on the same thread, which the reentrant lock allows.
            shutdown();
        } finally {
            lock.unlock();
        }
    }

    @SneakyThrows
    @Override
    public void shutdown() {
        lock.lock();
        try {
            TrackEvent.withTrace("Closing local shell ...").handle();
            try {
                // If the orderly exit throws, kill() forces termination, and the IOException is
                // rethrown unchecked through @SneakyThrows.
                exitAndWait();
            } catch (IOException e) {
                kill();
                throw e;
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void kill() {
        lock.lock();
        try {
            // Uses the stored running flag without refreshing it; when not running, only the state
            // is reset.
            if (!running) {
                resetData();
                return;
            }

            TrackEvent.withTrace("Killing local shell ...").handle();
            // The parent is destroyed first. Its descendants are then snapshotted with toList()
            // and killed one by one, and a failure on one does not stop the rest.
            process.destroyForcibly();
            process.descendants().toList().forEach(p -> {
                try {
                    p.destroyForcibly();
                } catch (RuntimeException t) {
                    // Ignore failures of individual descendants
                }
            });
            // State is reset before killHandler runs, so the handler sees the shell as stopped.
            resetData();
            killHandler.run();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void killExternal() {
        // Does not take the lock, so another thread can call it while a locked operation is in
        // progress. The finally unlock does nothing unless the lock is held, and unlike kill() it
        // neither resets data nor runs killHandler.
        try {
            if (!isRunning(true)) {
                return;
            }

            TrackEvent.withTrace("Killing local shell ...").handle();
            process.destroyForcibly();
            process.descendants().toList().forEach(p -> {
                try {
                    p.destroyForcibly();
                } catch (RuntimeException t) {
                    // Ignore failures of individual descendants
                }
            });
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void setDumbOpen(ShellOpenFunction openFunction) {
        // Local shells do not accept replacement open functions, parent access or original
        // dialects; these setters always throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setTerminalOpen(ShellOpenFunction openFunction) {
        throw new UnsupportedOperationException();
    }

    public Optional<ShellControl> getParentControl() {
        // The local shell is a root shell, so it has no parent.
        return Optional.empty();
    }

    @Override
    public void closeStdout() {
        lock.lock();
        try {
            if (process == null) {
                return;
            }

            getStdout().close();
            getStderr().close();
            ThreadHelper.sleep(100);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public List<UUID> getExitUuids() {
        return List.of();
    }

    @Override
    public ParentSystemAccess getParentSystemAccess() {
        // No translation is needed between local and parent system views, so identity access is
        // returned.
        return ParentSystemAccess.identity();
    }

    @Override
    public void setParentSystemAccess(ParentSystemAccess parentSystemAccess) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ParentSystemAccess getLocalSystemAccess() {
        return ParentSystemAccess.identity();
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public ShellDialect getOriginalShellDialect() {
        // Returns the same value as getShellDialect() because the dialect is never replaced.
        return getShellDialect();
    }

    @Override
    public void setOriginalShellDialect(ShellDialect originalShellDialect) {
        throw new UnsupportedOperationException();
    }

    @SneakyThrows
    @Override
    public ShellControl start() {
        lock.lock();
        try {
            // Reset state if the previous process has died
            if (process != null && !process.isAlive()) {
                resetData();
            }

            if (running) {
                return this;
            }

            // A call made during initialize() on the same thread, allowed by the reentrant lock,
            // returns the half-started shell instead of spawning a second process.
            if (this.initializing) {
                return this;
            }

            initialize();
            return this;
        } catch (Throwable ex) {
            // The handler gets the original throwable, while the user-facing event and any rethrow
            // use the converted one.
            startupFailHandler.accept(ex);
            Throwable alternateException = exceptionConverter.convert(ex);
            var fallbackRequested = new AtomicBoolean();
            var errorEventBuilder = ErrorEventFactory.fromThrowable(alternateException)
                    .description("Unable to launch local shell "
                            + ProcessControlProviderImpl.get().getEffectiveLocalDialect().getDisplayName())
                    .documentationLink(occasional ? DocumentationLink.LOCAL_SHELL_OCCASIONAL : DocumentationLink.LOCAL_SHELL_ERROR);
            // The fallback dialect is looked up before any toggle, so the action names the dialect
            // the retry would use.
            var fallbackType = ProcessControlProviderImpl.get().getNextFallbackDialect();
            var customButton = new FallbackShellAction(fallbackType, fallbackRequested);
            if (!occasional) {
                errorEventBuilder.customAction(customButton);
            }
            errorEventBuilder.handle();
            // Checked right after handle() returns; only FallbackShellAction sets the flag, and an
            // occasional shell never receives that action.
            if (!fallbackRequested.get()) {
                throw alternateException;
            }

            try {
                // Switching the effective local dialect changes what launchProcess() spawns, so
                // this initialize() starts a different shell.
                ProcessControlProviderImpl.get().toggleFallbackShell();
                initialize();
                return this;
            } catch (Exception ex2) {
                startupFailHandler.accept(ex2);
                var alternateException2 = exceptionConverter.convert(ex2);
                // This second event is built from the raw exception and only preconfigured here,
                // while the converted exception is what gets thrown.
                var event = ErrorEventFactory.fromThrowable(ex2)
                        .documentationLink(DocumentationLink.LOCAL_SHELL_ERROR);
                ErrorEventFactory.preconfigure(event);
                throw alternateException2;
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public LocalProcessOutputStream getStdinStream() {
        return stdinStream;
    }

    @Override
    public LocalProcessInputStream getStdout() {
        return stdoutStream;
    }

    @Override
    public LocalProcessInputStream getStderr() {
        return stderrStream;
    }

    @Override
    public void checkLicenseOrThrow() {
        // The first required feature that is unsupported throws, and later ones are not checked.
        for (var r : requiredLicensedFeatures) {
            r.throwIfUnsupported();
        }
    }

    @Override
    public String prepareIntermediateTerminalOpen(TerminalInitFunction cc, TerminalInitScriptConfig initScriptConfig, WorkingDirectoryFunction workingDirFunction) {
        // getActiveReplacementBackgroundSession() always returns a present Optional here, so
        // orElseThrow() only fails if starting that session throws.
        var active = getActiveReplacementBackgroundSession().orElseThrow();

        // Commands that run before the working directory is applied: terminal environment setup, a
        // cd to the user home, and the session id variable.
        var preInit = new ArrayList<String>();
        preInit.add(active.getShellDialect().prepareTerminalEnvironmentCommands());
        preInit.add(active.getShellDialect().getCdCommand(AppSystemInfo.ofCurrent().getUserHome().toString()));
        preInit.add(active.getShellDialect().getSetEnvironmentVariableCommand("MIRARIA_SESSION", AppProperties.get().getSessionId().toString()));

        var postInit = new ArrayList<String>();
        // Init commands that cannot run in the session's dialect, or give no terminal content, are
        // skipped.
        for (var r : initCommands) {
            if (!r.canPotentiallyRunInDialect(active.getShellDialect())) {
                continue;
            }

            var opt = r.terminalContent(active);
            if (opt.isEmpty()) {
                continue;
            }

            postInit.add(opt.get());
        }

        var openScript = cc.isSpecified() ? cc.apply(active) : null;
        // Terminal-specific commands apply only when there is no open script. Example: if cc is
        // unspecified and the terminal commands are specified, only terminalInit is appended; if
        // cc is specified, only openScript is appended.
        var terminalInit = (openScript == null && initScriptConfig.getTerminalSpecificCommands().isSpecified()) ? initScriptConfig.getTerminalSpecificCommands().apply(active) : null;
        if (terminalInit != null) {
            postInit.add(terminalInit);
        }
        if (openScript != null) {
            postInit.add(openScript);
        }
        // The same cleanExit flag goes into the init file and the returned command, so both agree
        // on how the terminal ends.
        var cleanExit = isUsableCommand(openScript);
        var file = TerminalLauncher.constructTerminalInitFile(
                active.getShellDialect(), active, workingDirFunction, preInit, postInit, initScriptConfig, cleanExit);
        TrackEvent.withDebug("Writing open init script")
                .tag("initFile", file)
                .tag("preInit", preInit)
                .tag("postInit", postInit)
                .handle();
        // The caller gets the dialect command that runs the written init file in the background
        // session.
        return active.getShellDialect().terminalInitCommand(active, file.toString(), cleanExit);
    }

    @Override
    public ShellControl withSecurityPolicy(ShellSecurityPolicy policy) {
        // Any policy is accepted and the same instance is returned; getEffectiveSecurityPolicy()
        // always gives a new LocalSecurityPolicy.
        return this;
    }

    @Override
    public ShellSecurityPolicy getEffectiveSecurityPolicy() {
        return new LocalSecurityPolicy();
    }

    @Override
    public String buildElevatedCommand(CommandConfiguration command, String prefix, UUID requestId, CountDown countDown, String user) {
        // Elevation is delegated to the dialect's askpass, wrapping the handler installed in the
        // constructor.
        return getShellDialect().getAskpass().elevateDumbCommand(this, requestId, wrapElevationHandler(elevationHandler), countDown, prefix, user, command);
    }

    @Override
    public void restart() {
        // Shutdown and start run under one lock, so no other thread can use the shell between
        // them.
        lock.lock();
        try {
            shutdown();
            start();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public ShellControl elevated(ElevationFunction prompt) {
        // Returns this same instance whatever prompt is given.
        return this;
    }

    @Override
    public Optional<ShellControl> getActiveReplacementBackgroundSession() {
        var dataStore = DataStorage.get();
        if (dataStore == null) {
            // Without DataStorage, each call starts a new occasional shell; otherwise the local
            // store's session is reused or started.
            return Optional.of(new LocalShellControl(true).start());
        } else {
            return Optional.of(((ShellStore) dataStore
                    .local()
                    .getStore())
                    .getOrStartSession());
        }
    }

    public void initialize() throws Exception {
        try {
            process = launchProcess();
            // The name is the process command line when the OS reports it, otherwise null.
            name = process.info().commandLine().orElse(null);
            uuid = UUID.randomUUID();
            TrackEvent.withTrace("Starting local shell")
                    .tag("command", name)
                    .tag("id", getUuid())
                    .handle();
            stdinStream = createStdinStream();
            stdoutStream = createStdoutStream();
            stderrStream = createStderrStream();
            // Set before detection, so a failure from here on makes kill() destroy the process. A
            // failure in launchProcess() leaves running false, and kill() only resets state.
            running = true;
            var toWait = CountDown.of();
            // Detection is allowed 15 s on Windows and 10 s elsewhere.
            toWait.start(OsType.ofLocal() == OsType.WINDOWS ? 15000 : 10000);

            // Set before detection so that start() calls made during setup return early.
            initializing = true;
            var detector = new ProcessMatcher(this, StandardCharsets.US_ASCII, name, UUID.randomUUID().toString(), toWait, null);
            detector.detect();
            shellDialect = detector.getDetectedDialect();
            ttyState = detector.getTtyState();

            // Any tty state other than NONE aborts startup, with the error preconfigured to point
            // at the TTY documentation.
            if (getTtyState() != ShellTtyState.NONE) {
                var ex = new UnsupportedOperationException("Local background shell has a tty allocated");
                ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(ex)
                        .documentationLink(DocumentationLink.TTY));
                throw ex;
            }

            // The detected dialect must support dumb mode, or startup fails here.
            shellDialect.getDumbMode().throwIfUnsupported();

            TrackEvent.withTrace("Local shell started up")
                    .tag("elapsed", toWait.getMillisecondsElapsed() + "ms")
                    .handle();
            // A charset kept from an earlier run of this instance is reused rather than determined
            // again.
            if (charset == null) {
                charset = getShellDialect().determineCharset(this);
            }
            osType = OsType.ofLocal().toAny();
            shellDialect.getDumbMode().prepareDumbInit(this);

            // Checked after the dumb-mode init, so a shell that quits during that init fails here.
            if (!isRunning(true)) {
                throw new IllegalStateException("Local shell exited upon startup");
            }

            if (systemTemporaryDirectory == null) {
                // Example: the first instance detects the path and stores it both in its field and
                // in the static cache; a second instance whose field is null copies the cached
                // path without detecting.
                cachedTempPath = systemTemporaryDirectory = cachedTempPath != null ? cachedTempPath : ShellInfoDetector.detectTempDirectory(this);
            }
            ShellTemp.checkTempDirectory(this);

            if (osName == null) {
                cachedOsName = osName = cachedOsName != null ? cachedOsName : ShellInfoDetector.detectOsName(this);
            }

            // Order matters: MIRARIA_SESSION is set first, then the working directory, then PATH.
            // Init callbacks run last, so they see all of it.
            writeLine(getDialect()
                    .getSetEnvironmentVariableCommand("MIRARIA_SESSION", AppProperties.get().getSessionId().toString()));

            // The working directory is applied through the view after the session variable and
            // before PATH.
            if (workingDirectoryFunction.isSpecified()) {
                var wd = workingDirectoryFunction.apply(this);
                view().cd(wd.toString());
            }

            // Adds the application's data bin directory to PATH in this shell.
            writeLine(getDialect().addToPathVariableCommand(List.of(AppProperties.get().getDataBinDir().toString()), true));

            for (var c : initCallbacks) {
                c.accept(this);
            }

            // Hooks are registered before initializing is cleared, as the last step of a
            // successful start.
            SubShellHooks.register(this);
            initializing = false;
        } catch (Throwable t) {
            // Any failure clears the shared caches so the next shell detects again; kill() then
            // ends the process and resets state before the throwable is rethrown.
            cachedOsName = null;
            cachedTempPath = null;
            kill();
            throw t;
        }
    }

    @SneakyThrows
    private LocalProcessInputStream createStdoutStream() {
        var in = process.getInputStream();
        // Windows gets buffered wrappers and other systems reflective ones; the stdin and stderr
        // factories follow the same rule.
        if (OsType.ofLocal() == OsType.WINDOWS) {
            return new BufferedProcessInputStream(in);
        }
        return new ReflectiveProcessInputStream(in);
    }

    @SneakyThrows
    private LocalProcessInputStream createStderrStream() {
        if (OsType.ofLocal() == OsType.WINDOWS) {
            return new BufferedProcessInputStream(process.getErrorStream());
        }
        return new ReflectiveProcessInputStream(process.getErrorStream());
    }

    @SneakyThrows
    private LocalProcessOutputStream createStdinStream() {
        if (OsType.ofLocal() == OsType.WINDOWS) {
            return new BufferedProcessOutputStream(process.getOutputStream());
        }
        return new ReflectiveProcessOutputStream(process.getOutputStream());
    }

    private static Process launchProcess() throws IOException {
        // Uses the effective local dialect, which toggleFallbackShell() changes between attempts.
        var dialect = ProcessControlProviderImpl
                .get()
                .getEffectiveLocalDialect();

        var cmdStream = dialect.getLaunchCommand().localCommand().stream();
        // Example: a launch command of [bash] becomes [setsid, bash] on a non-Windows system where
        // AppSid reports setsid as available.
        if (OsType.ofLocal() != OsType.WINDOWS && AppSid.isHasSetsid()) {
            cmdStream = Stream.concat(Stream.of("setsid"), cmdStream);
        }

        var cmd = cmdStream.toList();
        var b = new ProcessBuilder(cmd);
        // The shell starts in the data directory's "shell" folder, which is created first;
        // forceMkdir throws IOException if it cannot be created.
        var tmpDir = AppProperties.get().getDataDir().resolve("shell");
        FileUtils.forceMkdir(tmpDir.toFile());
        b.directory(tmpDir.toFile());

        var env = b.environment();
        // The child inherits the application's environment with these overrides: no color, a dumb
        // terminal and a C.UTF-8 locale, so shell output stays plain text.
        env.put("NO_COLOR", "true");
        env.put("TERM", "dumb");
        env.put("LC_ALL", "C.UTF-8");
        env.put("LANGUAGE", "C.UTF-8");
        env.put("LANG", "C.UTF-8");
        if (OsType.ofLocal() == OsType.WINDOWS) {
            env.remove("PSModulePath");
        }
        env.put("DISABLE_AUTO_UPDATE", "true");
        env.put("POWERLEVEL9K_INSTANT_PROMPT", "off");

        env.remove("_JPACKAGE_LAUNCHER");
        if (OsType.ofLocal() == OsType.LINUX) {
            env.put("ELECTRON_OZONE_PLATFORM_HINT", "auto");
        }

        try {
            return b.start();
        } catch (IOException e) {
            // Any spawn failure is rethrown as ShellSpawnException, keeping the cause and its
            // message.
            throw new ShellSpawnException("Unable to launch required system shell: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public LocalProcessOutputStream getStdin() {
        // The same stream as getStdinStream(), null until a process is started.
        return getStdinStream();
    }
}
