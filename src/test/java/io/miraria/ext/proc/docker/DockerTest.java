package io.miraria.ext.proc.docker;

import io.miraria.app.HostMain;
import io.miraria.app.ext.DataStoreProviders;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.ext.base.service.MappedServiceStore;
import io.miraria.ext.proc.Host;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** The docker jobs through the start, against the docker stand-in (stubs/bin/docker). */
class DockerTest {

    /**
     * An eight-character random suffix keeps this run's containers, projects and contexts apart
     * from any left on the same engine by other runs.
     */
    static final String ID = UUID.randomUUID().toString().substring(0, 8);
    static final String WEB = "web-" + ID;
    static final String IDLE = "idle-" + ID;
    /**
     * No dash before the suffix: compose names containers after the project, so the app service's
     * container is PROJECT + "-app-1", as the scan and state checks expect.
     */
    static final String PROJECT = "shop" + ID;
    static Path dir;

    /**
     * Runs docker in the local connection's shell and returns what it printed.
     */
    static String docker(String args) {
        return Host.run("shell", "local", "docker " + args);
    }

    /**
     * The list line of one entry, found by its name and a tab; it throws when the entry is not
     * listed, as a stopped container is while the context hides non-running ones.
     */
    static String state(String name) {
        return Host.run("list").lines().filter(l -> l.startsWith(name + "\t")).findFirst().orElseThrow();
    }

    static DataStoreEntry entry(String name) {
        return DataStorage.get().getStoreEntryIfPresent(name).orElseThrow();
    }

