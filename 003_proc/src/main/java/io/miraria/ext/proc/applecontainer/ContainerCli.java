/*
 * Wraps the `container` command-line tool on a given shell, turning its subcommands into
 * CommandControl objects and parsing their output. Most public methods first call ensureStarted,
 * which runs `container system start --disable-kernel-install`. They then build their command
 * through build, which prefixes `container` and attaches the error formatter and exception
 * converter. Listing parses the JSON from `ls -a --format json` into an id-to-status map, which
 * feeds both store creation and single-state lookup. openShell derives a sub-shell that enters a
 * container with `container exec` and `su -l`.
 */
package io.miraria.ext.proc.applecontainer;

import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandView;
import io.miraria.app.process.CommandViewBase;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.core.JacksonMapper;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import lombok.NonNull;
import lombok.SneakyThrows;

public class ContainerCli extends CommandViewBase {

    public ContainerCli(ShellControl shellControl) {
        super(shellControl);
    }

    /**
     * Error output is passed through unchanged.
     */
    private static String formatError(String input) {
        return input;
    }

    /**
     * Passes the throwable to ErrorEventFactory.expectedIfContains and returns a throwable of the
     * same type.
     */
    private static <T extends Throwable> T convertException(T throwable) {
        return ErrorEventFactory.expectedIfContains(throwable);
    }

    /**
     * The consumer appends the subcommand and its arguments after `container`; for example, adding
     * "--version" yields `container --version`.
     */
    protected CommandControl build(Consumer<CommandBuilder> con) {
        var b = CommandBuilder.of().add("container");
        con.accept(b);
        return shellControl
                .command(b)
                .withErrorFormatter(ContainerCli::formatError)
                .withExceptionConverter(ContainerCli::convertException);
    }

    public ContainerCli startShell() {
        shellControl.start();
        return this;
    }

    /**
     * Availability depends only on whether `container --help` succeeds. It skips ensureStarted, so
     * it can serve as the check that runs before the other commands.
     */
    public boolean isAvailable() {
        return shellControl
                .command("container --help")
                .withErrorFormatter(ContainerCli::formatError)
                .withExceptionConverter(ContainerCli::convertException)
                .executeAndCheck();
    }

    public Optional<String> getVersion() {
        ensureStarted();
        var output = build(commandBuilder -> commandBuilder.add("--version")).readStdoutOrThrow();
        // The regex captures the first run of non-space characters after "container CLI version";
        // for example, "container CLI version 0.4.1 (build x)" gives "0.4.1". Output without that
        // phrase gives an empty Optional.
        var m = Pattern.compile("container CLI version (\\S+)").matcher(output);
        if (m.find()) {
            var v = m.group(1);
            return Optional.of(v);
        }
        return Optional.empty();
    }

    /**
     * The command is run only for its effect, and its output is not read.
     */
    public void ensureStarted() {
        build(commandBuilder -> commandBuilder.add("system", "start", "--disable-kernel-install"))
                .execute();
    }

    public void startContainer(String name) {
        ensureStarted();
        build(commandBuilder -> commandBuilder.add("start").addQuoted(name)).execute();
    }

    public void stopContainer(String name) {
        ensureStarted();
        build(commandBuilder -> commandBuilder.add("stop").addQuoted(name)).execute();
    }

    public CommandControl inspectContainer(String name) {
        ensureStarted();
        // The command is returned unexecuted, so the caller decides how to read its output.
        return build(commandBuilder -> commandBuilder.add("inspect").addQuoted(name));
    }

    public CommandControl containerLogs(String name) {
        ensureStarted();
        // -f makes the log stream keep running, so the command is handed back for a terminal to
        // run rather than executed here.
        return build(commandBuilder -> commandBuilder.add("logs", "-f").addQuoted(name));
    }

