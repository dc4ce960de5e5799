package io.miraria.ext.proc.k8s;

import io.miraria.app.ext.ShellStore;
import io.miraria.app.process.TerminalInitFunction;
import io.miraria.app.process.TerminalInitScriptConfig;
import io.miraria.app.process.WorkingDirectoryFunction;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.ext.proc.Host;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Kubernetes jobs through the start, against the kubectl stand-in: a kubeconfig at $KUBECONFIG (set for the
 * tests) with a local (minikube) and an enterprise context, and the stand-in's clusters in its state file.
 */
public class KubernetesTest {

    /**
     * A random suffix, so names do not meet KubectlRulesTest's or an earlier run's in the shared
     * storage and state file.
     */
    static final String ID = UUID.randomUUID().toString().substring(0, 6);
    static final String LOCAL = "mk-" + ID, REAL = "prod-" + ID, RESTRICTED = "rbac-" + ID;

    @BeforeAll
    static void cluster() throws Exception {
        Host.get();
        // LOCAL is the current context; only REAL carries a namespace, team-a.
        kubeconfig(LOCAL, Map.of(LOCAL, "minikube-" + ID, REAL, "prod-" + ID, RESTRICTED, "rbac-" + ID), Map.of(REAL, "team-a"));
        // web has two containers to list; batch is Pending, so it is not running.
        cluster("minikube-" + ID, List.of("minikube-" + ID), false,
                pod("default", "web-" + ID, "Running", "app-" + ID, "nginx:1", "side-" + ID, "envoy:2"),
                pod("default", "batch-" + ID, "Pending", "job-" + ID, "busybox"));
        cluster("prod-" + ID, List.of("ip-10-0-0-1-" + ID), false, pod("team-a", "api-" + ID, "Running", "server-" + ID, "api:3"));
        // Nodes are forbidden for this cluster.
        cluster("rbac-" + ID, List.of("node-" + ID), true);
        // Refresh output lines read name, provider id and "in" parent, tab-separated.
        assertTrue(Host.run("refresh", "local").contains(LOCAL + "\tk8sCluster\tin Kubernetes clusters"));
    }

    /** Other tests' scans find no contexts again. */
    @AfterAll
    static void removeKubeconfig() throws Exception {
        // KUBECONFIG must be set; Path.of(null) throws.
        Files.deleteIfExists(Path.of(System.getenv("KUBECONFIG")));
    }

    @Test
    void scanAddsOneClusterPerContext() {
        var clusters = DataStorage.get().getStoreEntries().stream()
                .filter(e -> e.getStore() instanceof ClusterStore c && c.getContextName().endsWith(ID) && c.getNamespaceName() == null)
                .map(e -> ((ClusterStore) e.getStore()).getContextName())
                .sorted().toList();
        assertEquals(List.of(LOCAL, REAL, RESTRICTED), clusters);
        assertTrue(Host.run("list").contains("Kubernetes clusters\tk8sCmd\t{\"k8sVersion\":\"kubectl v1.30.0-miraria\",\"reachable\":true}"));
    }

    @Test
    void clusterListsPodsAndTheirContainers() {
        // Pods are listed when their cluster refreshes, containers when their pod does.
        Host.run("refresh", LOCAL);
        assertEquals(entry(LOCAL), new K8sPodStoreProvider().getDisplayParent(entry("web-" + ID)));
        assertFalse(((PodStore) entry("batch-" + ID).getStore()).getState().isRunning());
        Host.run("refresh", "web-" + ID);
        for (var name : List.of("app-" + ID, "side-" + ID)) {
            assertEquals(entry("web-" + ID), new KubernetesContainerStoreProvider().getDisplayParent(entry(name)));
        }
        var side = (K8sContainerStore) entry("side-" + ID).getStore();
        assertEquals("envoy:2", side.getImageName());
        assertEquals("Running", side.getState().getContainerState());
    }

