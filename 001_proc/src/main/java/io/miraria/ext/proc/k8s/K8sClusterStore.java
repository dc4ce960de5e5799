/*
 * Models one Kubernetes cluster reached through a kubectl command store, identified by kubeconfig
 * file, context and namespace. Validation first checks that kubectl is on the host's path and then
 * lists children. Listing opens or reuses the host's shell session and runs kubectl with this
 * context. It then records the cluster name, reachability and enterprise flag in the persisted
 * State and returns the child entries. A failure while listing marks the state unreachable before
 * the exception is rethrown.
 */
package io.miraria.ext.proc.k8s;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreDependencies;
import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.ext.ValidatableStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandSupport;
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

@SuperBuilder
@Value
@Jacksonized
@JsonTypeName("k8sCluster")
public class K8sClusterStore implements
        FixedChildStore,
        FixedHierarchyStore,
        SelfReferentialStore,
        StatefulDataStore<K8sClusterStore.State>,
        ValidatableStore {

    /**
     * The command entry's host supplies the shell session that every kubectl call here runs in.
     */
    DataStoreEntryRef<K8sCommandStore> cmd;
    String contextName;
    String namespaceName;
    ContextualFileReference configFile;

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(cmd);
    }

    @Override
    public void checkComplete() {
        // configFile and namespaceName are not checked, so a store with only cmd and contextName
        // passes, and a null configFile reaches withContext as is.
        Validators.nonNull(cmd);
        Validators.isType(cmd, K8sCommandStore.class);
        Validators.nonNull(contextName);
        cmd.checkComplete();
    }

    public KubectlCommand.KubectlCommandSession commandView(ShellControl sc) {
        return new KubectlCommand(sc).withContext(configFile, contextName, namespaceName);
    }

    @Override
    public OptionalInt getFixedId() {
        // Only configFile, contextName and namespaceName are hashed, not cmd, so two stores that
        // differ only in their command entry get the same fixed id.
        return OptionalInt.of(Objects.hash(configFile, contextName, namespaceName));
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        // The local cmd declared two lines down shadows the field, which is why the error message
        // uses this.cmd to reach the host name.
        var parent = ((ShellStore) cmd.getStore().getHost().getStore());
        var sc = parent.getOrStartSession();
        var cmd = new KubectlCommand(sc).withContext(configFile, contextName, namespaceName);
        try {
            // A missing kubeconfig is raised as an expected error naming the absolute path and the
            // host, and it passes through the catch below like any other failure.
            if (configFile != null && !sc.view().fileExists(configFile.toAbsoluteFilePath(sc))) {
                throw ErrorEventFactory.expected(new IllegalArgumentException(
                        "Kubeconfig file "
                                + configFile.toAbsoluteFilePath(sc)
                                + " does not exist on host system "
                                + this.cmd.getStore().getHost().get().getName()));
            }

            var isEnterprise = cmd.isEnterprise();
            var clusterName = cmd.getClusterName();
            setState(getState().toBuilder()
                    .clusterName(clusterName)
                    .reachable(true)
                    .enterprise(isEnterprise)
                    .build());
            return cmd.listChildren(getSelfEntry().ref());
        } catch (Exception ex) {
            // Only reachable is cleared on failure, so the cluster name and enterprise flag keep
            // their previous values.
            setState(getState().toBuilder().reachable(false).build());
            throw ex;
        }
    }

    @Override
    public void validate() {
        var parent = (ShellStore) this.cmd.getStore().getHost().getStore();
        var sc = parent.getOrStartSession();
        CommandSupport.isInPathOrThrow(sc, "kubectl");

        listChildren();
    }

    @Value
    @EqualsAndHashCode(callSuper = true)
    @Jacksonized
    @SuperBuilder(toBuilder = true)
    public static class State extends DataStoreState {
        String clusterName;
        Boolean reachable;
        boolean showNonRunning;
        boolean enterprise;

        @Override
        public DataStoreState mergeCopy(DataStoreState newer) {
            // showNonRunning and enterprise are always taken from the newer state, while
            // clusterName and reachable go through useNewer.
            var casted = (State) newer;
            return toBuilder()
                    .clusterName(useNewer(clusterName, casted.clusterName))
                    .showNonRunning(casted.showNonRunning)
                    .reachable(useNewer(reachable, casted.reachable))
                    .enterprise(casted.enterprise)
                    .build();
        }
    }
}
