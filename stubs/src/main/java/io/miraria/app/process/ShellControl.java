// Stand-in for the host application's ShellControl: a running shell session that commands are sent to.
package io.miraria.app.process;

import io.miraria.app.ext.DataStore;
import io.miraria.app.util.LicensedFeature;
import io.miraria.core.FailableConsumer;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import lombok.SneakyThrows;

public interface ShellControl extends ProcessControl {

    @Override
    ShellControl start();

    @Override
    ShellControl withExceptionConverter(ProcessExceptionConverter converter);

    @Override
    LocalProcessInputStream getStdout();

    @Override
    LocalProcessInputStream getStderr();

    @Override
    LocalProcessOutputStream getStdin();

    default LocalProcessOutputStream getStdinStream() {
        return getStdin();
    }

    ReentrantLock getLock();

    /** How many milliseconds exitAndWait waits for the shell to end. */
    void setExitTimeout(int exitTimeout);

    void writeLine(String line);

    void writeLine(String line, boolean trace);

    void closeStdin();

    void closeStdout();

    boolean isAnyStreamClosed();

    void shutdown();

    void killExternal();

    void restart();

    ShellView view();

    ShellDialect getOriginalShellDialect();

    void setOriginalShellDialect(ShellDialect dialect);

    ShellTtyState getTtyState();

    OsType.Any getOsType();

    String getOsName();

    FilePath getSystemTemporaryDirectory();

    boolean isLocal();

    boolean isInteractive();

    void setNonInteractive();

    void setSubShellActive(boolean active);

    List<UUID> getExitUuids();

    ParentSystemAccess getParentSystemAccess();

    void setParentSystemAccess(ParentSystemAccess access);

    ParentSystemAccess getLocalSystemAccess();

    SudoCache getSudoCache();

    ElevationHandler getElevationHandler();

    void setElevationHandler(ElevationHandler handler);

    ShellControl elevated(ElevationFunction function);

    /**
     * A sub shell of this shell's dialect (not a login shell, so it keeps this shell's environment), elevated when
     * the function asks for it; the caller starts and closes it.
     */
    default ShellControl elevateIfNeeded(ElevationFunction function) {
        var dialect = getShellDialect();
        return subShell(dialect, () -> CommandBuilder.of().add(dialect.getExecutableName())).elevated(function);
    }

    String buildElevatedCommand(
            CommandConfiguration command, String prefix, UUID requestId, CountDown countDown, String user);

    ShellControl withSecurityPolicy(ShellSecurityPolicy policy);

    ShellSecurityPolicy getEffectiveSecurityPolicy();

    Optional<DataStore> getSourceStore();

    Optional<UUID> getSourceStoreId();

    ShellControl withSourceStore(DataStore store);

    void requireLicensedFeature(LicensedFeature feature);

    void checkLicenseOrThrow();

    ShellControl onInit(FailableConsumer<ShellControl, Exception> consumer);

    ShellControl onExit(Consumer<ShellControl> consumer);

    ShellControl onKill(Runnable runnable);

    ShellControl onStartupFail(Consumer<Throwable> consumer);

    /** Whether a sub shell currently runs inside this shell (it then cannot take commands). */
    boolean isSubShellActive();

    boolean isInitializing();

    boolean isExiting();

    /** Whether sub shells (ssh, sudo, other shells) can be opened inside this shell. */
    default boolean canHaveSubshells() {
        return true;
    }

    ShellControl withInitSnippet(ShellTerminalInitCommand init);

    void setWorkingDirectory(WorkingDirectoryFunction function);

    void setDumbOpen(ShellOpenFunction function);

    void setTerminalOpen(ShellOpenFunction function);

    String prepareIntermediateTerminalOpen(
            TerminalInitFunction content, TerminalInitScriptConfig config, WorkingDirectoryFunction workingDirectory);

    Optional<ShellControl> getActiveReplacementBackgroundSession();

    ShellControl subShell();

    /**
     * A sub shell that opens the given dialect's login shell inside this one. A dialect that switches
     * to another one for dumb sessions runs that one through its -c option.
     */
    default ShellControl subShell(ShellDialect dialect) {
        return subShell(dialect, () -> CommandBuilder.of().addAll(sc -> dialect.getLaunchCommand().loginCommand(sc.getOsType())));
    }

    /** A sub shell of the dialect that opens with the given command, or runs a command through the dialect's -c option. */
    private ShellControl subShell(ShellDialect dialect, java.util.function.Supplier<CommandBuilder> openCommand) {
        var sub = subShell();
        var open = new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                return openCommand.get();
            }

            @Override
            public CommandBuilder prepareWithInitCommand(String command) {
                return CommandBuilder.of().add(dialect.getExecutableName(), "-c").addLiteral(command);
            }
        };
        sub.setOriginalShellDialect(dialect);
        sub.setDumbOpen(open);
        sub.setTerminalOpen(open);
        return sub;
    }

    CommandControl command(CommandBuilder command);

    default CommandControl command(String command) {
        return command(CommandBuilder.ofString(command));
    }

    @SneakyThrows
    default CommandControl command(FailableConsumer<CommandBuilder, Exception> builder) {
        var b = CommandBuilder.of();
        builder.accept(b);
        return command(b);
    }

    default void executeSimpleCommand(CommandBuilder command) {
        command(command).execute();
    }

    default void executeSimpleCommand(String command) {
        command(command).execute();
    }

    /** True when the command exits with code 0. */
    default boolean executeSimpleBooleanCommand(String command) {
        return command(command).executeAndCheck();
    }

    default String executeSimpleStringCommand(String command) {
        return command(command).readStdoutOrThrow();
    }

    /** Once the shell has started, its dialect, tty state, OS and name are kept in the store's state. */
    default ShellControl withShellStateInit(io.miraria.app.ext.StatefulDataStore<? extends ShellStoreState> store) {
        return onInit(sc -> {
            ShellStoreState state = store.getState();
            // A process that is no shell (an sftp client) does not change what the store's shell is
            if (sc.getShellDialect() != null && sc.getShellDialect().getDumbMode().supportsAnyPossibleInteraction()) {
                state.setShellDialect(sc.getShellDialect());
            }
            state.setTtyState(sc.getTtyState());
            state.setOsType(sc.getOsType());
            state.setOsName(sc.getOsName());
            state.setRunning(true);
        });
    }

    /** When the shell fails to start, the store's state says it is not running. */
    default ShellControl withShellStateFail(io.miraria.app.ext.StatefulDataStore<? extends ShellStoreState> store) {
        return onStartupFail(t -> store.getState().setRunning(false));
    }

    /** Runs the function in a shell of the given dialect: this one when it is of that dialect, else a sub shell. */
    @SneakyThrows
    default <T> T enforceDialect(ShellDialect dialect, io.miraria.core.FailableFunction<ShellControl, T, Exception> function) {
        if (getShellDialect() != null && getShellDialect().isCompatibleTo(dialect)) {
            return function.apply(this);
        }
        try (var sub = subShell(dialect).start()) {
            return function.apply(sub);
        }
    }
}
