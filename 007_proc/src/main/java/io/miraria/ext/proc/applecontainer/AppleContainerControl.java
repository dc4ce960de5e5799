/*
 * Drives the Apple container command-line tool through an existing shell session, with every
 * command prefixed by "container" and given the same error formatter and exception converter. Most
 * operations first run "system start" and then issue one subcommand, choosing the "machine"
 * variant when the target is a machine rather than a container. Status lookups parse the JSON from
 * the container and machine listing commands into name-to-state maps, which listEntries turns into
 * new store entries and getStatus queries. openShell returns a sub-shell whose open functions
 * enter the target through container exec or machine run, then through su or sh inside it.
 */
package io.miraria.ext.proc.applecontainer;

import com.fasterxml.jackson.databind.JsonNode;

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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import lombok.NonNull;

public class AppleContainerControl extends CommandViewBase {

    public AppleContainerControl(ShellControl shellControl) {
        super(shellControl);
    }

    /**
     * Error formatter shared by every command built here; it returns the command's output text
     * unchanged.
     */
    private static String formatError(String out) {
        return out;
    }

    /**
     * Exception converter shared by build, isAvailable and openShell; it hands each exception to
     * ErrorEventFactory.expectedIfContains and returns whatever comes back, keeping the original
     * type T.
     */
    private static <T extends Throwable> T convertException(T ex) {
        return ErrorEventFactory.expectedIfContains(ex);
    }

    /**
     * Central factory for subcommands: the builder callback appends arguments after the fixed
     * "container" prefix. For example, a callback that adds "ls", "-a" gives "container ls -a".
     * The result is returned unexecuted, so the caller decides whether to execute it, read its
     * stdout or start it.
     */
    protected CommandControl build(Consumer<CommandBuilder> builder) {
        var b = CommandBuilder.of().add("container");
        builder.accept(b);
        return shellControl
                .command(b)
                .withErrorFormatter(AppleContainerControl::formatError)
                .withExceptionConverter(AppleContainerControl::convertException);
    }

    public AppleContainerControl startShell() {
        shellControl.start();
        return this;
    }

    /**
     * Runs "container --help" directly and returns its success as a boolean; unlike most methods
     * here it does not call ensureSystemStarted first.
     */
    public boolean isAvailable() {
        return shellControl
                .command("container --help")
                .withErrorFormatter(AppleContainerControl::formatError)
                .withExceptionConverter(AppleContainerControl::convertException)
                .executeAndCheck();
    }

    public Optional<String> getVersion() {
        ensureSystemStarted();

        var out = build(commandBuilder -> commandBuilder.add("--version"))
                .readStdoutOrThrow();
        // Takes the first non-space token after the fixed prefix. For example, output "container
        // CLI version X-y (more)" yields "X-y"; output without the prefix yields an empty Optional
        // instead of an error.
        var matcher = Pattern.compile("container CLI version (\\S+)").matcher(out);
        if (!matcher.find()) {
            return Optional.empty();
        }

        return Optional.of(matcher.group(1));
    }

    /**
     * Called at the start of getVersion, start, stop, inspect, logs, listEntries and getStatus, so
     * each of those issues this extra command before its own.
     */
    public void ensureSystemStarted() {
        // Ensure containerization system services are running
        build(cmd -> cmd.add("system", "start", "--disable-kernel-install")).execute();
    }

    public void startContainer(String name, boolean machine) {
        ensureSystemStarted();
        if (machine) {
            // A machine is started by running a trivial "echo test" shell command in it through
            // machine run, while a plain container uses "container start".
            build(cmd -> cmd.add("machine", "run", "-n").addQuoted(name).add("--", "sh", "-c").addQuoted("echo test")).execute();

        } else {

            build(cmd -> cmd.add("start").addQuoted(name)).execute();
        }
    }

