/*
 * Holds the shared setup state of a shell control: init snippets, init callbacks, lifecycle
 * handlers, required licensed features, the source store, and the dialect, OS and tty details.
 * Builder-style methods such as onInit, onExit, withInitSnippet and withSourceStore record a
 * setting and return this, so calls can be chained. The getStored methods read cached system state
 * from the source store, but only when it is a stateful store with a matching state type.
 * writeLine sends text straight to stdin, using the dialect's newline when interaction is
 * possible.
 */
package io.miraria.ext.proc;

import io.miraria.app.core.AppProperties;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ElevationHandler;
import io.miraria.app.process.ProcessExceptionConverter;
import io.miraria.app.process.SecretReference;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellStoreState;
import io.miraria.app.process.ShellTerminalInitCommand;
import io.miraria.app.process.ShellTtyState;
import io.miraria.app.process.ShellView;
import io.miraria.app.process.SudoCache;
import io.miraria.app.process.SystemState;
import io.miraria.app.process.TerminalInitFunction;
import io.miraria.app.process.TerminalInitScriptConfig;
import io.miraria.app.process.WorkingDirectoryFunction;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.LicensedFeature;
import io.miraria.core.FailableConsumer;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.proc.util.ProcSecurityPolicy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.SequencedSet;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;

public abstract class InitializableProcessControl extends BaseProcessControl implements ShellControl {

    @Getter
    protected final List<ShellTerminalInitCommand> initCommands = new ArrayList<>();

    /**
     * Unlike the single exit, kill and startup-fail handlers, init callbacks accumulate: each
     * onInit call appends one, in call order.
     */
    protected final List<FailableConsumer<ShellControl, Exception>> initCallbacks = new ArrayList<>(List.of());

    /**
     * Computed once at construction from the app properties, so it reflects the edition in effect
     * when this control was created.
     */
    @Getter
    protected final boolean freeVersion = !AppProperties.get().isFullVersion();

    /**
     * Insertion-ordered and duplicate-free, so requiring the same feature twice records it once
     * and keeps the order of first request.
     */
    protected final SequencedSet<LicensedFeature> requiredLicensedFeatures = new LinkedHashSet<>();
    protected String name;
    protected FilePath systemTemporaryDirectory;

    /**
     * These handlers default to no-ops; onExit, onKill and onStartupFail replace the current
     * handler rather than adding another.
     */
    protected Consumer<ShellControl> exitHandler = c -> {};

    protected Runnable killHandler = () -> {};

    protected Consumer<Throwable> startupFailHandler = c -> {};

    @Setter
    protected String user;

    @Getter
    protected boolean initializing;

    @Getter
    protected boolean exiting;

    @Getter
    @Setter
    protected ElevationHandler elevationHandler;

    @Getter
    protected String osName;

    protected DataStore sourceStore;

    protected ShellDialect shellDialect;

    @Getter
    protected OsType.Any osType;

    protected WorkingDirectoryFunction workingDirectoryFunction = WorkingDirectoryFunction.none();

    /**
     * Starts true; setNonInteractive clears it, and nothing here sets it back.
     */
    @Getter
    protected boolean interactive = true;

    @Getter
    protected ShellTtyState ttyState;

    @Override
    public void writeLine(String line) {
        writeLine(line, true);
    }

    @Override
    @SneakyThrows
    public void writeLine(String line, boolean trace) {
        // Throws an IOException (via SneakyThrows, without declaring it) when stdin is missing or
        // closed, before any trace event is logged.
        if (getStdin() == null || getStdin().isClosed()) {
            throw new IOException("Input is closed");
        }

        if (trace) {
            TrackEvent.withTrace("Writing line").tag("line", line).handle();
        }

        // The dialect's own newline is used only when a dialect is set and its dumb mode supports
        // some interaction; otherwise a plain LF is sent, e.g. with a null dialect "ls" is written
        // as "ls\n".
        var newLine = getShellDialect() != null && getShellDialect().getDumbMode().supportsAnyPossibleInteraction()
                        ? getShellDialect().getNewLine().getNewLineString()
                        : "\n";
        // Encoded with this control's charset and flushed at once, so the shell receives the line
        // without waiting for a buffer to fill.
        getStdin().write((line + newLine).getBytes(getCharset()));
        getStdin().flush();
    }

    protected ShellView shellView;

    protected SudoCache sudoCache;

    @Override
    public ShellView view() {
        // Created on first use, then the same view is returned on later calls.
        if (shellView == null) {
            shellView = new ShellView(this);
        }
        return shellView;
    }

    @Override
    public void setNonInteractive() {
        interactive = false;
    }

    @Override
    public void setWorkingDirectory(WorkingDirectoryFunction function) {
        this.workingDirectoryFunction = function;
    }

    // Marks the sudo cache as requiring a password before delegating each request
    protected ElevationHandler wrapElevationHandler(ElevationHandler elevationHandler) {
        return new ElevationHandler() {
            @Override
            public boolean handleRequest(UUID requestId, CountDown countDown, boolean confirmIfNeeded, boolean interactive) {
                // Done before delegating, so the cache is already flagged even if the wrapped
                // handler then fails or returns false.
                InitializableProcessControl.this.getSudoCache().setRequiresPassword();
                return elevationHandler.handleRequest(requestId, countDown, confirmIfNeeded, interactive);
            }

            @Override
            public SecretReference getSecretRef() {
                // The secret reference is passed through from the wrapped handler unchanged.
                return elevationHandler.getSecretRef();
            }
        };
    }

