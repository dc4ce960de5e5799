/*
 * Runs one shell process on the local machine as a background command shell: it spawns the process
 * with an adjusted environment, wraps its three standard streams in platform-specific stream
 * types, and drives a dumb-mode initialization before the shell is usable. Nearly every
 * state-changing method takes the shared reentrant lock, so start, launch, exitAndWait, kill,
 * shutdown and restart can call one another on one thread. start calls launch and, on failure, may
 * offer a fallback dialect and launch once more; launch undoes itself with kill on any error.
 * exitAndWait and kill both end in resetState, so a later start spawns a fresh process. The temp
 * directory and OS name are cached statically across instances.
 */
package io.miraria.ext.proc;

import io.miraria.app.core.AppProperties;
import io.miraria.app.core.AppSid;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.issue.ErrorAction;
import io.miraria.app.issue.ErrorEvent;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.issue.TrackEvent;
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
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.process.ShellSecurityPolicy;
import io.miraria.app.process.ShellSpawnException;
import io.miraria.app.process.ShellTemp;
import io.miraria.app.process.ShellTtyState;
import io.miraria.app.process.ShellView;
import io.miraria.app.process.SudoCache;
import io.miraria.app.process.TerminalInitFunction;
import io.miraria.app.process.TerminalInitScriptConfig;
import io.miraria.app.process.WorkingDirectoryFunction;
import io.miraria.app.secret.SecretManager;
import io.miraria.app.secret.SecretQuery;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.terminal.TerminalLauncher;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.proc.io.PosixProcessInputStream;
import io.miraria.ext.proc.io.PosixProcessOutputStream;
import io.miraria.ext.proc.io.WindowsProcessInputStream;
import io.miraria.ext.proc.io.WindowsProcessOutputStream;
import io.miraria.ext.proc.util.DumbShellInitializer;
import io.miraria.ext.proc.util.GuestExecPredicates;
import io.miraria.ext.proc.util.LocalSudoCache;

import java.io.IOException;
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
import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;

public final class LocalShellControl extends WorkingDirectoryShellControl {

    /**
     * One random id per JVM, shared by every instance, so each local shell's elevation handler
     * returns the same secret reference for as long as the application runs.
     */
    private static final UUID secretId = UUID.randomUUID();
    /**
     * Reentrant so that nested calls on the same thread, such as restart into shutdown into
     * exitAndWait, or launch into kill after a failure, take it again without deadlocking.
     */
    @Getter
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * When true, close() shuts the shell down and start offers no fallback action; when false,
     * close() does nothing.
     */
    private final boolean occasional;
    /**
     * Milliseconds exitAndWait waits for the process after closing its streams; 7500 is 7.5
     * seconds, changed through setExitTimeout.
     */
    private int exitTimeout = 7500;
    private Process process;
    private LocalProcessOutputStream stdinStream;
    private LocalProcessInputStream stdoutStream;
    private LocalProcessInputStream stderrStream;
    /**
     * Static and shared by all instances; cleared by resetCaches and by any failed launch so the
     * next launch probes again.
     */
    private static String cachedOsName;
    private static FilePath cachedTempDir;

    public LocalShellControl(boolean occasional) {
        this.occasional = occasional;

        // Each elevation request registers an askpass expectation with SecretManager, keyed by the
        // request id and the shared secret id. The first query confirms elevation when the request
        // writes, and the handler always reports the request as handled.
        elevationHandler = new ElevationHandler() {
            @Override
            public SecretReference getSecretRef() {
                return SecretReference.ofUuid(LocalShellControl.secretId);
            }

            @Override
            public boolean handleRequest(UUID request, CountDown countDown, boolean write, boolean error) {
                SecretManager.expectAskpass(request,
                        getSecretRef().getSecretId(),
                        List.of(SecretQuery.confirmElevationIfNeeded(SecretQuery.prompt(true), write)),
                        SecretQuery.prompt(false),
                        List.of(),
                        List.of(),
                        countDown,
                        error);
                return true;
            }
        };
    }

