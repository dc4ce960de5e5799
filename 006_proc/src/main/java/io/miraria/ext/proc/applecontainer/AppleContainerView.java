/*
 * Wraps the `container` command-line tool, run through a host ShellControl. Commands are built
 * with a "container" prefix and get a pass-through error formatter and an exception converter;
 * they are then either executed here or returned unstarted to the caller. Most container
 * operations first run "container system start". Listings come from "ls --format json", which is
 * parsed into an ordered map of id to status and then turned into store entries with a persisted
 * running state. Shells inside a container are sub-shells of the host shell, opened through
 * "container exec ... su -l" commands.
 */
package io.miraria.ext.proc.applecontainer;

import com.fasterxml.jackson.databind.JsonNode;

import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.CommandView;
import io.miraria.app.util.CommandViewBase;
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

public class AppleContainerView extends CommandViewBase {

    public AppleContainerView(ShellControl shellControl) {
        super(shellControl);
    }

    /**
     * Error text is returned unchanged; it is attached to every command as the error formatter.
     */
    private static String formatError(String s) {
        return s;
    }

    /**
     * The result comes from ErrorEventFactory.expectedIfContains; the generic signature keeps the
     * thrown type so this fits as an exception converter.
     */
    private static <T extends Throwable> T convertException(T t) {
        return ErrorEventFactory.expectedIfContains(t);
    }

    /**
     * The "container" prefix is added first and construct then appends to the same builder, so the
     * order of its adds is the argument order; for example add("start").addQuoted(id) gives
     * container start followed by the quoted id.
     */
    protected CommandControl build(Consumer<CommandBuilder> construct) {
        var builder = CommandBuilder.of().add("container");
        construct.accept(builder);
        return shellControl
                .command(builder)
                .withErrorFormatter(AppleContainerView::formatError)
                .withExceptionConverter(AppleContainerView::convertException);
    }

    public AppleContainerView startShell() {
        shellControl.start();
        return this;
    }

    /**
     * Builds the command directly instead of through build and returns the success check rather
     * than throwing, so a missing tool reads as false.
     */
    public boolean isAvailable() {
        return shellControl
                .command("container --help")
                .withErrorFormatter(AppleContainerView::formatError)
                .withExceptionConverter(AppleContainerView::convertException)
                .executeAndCheck();
    }

    /**
     * readStdoutOrThrow throws on failure. The version is the first run of non-whitespace after
     * "container CLI version ", and output without that phrase gives empty.
     */
    public Optional<String> getVersion() {
        var out =
                build(cmd -> cmd.add("--version")).readStdoutOrThrow();
        var matcher = Pattern.compile("container CLI version (\\S+)").matcher(out);
        if (matcher.find()) {
            return Optional.of(matcher.group(1));
        }
        return Optional.empty();
    }

    public void startSystem() {
        var cmd = build(commandBuilder -> commandBuilder
                .add("system", "start"));
        cmd.execute();
    }

    /**
     * startSystem runs and completes before the start command is built.
     */
    public void startContainer(String id) {
        startSystem();

        var cmd = build(commandBuilder -> commandBuilder.add("start").addQuoted(id));
        cmd.execute();
    }

    public void stopContainer(String id) {
        startSystem();

        var cmd = build(commandBuilder -> commandBuilder.add("stop").addQuoted(id));
        cmd.execute();
    }

    /**
     * startSystem has already run, but the inspect command is handed back unexecuted, so the
     * caller owns running it and reading its output.
     */
    public CommandControl inspectContainer(String id) {
        startSystem();

        // We don't want to execute this here
        var checked = build(commandBuilder -> commandBuilder.add("inspect").addQuoted(id));
        return checked;
    }

    public CommandControl containerLogs(String id) {
        startSystem();

        // "-f" keeps following the log output, which is why the control is returned unstarted for
        // the caller to stream.
        var control = build(commandBuilder -> commandBuilder.add("logs", "-f").addQuoted(id));
        return control;
    }