    public void stopContainer(String name, boolean machine) {
        ensureSystemStarted();
        // addIf inserts "machine" only for machines, so the name "db" gives "container machine
        // stop" followed by the quoted name when machine is true, and "container stop" followed by
        // it when false.
        build(cmd -> cmd.addIf(machine, "machine")
                .add("stop")
                .addQuoted(name))
                .execute();
    }

    public CommandControl inspectContainer(String name, boolean machine) {
        ensureSystemStarted();
        return build(cmd -> cmd.addIf(machine, "machine")
                .add("inspect")
                .addQuoted(name));
    }

    /**
     * Returned unexecuted so the caller can hand it to a terminal; "-f" keeps following the log
     * output.
     */
    public CommandControl containerLogs(String name, boolean machine) {
        ensureSystemStarted();
        return build(cmd -> cmd.addIf(machine, "machine")
                .add("logs")
                .add("-f")
                .addQuoted(name));
    }

    public List<DataStoreEntryRef<AppleContainerStore>> listEntries(
            DataStoreEntryRef<AppleContainerMachineStore> entry) {
        ensureSystemStarted();

        // Each container becomes a new store entry whose persistent state holds the raw status
        // text and a running flag. The flag is true only when the status equals "running" ignoring
        // case, so "Running" gives true and "stopped" gives false.
        var fromContainers = listContainers().entrySet().stream()
                .map(map -> {
                    var r = map.getValue().toLowerCase(Locale.ROOT).equals("running");
                    var store = new AppleContainerStore(
                            entry, map.getKey(), IdentityValue.ofBreakout(entry.get()), false);
                    var created = DataStoreEntry.createNew(store.getName(), store);
                    created.setStorePersistentState(
                            ContainerStoreState.builder()
                                    .containerState(map.getValue())
                                    .running(r)
                                    .build());
                    DataStoreEntryRef<AppleContainerStore> ref = created.ref();
                    return Optional.of(ref);
                })
                .flatMap(Optional::stream)
                .toList();

        var fromMachines = listMachines().entrySet().stream()
                .map(map -> {
                    var r = map.getValue().toLowerCase(Locale.ROOT).equals("running");
                    var store = new AppleContainerStore(
                            entry, map.getKey(), IdentityValue.ofBreakout(entry.get()), true);
                    var created = DataStoreEntry.createNew(store.getName(), store);
                    created.setStorePersistentState(
                            ContainerStoreState.builder()
                                    .containerState(map.getValue())
                                    .running(r)
                                    .build());
                    DataStoreEntryRef<AppleContainerStore> ref = created.ref();
                    return Optional.of(ref);
                })
                .flatMap(Optional::stream)
                .toList();

        // Machines come first in the result, followed by containers, each group in the order the
        // listing returned it.
        var out = new ArrayList<DataStoreEntryRef<AppleContainerStore>>();
        out.addAll(fromMachines);
        out.addAll(fromContainers);
        return out;
    }

    public String getStatus(String name) {
        ensureSystemStarted();
        // A name found among containers takes the container status; otherwise the machine status
        // is used; a name in neither gives "?". The machine list is fetched on every call, even
        // when the container list already has the name, because the fallback argument is evaluated
        // first.
        return listContainers().getOrDefault(name, listMachines().getOrDefault(name, "?"));
    }

    private Map<String, String> listContainers() {
        // Matches the apple container listing command:
        //   container ls -a --format json
        // and parses the resulting JSON array.
        try (var cc = build(commandBuilder -> commandBuilder
                .add("ls", "-a", "--format", "json")).start()) {
            String out = cc.readStdoutOrThrow();

            JsonNode root = JacksonMapper.getDefault().readTree(out);
            // Output that is not a JSON array yields an empty map, so listEntries then adds no
            // containers and getStatus falls through to machines.
            if (!root.isArray()) {
                return Map.of();
            }

            // LinkedHashMap keeps the listing order; if two entries share an id, the later status
            // replaces the earlier one.
            Map<String, String> result = new LinkedHashMap<>();
            for (JsonNode container : root) {
                if (!container.isObject()) {
                    continue;
                }

                // Status may be a plain value or an object carrying a "state" field; Jackson's
                // required throws when a field is absent, so a missing status, state,
                // configuration or id fails the whole listing.
                JsonNode statusNode = container.required("status");
                String status = statusNode.isValueNode()
                        ? statusNode.textValue()
                        : statusNode.required("state").textValue();

                JsonNode configurationNode = container.required("configuration");
                String name = configurationNode.required("id").asText();
                result.put(name, status);
            }

            return result;
        }
    }

