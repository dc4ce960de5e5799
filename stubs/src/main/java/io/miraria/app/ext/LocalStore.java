// Stand-in for the host application's LocalStore: this machine; its shell comes from the process control provider.
package io.miraria.app.ext;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("local")
public final class LocalStore implements ShellStore, NetworkTunnelStore {

    @Override
    public ShellControlFunction shellFunction() {
        return () -> ProcessControlProvider.get().createLocalProcessControl(true);
    }

    /** This machine reaches hosts directly; it is the default gateway of a connection. */
    @Override
    public boolean requiresTunnel() {
        return false;
    }

    @Override
    public NetworkTunnelSession createTunnelSession(int localPort, int remotePort, String address) {
        throw new UnsupportedOperationException("This machine reaches " + address + " directly, without a tunnel");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalStore;
    }

    @Override
    public int hashCode() {
        return 1;
    }
}
