/*
 * Describes one kubectl context as a stored entry: a required command store and context name, plus
 * an optional namespace and kubeconfig file. listChildren reuses or starts a shell session on the
 * command store's host and opens a Kubectl view for this context. It records the cluster name,
 * reachability and isRealCluster flag in ClusterState and returns the pods as child entries.
 * Sibling identity comes from hashing the file, context and namespace, not the command reference.
 */
package io.miraria.ext.proc.k8s;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Value
@Jacksonized
@SuperBuilder
@JsonTypeName("k8sCluster")
public class ClusterStore
        implements FixedChildStore,
                FixedHierarchyStore,
                SelfReferentialStore,
                StatefulDataStore<ClusterStore.ClusterState> {

    DataStoreEntryRef<K8sCmdStore> cmd;
    String contextName;
    /**
     * May be null, because checkComplete does not require a namespace.
     */
    String namespaceName;
    /**
     * When null, listChildren skips the existence check and passes null to the Kubectl view.
     */
    ContextualFileReference configFile;

    @Override
    public void checkComplete() {
        // The null check comes before the type check, so a missing reference fails with the
        // plainer error. Only then is the command store itself validated.
        Validators.nonNull(cmd);
        Validators.isType(cmd, K8sCmdStore.class);
        Validators.nonNull(contextName);
        cmd.checkComplete();
    }

    /**
     * Each call builds a fresh Kubectl around the caller's shell, and the caller keeps ownership
     * of that session.
     */
    public Kubectl.KubectlContextView commandView(ShellControl shell) {
        return new Kubectl(shell).createView(configFile, contextName, namespaceName);
    }

    @Override
    public OptionalInt getFixedId() {
        // Objects.hash accepts null fields, so a store with only a contextName still gets an id.
        // Two stores that share file, context and namespace but use different command stores get
        // the same id.
        return OptionalInt.of(Objects.hash(configFile, contextName, namespaceName));
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        var cmd = getCmd().getStore();
        var sc = cmd.getHost().getStore().getOrStartSession();
        var view = new Kubectl(sc).createView(configFile, contextName, namespaceName);
        try {
            // The kubeconfig is checked on the host's file system through the same session before
            // kubectl is queried, so a missing file gives a readable expected error instead of a
            // kubectl failure.
            if (configFile != null && !sc.view().fileExists(configFile.toAbsoluteFilePath(sc))) {
                throw ErrorEventFactory.expected(new IllegalArgumentException("Kubeconfig file "
                        + configFile.toAbsoluteFilePath(sc)
                        + " does not exist on host system "
                        + cmd.getHost().get().getName()));
            }

            var enterprise = view.isRealCluster();
            var clusterName = view.getClusterNames();
            // State is updated only after both kubectl queries succeed, so a partial result never
            // marks the cluster reachable.
            setState(getState().toBuilder()
                    .clusterName(clusterName)
                    .reachable(true)
                    .enterprise(enterprise)
                    .build());
            // Pods are listed with this store's own entry reference, which becomes their parent.
            return view.listPods(getSelfEntry().ref());
        } catch (Exception ex) {
            // Any failure marks the cluster as unreachable before propagating
            setState(getState().toBuilder().reachable(false).build());
            // The exception is rethrown unchanged after reachable is set to false.
            throw ex;
        }
    }

    @Value
    @EqualsAndHashCode(callSuper = true)
    @SuperBuilder(toBuilder = true)
    @Jacksonized
    public static class ClusterState extends DataStoreState {

        String clusterName;
        /**
         * Boxed, unlike the other flags, so it may be null.
         */
        Boolean reachable;
        boolean showNonRunning;
        boolean enterprise;

        @Override
        public DataStoreState mergeCopy(DataStoreState other1) {
            // Throws ClassCastException if the other state is not a ClusterState.
            var other = (ClusterState) other1;
            // clusterName and reachable go through useNewer, while showNonRunning and enterprise
            // are always taken from the other state.
            return toBuilder()
                    .clusterName(useNewer(clusterName, other.clusterName))
                    .showNonRunning(other.showNonRunning)
                    .reachable(useNewer(reachable, other.reachable))
                    .enterprise(other.enterprise)
                    .build();
        }
    }
}
