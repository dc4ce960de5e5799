package io.miraria.ext.proc.k8s;

import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.ext.proc.Host;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import static io.miraria.ext.proc.k8s.KubernetesTest.*;
import static org.junit.jupiter.api.Assertions.*;

/** The rules under the Kubernetes jobs: contexts and namespaces, the local-vs-real cluster rule, pod and container listings. */
class KubectlRulesTest {

    /**
     * A fresh suffix per run keeps these contexts, clusters and pods apart from KubernetesTest's
     * in the shared storage, kubeconfig and state file.
     */
    static final String ID = UUID.randomUUID().toString().substring(0, 6);
    static final String K3S = "k3s-" + ID, EKS = "eks-" + ID, DENIED = "denied-" + ID;
    static DataStoreEntry cmd;

    @BeforeAll
    static void clusters() throws Exception {
        Host.get();
        // The current context has a namespace of its own.
        kubeconfig(EKS, Map.of(K3S, "k3s-" + ID, EKS, "eks-" + ID, DENIED, "denied-" + ID), Map.of(EKS, "shop"));
        // Container a has no image (JSON null); the container test expects it to show b's img-b.
        cluster("k3s-" + ID, List.of("k3s-server-" + ID), false,
                pod("default", "multi-" + ID, "Running", "a-" + ID, null, "b-" + ID, "img-b"));
        cluster("eks-" + ID, List.of("ip-192-168-1-1-" + ID), false,
                pod("shop", "cart-" + ID, "Running", "cart-c-" + ID, "cart:1"),
                pod("shop", "done-" + ID, "Succeeded", "done-c-" + ID, "job:1"),
                pod("default", "elsewhere-" + ID, "Running", "e-" + ID, "e:1"));
        // Nodes are forbidden here; the cluster must still come out reachable and not enterprise.
        cluster("denied-" + ID, List.of("denied-node-" + ID), true);
        Host.run("refresh", "local");
        cmd = DataStorage.get().getStoreEntryIfPresent("Kubernetes clusters").orElseThrow();
    }

    @AfterAll
    static void done() throws Exception {
        removeKubeconfig();
    }

    /**
     * The namespace is compared with Objects.equals because null selects the context's plain
     * entry; only clusters under the kubectl entry count.
     */
    private static ClusterStore find(String context, String namespace) {
        return DataStorage.get().getStoreEntries().stream()
                .filter(e -> e.getStore() instanceof ClusterStore c && c.getCmd() != null && c.getCmd().get().equals(cmd)
                        && c.getContextName().equals(context) && java.util.Objects.equals(c.getNamespaceName(), namespace))
                .map(e -> (ClusterStore) e.getStore()).findFirst().orElseThrow();
    }

    @Test
    void contextsAndTheCurrentNamespaceBecomeClusters() {
        var children = DataStorage.get().getStoreChildren(cmd).stream()
                .filter(e -> ((ClusterStore) e.getStore()).getContextName().endsWith(ID))
                .map(e -> ((ClusterStore) e.getStore()).getContextName() + "/" + ((ClusterStore) e.getStore()).getNamespaceName())
                .sorted().toList();
        // A null namespace prints as "null" in the concatenation.
        assertEquals(List.of(DENIED + "/null", EKS + "/null", EKS + "/shop", K3S + "/null"), children);
    }

    @Test
    void namespaceEntryIsNamedAfterItsNamespace() {
        assertEquals("shop", DataStorage.get().getStoreEntryIfPresent(find(EKS, "shop"), true).orElseThrow().getName());
    }

    @Test
    void distributionNodesAreLocalOtherClustersEnterprise() throws Exception {
        for (var c : List.of(K3S, EKS, DENIED)) {
            // The cluster state is filled by a refresh, so each cluster is refreshed before it is
            // read.
            DataStorage.get().refreshChildrenOrThrow(DataStorage.get().getStoreEntryIfPresent(find(c, null), true).orElseThrow());
        }
        assertFalse(find(K3S, null).getState().isEnterprise());
        assertTrue(find(EKS, null).getState().isEnterprise());
        // Nodes that may not be listed count as no real cluster.
        assertFalse(find(DENIED, null).getState().isEnterprise());
        assertTrue(find(DENIED, null).getState().getReachable());
        assertEquals("eks-" + ID, find(EKS, null).getState().getClusterName());
    }

    @Test
    void podsOfTheContextNamespaceWithTheirPhase() throws Exception {
        var store = find(EKS, null);
        var entry = DataStorage.get().getStoreEntryIfPresent(store, true).orElseThrow();
        var pods = store.listChildren().stream().map(r -> (PodStore) r.getStore()).toList();
        assertEquals(List.of("cart-" + ID, "done-" + ID), pods.stream().map(PodStore::getPodName).toList());
        assertTrue(pods.get(0).getState().isRunning());
        assertFalse(pods.get(1).getState().isRunning());
        assertEquals("Succeeded", pods.get(1).getState().getPodState());
        assertEquals(entry, pods.get(0).getCluster().get());
    }

    @Test
    void containerWithoutImageTakesTheListedOne() throws Exception {
        var store = find(K3S, null);
        // Refreshing the cluster creates the pod entry looked up next.
        DataStorage.get().refreshChildrenOrThrow(DataStorage.get().getStoreEntryIfPresent(store, true).orElseThrow());
        var pod = DataStorage.get().getStoreEntryIfPresent("multi-" + ID).orElseThrow();
        var containers = ((PodStore) pod.getStore()).listChildren().stream().map(r -> (K8sContainerStore) r.getStore()).toList();
        assertEquals(List.of("a-" + ID, "b-" + ID), containers.stream().map(K8sContainerStore::getContainerName).toList());
        assertEquals(List.of("img-b", "img-b"), containers.stream().map(K8sContainerStore::getImageName).toList());
    }

    @Test
    void missingKubeconfigFileMarksTheClusterUnreachable() {
        // A kubeconfig that does not exist, under the real K3S context.
        var store = ClusterStore.builder().cmd(cmd.ref()).contextName(K3S)
                .configFile(ContextualFileReference.of("/nonexistent/kubeconfig-" + ID)).build();
        var entry = DataStorage.get().addStoreEntryIfNotPresent(DataStoreEntry.createNew("missing-" + ID, store));
        var ex = assertThrows(Exception.class, () -> DataStorage.get().refreshChildrenOrThrow(entry));
        assertTrue(ex.getMessage().contains("does not exist on host system local"), ex.getMessage());
        assertFalse(store.getState().getReachable());
    }
}