    public List<DataStoreEntryRef<AppleContainerStore>> listContainers(
            DataStoreEntryRef<AppleContainerInstallStore> installRef) {
        ensureStarted();
        var listed = listContainerStates();
        return listed.entrySet().stream()
                .map(stringStringEntry -> {
                    // Status is compared case-insensitively, so both "Running" and "running" count
                    // as running; any other status, such as "stopped", counts as not running.
                    boolean running =
                            stringStringEntry.getValue().toLowerCase(Locale.ROOT).equals("running");
                    // The container id from the map becomes the container name, and the identity
                    // is a breakout of the install entry.
                    var res = new AppleContainerStore(
                            installRef, stringStringEntry.getKey(), IdentityValue.ofBreakout(installRef.get()));
                    // A new entry is created for each container, and its persistent state is
                    // filled from the listed status.
                    var entry = DataStoreEntry.createNew(res.getName(), res);
                    entry.setStorePersistentState(ContainerStoreState.builder()
                            .containerState(stringStringEntry.getValue())
                            .running(running)
                            .build());
                    // Each item is wrapped in an Optional that is always present, so after flatMap
                    // every listed container gives exactly one ref.
                    return Optional.of(entry.<AppleContainerStore>ref());
                })
                .flatMap(Optional::stream)
                .toList();
    }

    public String getContainerState(String name) {
        ensureStarted();
        var listed = listContainerStates();
        // An id missing from the listing gives "?".
        return listed.getOrDefault(name, "?");
    }

    // Maps container id to its status
    @SneakyThrows
    private Map<String, String> listContainerStates() {
        // Try-with-resources closes the started command after its stdout is read.
        try (var control = build(commandBuilder -> commandBuilder.add("ls", "-a", "--format", "json"))
                .start()) {
            var output = control.readStdoutOrThrow();
            var json = JacksonMapper.getDefault().readTree(output);
            // Output that parses but is not a JSON array gives an empty map.
            if (!json.isArray()) {
                return Map.of();
            }
            // LinkedHashMap keeps the CLI's listing order; a repeated id keeps its first position
            // but takes the last status.
            var map = new LinkedHashMap<String, String>();
            for (var s : json) {
                if (!s.isObject()) {
                    continue;
                }
                // Non-object elements are skipped, while a missing status, configuration or id
                // makes Jackson's required throw.
                var status = s.required("status").asText();
                var configuration = s.required("configuration");
                var id = configuration.required("id").asText();
                map.put(id, status);
            }
            return map;
        }
    }

    public ShellControl openShell(String container, String user, Supplier<Boolean> useCommandFlag) {
        ensureStarted();
        var shell = shellControl.subShell();
        // The plain and the terminal open functions share the container and user and differ only
        // in the tty flag.
        shell.setDumbOpen(createShellOpenFunction(container, user, false, useCommandFlag));
        shell.setTerminalOpen(createShellOpenFunction(container, user, true, useCommandFlag));
        return shell.withExceptionConverter(ContainerCli::convertException);
    }

    private ShellOpenFunction createShellOpenFunction(
            String container, String user, boolean tty, Supplier<Boolean> useCommandFlag) {
        return new ShellOpenFunction() {
            @Override
            public final CommandBuilder prepareWithoutInitCommand() {
                // `su -l` logs in as the given user, or with no user argument when user is null.
                var b = containerExecBuilder(container, tty).add("su", "-l");
                if (user != null) {
                    b.addQuoted(user);
                }
                return b;
            }

            @Override
            public final CommandBuilder prepareWithInitCommand(@NonNull String command) {
                var b = containerExecBuilder(container, tty).add("su", "-l");
                if (user != null) {
                    b.addQuoted(user);
                }
                // The supplier decides whether su takes the command via -c or --session-command
                b.add((CommandBuilder.Element) control -> {
                    return useCommandFlag.get() ? "-c" : "--session-command";
                });
                // The command is added literally after the flag and is not quoted.
                b.addLiteral(command);
                return b;
            }
        };
    }

    private static CommandBuilder containerExecBuilder(String container, boolean tty) {
        return CommandBuilder.of()
                .add("container", "exec", "--interactive", tty ? "--tty" : null)
                .addQuoted(container);
    }

    /**
     * start returns this view after starting the underlying shell.
     */
    public CommandView start() {
        return startShell();
    }
}
