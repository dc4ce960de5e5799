// Stand-in for the host application's start: loads the registered providers, the saved connections, and runs one command.
package io.miraria.app;

import io.miraria.app.action.ActionProvider;
import io.miraria.app.core.AppProperties;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProviders;
import io.miraria.app.ext.PrefsProvider;
import io.miraria.app.ext.FileSystemStore;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.ScanProvider;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.ext.ValidatableStore;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStorageSyncHandler;
import io.miraria.app.storage.DataStorageUserHandler;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.terminal.TerminalLaunch;
import io.miraria.app.util.LicenseProvider;
import io.miraria.core.FilePath;
import io.miraria.core.JacksonMapper;
import io.miraria.ext.uacc.LicenseManager;

import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CountDownLatch;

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
        DataStorageSyncHandler.setInstance((DataStorageSyncHandler) ProcessControlProvider.get().getStorageSyncHandler());
        DataStorageUserHandler.setInstance((DataStorageUserHandler) ProcessControlProvider.get().getStorageUserHandler());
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
        LicenseProvider.get().init();
        DataStorageSyncHandler.getInstance().init();
        DataStorageUserHandler.getInstance().init();
        DataStorageUserHandler.getInstance().login();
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
            var mapper = JacksonMapper.getDefault();
            for (var file : files.sorted().toList()) {
                var node = (ObjectNode) mapper.readTree(file.toFile());
                var state = node.remove("state");
                var entry = mapper.treeToValue(node, DataStoreEntry.class);
                if (state != null && entry.getStore() instanceof StatefulDataStore s) {
                    s.setState((DataStoreState) mapper.treeToValue(state, s.getStateClass()));
                }
                DataStorage.get().addStoreEntryIfNotPresent(entry);
            }
        }
        // The host shows every entry in its tree, below its display parent.
        for (var e : DataStorage.get().getStoreEntries()) {
            if (e.getProvider() != null) {
                e.getProvider().getDisplayParent(e);
            }
        }
    }

    /** Saves the entry with its store's state, as the host keeps it. */
    public void save(DataStoreEntry entry) throws Exception {
        Files.createDirectories(connections());
        var mapper = JacksonMapper.getDefault();
        ObjectNode node = mapper.valueToTree(entry);
        if (entry.getStore() instanceof StatefulDataStore<?> s) {
            node.set("state", mapper.valueToTree(s.getState()));
        }
        mapper.writerWithDefaultPrettyPrinter().writeValue(connections().resolve(entry.getUuid() + ".json").toFile(), node);
        DataStorageSyncHandler.getInstance().afterStorageSave();
    }

    private void saveAll() throws Exception {
        for (var e : DataStorage.get().getStoreEntries()) {
            if (Files.exists(connections().resolve(e.getUuid() + ".json"))) {
                save(e);
            }
        }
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
            throw new IllegalArgumentException("Commands: providers, add, list, shell, files, terminal, licence, page");
        }
        var rest = args.subList(1, args.size());
        switch (args.getFirst()) {
            case "providers" -> providers();
            case "add" -> add(rest.get(0), rest.get(1));
            case "list" -> {
                for (var e : DataStorage.get().getStoreEntries()) {
                    out.println(e.getName() + "\t" + type(e) + "\t" + state(e));
                }
            }
            case "shell" -> {
                var sc = shell(rest.getFirst());
                var command = String.join(" ", rest.subList(1, rest.size()));
                out.println(sc.command(sc.getOriginalShellDialect().executeCommandWithShell(command)).readStdoutOrThrow());
            }
            case "files" -> {
                if (!(entry(rest.get(0)).getStore() instanceof FileSystemStore s)) {
                    throw new IllegalArgumentException(rest.get(0) + " has no file system");
                }
                try (var fs = s.createFileSystem().open()) {
                    fs.listFiles(fs, FilePath.of(rest.get(1))).forEach(f -> out.println(
                            f.getKind() + "\t" + f.getSize() + "\t" + f.getDate() + "\t" + f.getPath().getFileName()));
                }
            }
            case "terminal" -> {
                var entry = entry(rest.getFirst());
                var launch = entry.getProvider() != null ? entry.getProvider().launch(entry) : null;
                if (launch != null) {
                    launch.run();
                } else {
                    // The shell itself, as the host's terminal opens a shell connection: no command inside it.
                    var sc = shell(rest.getFirst());
                    var none = io.miraria.app.process.TerminalInitFunction.none();
                    var open = sc.prepareIntermediateTerminalOpen(none, new io.miraria.app.process.TerminalInitScriptConfig(none),
                            io.miraria.app.process.WorkingDirectoryFunction.none());
                    return new ProcessBuilder(ProcessControlProvider.get().getEffectiveLocalDialect().getExecutableName(), "-c", open)
                            .inheritIO().start().waitFor();
                }
            }
            case "refresh" -> refresh(rest.getFirst());
            case "cloud" -> cloud(rest.getFirst());
            case "action" -> action(rest.get(0), rest.get(1));
            case "licence" -> {
                return licence(rest);
            }
            case "page" -> page(rest.getFirst());
            default -> throw new IllegalArgumentException("Unknown command " + args.getFirst());
        }
        return 0;
    }

    /** Runs an action on the connection as the host's menu would, then saves what it changed. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void action(String name, String id) throws Exception {
        var entry = entry(name);
        var provider = ServiceLoader.load(ActionProvider.class).stream()
                .map(ServiceLoader.Provider::get)
                .filter(p -> id.equals(p.getId()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No action " + id));
        provider.init();
        if (!(provider instanceof HubLeafProvider leaf) || !leaf.getApplicableClass().isInstance(entry.getStore())) {
            throw new IllegalArgumentException("Action " + id + " does not apply to " + name);
        }
        leaf.createAction(entry.ref()).executeSync();
        saveAll();
        out.println("Done " + id);
    }

    /** Lists the connection's children again and runs the registered scans that apply to it; saves what is added and prints it. */
    private void refresh(String name) throws Exception {
        var entry = entry(name);
        var before = DataStorage.get().getStoreEntries();
        // A connection that lists children (an ssh config file) is read again first.
        DataStorage.get().refreshChildrenOrThrow(entry);
        var sc = entry.getStore() instanceof ShellStore ? shell(name) : null;
        for (var scan : sc != null ? ScanProvider.getAll() : List.<ScanProvider>of()) {
            var opportunity = scan.create(entry, sc);
            if (opportunity != null && !opportunity.isDisabled()) {
                scan.scan(entry, sc);
            }
        }
        for (var e : DataStorage.get().getStoreEntries()) {
            if (!before.contains(e)) {
                save(e);
                var parent = e.getProvider() != null ? e.getProvider().getDisplayParent(e) : null;
                out.println(e.getName() + "\t" + type(e) + (parent != null ? "\tin " + parent.getName() : ""));
            }
        }
    }

    /** Runs a registered cloud setup (CloudSetupProvider) on this machine, as the host's cloud setup dialog would, and prints what it added. */
    private void cloud(String id) throws Exception {
        var setup = ServiceLoader.load(io.miraria.app.ext.CloudSetupProvider.class).stream()
                .map(ServiceLoader.Provider::get)
                .filter(p -> id.equals(p.getId()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No cloud setup " + id));
        var before = DataStorage.get().getStoreEntries();
        setup.getScan().scan(DataStorage.get().local(), shell("local"));
        for (var e : DataStorage.get().getStoreEntries()) {
            if (!before.contains(e)) {
                save(e);
                var parent = e.getProvider() != null ? e.getProvider().getDisplayParent(e) : null;
                out.println(e.getName() + "\t" + type(e) + (parent != null ? "\tin " + parent.getName() : ""));
            }
        }
    }

    /** The licence state; with a key, the plug-in's activation is tried first. */
    private int licence(List<String> args) {
        var lp = LicenseProvider.get();
        var code = 0;
        if (!args.isEmpty()) {
            var ok = LicenseManager.applyKey(args.getFirst());
            out.println(ok ? "Key activated" : "Key refused");
            code = ok ? 0 : 1;
        }
        out.println("title:  " + lp.licenseTitle().getValue());
        out.println("plan:   " + lp.getLicenseId());
        out.println("active: " + (LicenseManager.getLicense().getValue().isActive() ? "yes" : "no"));
        out.println("paid:   " + (lp.hasPaidLicense() ? "yes" : "no"));
        return code;
    }

    /** Opens one of the plug-in's pages in a window, as the host would show it, until it is closed. */
    private void page(String name) throws Exception {
        var closed = new CountDownLatch(1);
        Platform.startup(() -> {
            var stage = new Stage();
            stage.setTitle(name);
            stage.setScene(new Scene(switch (name) {
                case "licence" -> LicenseProvider.get().overviewPage().build();
                case "users" -> DataStorageUserHandler.getInstance().createOverview().build();
                default -> throw new IllegalArgumentException("Unknown page " + name);
            }));
            stage.setOnHidden(e -> closed.countDown());
            stage.show();
        });
        closed.await();
        Platform.exit();
    }

    private void providers() {
        out.println("processControl\t" + ProcessControlProvider.get().getClass().getName());
        ServiceLoader.load(Module.class).forEach(m -> out.println("jackson\t" + m.getClass().getName()));
        prefs.forEach(p -> out.println("prefs\t" + p.getClass().getName()));
        out.println("licence\t" + LicenseProvider.get().getClass().getName());
        ShellDialects.getAll().forEach(d -> out.println("dialect\t" + d.getId()));
        DataStoreProviders.getAll().forEach(p -> out.println("connection\t" + p.getId()));
        ServiceLoader.load(ActionProvider.class).forEach(a -> out.println("action\t" + a.getClass().getName()));
        ScanProvider.getAll().forEach(p -> out.println("scan\t" + p.getClass().getName()));
    }

    /** Creates an entry as the host's creation dialog would: the store's own checks (and its validation against the system), then saved. */
    public DataStoreEntry add(String name, String json) throws Throwable {
        var store = JacksonMapper.getDefault().readValue(json, DataStore.class);
        store.checkComplete();
        var entry = DataStoreEntry.createNew(name, store);
        if (store instanceof ValidatableStore v) {
            // The dialog's entry in progress: a recovery step during the check may replace its store.
            DataStorage.get().setEntryInProgress(entry);
            try {
                v.validate();
            } finally {
                DataStorage.get().setEntryInProgress(null);
            }
        }
        DataStorage.get().addStoreEntryIfNotPresent(entry);
        save(entry);
        out.println("Added " + name);
        return entry;
    }

    private static String type(DataStoreEntry e) {
        return e.getProvider() != null ? e.getProvider().getId() : "local";
    }

    private static String state(DataStoreEntry e) throws Exception {
        if (e.getStore() instanceof StatefulDataStore<?> s) {
            return JacksonMapper.getDefault().writer().without(SerializationFeature.INDENT_OUTPUT).writeValueAsString(s.getState());
        }
        return e.getStore() instanceof ShellStore s && s.checkSessionAlive() ? "running" : "stopped";
    }
}
