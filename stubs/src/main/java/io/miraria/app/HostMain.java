// Stand-in for the host application's start: loads the registered providers, the saved connections, and runs one command.
package io.miraria.app;

import io.miraria.app.core.AppProperties;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProviders;
import io.miraria.app.ext.PrefsProvider;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.terminal.TerminalLaunch;
import io.miraria.core.JacksonMapper;

import com.fasterxml.jackson.databind.Module;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;

public final class HostMain {

    private final Path dataDir;
    private final PrintStream out;
    private final List<PrefsProvider> prefs = new ArrayList<>();

    public HostMain(Path dataDir, PrintStream out) {
        this.dataDir = dataDir;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        var list = new ArrayList<>(Arrays.asList(args));
        var dataDir = Path.of(System.getProperty("user.home"), ".miraria");
        if (list.size() >= 2 && list.get(0).equals("--data")) {
            dataDir = Path.of(list.get(1));
            list.subList(0, 2).clear();
        }
        var host = new HostMain(dataDir, System.out);
        host.init();
        int code;
        try {
            code = host.run(list);
        } catch (ProcessOutputException e) {
            System.err.println(e.getMessage());
            code = (int) e.getExitCode();
        } catch (Throwable t) {
            System.err.println(t.getMessage() != null ? t.getMessage() : t.toString());
            code = 1;
        }
        System.out.flush();
        Runtime.getRuntime().halt(code);
    }

    /** Does the host's start: providers, prefs and the saved connections. */
    public void init() throws Exception {
        Files.createDirectories(dataDir);
        AppProperties.init(dataDir);
        AppOperationMode.init();
        ProcessControlProvider.init();
        ServiceLoader.load(Module.class).forEach(JacksonMapper::registerModule);
        DataStoreProviders.init();
        DataStorage.init();
        AppPrefs.init(dataDir.resolve("prefs.json"));
        ServiceLoader.load(PrefsProvider.class).forEach(p -> {
            p.addPrefs(AppPrefs.get());
            p.initDefaultValues();
            p.fixLocalValues();
            prefs.add(p);
        });
        load();
    }

    private Path connections() {
        return dataDir.resolve("connections");
    }

    private void load() throws Exception {
        if (!Files.isDirectory(connections())) {
            return;
        }
        try (var files = Files.list(connections())) {
            for (var file : files.sorted().toList()) {
                var entry = JacksonMapper.getDefault().readValue(file.toFile(), DataStoreEntry.class);
                DataStorage.get().addStoreEntryIfNotPresent(entry);
            }
        }
    }

    public void save(DataStoreEntry entry) throws Exception {
        Files.createDirectories(connections());
        JacksonMapper.getDefault().writerWithDefaultPrettyPrinter()
                .writeValue(connections().resolve(entry.getUuid() + ".json").toFile(), entry);
    }

    public DataStoreEntry entry(String nameOrUuid) {
        return DataStorage.get().getStoreEntryIfPresent(nameOrUuid)
                .orElseThrow(() -> new IllegalArgumentException("No connection " + nameOrUuid));
    }

    public ShellControl shell(String name) {
        if (!(entry(name).getStore() instanceof ShellStore s)) {
            throw new IllegalArgumentException(name + " has no shell");
        }
        return s.getOrStartSession();
    }

    public int run(List<String> args) throws Throwable {
        if (args.isEmpty()) {
            throw new IllegalArgumentException("Commands: providers, add, list, shell, files, terminal");
        }
        var rest = args.subList(1, args.size());
        switch (args.getFirst()) {
            case "providers" -> providers();
            case "add" -> add(rest.get(0), rest.get(1));
            case "list" -> DataStorage.get().getStoreEntries().forEach(e -> out.println(e.getName() + "\t" + type(e) + "\t" + state(e)));
            case "shell" -> {
                var sc = shell(rest.getFirst());
                var command = String.join(" ", rest.subList(1, rest.size()));
                out.println(sc.command(sc.getOriginalShellDialect().executeCommandWithShell(command)).readStdoutOrThrow());
            }
            case "files" -> {
                var sc = shell(rest.get(0));
                sc.getShellDialect().listFiles(null, sc, rest.get(1), true).forEach(f -> out.println(
                        f.getKind() + "\t" + f.getSize() + "\t" + f.getDate() + "\t" + f.getPath().getFileName()));
            }
            case "terminal" -> {
                var entry = entry(rest.getFirst());
                var launch = entry.getProvider() != null ? entry.getProvider().launch(entry) : null;
                if (launch != null) {
                    launch.run();
                } else {
                    var sc = shell(rest.getFirst());
                    return TerminalLaunch.builder().entry(entry).command(sc.command(sc.getShellDialect().getLaunchCommand().loginCommand())).launch();
                }
            }
            default -> throw new IllegalArgumentException("Unknown command " + args.getFirst());
        }
        return 0;
    }

    private void providers() {
        out.println("processControl\t" + ProcessControlProvider.get().getClass().getName());
        ServiceLoader.load(Module.class).forEach(m -> out.println("jackson\t" + m.getClass().getName()));
        prefs.forEach(p -> out.println("prefs\t" + p.getClass().getName()));
        ShellDialects.getAll().forEach(d -> out.println("dialect\t" + d.getId()));
        DataStoreProviders.getAll().forEach(p -> out.println("connection\t" + p.getId()));
    }

    /** Creates an entry as the host's creation dialog would: the store's own check, then saved. */
    public DataStoreEntry add(String name, String json) throws Throwable {
        var store = JacksonMapper.getDefault().readValue(json, DataStore.class);
        store.checkComplete();
        var entry = DataStoreEntry.createNew(name, store);
        DataStorage.get().addStoreEntryIfNotPresent(entry);
        save(entry);
        out.println("Added " + name);
        return entry;
    }

    private static String type(DataStoreEntry e) {
        return e.getProvider() != null ? e.getProvider().getId() : "local";
    }

    private static String state(DataStoreEntry e) {
        return e.getStore() instanceof ShellStore s && s.checkSessionAlive() ? "running" : "stopped";
    }
}
