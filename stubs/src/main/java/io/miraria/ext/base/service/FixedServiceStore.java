// Stand-in for the host application's FixedServiceStore: a service port that a parent entry offers by itself, forwarded to this machine while its session runs.
package io.miraria.ext.base.service;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.SingletonSessionStore;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.HostHelper;

import java.util.List;
import java.util.OptionalInt;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@EqualsAndHashCode(callSuper = false)
@Builder
@Jacksonized
@JsonTypeName("fixedService")
public class FixedServiceStore extends AbstractServiceStore implements SingletonSessionStore<NetworkTunnelSession> {

    DataStoreEntryRef<NetworkTunnelStore> host;
    int remotePort;
    ServiceProtocolType serviceProtocolType;

    /** The entry the service is shown for. */
    DataStoreEntryRef<?> displayParent;

    @Override
    public OptionalInt getFixedId() {
        return OptionalInt.of(remotePort);
    }

    /** A host that needs a tunnel forwards the port to a free local one; one that reaches it directly (this machine) uses the port itself. */
    @Override
    public NetworkTunnelSession newSession() throws Exception {
        var h = host.getStore();
        if (h.requiresTunnel()) {
            return h.createTunnelSession(HostHelper.findRandomOpenPortOnAllLocalInterfaces(), remotePort, "localhost");
        }
        return new NetworkTunnelSession() {
            private boolean running;

            @Override
            public int getLocalPort() {
                return remotePort;
            }

            @Override
            public ShellControl getShellControl() {
                return null;
            }

            @Override
            public boolean isRunning() {
                return running;
            }

            @Override
            public void start() {
                running = true;
            }

            @Override
            public void stop() {
                running = false;
            }
        };
    }

    @Override
    public Class<?> getSessionClass() {
        return NetworkTunnelSession.class;
    }

    /** The host's connection type for it: shown in the service group of the entry it belongs to. */
    public static class Provider implements DataStoreProvider {

        @Override
        public String getId() {
            return "fixedService";
        }

        @Override
        public List<Class<?>> getStoreClasses() {
            return List.of(FixedServiceStore.class);
        }

        @Override
        public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
            var parent = ((FixedServiceStore) entry.getStore()).getDisplayParent();
            var group = FixedServiceGroupStore.builder().parent(parent.get().ref()).build();
            return io.miraria.app.storage.DataStorage.get().getStoreEntryIfPresent(group, false).orElse(parent.get());
        }
    }
}