    /**
     * After this, the next launch determines the temp directory and OS name by running probes
     * through the shell instead of reusing the earlier values.
     */
    public static void resetCaches() {
        cachedTempDir = null;
        cachedOsName = null;
    }

    @Override
    public ShellView view() {
        // Created lazily, once per instance, and reused on later calls.
        if (shellView == null) {
            shellView = new LocalShellView(this);
        }
        return shellView;
    }

    @Override
    public void exitAndWait() throws IOException {
        try {
            // Refreshing first means a process that already died on its own is only cleared by
            // resetState, and no exit callback runs.
            lock.lock();
            refreshRunningState();
            if (!running) {
                resetState();
                return;
            }

            exitCallback.accept(this);

            exiting = true;

            if (process.isAlive()) {
                // If a stream is already closed or the application is shutting down, the dialect's
                // exit preparation is skipped and the process is destroyed after its streams are
                // closed. Otherwise the dialect prepares a normal exit first.
                boolean forceClose = isAnyStreamClosed() || AppOperationMode.isInShutdown();
                if (!forceClose) {
                    getShellDialect().getDumbMode().prepareDumbExit(this);
                }
                getStdout().close();
                getStderr().close();
                getStdin().close();
                if (forceClose) {
                    process.destroy();
                }
                try {
                    // Returns after at most exitTimeout milliseconds whether or not the process
                    // ended, and an interrupt just ends the wait; in every case state is reset
                    // afterwards.
                    process.waitFor(exitTimeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignored) {
                }
            }

            resetState();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public SudoCache getSudoCache() {
        if (sudoCache == null) {
            sudoCache = new LocalSudoCache(this);
        }
        return sudoCache;
    }

    /**
     * Clears the process, streams and all flags, so a later start sees no process and launches a
     * new one, and a later kill or exitAndWait only resets again.
     */
    private void resetState() {
        uuid = null;
        running = false;
        process = null;
        stdinStream = null;
        stdoutStream = null;
        stderrStream = null;
        starting = false;
        exiting = false;
    }

    public void refreshRunningState() {
        // Only true when a process exists and the operating system still reports it alive.
        this.running = process != null && process.isAlive();
    }

    @Override
    public void closeStdin() {
        try {
            lock.lock();
            // Without a process the streams are null, so there is nothing to close.
            if (process == null) {
                return;
            }

            getStdin().close();
            ThreadHelper.sleep(100);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isAnyStreamClosed() {
        // Reports false when no process exists, because the stream fields are null in that state.
        if (process == null) {
            return false;
        }

        return getStdin().isClosed() || getStdout().isClosed() || getStderr().isClosed();
    }

    @Override
    public void close() {
        try {
            lock.lock();
            // A shell that is not occasional stays running; only an explicit shutdown, kill or
            // restart stops it.
            if (!occasional) {
                return;
            }

            shutdown();
        } finally {
            lock.unlock();
        }
    }

    @Override
    @SneakyThrows
    public void shutdown() {
        try {
            lock.lock();
            TrackEvent.withTrace("Closing local shell ...").handle();
            // If the orderly exit fails with an IOException, the process is killed forcibly and
            // the original exception is rethrown; @SneakyThrows lets that checked exception escape
            // without a throws clause.
            try {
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
        try {
            lock.lock();
            // A shell that is not running is only reset, and killCallback does not run.
            if (!running) {
                resetState();
                return;
            }

            TrackEvent.withTrace("Killing local shell ...").handle();
            process.destroyForcibly();
            // The descendant list is a snapshot taken after the parent was destroyed; a failure on
            // one descendant is ignored so the remaining ones are still destroyed.
            for (var d : process.descendants().toList()) {
                try {
                    d.destroyForcibly();
                } catch (RuntimeException ignored) {
                }
            }
            resetState();
            // Runs after resetState, so the callback sees the shell already marked as stopped.
            killCallback.run();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void killExternal() {
        try {
            if (!isRunning(true)) {
                return;
            }

            TrackEvent.withTrace("Killing local shell ...").handle();
            process.destroyForcibly();
            for (var d : process.descendants().toList()) {
                try {
                    d.destroyForcibly();
                } catch (RuntimeException ignored) {
                }
            }
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    @Override
    public void setExitTimeout(int exitTimeout) {
        this.exitTimeout = exitTimeout;
    }

    @Override
    public void setDumbOpen(ShellOpenFunction dumbStartFunction) {
        // A local shell always launches itself through spawnProcess, so custom open functions are
        // rejected.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setTerminalOpen(ShellOpenFunction terminalStartFunction) {
        throw new UnsupportedOperationException();
    }

    public Optional<ShellControl> getParentControl() {
        // A local shell has no parent shell.
        return Optional.empty();
    }

    @Override
    public void closeStdout() {
        try {
            lock.lock();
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
        return ParentSystemAccess.identity();
    }

    @Override
    public void setParentSystemAccess(ParentSystemAccess access) {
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
        return getShellDialect();
    }

    @Override
    public void setOriginalShellDialect(ShellDialect shellDialect) {
        throw new UnsupportedOperationException();
    }

    @Override
    public LocalProcessOutputStream getStdin() {
        return stdinStream;
    }

    @Override
    @SneakyThrows
    public ShellControl start() {
        try {
            lock.lock();
            // A process that died since the last call is cleared first, so a crashed shell is
            // relaunched instead of being reported as running.
            if (process != null && !process.isAlive()) {
                resetState();
            }

            if (running) {
                return this;
            }

            // A call on the same thread while launch is still initializing returns at once,
            // because the lock is reentrant; a call from another thread blocks on the lock
            // instead.
            if (starting) {
                return this;
            }

            launch();
            return this;
        } catch (Throwable ex) {
            // First try to fall back to others
            super.errorCallback.accept(ex);
            var throwable = super.exceptionConverter.convert(ex);
            // Set only if the fallback action's handle method is invoked while builder.handle()
            // processes the error event.
            var useFallback = new AtomicBoolean();
            var builder = ErrorEventFactory.fromThrowable(throwable)
                    .description(
                            "Unable to launch local shell "
                                    + ProcessControlProviderImpl.get().getEffectiveLocalDialect().getDisplayName())
                    .documentationLink(occasional ? DocumentationLink.LOCAL_SHELL_OCCASIONAL : DocumentationLink.LOCAL_SHELL_ERROR);

            var nextFallback = ProcessControlProviderImpl.get().getNextFallbackDialect();
            var customFallback = new ErrorAction() {
                @Override
                public String getName() {
                    return "Fall back to "
                            + nextFallback.getDisplayName()
                            + " as an alternative shell";
                }

                @Override
                public String getDescription() {
                    return "Attempt to handle all operations only using " + nextFallback.getDisplayName();
                }

                @Override
                public boolean handle(ErrorEvent event) {
                    useFallback.set(true);
                    return true;
                }
            };

            // Occasional shells are never offered the fallback, so for them the converted error is
            // always rethrown.
            if (!occasional) {
                builder.customAction(customFallback);
            }

            builder.handle();

            if (!useFallback.get()) {
                throw throwable;
            }

            // The fallback is tried once: the provider switches dialect and launch runs again, and
            // a second failure is converted and thrown with no further fallback.
            try {
                ProcessControlProviderImpl.get().toggleFallbackShell();
                launch();
                return this;
            } catch (Exception e2) {
                super.errorCallback.accept(ex);
                var fallBackThrow = super.exceptionConverter.convert(e2);
                ErrorEventFactory.preconfigure(ErrorEventFactory.fromThrowable(e2).documentationLink(DocumentationLink.LOCAL_SHELL_ERROR));
                throw fallBackThrow;
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public LocalProcessInputStream getStdout() {
        return stdoutStream;
    }

    @Override
    public void checkLicenseOrThrow() {
        // Each licensed feature registered on this shell can throw when unsupported; the first one
        // that does stops the loop.
        for (var f : licensedFeatures) {
            f.throwIfUnsupported();
        }
    }

    @Override
    public LocalProcessInputStream getStderr() {
        return stderrStream;
    }

    @Override
    public String prepareIntermediateTerminalOpen(
            TerminalInitFunction initFunction, TerminalInitScriptConfig config, WorkingDirectoryFunction workingDirectory) {
        // Terminal commands are built for a background session taken from
        // getActiveReplacementBackgroundSession, which may be the session of the local store or a
        // newly started occasional shell.
        var active = getActiveReplacementBackgroundSession().orElseThrow();

        // Run before the user-facing setup: environment preparation, a cd to the user's home, and
        // exporting MIRARIA_SESSION with the current application session id.
        var preInit = new ArrayList<String>();
        preInit.add(active.getShellDialect().prepareTerminalEnvironmentCommands());
        preInit.add(active.getShellDialect().getCdCommand(AppSystemInfo.ofCurrent().getUserHome().toString()));
        preInit.add(active.getShellDialect()
                .getSetEnvironmentVariableCommand(
                        "MIRARIA_SESSION", AppProperties.get().getSessionId().toString()));

        var postInit = new ArrayList<String>();
        var userCustomEnv = active.getShellDialect().prepareEnvironmentForCustomTerminalScripts();
        if (userCustomEnv != null) {
            postInit.add(userCustomEnv);
        }

        // Only init commands that can run in the session's dialect contribute, each adding its
        // terminal content when it has any.
        for (var ttc : this.terminalInitCommands) {
            if (!ttc.canPotentiallyRunInDialect(active.getShellDialect())) {
                continue;
            }

            var cmd = ttc.terminalContent(active);
            if (cmd.isPresent()) {
                postInit.add(cmd.get());
            }
        }

        // The terminal-specific commands from the config are only evaluated when the init function
        // yields null, so at most one of t and lt is added to postInit.
        String t = initFunction.isSpecified() ? initFunction.apply(active) : null;
        String lt = null;
        if (t == null && config.getTerminalSpecificCommands().isSpecified()) {
            lt = config.getTerminalSpecificCommands().apply(active);
        }

        if (lt != null) {
            postInit.add(lt);
        }

        if (t != null) {
            postInit.add(t);
        }

        var useDefaultScript = shouldUseDefaultScript(t);
        var file = TerminalLauncher.constructTerminalInitFile(
                active.getShellDialect(),
                active,
                workingDirectory,
                preInit,
                postInit,
                config,
                useDefaultScript);

        // Logs the init file and both command lists at debug level so the generated script can be
        // traced.
        TrackEvent.withDebug("Writing open init script")
                .tag("initFile", file)
                .tag("preInit", preInit)
                .tag("postInit", postInit)
                .handle();
        return active.getShellDialect().terminalInitCommand(active, file.toString(), useDefaultScript);
    }

    @Override
    public ShellSecurityPolicy getEffectiveSecurityPolicy() {
        // A fresh policy on each call that always permits creating temporary scripts.
        return new ShellSecurityPolicy() {
            @Override
            public boolean permitTempScriptCreation() {
                return true;
            }
        };
    }

    @Override
    public String buildElevatedCommand(CommandConfiguration config, String index, UUID request, CountDown countDown, String command) {
        // Elevation is delegated to the dialect's askpass, using this shell's elevation handler
        // after wrapping it.
        return getShellDialect().getAskpass().elevateDumbCommand(this, request, wrapElevationHandler(elevationHandler), countDown, index, command, config);
    }

    @Override
    public void restart() {
        try {
            // The lock is held across both steps, so no other thread can use the shell between the
            // shutdown and the new start.
            lock.lock();
            shutdown();
            start();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public ShellControl elevated(ElevationFunction elevationFunction) {
        // We don't do anything in here
        return this;
    }

    @Override
    public Optional<ShellControl> getActiveReplacementBackgroundSession() {
        var storage = DataStorage.get();
        // Without data storage a new occasional shell is started, which close() will shut down.
        // Otherwise the session of the local store is reused or started.
        return storage == null
                ? Optional.of(new LocalShellControl(true).start())
                : Optional.of(((ShellStore) storage
                        .local()
                        .getStore())
                        .getOrStartSession());
    }

    @Override
    public ShellControl withSecurityPolicy(ShellSecurityPolicy policy) {
        return this;
    }

    public void launch() throws Exception {
        // Any failure in this sequence clears the static caches, kills the process, which also
        // resets state, and rethrows the original throwable.
        try {
            process = spawnProcess();
            command = process.info().commandLine().orElse(null);
            uuid = UUID.randomUUID();
            TrackEvent.withTrace("Starting local shell")
                    .tag("command", command)
                    .tag("id", getUuid())
                    .handle();

            stdinStream = createStdin();
            stdoutStream = createStdout();
            stderrStream = createStderr();

            // Marked running as soon as the streams exist, because the initialization below
            // already talks to the shell through them.
            running = true;

            var countDown = CountDown.of();
            // Initialization gets 15000 ms on Windows and 10000 ms elsewhere, measured from here.
            countDown.start(OsType.ofLocal() == OsType.WINDOWS ? 15000L : 10000L);

            starting = true;
            // ASCII is used only to detect the dialect and state; the real charset is determined
            // from the dialect further down unless one was already set.
            var charset = StandardCharsets.US_ASCII;
            var initializer = new DumbShellInitializer(this, charset, command, UUID.randomUUID().toString(), countDown, null);
            initializer.initialize();
            this.dumbInit = initializer.getShellDialect();
            this.dumbState = initializer.getState();

            // A background shell that got a terminal attached is rejected, with the error event
            // preset to link the tty documentation.
            if (getTtyState() != ShellTtyState.NONE) {
                var ex = new UnsupportedOperationException("Local background shell has a tty allocated");
                ErrorEventFactory.preconfigure(
                        ErrorEventFactory.fromThrowable(ex).documentationLink(DocumentationLink.TTY));
                throw ex;
            }

            dumbInit.getDumbMode().throwIfUnsupported();

            TrackEvent.withTrace("Local shell started up")
                    .tag("elapsed", countDown.getMillisecondsElapsed() + "ms")
                    .handle();

            dumbInit.getDumbMode().prepareImmediateDumbInit(this);

            if (this.charset == null) {
                this.charset = getShellDialect().determineCharset(this);
            }

            this.osType = OsType.ofLocal().toAny();
            dumbInit.getDumbMode().prepareDumbInit(this);

            // Checks that the process survived the dialect's initialization before running any
            // probes through it.
            if (!isRunning(true)) {
                throw new IllegalStateException("Local shell exited upon startup");
            }

            if (this.tempDir == null) {
                // Keeps an instance value that is already set, otherwise takes the static cache,
                // and only probes through the shell when both are empty; the result then fills the
                // cache. The OS name below follows the same order.
                this.tempDir = cachedTempDir != null ? cachedTempDir : GuestExecPredicates.determineTempDirectory(this);
                cachedTempDir = this.tempDir;
            }
            ShellTemp.checkTempDirectory(this);

            if (this.osName == null) {
                this.osName = cachedOsName != null ? cachedOsName : GuestExecPredicates.determineOsName(this);
                cachedOsName = this.osName;
            }

            writeLine(getInitDialect().getSetEnvironmentVariableCommand(
                    "MIRARIA_SESSION", AppProperties.get().getSessionId().toString()));

            // The working directory is changed only after MIRARIA_SESSION is set, and before the
            // data bin directory is added to PATH and the init callbacks run.
            if (workingDirectoryFunction.isSpecified()) {
                FilePath wd = workingDirectoryFunction.apply(this);
                // Set the working directory by cding to it.
                view().cd(wd.toString());
            }

            writeLine(getInitDialect().addToPathVariableCommand(
                    List.of(AppProperties.get().getDataBinDir().toString()), true));

            // Init callbacks run in list order, after the environment, working directory and PATH
            // are set up.
            for (var c : initCallbacks) {
                c.accept(this);
            }

            ProcessControlReset.reset(this);
            // Cleared only after the reset, so a nested start on this thread keeps returning early
            // until initialization is complete.
            starting = false;
        } catch (Throwable t) {
            cachedTempDir = null;
            cachedOsName = null;
            kill();
            throw t;
        }
    }

    @SneakyThrows
    private LocalProcessInputStream createStdout() {
        // The process input stream carries the child's standard output; it is wrapped in the
        // Windows or POSIX stream type that matches the local OS.
        var base = process.getInputStream();
        if (OsType.ofLocal() == OsType.WINDOWS) {
            return new WindowsProcessInputStream(base);
        } else {
            return new PosixProcessInputStream(base);
        }
    }

    @SneakyThrows
    private LocalProcessInputStream createStderr() {
        if (OsType.ofLocal() == OsType.WINDOWS) {
            return new WindowsProcessInputStream(process.getErrorStream());
        } else {
            return new PosixProcessInputStream(process.getErrorStream());
        }
    }

    @SneakyThrows
    private LocalProcessOutputStream createStdin() {
        if (OsType.ofLocal() == OsType.WINDOWS) {
            return new WindowsProcessOutputStream(process.getOutputStream());
        } else {
            return new PosixProcessOutputStream(process.getOutputStream());
        }
    }

    /**
     * Builds the launch command of the effective local dialect. On non-Windows systems where
     * setsid is available, the command is prefixed with it so the shell runs in its own session.
     */
    private static Process spawnProcess() throws IOException {
        var d = ProcessControlProviderImpl.get().getEffectiveLocalDialect();
        var baseCommand = d.getLaunchCommand().localCommand().stream();

        // Run the shell in its own session where setsid is available
        if (OsType.ofLocal() != OsType.WINDOWS && AppSid.isHasSetsid()) {
            baseCommand = Stream.concat(Stream.of("setsid"), baseCommand);
        }

        var pb = new ProcessBuilder(baseCommand.toList());
        // The shell always starts in the shell folder under the data directory, which is created
        // first if it is missing.
        var dir = AppProperties.get().getDataDir().resolve("shell");
        FileUtils.forceMkdir(dir.toFile());
        pb.directory(dir.toFile());

        var env = pb.environment();
        // Turns off colored output, declares a dumb terminal type and sets every locale variable
        // to C.UTF-8, so the shell runs with these settings whatever the user's environment holds.
        env.put("NO_COLOR", "true");
        env.put("TERM", "dumb");
        env.put("LC_ALL", "C.UTF-8");
        env.put("LANGUAGE", "C.UTF-8");
        env.put("LANG", "C.UTF-8");

        if (OsType.ofLocal() == OsType.WINDOWS) {
            // On Windows the inherited PowerShell module path is removed from the child's
            // environment.
            env.remove("PSModulePath");
        }

        env.put("DISABLE_AUTO_UPDATE", "true");
        env.put("POWERLEVEL9K_INSTANT_PROMPT", "off");
        env.remove("_JPACKAGE_LAUNCHER");
        // The platform hint is added only on Linux hosts that are not virtual machines.
        if (OsType.ofLocal() == OsType.LINUX && !AppSystemInfo.ofLinux().isVirtualMachine()) {
            env.put("ELECTRON_OZONE_PLATFORM_HINT", "auto");
        }

        try {
            return pb.start();
        } catch (IOException ex) {
            // A start failure is rethrown as ShellSpawnException, keeping the cause and its
            // message.
            throw new ShellSpawnException("Unable to launch required system shell: " + ex.getLocalizedMessage(), ex);
        }
    }
}
