// Stand-in for the host application's CommandBuilder: builds command text, quoting parts in the target shell's dialect.
package io.miraria.app.process;

import io.miraria.core.FailableFunction;
import io.miraria.core.FilePath;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.SneakyThrows;

public final class CommandBuilder {

    /** One part of the command whose text depends on the shell it runs in (null when there is none). */
    @FunctionalInterface
    public interface Element {
        String evaluate(ShellControl sc) throws Exception;
    }

    private final List<FailableFunction<ShellControl, List<String>, Exception>> parts = new ArrayList<>();

    // Run once, with the shell, before the first build; they may still add parts and variables
    private final List<io.miraria.core.FailableConsumer<ShellControl, Exception>> setups = new ArrayList<>();
    private boolean setupDone;

    @Getter
    private final Map<String, Element> environmentVariables = new LinkedHashMap<>();

    /** Id and timeout of this launch, used when the command opens a sub shell. */
    @Getter
    private final UUID uuid = UUID.randomUUID();

    @Getter
    private final CountDown countDown = CountDown.of();

    private CommandBuilder() {}

    public static CommandBuilder of() {
        return new CommandBuilder();
    }

    public static CommandBuilder ofString(String command) {
        return of().add(command);
    }

    public CommandBuilder add(String... strings) {
        for (var s : strings) {
            if (s != null) {
                parts.add(sc -> List.of(s));
            }
        }
        return this;
    }

    public CommandBuilder add(Element element) {
        parts.add(sc -> {
            var s = element.evaluate(sc);
            return s != null ? List.of(s) : List.of();
        });
        return this;
    }

    /** Inserts the strings at that position among the parts (0 is the executable). */
    public CommandBuilder add(int index, String... strings) {
        var i = index;
        for (var s : strings) {
            if (s != null) {
                parts.add(i++, sc -> List.of(s));
            }
        }
        return this;
    }

    public CommandBuilder add(int index, Element element) {
        parts.add(index, sc -> {
            var s = element.evaluate(sc);
            return s != null ? List.of(s) : List.of();
        });
        return this;
    }

    /** Inserts the other builder's parts (and takes its environment variables). */
    public CommandBuilder add(int index, CommandBuilder other) {
        parts.add(index, other::buildBaseParts);
        environmentVariables.putAll(other.environmentVariables);
        return this;
    }

    /** Appends the other builder's parts (and takes its environment variables). */
    public CommandBuilder add(CommandBuilder other) {
        parts.add(other::buildBaseParts);
        environmentVariables.putAll(other.environmentVariables);
        return this;
    }

    /** Work done with the target shell just before the command is first built for it. */
    public CommandBuilder setup(io.miraria.core.FailableConsumer<ShellControl, Exception> setup) {
        setups.add(setup);
        return this;
    }

    @SneakyThrows
    private void runSetups(ShellControl sc) {
        if (setupDone || sc == null) {
            return;
        }
        setupDone = true;
        for (var s : List.copyOf(setups)) {
            s.accept(sc);
        }
    }

    /** A file path that depends on the shell. */
    public CommandBuilder addFile(FailableFunction<ShellControl, FilePath, Exception> file) {
        return add(sc -> {
            var f = file.apply(sc);
            if (f == null) {
                return null;
            }
            return dialect(sc) != null ? dialect(sc).fileArgument(f.toString()) : quote(f.toString());
        });
    }

    public CommandBuilder addFile(java.nio.file.Path file) {
        return addFile(file.toString());
    }

    /** key="value", the value quoted for the shell. */
    public CommandBuilder addQuotedKeyValue(String key, String value) {
        return add(sc -> key + "=" + (dialect(sc) != null ? dialect(sc).quoteArgument(value) : quote(value)));
    }

    public CommandBuilder fixedEnvironment(Map<String, String> variables) {
        variables.forEach(this::fixedEnvironment);
        return this;
    }

    public CommandBuilder addIf(boolean condition, String... strings) {
        return condition ? add(strings) : this;
    }

    public CommandBuilder addAll(List<String> strings) {
        return add(strings.toArray(String[]::new));
    }

    public CommandBuilder addAll(FailableFunction<ShellControl, List<String>, Exception> function) {
        parts.add(function);
        return this;
    }

    public CommandBuilder addQuoted(String s) {
        return add(sc -> dialect(sc) != null ? dialect(sc).quoteArgument(s) : quote(s));
    }

    public CommandBuilder addLiteral(String s) {
        return add(sc -> dialect(sc) != null ? dialect(sc).literalArgument(s) : quote(s));
    }

    public CommandBuilder addFile(String file) {
        return add(sc -> dialect(sc) != null ? dialect(sc).fileArgument(file) : quote(file));
    }

    public CommandBuilder addFile(FilePath file) {
        return addFile(file.toString());
    }

    public CommandBuilder addFiles(List<String> files) {
        files.forEach(this::addFile);
        return this;
    }

    public CommandBuilder environment(String name, Element value) {
        environmentVariables.put(name, value);
        return this;
    }

    public CommandBuilder environment(Map<String, Element> variables) {
        environmentVariables.putAll(variables);
        return this;
    }

    public CommandBuilder fixedEnvironment(String name, String value) {
        return environment(name, sc -> value);
    }

    @SneakyThrows
    public Map<String, String> buildEnvironmentVariables(ShellControl sc) {
        runSetups(sc);
        var map = new LinkedHashMap<String, String>();
        for (var e : environmentVariables.entrySet()) {
            var v = e.getValue().evaluate(sc);
            if (v != null) {
                map.put(e.getKey(), v);
            }
        }
        return map;
    }

    @SneakyThrows
    public List<String> buildBaseParts(ShellControl sc) {
        runSetups(sc);
        var list = new ArrayList<String>();
        for (var p : parts) {
            list.addAll(p.apply(sc));
        }
        return list;
    }

    /** The command without its environment variables. */
    public String buildBase(ShellControl sc) {
        return String.join(" ", buildBaseParts(sc));
    }

    /** The full command line, environment assignments included, for the shell it runs in. */
    public String buildFull(ShellControl sc) {
        var base = buildBase(sc);
        var env = buildEnvironmentVariables(sc);
        if (env.isEmpty()) {
            return base;
        }
        if (dialect(sc) != null) {
            return dialect(sc).assembleCommand(base, env);
        }
        return env.entrySet().stream().map(e -> e.getKey() + "=" + quote(e.getValue())).collect(Collectors.joining(" "))
                + " " + base;
    }

    /** The command text without any shell to quote for. */
    public String buildSimple() {
        return buildFull(null);
    }

    public CommandControl build(ShellControl sc) {
        return sc.command(this);
    }

    private static ShellDialect dialect(ShellControl sc) {
        return sc != null ? sc.getShellDialect() : null;
    }

    // Plain double quoting when no shell is known
    private static String quote(String s) {
        if (!s.isEmpty() && s.matches("[A-Za-z0-9_./:=@%+,-]+")) {
            return s;
        }
        return "\"" + s.replaceAll("([\"\\\\$`])", "\\\\$1") + "\"";
    }
}