    @Override
    public Optional<DataStore> getSourceStore() {
        return Optional.ofNullable(sourceStore);
    }

    @Override
    public Optional<UUID> getSourceStoreId() {
        // Resolves the store to the UUID of its storage entry; empty when no source store is set
        // or storage finds no entry for it.
        return getSourceStore()
                .flatMap(s -> DataStorage.get().getStoreEntryIfPresent(s, true))
                .map(DataStoreEntry::getUuid);
    }

    @Override
    public ShellControl withSourceStore(DataStore store) {
        this.sourceStore = store;
        // Setting a store also replaces the security policy with one derived from that store, so
        // the two stay in step.
        withSecurityPolicy(ProcSecurityPolicy.forStore(store));
        return this;
    }

    @Override
    public void requireLicensedFeature(LicensedFeature feature) {
        requiredLicensedFeatures.add(feature);
    }

    @Override
    public ShellControl onInit(FailableConsumer<ShellControl, Exception> con) {
        initCallbacks.add(con);
        return this;
    }

    @Override
    public ShellControl onExit(Consumer<ShellControl> con) {
        exitHandler = con;
        return this;
    }

    @Override
    public ShellControl onKill(Runnable r) {
        killHandler = r;
        return this;
    }

    @Override
    public ShellControl onStartupFail(Consumer<Throwable> r) {
        startupFailHandler = r;
        return this;
    }

    @Override
    public FilePath getSystemTemporaryDirectory() {
        return systemTemporaryDirectory;
    }

    @Override
    public ShellControl withInitSnippet(ShellTerminalInitCommand init) {
        // Snippets already present by equals are skipped, so each is added once and first-added
        // order is kept.
        if (!getInitCommands().contains(init)) {
            getInitCommands().add(init);
        }
        return this;
    }

    @Override
    public ShellControl subShell() {
        // Each call builds a new sub-shell on top of this control; none is reused.
        return new SubShellControl(this);
    }

    @Override
    public CommandControl command(CommandBuilder command) {
        // The same builder is passed as both command arguments to the provider.
        return ProcessControlProvider.get().command(this, command, command);
    }

    public abstract void exitAndWait() throws IOException;

    @Getter
    @Setter
    protected boolean subShellActive;

    // PowerShell remoting session commands are not usable here
    protected boolean isUsableCommand(String command) {
        // Null is also treated as unusable, and any command containing the text New-PSSession is
        // rejected.
        return command != null && !command.contains("New-PSSession");
    }

    public Boolean getStoredRunning() {
        var source = getSourceStore();
        if (source.isPresent()
                && source.get() instanceof StatefulDataStore<?> s
                && s.getState() instanceof ShellStoreState sss) {
            // A shell state with no running flag yields false, not null; null comes back only when
            // there is no stateful source store with a ShellStoreState, e.g. a store whose state
            // is a plain SystemState.
            return sss.getRunning() != null ? sss.getRunning() : false;
        }

        return null;
    }

    public ShellDialect getStoredShellDialect() {
        var source = getSourceStore();
        if (source.isPresent()
                && source.get() instanceof StatefulDataStore<?> s
                && s.getState() instanceof SystemState sss) {
            // Null when no source store is set, when it is not stateful, or when its state is not
            // a SystemState.
            return sss.getShellDialect();
        }

        return null;
    }

    /**
     * Same lookup as getStoredShellDialect, returning the stored tty state or null.
     */
    public ShellTtyState getStoredTtyState() {
        var source = getSourceStore();
        if (source.isPresent()
                && source.get() instanceof StatefulDataStore<?> s
                && s.getState() instanceof SystemState sss) {
            return sss.getTtyState() != null ? sss.getTtyState() : null;
        }

        return null;
    }

    /**
     * Same lookup again, returning the stored OS type or null under the same conditions.
     */
    public OsType getStoredOsType() {
        var source = getSourceStore();
        if (source.isPresent()
                && source.get() instanceof StatefulDataStore<?> s
                && s.getState() instanceof SystemState sss) {
            return sss.getOsType() != null ? sss.getOsType() : null;
        }

        return null;
    }

    /**
     * Same lookup, returning the stored OS name or null.
     */
    public String getStoredOsName() {
        var source = getSourceStore();
        if (source.isPresent()
                && source.get() instanceof StatefulDataStore<?> s
                && s.getState() instanceof SystemState sss) {
            return sss.getOsName() != null ? sss.getOsName() : null;
        }

        return null;
    }

    @Override
    public ShellControl withExceptionConverter(ProcessExceptionConverter c) {
        // Sets the converter field inherited from BaseProcessControl.
        super.exceptionConverter = c;
        return this;
    }

    public String prepareTerminalOpen(TerminalInitScriptConfig config, WorkingDirectoryFunction cdToWorkingDir) {
        // A plain terminal open is the intermediate variant with no extra init function.
        return prepareIntermediateTerminalOpen(TerminalInitFunction.none(), config, cdToWorkingDir);
    }

    @Override
    public ShellDialect getShellDialect() {
        return shellDialect;
    }

    /**
     * Returns the same field as getShellDialect.
     */
    public ShellDialect getDialect() {
        return shellDialect;
    }
}