    @Test
    void addClusterCreatesOneUnderTheKubectlEntry() throws Exception {
        var cmd = DataStorage.get().getStoreEntries().stream().filter(e -> e.getStore() instanceof K8sCmdStore).findFirst().orElseThrow();
        // The typed lines, in the order the dialog reads them: the entry name, the store fields as
        // JSON, then the confirmation.
        answer("staging-" + ID + "\n{\"contextName\":\"" + REAL + "\",\"namespaceName\":\"team-b\"}\nok\n",
                () -> Host.run("action", cmd.getName(), "k8sAddCluster"));
        var added = (ClusterStore) entry("staging-" + ID).getStore();
        assertEquals(cmd, added.getCmd().get());
        assertEquals("team-b", added.getNamespaceName());
        assertEquals(cmd, new K8sClusterProvider().getDisplayParent(entry("staging-" + ID)));
    }

    @Test
    void containerShellRunsThroughKubectlExec() {
        Host.run("refresh", LOCAL);
        Host.run("refresh", "web-" + ID);
        assertEquals("sh " + ID, Host.run("shell", "app-" + ID, "echo $0 " + ID));
    }

    @Test
    void enterpriseClusterTerminalNeedsTheCommercialFeature() throws Exception {
        Host.run("refresh", REAL);
        Host.run("refresh", "api-" + ID);
        assertTrue(((ClusterStore) entry(REAL).getStore()).getState().isEnterprise());
        var store = (ShellStore) entry("server-" + ID).getStore();
        // The session is refused on the enterprise cluster before any shell starts.
        assertThrows(LicenseRequiredException.class, store::getOrStartSession);
        // Behind the check: the container's shell itself; its terminal is checked again.
        try (var sc = store.standaloneControl().start()) {
            var none = TerminalInitFunction.none();
            assertThrows(LicenseRequiredException.class, () -> sc.prepareIntermediateTerminalOpen(
                    none, new TerminalInitScriptConfig(none), WorkingDirectoryFunction.none()));
            assertEquals("sh", sc.command("echo $0").readStdoutOrThrow());
        }
    }

    @Test
    void inspectShowsTheDescribedPod() throws Exception {
        Host.run("refresh", LOCAL);
        var copy = Files.createTempFile("inspect", ".txt");
        // The editor script copies the opened file aside, so the test can read what inspect
        // showed.
        withEditor("cp \"$1\" " + copy, () -> Host.run("action", "web-" + ID, "inspectK8sPod"));
        var text = Files.readString(copy);
        assertTrue(text.contains("Name:         web-" + ID), text);
        assertTrue(text.contains("Image:          envoy:2"), text);
    }

    @Test
    void editAppliesTheSavedYamlOnlyAfterConfirmation() throws Exception {
        Host.run("refresh", LOCAL);
        var sed = "sed -i 's/nginx:1/nginx:9/' \"$1\"";
        // Declined first, then accepted on the same pod: nginx:9 appears only after "y", which
        // shows "n" applied nothing. Nesting answer and withEditor works because both lock the
        // same class monitor, which is reentrant.
        answer("n\n", () -> withEditor(sed, () -> Host.run("action", "web-" + ID, "editK8sPod")));
        assertEquals("nginx:1 envoy:2", images());
        answer("y\n", () -> withEditor(sed, () -> Host.run("action", "web-" + ID, "editK8sPod")));
        assertEquals("nginx:9 envoy:2", images());
    }

    private static String images() throws Exception {
        // jsonpath gives the images space-separated, in container order.
        return kubectl("--context", LOCAL, "get", "pods", "web-" + ID, "-o", "jsonpath={.spec.containers[*].image}");
    }

    static DataStoreEntry entry(String name) {
        return DataStorage.get().getStoreEntryIfPresent(name).orElseThrow();
    }

