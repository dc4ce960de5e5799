/*
 * A pod store is identified by a cluster reference and a pod name, and its containers are listed
 * on demand through kubectl. Listing children walks from the cluster store to the host of its
 * command store to get a shell session, then asks the cluster's kubectl view for this pod's
 * containers. PodState holds the running flag, the status text and the showNonRunning toggle, and
 * merges new state with old state on refresh.
 */
package io.miraria.ext.proc.k8s;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.InternalCacheDataStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Getter
@EqualsAndHashCode
@AllArgsConstructor
@SuperBuilder
@Jacksonized
@JsonTypeName("k8sPod")
public final class PodStore
        implements FixedChildStore, FixedHierarchyStore, InternalCacheDataStore, SelfReferentialStore,
                StatefulDataStore<PodStore.PodState> {

    private final DataStoreEntryRef<ClusterStore> cluster;
    private final String podName;

    @Override
    public void checkComplete() throws Throwable {
        // nonNull runs first, so the type check and the nested checkComplete never receive a null
        // reference.
        Validators.nonNull(cluster);
        Validators.isType(cluster, ClusterStore.class);
        cluster.checkComplete();
        Validators.nonNull(podName);
    }

    @Override
    public OptionalInt getFixedId() {
        // The id depends on the pod name alone. Objects.hash over one value gives 31 plus the
        // name's hashCode, so pods with the same name get the same id.
        return OptionalInt.of(Objects.hash(podName));
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        var cmd = getCluster().getStore().getCmd().getStore().getHost().getStore().getOrStartSession();
        Kubectl.KubectlContextView view = getCluster()
                .getStore()
                .commandView(cmd);
        // Containers are created with this pod's own entry as their parent reference.
        return view.listContainers(getSelfEntry().ref());
    }

    @Override
    public String toString() {
        return "K8sPodStore(cluster=" + getCluster() + ", podName=" + getPodName() + ")";
    }

    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Value
    @EqualsAndHashCode(callSuper = true)
    public static class PodState extends DataStoreState {

        boolean running;
        String podState;
        boolean showNonRunning;

        @Override
        public DataStoreState mergeCopy(DataStoreState oldRawState) {
            // The cast fails with ClassCastException if the old state is not a PodState. Only
            // podState is chosen through useNewer, while running and showNonRunning keep the old
            // values. For example, a new state with running=true merged over an old one with
            // running=false stays false.
            var old = (PodState) oldRawState;
            return this.toBuilder()
                    .running(old.running)
                    .podState(useNewer(podState, old.podState))
                    .showNonRunning(old.showNonRunning).build();
        }

        @Override
        public String toString() {
            return "K8sPodStore.State(running=" + isRunning() + ", podState=" + getPodState() + ", showNonRunning="
                    + isShowNonRunning() + ")";
        }
    }
}
