/*
 * Runs kubectl on a shell host to find clusters and records the outcome in its state. Listing
 * children opens a session, reads the client version, contexts, current context and namespaces,
 * and makes a ClusterStore for each, each linked back to this entry as its cmd. The client version
 * and reachable flag go into K8sCmdState, which K8sCmdProvider reads for its badge and label.
 */
package io.miraria.ext.proc.k8s;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Getter
@ToString
@EqualsAndHashCode
@Jacksonized
@SuperBuilder
@JsonTypeName("k8sCmd")
public final class K8sCmdStore
        implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<K8sCmdStore.K8sCmdState> {

    /**
     * Shell host where kubectl commands run; it must be set and be a ShellStore.
     */
    private final DataStoreEntryRef<ShellStore> host;

    @Override
    public void checkComplete() throws Throwable {
        // Checks that the host is set, then that it is a shell store, then that the host is itself
        // complete.
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.checkComplete();
    }

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() throws Exception {
        // Reuses the host's session or starts one; every kubectl call below goes through it.
        var sc = ((ShellStore) host.getStore()).getOrStartSession();
        var k8s = new Kubectl(sc);
        CommandSupport.isSupported(k8s::isAvailable, "kubectl CLI", host.get());

        var version = k8s.getClientVersion();
        // The state is marked reachable and given the version only after the kubectl availability
        // check and the version read.
        setState(getState().toBuilder().reachable(true).k8sVersion(version).build());

        var contexts = k8s.listContexts();
        var currentContext = k8s.getCurrentContext(null);
        var namespaces = k8s.listNamespaces();

        // One child per context, named after the context, with no namespace set.
        var contextEntries = contexts.stream().map(s -> {
            var cs = ClusterStore.builder().cmd(getSelfEntry().ref()).contextName(s).build();
            var e = DataStoreEntry.createNew(cs.getContextName(), cs);
            return e.<ClusterStore>ref();
        }).toList();

        // One child per namespace other than "default", all in the current context; with contexts
        // a and b, current a, and namespaces default and kube-system, the children are a, b and
        // kube-system (in context a).
        var namespaceEntries = namespaces.stream().filter(s -> !s.equals("default")).map(s -> {
            var cs = ClusterStore.builder()
                    .cmd(getSelfEntry().ref())
                    .contextName(currentContext)
                    .namespaceName(s)
                    .build();
            var e = DataStoreEntry.createNew(cs.getNamespaceName(), cs);
            return e.<ClusterStore>ref();
        }).toList();

        // Context children come first, then namespace children.
        var entries = new ArrayList<DataStoreEntryRef<? extends FixedChildStore>>();
        entries.addAll(contextEntries);
        entries.addAll(namespaceEntries);
        return entries;
    }

    /**
     * Holds the kubectl client version and whether the host was reachable; both stay null until a
     * listing has set them.
     */
    @Value
    @Jacksonized
    @SuperBuilder(toBuilder = true)
    @EqualsAndHashCode(callSuper = true)
    public static class K8sCmdState extends DataStoreState {
        String k8sVersion;
        Boolean reachable;

        @Override
        public String toString() {
            return "K8sCmdStore.State(k8sVersion=" + getK8sVersion() + ", reachable=" + getReachable() + ")";
        }
    }
}