    private Map<String, String> listMachines() {
        try (var cc = build(commandBuilder -> commandBuilder
                .add("machine", "list", "--format", "json")).start()) {
            String out = cc.readStdoutOrThrow();

            JsonNode root = JacksonMapper.getDefault().readTree(out);
            if (!root.isArray()) {
                return Map.of();
            }

            Map<String, String> result = new LinkedHashMap<>();
            for (JsonNode container : root) {
                if (!container.isObject()) {
                    continue;
                }

                // Unlike containers, a machine's status is read as plain text with no nested
                // "state" fallback, and its id sits at the top level rather than under
                // configuration.
                String status = container.required("status").asText();
                String name = container.required("id").asText();
                result.put(name, status);
            }

            return result;
        }
    }

    public ShellControl openShell(String elem, String user, boolean isMachine, Supplier<Boolean> sessionCommandSupplier) {
        // The sub-shell gets two open functions that differ only in tty: the dumb one runs without
        // a terminal, the terminal one adds --tty.
        var sc = shellControl.subShell();
        sc.setDumbOpen(createOpenFunction(elem, user, isMachine, false, sessionCommandSupplier));
        sc.setTerminalOpen(createOpenFunction(elem, user, isMachine, true, sessionCommandSupplier));
        return sc.withExceptionConverter(AppleContainerControl::convertException);
    }

    private ShellOpenFunction createOpenFunction(String name, String user, boolean isMachine, boolean tty, Supplier sessionCommandSupplier) {
        return new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                var cmd = buildRunCommand(name, isMachine, tty);
                // Without an init command, a machine gets a bare "sh" after "--", while a
                // container gets "su -l" plus the quoted user when one is given.
                if (isMachine) {
                    cmd.add("--", "sh");
                } else {
                    cmd.add("su", "-l");
                    if (user != null) {
                        cmd.addQuoted(user);
                    }
                }
                return cmd;
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                var cmd = buildRunCommand(name, isMachine, tty);
                if (isMachine) {
                    // For machines the command follows "--" as it is; for containers it goes
                    // through su with a flag and addLiteral.
                    cmd.add("--", command);
                } else {
                    cmd.add("su", "-l");
                    if (user != null) {
                        cmd.addQuoted(user);
                    }
                    // The supplier is read inside this lambda, not when prepareWithInitCommand
                    // runs: true yields "-c", false yields "--session-command".
                    cmd.add(control -> {
                        var sess = (Boolean) sessionCommandSupplier.get();
                        if (sess) {
                            return "-c";
                        } else {
                            return "--session-command";
                        }
                    }).addLiteral(command);
                }
                return cmd;
            }
        };
    }

    /**
     * Machine runs put the name before the flags, while exec puts the flags before the name. With
     * tty true, a machine "vm" gives "container machine run -n" plus the quoted "vm", then
     * "--interactive --tty". When tty is false, null is passed in place of "--tty".
     */
    private static CommandBuilder buildRunCommand(String name, boolean isMachine, boolean tty) {
        return isMachine ?
                CommandBuilder.of()
                        .add("container", "machine", "run", "-n")
                        .addQuoted(name)
                        .add("--interactive", tty ? "--tty" : null) :
                CommandBuilder.of().add("container", "exec")
                        .add("--interactive", tty ? "--tty" : null)
                        .addQuoted(name);
    }

    @Override
    public CommandView start() {
        return startShell();
    }
}
