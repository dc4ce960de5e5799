/*
 * Represents one named container inside a Kubernetes pod entry as a store that can open a shell
 * into that container. It holds a reference to the pod entry plus the container name and keeps its
 * runtime data in a ContainerStoreState. shellFunction asks the pod's cluster for a kubectl
 * command view on the parent shell, then opens a sub-shell that execs into this pod and container.
 * Startup failures can set the shellMissing flag in the state, and the parent shell store is found
 * by walking pod, cluster, the cluster's command entry and its host.
 */
package io.miraria.ext.proc.k8s;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.ContainerImageStore;
import io.miraria.app.ext.ContainerStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.app.util.Validators;

import java.util.Objects;
import java.util.OptionalInt;

import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder
@AllArgsConstructor
@JsonTypeName("k8sContainer")
@Value
public class K8sContainerStore
        implements ContainerImageStore, FixedChildStore, ShellStore, StatefulDataStore<ContainerStoreState> {

    /**
     * Must reference a PodStore entry, which checkComplete verifies.
     */
    DataStoreEntryRef<PodStore> pod;
    String containerName;

    @Override
    public Class<ContainerStoreState> getStateClass() {
        return ContainerStoreState.class;
    }

    @Override
    public OptionalInt getFixedId() {
        // Depends only on the container name: Objects.hash of one value is 31 plus its hashCode
        // (31 when null), so same-named containers in different pods share an id.
        return OptionalInt.of(Objects.hash(containerName));
    }

    @Override
    public void checkComplete() {
        // The null check runs before the type check and pod.checkComplete so that neither runs on
        // a missing reference.
        Validators.nonNull(pod);
        Validators.isType(pod, PodStore.class);
        pod.checkComplete();
        Validators.nonNull(containerName);
    }

    @Override
    public ShellControlFunction shellFunction() {
        return new ShellControlParentStoreFunction() {

            // Captures the outer instance so the anonymous methods can reach it by a plain field
            // name.
            private final K8sContainerStore store = K8sContainerStore.this;

            @Override
            public ShellControl control(ShellControl shellControl) {
                // The command view is built on the given parent shell, and openShell returns a
                // sub-shell that runs kubectl exec into this pod and container.
                var sub = ((ClusterStore)
                                store.pod.getStore().getCluster().getStore())
                        .commandView(shellControl)
                        .openShell(store.pod.getStore().getPodName(), store.containerName);
                sub.withSourceStore(store);

                sub.withShellStateInit(store);

                // License failures are ignored here. A message containing "OCI runtime exec
                // failed" sets shellMissing, which the provider shows as "No shell available". Any
                // other failure leaves the state unchanged.
                sub.onStartupFail(throwable -> {
                    if (throwable instanceof LicenseRequiredException) {
                        return;
                    }
                    if (throwable.getMessage() != null
                            && throwable.getMessage().contains("OCI runtime exec failed")) {
                        store.setState(
                                ((ContainerStoreState) store.getState()).toBuilder()
                                        .shellMissing(true)
                                        .build());
                    }
                });

                // Shells into containers of enterprise clusters also require the named licensed
                // feature.
                if (store.getPod().getStore().getCluster().getStore().getState().isEnterprise()) {
                    sub.requireLicensedFeature(
                            LicenseProvider.get().getFeature("k8sCommercial"));
                }

                return sub;
            }

            @Override
            public ShellStore getParentStore() {
                // Walks pod, then cluster, then the cluster's command entry, then that entry's
                // host, to reach the shell the sub-shell runs under.
                return store.getPod().getStore().getCluster().getStore().getCmd().getStore().getHost().getStore();
            }
        };
    }

    /**
     * Filled in from the image column by listContainers.
     */
    public String getImageName() {
        return getState().getImageName();
    }
}
