package io.miraria.ext.proc.applecontainer;

import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.ext.proc.Host;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Apple containers through the start, against the `container` stand-in, whose containers the tests put into its
 * state file.
 */
class AppleContainerTest {

    /**
     * A random six-character suffix keeps this run's entries and containers apart from those of
     * earlier runs, which stay in the shared state file.
     */
    static final String ID = UUID.randomUUID().toString().substring(0, 6);
    static final String INSTALL = "apple-" + ID, WEB = "web-" + ID, DB = "db-" + ID;
    static ShellControl local;

    @BeforeAll
    static void containers() throws Exception {
        Host.get();
        local = DataStorage.get().local().<io.miraria.app.ext.ShellStore>ref().getStore().getOrStartSession();
        // Other runs' containers stay; the state is changed in place.
        state(s -> {
            var list = s.withArray("containers");
            // WEB starts running with a log line, which logsOpenInTheTerminal later reads back
            // through the CLI.
            list.addObject().put("id", WEB).put("image", "nginx").put("status", "running").putArray("log").add("web started");
            // DB starts stopped so that the install's listing can be checked to include a stopped
            // container.
            list.addObject().put("id", DB).put("image", "postgres").put("status", "stopped");
        });
        // The containers are written before the install is added and refreshed, so the refresh
        // finds them.
        Host.run("add", INSTALL, "{\"type\":\"appleContainerInstall\",\"host\":\"local\"}");
        Host.run("refresh", INSTALL);
    }

    @Test
    void scanIsOfferedOnlyOnMacos() throws Exception {
        var scan = ScanProvider.getAll().stream().filter(p -> p instanceof AppleContainerScanProvider).findFirst().orElseThrow();
        assertNull(scan.create(DataStorage.get().local(), local));
    }

    @Test
    void installListsStoppedContainersToo() {
        assertEquals(entry(INSTALL), new AppleContainerStoreProvider().getDisplayParent(entry(WEB)));
        assertEquals("stopped", state(DB).getContainerState());
        Host.run("action", DB, "containerActions", "start");
        assertTrue(state(DB).getRunning());
        // The install is stored with showNonRunning false, yet the stopped DB was still listed as
        // an entry.
        assertTrue(Host.run("list").contains(INSTALL + "\tappleContainerInstall\t{\"version\":\"0.5.0\",\"showNonRunning\":false}"));
    }

    @Test
    void shellRunsInTheContainer() {
        // $0 is the shell's own name, so "sh " plus the suffix shows the command ran in sh with
        // its argument passed through.
        assertEquals("sh " + ID, Host.run("shell", WEB, "echo $0 " + ID));
    }

    @Test
    void stopAndStartFromTheMenu() throws Exception {
        Host.run("action", WEB, "containerActions", "stop");
        assertEquals("stopped", new ContainerCli(local).getContainerState(WEB));
        assertEquals("stopped", state(WEB).getContainerState());
        Host.run("action", WEB, "containerActions", "start");
        assertEquals("running", new ContainerCli(local).getContainerState(WEB));
        assertTrue(state(WEB).getRunning());
    }

    @Test
    void inspectShowsTheContainerJson() throws Exception {
        var copy = Files.createTempFile("inspect", ".json");
        // The editor copies whatever file it is given, so the JSON the action shows can be read
        // afterwards.
        io.miraria.ext.proc.k8s.KubernetesTest.withEditor("cp \"$1\" " + copy, () -> Host.run("action", WEB, "inspectAppleContainer"));
        var json = new ObjectMapper().readTree(copy.toFile());
        // The inspect output is an array whose first element holds the container's id under
        // "configuration".
        assertEquals(WEB, json.get(0).get("configuration").get("id").asText());
    }

    @Test
    void logsOpenInTheTerminal() {
        assertEquals(0, Host.runInTerminal("action", WEB, "openAppleContainerLogs"));
        assertTrue(new ContainerCli(local).containerLogs(WEB).readStdoutOrThrow().contains("web started"));
    }

    private static ContainerStoreState state(String name) {
        return ((AppleContainerStore) entry(name).getStore()).getState();
    }

    static DataStoreEntry entry(String name) {
        return DataStorage.get().getStoreEntryIfPresent(name).orElseThrow();
    }

    /** Changes the stand-in's state file. */
    static synchronized void state(java.util.function.Consumer<ObjectNode> change) throws Exception {
        var mapper = new ObjectMapper();
        // The path is TMPDIR (or /tmp when unset), then miraria-container/state.json.
        var file = Path.of(System.getenv().getOrDefault("TMPDIR", "/tmp"), "miraria-container", "state.json");
        Files.createDirectories(file.getParent());
        // A missing file starts as an empty object; an existing one keeps everything already in
        // it.
        var s = Files.exists(file) ? (ObjectNode) mapper.readTree(file.toFile()) : mapper.createObjectNode();
        // "system" is set on every write, before CHANGE runs, so a change can still override it.
        s.put("system", "running");
        change.accept(s);
        Files.writeString(file, mapper.writeValueAsString(s));
    }
}