    /** Runs the stand-in kubectl on this machine (stubs/bin is on the tests' PATH). */
    static String kubectl(String... args) throws Exception {
        var command = new java.util.ArrayList<>(List.of("kubectl"));
        command.addAll(List.of(args));
        var p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Stdout and stderr arrive merged and are read in full before waitFor, so the process
        // cannot block on a full pipe; surrounding whitespace is dropped.
        var out = new String(p.getInputStream().readAllBytes()).strip();
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    /** Writes the kubeconfig: one context per cluster (by context name), some with a namespace. */
    static void kubeconfig(String current, Map<String, String> contexts, Map<String, String> namespaces) throws Exception {
        var mapper = new ObjectMapper();
        var config = mapper.createObjectNode().put("apiVersion", "v1").put("kind", "Config").put("current-context", current);
        var ctxs = config.putArray("contexts");
        var clusters = config.putArray("clusters");
        contexts.forEach((name, cluster) -> {
            var c = ctxs.addObject().put("name", name).putObject("context").put("cluster", cluster).put("user", "u");
            // A namespace is written only for contexts named in the map.
            if (namespaces.containsKey(name)) {
                c.put("namespace", namespaces.get(name));
            }
            clusters.addObject().put("name", cluster).putObject("cluster").put("server", "https://" + cluster + ":6443");
        });
        // A user for the contexts, so that a real kubectl (where one comes first on PATH) reads the file too.
        config.putArray("users").addObject().put("name", "u").putObject("user");
        var path = Path.of(System.getenv("KUBECONFIG"));
        Files.createDirectories(path.getParent());
        Files.writeString(path, mapper.writeValueAsString(config));
    }

    /** Puts a cluster with these nodes and pods into the stand-in's state (forbidden: nodes may not be listed). */
    static void cluster(String name, List<String> nodes, boolean forbidden, ObjectNode... pods) throws Exception {
        var mapper = new ObjectMapper();
        var file = Path.of(System.getenv().getOrDefault("TMPDIR", "/tmp"), "miraria-kubectl", "state.json");
        Files.createDirectories(file.getParent());
        // Existing clusters are kept, so calls and classes add to one file; putObject replaces a
        // cluster of the same name.
        var state = Files.exists(file) ? (ObjectNode) mapper.readTree(file.toFile()) : mapper.createObjectNode();
        var c = state.with("clusters").putObject(name);
        var n = c.putArray("nodes");
        nodes.forEach(x -> n.addObject().put("name", x));
        c.putArray("pods").addAll(List.of(pods));
        if (forbidden) {
            c.putArray("forbidden").add("nodes");
        }
        Files.writeString(file, mapper.writeValueAsString(state));
    }

    /** A pod: namespace, name, phase, then container name and image pairs. */
    static ObjectNode pod(String namespace, String name, String phase, String... containers) {
        var pod = new ObjectMapper().createObjectNode().put("namespace", namespace).put("name", name).put("phase", phase);
        var list = pod.putArray("containers");
        // Arguments go in name-image pairs: ("a", "x", "b", "y") gives containers a:x and b:y. An
        // odd count throws ArrayIndexOutOfBoundsException, and a null image is written as JSON
        // null.
        for (int i = 0; i < containers.length; i += 2) {
            list.addObject().put("name", containers[i]).put("image", containers[i + 1]);
        }
        return pod;
    }

    public interface Body {
        void run() throws Exception;
    }

    /** Runs the body with the editor setting pointed at a script running SCRIPT on the opened file. */
    public static synchronized void withEditor(String script, Body body) throws Exception {
        var editor = Files.createTempFile("editor", ".sh");
        Files.writeString(editor, "#!/bin/sh\n" + script + "\n");
        // The editor runs the script directly, so it needs the executable bit.
        editor.toFile().setExecutable(true);
        // The property is process-wide: synchronized keeps two bodies from overlapping on it, and
        // finally clears it even when the body fails.
        System.setProperty("miraria.editor", editor.toString());
        try {
            body.run();
        } finally {
            System.clearProperty("miraria.editor");
            Files.delete(editor);
        }
    }

    /** Runs the body with INPUT as what is typed on the console (dialogs and confirmations read it). */
    static synchronized void answer(String input, Body body) throws Exception {
        var in = System.in;
        // System.in is process-wide; finally puts it back even if the body throws.
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        try {
            body.run();
        } finally {
            System.setIn(in);
        }
    }
}
