// Stand-in for the host application's start: loads the registered providers, the saved connections, and runs one command.
package io.miraria.app;

import io.miraria.app.action.ActionProvider;
import io.miraria.app.action.LauncherUrlProvider;
import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.browser.menu.BrowserMenuBranchProvider;
import io.miraria.app.browser.menu.BrowserMenuItemProvider;
import io.miraria.app.browser.menu.BrowserMenuLeafProvider;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.core.AppProperties;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProviders;
import io.miraria.app.ext.PrefsProvider;
import io.miraria.app.ext.FileSystemStore;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.ScanProvider;
import io.miraria.app.ext.Session;
import io.miraria.app.ext.ShellSession;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.hub.action.HubBranchProvider;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.hub.action.HubMenuItemProvider;
import io.miraria.app.hub.comp.StoreCreationDialog;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.StoreQuickConnect;
import io.miraria.app.hub.comp.StoreSection;
import io.miraria.app.hub.comp.StoreToggleComp;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.ThreadHelper;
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

import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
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
        AppDialog.setStartsFx(true);
        int code;
        try {
            var before = Map.copyOf(SingletonSessionStore.SESSIONS);
            code = host.run(list);
            host.stayWhileSessionsRun(before, System.in);
            AppDialog.stayWhileShown(System.in);
            if (io.miraria.app.platform.ClipboardHelper.isHeld()) {
                System.err.println("Keeping the copied text on the clipboard until the start is interrupted (Ctrl-C) or its input ends");
                while (System.in.read() != -1) {}
            }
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

    /** The entry the host opens for a connection: its default environment, if it has one. */
    public DataStoreEntry opened(String nameOrUuid) {
        return ProcessControlProvider.get().replace(entry(nameOrUuid).ref()).get();
    }

    @lombok.SneakyThrows
    public ShellControl shell(String name) {
        if (!(opened(name).getStore() instanceof ShellStore s)) {
            throw new IllegalArgumentException(name + " has no shell");
        }
        // The host opens only a complete entry; the store's own check says what is missing.
        s.checkComplete();
        return s.getOrStartSession();
    }

    public int run(List<String> args) throws Throwable {
        if (args.isEmpty()) {
            throw new IllegalArgumentException(
                    "Commands: providers, add, list, shell, files, terminal, refresh, action, menu, quick, url, fallback, root, subshell, licence, page");
        }
        var rest = args.subList(1, args.size());
        switch (args.getFirst()) {
            case "providers" -> providers();
            case "add" -> add(rest.get(0), rest.get(1));
            case "list" -> {
                for (var e : DataStorage.get().getStoreEntries()) {
                    // As the host's connection list: what the entry's provider hides is not shown.
                    if (e.getProvider() != null && !e.getProvider().shouldShow(new StoreEntryWrapper(e))) {
                        continue;
                    }
                    out.println(e.getName() + "\t" + type(e) + "\t" + state(e));
                }
            }
            case "shell" -> {
                var sc = shell(rest.getFirst());
                var command = String.join(" ", rest.subList(1, rest.size()));
                out.println(sc.command(sc.getOriginalShellDialect().executeCommandWithShell(command)).readStdoutOrThrow());
            }
            case "files" -> {
                if (!(opened(rest.get(0)).getStore() instanceof FileSystemStore s)) {
                    throw new IllegalArgumentException(rest.get(0) + " has no file system");
                }
                try (var fs = s.createFileSystem().open()) {
                    if (!fs.directoryExists(FilePath.of(rest.get(1)))) {
                        throw new IllegalArgumentException("No directory " + rest.get(1));
                    }
                    fs.listFiles(fs, FilePath.of(rest.get(1))).forEach(f -> out.println(
                            f.getKind() + "\t" + f.getSize() + "\t" + f.getDate() + "\t" + f.getPath().getFileName()));
                }
            }
            case "terminal" -> {
                var entry = opened(rest.getFirst());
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
            case "action" -> action(rest.get(0), rest.get(1), rest.size() > 2 ? rest.get(2) : null);
            case "menu" -> {
                return menu(rest.get(0), rest.get(1), rest.get(2), rest.size() > 3 ? rest.get(3) : null);
            }
            case "quick" -> {
                var entry = StoreQuickConnect.launchQuickConnect(String.join(" ", rest));
                if (entry == null) {
                    out.println("Cancelled quick connect");
                    return 0;
                }
                save(entry);
                out.println("Connection " + entry.getName());
            }
            case "url" -> {
                return url(rest.getFirst());
            }
            case "fallback" -> {
                ProcessControlProvider.get().toggleFallbackShell();
                out.println("Local shell " + ProcessControlProvider.get().getEffectiveLocalDialect().getId());
            }
            case "root" -> addEntry(ProcessControlProvider.get().elevated(entry(rest.getFirst()).ref()).get());
            case "subshell" -> {
                var dialect = ShellDialects.getAll().stream()
                        .filter(d -> d.getId().equals(rest.get(1)))
                        .findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("No dialect " + rest.get(1)));
                var store = ProcessControlProvider.get().subShellEnvironment(entry(rest.get(0)).ref(), dialect);
                addEntry(DataStoreEntry.createNew(rest.get(0) + " (" + dialect.getId() + ")", store));
            }
            case "cloud" -> cloud(rest.getFirst());
            case "licence" -> {
                return licence(rest);
            }
            case "page" -> page(rest.getFirst());
            default -> throw new IllegalArgumentException("Unknown command " + args.getFirst());
        }
        return 0;
    }

    /**
     * Runs an action on the connection as the host's menu would, then saves what it changed. With an item, the action
     * is a branch (a submenu) and the item one of its entries; either is named by its id or its name.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void action(String name, String id, String item) throws Exception {
        var entry = entry(name);
        // The toggle in the entry's row (show non-running, show all ports), flipped as a click would.
        if (id.equals("toggle")) {
            if (entry.getProvider() == null || !(entry.getProvider().customEntryComp(
                    new StoreSection(new StoreEntryWrapper(entry)), true).getContent() instanceof StoreToggleComp toggle)) {
                throw new IllegalArgumentException(name + " has no toggle");
            }
            out.println("Toggled " + name + ": " + (toggle.flip() ? "on" : "off"));
            save(entry);
            return;
        }
        var ref = (DataStoreEntryRef) entry.ref();
        var provider = java.util.stream.Stream.concat(
                        ServiceLoader.load(ActionProvider.class).stream().map(ServiceLoader.Provider::get), hostActions())
                .filter(p -> p instanceof HubMenuItemProvider<?> h
                        ? id.equals(h.getId()) || (h.getApplicableClass().isInstance(entry.getStore()) && named(h, ref, id))
                        : id.equals(p.getId()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No action " + id));
        provider.init();
        HubMenuItemProvider chosen = provider instanceof HubMenuItemProvider<?> h ? h : null;
        if (chosen == null || !chosen.getApplicableClass().isInstance(entry.getStore()) || !chosen.isApplicable(ref)) {
            throw new IllegalArgumentException("Action " + id + " does not apply to " + name);
        }
        if (item != null) {
            if (!(chosen instanceof HubBranchProvider branch)) {
                throw new IllegalArgumentException("Action " + id + " has no items");
            }
            chosen = ((List<HubMenuItemProvider<?>>) branch.getChildren(ref)).stream()
                    .filter(c -> named(c, ref, item) && c.isApplicable(ref))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No item " + item + " in " + id));
        }
        if (!(chosen instanceof HubLeafProvider leaf)) {
            throw new IllegalArgumentException("Action " + id + " is a menu: name one of its items");
        }
        var before = DataStorage.get().getStoreEntries();
        var action = leaf.createAction(ref);
        // The host asks first when the action wants it.
        if (action.forceConfirmation() && !io.miraria.app.core.window.AppDialog.confirm("confirmAction",
                javafx.beans.binding.Bindings.concat(item != null ? item : id, " ", name))) {
            out.println("Cancelled " + (item != null ? item : id));
            return;
        }
        action.executeSync();
        saveAll();
        // Entries the action added (a VNC connection to a VM) are kept too.
        for (var e : saveNew(before)) {
            out.println("Added " + e.getName());
        }
        out.println("Done " + (item != null ? item : id));
    }

    /** The host's own actions on entries: start, stop, pause and restart of a store that can. */
    private static java.util.stream.Stream<ActionProvider> hostActions() {
        return java.util.stream.Stream.of(new io.miraria.ext.base.store.StoreStartActionProvider(),
                new io.miraria.ext.base.store.StoreStopActionProvider(), new io.miraria.ext.base.store.StorePauseActionProvider(),
                new io.miraria.ext.base.store.StoreRestartActionProvider());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean named(HubMenuItemProvider item, DataStoreEntryRef ref, String name) {
        if (name.equals(item.getId())) {
            return true;
        }
        // Only an item shown on this kind of entry has a name there.
        if (!item.getApplicableClass().isInstance(ref.getStore())) {
            return false;
        }
        var label = item.getName(ref);
        return label != null && name.equals(label.getValue());
    }

    /**
     * Runs a browser menu entry on a path of the connection, as the file browser's context menu would with that path
     * selected in its folder (with no selection for the root). With an item, the entry is a submenu and the item one
     * of its entries; each is named by its id or its name.
     */
    private int menu(String name, String path, String id, String item) throws Exception {
        var entry = opened(name);
        if (!(entry.getStore() instanceof FileSystemStore)) {
            throw new IllegalArgumentException(name + " has no file system");
        }
        var model = new BrowserFileSystemTabModel(BrowserFullSessionModel.DEFAULT, entry.ref().asNeeded(),
                BrowserFileSystemTabModel.SelectionMode.ALL);
        model.init();
        try {
            var file = FilePath.of(path);
            var parent = file.getParent();
            var rows = new ArrayList<BrowserEntry>();
            if (parent != null) {
                model.getCurrentPath().set(parent);
                // The whole listing is read, as the host's folder view does: a reader left half way would wait for it.
                try (var list = model.getFileSystem().listFiles(model.getFileSystem(), parent)) {
                    list.toList().stream().filter(f -> f.getPath().equals(file)).findFirst()
                            .ifPresentOrElse(f -> rows.add(new BrowserEntry(f, model)), () -> {
                                throw new IllegalArgumentException("No file " + path);
                            });
                }
            } else {
                model.getCurrentPath().set(file);
            }
            var before = DataStorage.get().getStoreEntries();
            var chosen = ServiceLoader.load(ActionProvider.class).stream()
                    .map(ServiceLoader.Provider::get)
                    .filter(p -> p instanceof BrowserMenuItemProvider m && named(m, model, rows, id))
                    .map(p -> (BrowserMenuItemProvider) p)
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No menu entry " + id));
            if (item != null) {
                if (!(chosen instanceof BrowserMenuBranchProvider branch)) {
                    throw new IllegalArgumentException("Menu entry " + id + " has no items");
                }
                chosen = branch.getBranchingActions(model, rows).stream()
                        .filter(c -> named(c, model, rows, item))
                        .findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("No item " + item + " in " + id));
            }
            if ((rows.isEmpty() && !chosen.acceptsEmptySelection()) || !chosen.isApplicable(model, rows)
                    || !chosen.isActive(model, rows)) {
                throw new IllegalArgumentException("Menu entry " + (item != null ? item : id) + " does not apply to " + path);
            }
            if (!(chosen instanceof BrowserMenuLeafProvider leaf)) {
                throw new IllegalArgumentException("Menu entry " + id + " is a menu: name one of its items");
            }
            var errors = io.miraria.app.issue.ErrorEvent.getReported();
            leaf.execute(model, rows);
            ThreadHelper.awaitAll();
            saveNew(before);
            // A job that reported an error (a session that failed to open) fails the command.
            if (io.miraria.app.issue.ErrorEvent.getReported() > errors) {
                return 1;
            }
            out.println("Done " + (item != null ? item : id));
            return 0;
        } finally {
            model.close();
        }
    }

    private static boolean named(BrowserMenuItemProvider item, BrowserFileSystemTabModel model, List<BrowserEntry> rows, String name) {
        if (name.equals(item.getId())) {
            return true;
        }
        var label = item.getName(model, rows);
        return label != null && name.equals(label.getValue());
    }

    /** A launcher URL handed to the host: the registered provider of its scheme runs it. */
    private int url(String url) throws Exception {
        var uri = URI.create(url);
        var provider = ServiceLoader.load(ActionProvider.class).stream()
                .map(ServiceLoader.Provider::get)
                .filter(p -> p instanceof LauncherUrlProvider l && l.getScheme().equalsIgnoreCase(uri.getScheme()))
                .map(p -> (LauncherUrlProvider) p)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No handler for " + uri.getScheme() + " URLs"));
        provider.init();
        var before = DataStorage.get().getStoreEntries();
        var errors = io.miraria.app.issue.ErrorEvent.getReported();
        provider.createAction(uri).executeSync();
        ThreadHelper.awaitAll();
        saveNew(before);
        if (io.miraria.app.issue.ErrorEvent.getReported() > errors) {
            return 1;
        }
        out.println("Done " + url);
        return 0;
    }

    private void addEntry(DataStoreEntry entry) throws Throwable {
        entry.getStore().checkComplete();
        DataStorage.get().addStoreEntryIfNotPresent(entry);
        save(entry);
        out.println("Added " + entry.getName());
    }

    /** Saves the entries added since BEFORE, as the host keeps every new entry, and returns them; those gone are removed. */
    private List<DataStoreEntry> saveNew(List<DataStoreEntry> before) throws Exception {
        for (var e : before) {
            if (!DataStorage.get().getStoreEntries().contains(e)) {
                Files.deleteIfExists(connections().resolve(e.getUuid() + ".json"));
            }
        }
        var added = new ArrayList<DataStoreEntry>();
        for (var e : DataStorage.get().getStoreEntries()) {
            if (!before.contains(e)) {
                save(e);
                added.add(e);
            }
        }
        return added;
    }

    /** An added entry as refresh lists it: name, type and the entry it is shown below. */
    private static String listed(DataStoreEntry e) {
        var parent = e.getProvider() != null ? e.getProvider().getDisplayParent(e) : null;
        return e.getName() + "\t" + type(e) + (parent != null ? "\tin " + parent.getName() : "");
    }

    /**
     * The host keeps the sessions a command started (a tunnel, say; the background shells aside) for as long as it
     * runs: the start stays until it is interrupted or its input ends, then stops them.
     */
    public void stayWhileSessionsRun(Map<SingletonSessionStore<?>, Session> before, InputStream in) throws Exception {
        var started = new ArrayList<SingletonSessionStore<?>>();
        synchronized (SingletonSessionStore.SESSIONS) {
            SingletonSessionStore.SESSIONS.forEach((store, session) -> {
                if (before.get(store) != session && !(session instanceof ShellSession) && session.isRunning()) {
                    started.add(store);
                }
            });
        }
        if (started.isEmpty()) {
            return;
        }
        Runnable stop = () -> started.forEach(SingletonSessionStore::stopSessionIfNeeded);
        var hook = new Thread(stop);
        Runtime.getRuntime().addShutdownHook(hook);
        System.err.println("Running until interrupted (Ctrl-C) or the end of input");
        while (in.read() != -1) {}
        Runtime.getRuntime().removeShutdownHook(hook);
        stop.run();
    }

    /** Lists the connection's children again and runs the registered scans that apply to it; saves what is added and prints it. */
    private void refresh(String name) throws Exception {
        var entry = entry(name);
        var before = DataStorage.get().getStoreEntries();
        // A connection that lists children (an ssh config file) is read again first.
        try {
            DataStorage.get().refreshChildrenOrThrow(entry);
        } catch (Exception e) {
            // A refused listing takes none of what it listed, but keeps what it wrote into the entry's state.
            saveAll();
            throw e;
        }
        // Scans run on a shell connection whose type offers them.
        var sc = entry.getStore() instanceof ShellStore && (entry.getProvider() == null || entry.getProvider().shouldShowScan())
                ? shell(name) : null;
        for (var scan : sc != null ? ScanProvider.getAll() : List.<ScanProvider>of()) {
            // A system that runs no shell commands (a device's own CLI) gets only the scans that need none.
            if (scan.requiresFullShell() && !sc.getShellDialect().getDumbMode().supportsAnyPossibleInteraction()) {
                continue;
            }
            // As the host's scan dialog: a failing scan is reported, the others still run.
            try {
                var opportunity = scan.create(entry, sc);
                if (opportunity != null && !opportunity.isDisabled()) {
                    scan.scan(entry, sc);
                }
            } catch (Exception e) {
                ErrorEventFactory.fromThrowable(e).handle();
            }
        }
        for (var e : saveNew(before)) {
            out.println(listed(e));
        }
        // What the listing changed in the saved entries (their state) is kept too.
        saveAll();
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
        for (var e : saveNew(before)) {
            out.println(listed(e));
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
        AppDialog.setWindowed(true);
        try {
            showPage(name);
        } finally {
            AppDialog.setWindowed(false);
        }
    }

    private void showPage(String name) throws Exception {
        if (name.equals("scan")) {
            // The host's network scan modal; what its scan adds is saved once its window is closed.
            var before = DataStorage.get().getStoreEntries();
            var started = startFx();
            AppDialog.showAndWait(ProcessControlProvider.get().createNetworkScanModal());
            ThreadHelper.awaitAll();
            saveNew(before);
            if (started) {
                Platform.exit();
            }
            return;
        }
        var closed = new CountDownLatch(1);
        var started = startFx();
        Platform.runLater(() -> {
            // An error of the page's controls (a refusal by the licence) is reported as the host reports any other.
            Thread.currentThread().setUncaughtExceptionHandler((t, e) -> ErrorEventFactory.fromThrowable(e).handle());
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
        if (started) {
            Platform.exit();
        }
    }

    /** Starts JavaFX unless it runs already (a page shown before in this process); true if it was started here. */
    private static boolean startFx() {
        try {
            Platform.startup(() -> {});
            Platform.setImplicitExit(false);
            return true;
        } catch (IllegalStateException running) {
            return false;
        }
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
        StoreCreationDialog.validate(entry);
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