    /** What the start printed on the console (the file browser and text viewer stand-ins print there). */
    static String console(String... args) {
        // Only what this JVM prints is caught; the finally puts System.out back even when the run
        // throws.
        var out = System.out;
        var buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            Host.run(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    /** A start in its own JVM, on a data directory of its own. */
    static Host.Started start(Path data, String... args) {
        // The stubs property of this JVM is passed on, so the new JVM runs the same docker
        // commands.
        return Host.start(HostMain.class, data, "", java.util.stream.Stream.concat(
                java.util.stream.Stream.of("-Dmiraria.stubs=" + System.getProperty("miraria.stubs")),
                java.util.Arrays.stream(args)).toArray(String[]::new));
    }

    /** A start in its own JVM on a pseudo terminal (util-linux script), as a user would run it; what it printed. */
    static String inTerminal(Path data, String... args) throws Exception {
        // script -c takes one command line, so the arguments are joined with spaces and split
        // again by its shell.
        var command = Path.of(System.getProperty("java.home"), "bin", "java") + " --add-opens java.base/java.io=ALL-UNNAMED -cp "
                + System.getProperty("java.class.path") + " " + HostMain.class.getName() + " --data " + data + " " + String.join(" ", args);
        // script runs the command on a pseudo terminal: -q keeps its own banner out, -e returns
        // the command's exit code, -c gives the command, and /dev/null takes the typescript.
        var process = new ProcessBuilder("script", "-qec", command, "/dev/null").redirectErrorStream(true).start();
        // Closing stdin gives the program end of input at once, so nothing waits on a keypress.
        process.getOutputStream().close();
        // All output is read before waitFor, so a full pipe cannot block the child.
        var out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }

    @BeforeAll
    static void setUp() throws Exception {
        dir = Files.createTempDirectory("compose");
        // Two services; only app publishes a port (18081), db publishes none.
        Files.writeString(dir.resolve("compose.yaml"), "name: " + PROJECT + "\nservices:\n  db:\n    image: postgres\n"
                + "  app:\n    image: nginx\n    ports:\n      - \"18081:80\"\n");
        // WEB runs and publishes 80 on 18080, the ports portMappingsAreServices checks; IDLE is
        // only created and so stays non-running.
        docker("run -d --name " + WEB + " -p 18080:80 nginx");
        docker("create --name " + IDLE + " alpine");
        docker("compose -f " + dir.resolve("compose.yaml") + " up -d");
        Host.run("refresh", "local");
        // The context is listed again when a scan before this one added the group already.
        Host.run("refresh", "default");
    }

    @AfterAll
    static void tearDown() {
        docker("rm -f " + WEB + " " + IDLE);
        docker("compose -f " + dir.resolve("compose.yaml") + " down");
    }

    @Test
    void scanAddsContextsContainersAndProjects(@org.junit.jupiter.api.io.TempDir Path data) {
        // A new JVM on an empty data directory, so every scanned entry is new and printed.
        var out = start(data, "refresh", "local").out();
        assertTrue(out.contains("Docker containers\tdockerCmd\tin local"), out);
        assertTrue(out.contains("default\tdockerContext\tin Docker containers"), out);
        assertTrue(out.contains(WEB + "\tdocker\tin default"), out);
        assertTrue(out.contains(PROJECT + "\tdockerComposeProject\tin default"), out);
        assertTrue(out.contains(PROJECT + "-app-1\tdocker\tin " + PROJECT), out);
        // Project containers are listed under their project, not directly under the context.
        assertFalse(out.contains(PROJECT + "-app-1\tdocker\tin default"), out);
    }

    @Test
    void containerShellAndLifecycle() {
        var uid = Host.run("shell", "local", "id -u");
        // The container's shell is sh, and its uid is the one of the local shell.
        assertEquals("sh\n" + uid, Host.run("shell", WEB, "echo $0; id -u"));
        Host.run("action", WEB, "pause");
        assertTrue(state(WEB).contains("(Paused)"), state(WEB));
        Host.run("action", WEB, "start");
        // The state is JSON on the list line; after start it is running with an "Up ..." status.
        assertTrue(state(WEB).contains("\"running\":true,\"containerState\":\"Up "), state(WEB));
        assertFalse(state(WEB).contains("Paused"));
        Host.run("action", WEB, "stop");
        // A stopped container is listed once the context's toggle shows non-running ones.
        assertFalse(Host.run("list").contains(WEB + "\t"));
        // The toggle flips the context's showNonRunning; the second toggle turns it back for the
        // other tests.
        Host.run("action", "default", "toggle");
        assertTrue(state(WEB).contains("\"running\":false,\"containerState\":\"Exited (0)"), state(WEB));
        Host.run("action", "default", "toggle");
        // WEB is started again so tests that run after this one find it running.
        Host.run("action", WEB, "start");
        assertTrue(state(WEB).contains("\"running\":true"), state(WEB));
    }

    @Test
    void portMappingsAreServices() {
        Host.run("refresh", WEB);
        // The mapped service whose display parent is the WEB entry.
        var service = DataStorage.get().getStoreEntries().stream()
                .filter(e -> e.getStore() instanceof MappedServiceStore s && s.getDisplayParent().get().equals(entry(WEB)))
                .map(e -> (MappedServiceStore) e.getStore())
                .findFirst().orElseThrow();
        assertEquals(80, service.getContainerPort());
        assertEquals(18080, service.getRemotePort());
    }

    @Test
    void showNonRunningShowsStoppedContainers() {
        var provider = DataStoreProviders.byId("docker").orElseThrow();
        var context = (DockerComposeContextStore) entry("default").getStore();
        assertTrue(provider.shouldShow(new StoreEntryWrapper(entry(WEB))));
        // IDLE was only created, so it is hidden while showNonRunning is false.
        assertFalse(provider.shouldShow(new StoreEntryWrapper(entry(IDLE))));
        // As the context's toggle sets it.
        context.setState(context.getState().toBuilder().showNonRunning(true).build());
        try {
            assertTrue(provider.shouldShow(new StoreEntryWrapper(entry(IDLE))));
        } finally {
            // The context's state is shared with the other tests in this JVM, so it is reset even
            // when the check fails.
            context.setState(context.getState().toBuilder().showNonRunning(false).build());
        }
    }

    @Test
    void aRemovedContainerLeavesTheListOnRefresh() {
        var gone = "gone-" + ID;
        docker("run -d --name " + gone + " nginx");
        // A refresh prints the entries it added, so the new container appears in its output.
        assertTrue(Host.run("refresh", "default").contains(gone + "\tdocker"));
        docker("rm -f " + gone);
        Host.run("refresh", "default");
        assertFalse(Host.run("list").contains(gone + "\t"));
    }

    @Test
    void otherContextsNeedTheLicence() {
        var other = "remote-" + ID;
        docker("context create " + other + " --description 'A remote engine'");
        try {
            Host.run("refresh", "Docker containers");
            // Refreshing the group lists the new context, but refreshing that context needs the
            // licence; the default context refreshes without it.
            var e = assertThrows(Exception.class, () -> Host.run("refresh", other));
            assertInstanceOf(io.miraria.app.util.LicenseRequiredException.class, e);
        } finally {
            docker("context rm " + other);
        }
    }

    @Test
    void containerShellRunsInItsContext() {
        var context = "desktop-linux-" + ID;
        var box = "box-" + ID;
        // The context has its own socket, and the box is run in that context only.
        docker("context create " + context + " --docker host=unix:///run/" + context + ".sock");
        docker("--context " + context + " run -d --name " + box + " alpine");
        try {
            assertTrue(Host.run("refresh", "Docker containers").contains(box + "\tdocker\tin " + context));
            // The shell prints the container's hostname, here its name, which only a shell opened
            // in the box's context reaches.
            assertEquals(box, Host.run("shell", box, "echo $HOSTNAME"));
        } finally {
            docker("--context " + context + " rm -f " + box);
            docker("context rm " + context);
        }
    }

    @Test
    void composeProjectActions() {
        assertTrue(state(PROJECT + "-db-1").contains("\"running\":true"));
        Host.run("action", PROJECT, "containerActions", "stop");
        // The state counts the project's two containers, db and app.
        assertTrue(state(PROJECT).contains("\"state\":\"exited(2)\""), state(PROJECT));
        Host.run("action", PROJECT, "containerActions", "start");
        assertTrue(state(PROJECT).contains("\"state\":\"running(2)\""), state(PROJECT));
        Host.run("action", PROJECT, "containerActions", "pause");
        assertTrue(state(PROJECT).contains("\"state\":\"paused(2)\""), state(PROJECT));
        Host.run("action", PROJECT, "containerActions", "restart");
        assertTrue(state(PROJECT).contains("\"state\":\"running(2)\""), state(PROJECT));
        // A restart leaves the db container running.
        assertTrue(state(PROJECT + "-db-1").contains("\"running\":true"), state(PROJECT + "-db-1"));
    }

    @Test
    void composeLogsInTerminal(@org.junit.jupiter.api.io.TempDir Path data) throws Exception {
        // A scan in a new JVM fills this data directory, so the terminal start finds the project.
        start(data, "refresh", "local");
        // Logs follow while the project runs: stopped, they end.
        docker("compose -f " + dir.resolve("compose.yaml") + " stop");
        try {
            var out = inTerminal(data, "action", PROJECT, "containerActions", "containerLogs");
            assertTrue(out.contains(PROJECT + "-app-1  | "), out);
            assertTrue(out.contains(" stop"), out);
        } finally {
            docker("compose -f " + dir.resolve("compose.yaml") + " start");
        }
    }

    @Test
    void browseOpensTheComposeFolder() {
        // The folder is opened in the file browser, whose listing is printed to the console.
        var out = console("action", PROJECT, "browseComposeProject");
        assertTrue(out.contains("Opened local at " + dir), out);
        assertTrue(out.contains("compose.yaml"), out);
    }

    @Test
    void contextInspect() throws Exception {
        var copy = Files.createTempFile("inspect", ".json");
        // The editor copies the file it is given to copy, so what the action opened can be read
        // after the editor is gone.
        io.miraria.ext.proc.k8s.KubernetesTest.withEditor("cp \"$1\" " + copy,
                () -> Host.run("action", "default", "dockerContextActions", "inspectDockerContext"));
        var out = Files.readString(copy);
        assertTrue(out.contains("\"Name\": \"default\""), out);
    }
}