    /**
     * Each listed container becomes a new DataStoreEntry named after its store, with persistent
     * state holding the raw status and a running flag. The flag is true only when the status
     * equals "running" ignoring case, and the order follows the ls output.
     */
    public List<DataStoreEntryRef<AppleContainerStore>> listContainers(
            DataStoreEntryRef<AppleContainerHostStore> hostRef) {
        startSystem();

        var states = listContainerStates();
        return states.entrySet().stream()
                .map(entry -> {
                    var running = entry.getValue().toLowerCase(Locale.ROOT).equals("running");
                    var store = new AppleContainerStore(hostRef, entry.getKey(), IdentityValue.ofBreakout(hostRef.get()));
                    var storeEntry = DataStoreEntry.createNew(store.getName(), store);
                    var storeState = ContainerStoreState.builder()
                            .containerState(entry.getValue())
                            .running(running)
                            .build();
                    storeEntry.setStorePersistentState(storeState);
                    return Optional.of(storeEntry.ref());
                })
                .flatMap(Optional::stream)
                .toList();
    }

    /**
     * Does not run startSystem; an id missing from the listing gives "?".
     */
    public String getContainerState(String container) {
        var map = listContainerStates();
        return map.getOrDefault(container, "?");
    }

    /**
     * A non-array JSON result gives an empty map and non-object elements are skipped. required
     * throws when status or configuration.id is missing. A repeated id keeps its first position in
     * the LinkedHashMap but takes the later status. The started command is closed by the try
     * block.
     */
    private Map<String, String> listContainerStates() {
        try (var stdout = build(commandBuilder -> commandBuilder
                        .add("ls")
                        .add("--format")
                        .add("json"))
                .start()) {
            var input = stdout.readStdoutOrThrow();
            var tree = JacksonMapper.getDefault().readTree(input);
            if (!tree.isArray()) {
                return Map.of();
            }

            var states = new LinkedHashMap<String, String>();
            for (JsonNode json : tree) {
                if (!json.isObject()) {
                    continue;
                }
                var status = json.required("status").asText();
                var configuration = json.required("configuration");
                var id = configuration.required("id").asText();
                states.put(id, status);
            }
            return states;
        }
    }

    /**
     * The dumb and terminal open functions differ only in the pty flag, which adds --tty for the
     * terminal case.
     */
    public ShellControl openShell(String cont, String sudo, Supplier<Boolean> machineScript) {
        startSystem();

        var dialectCommand = shellControl.subShell();
        dialectCommand.setDumbOpen(createOpenFunction(cont, sudo, false, machineScript));
        dialectCommand.setTerminalOpen(createOpenFunction(cont, sudo, true, machineScript));
        return dialectCommand.withExceptionConverter(AppleContainerView::convertException);
    }

    /**
     * Both builders produce container exec --interactive, an optional --tty, the quoted container,
     * then su -l and the quoted sudo value when it is non-null.
     */
    private ShellOpenFunction createOpenFunction(
            String cont, String sudo, boolean pty, Supplier<Boolean> machineScript) {
        return new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                var dc = execCommand(cont, pty).add("su", "-l");
                if (sudo != null) {
                    dc.addQuoted(sudo);
                }
                return dc;
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                var dc = execCommand(cont, pty).add("su", "-l");
                if (sudo != null) {
                    dc.addQuoted(sudo);
                }
                // The flag is chosen inside the lambda, so machineScript is read when the builder
                // evaluates it, not when this open function is created: true gives "-c", false
                // gives "--session-command".
                return dc.add(sub -> {
                            return machineScript.get() ? "-c" : "--session-command";
                        })
                        .addLiteral(command);
            }
        };
    }

    private static CommandBuilder execCommand(String cont, boolean pty) {
        var o = CommandBuilder.of().add("container", "exec", "--interactive", pty ? "--tty" : null);
        return o.addQuoted(cont);
    }

    /**
     * Starting the view starts the underlying shell control and returns this same view.
     */
    @Override
    public CommandView start() {
        return startShell();
    }
}
