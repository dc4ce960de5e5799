// Stand-in for the host application's LocalStore: this machine; its shell comes from the process control provider.
package io.miraria.app.ext;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("local")
public final class LocalStore implements ShellStore, NetworkTunnelStore {

    /** The local shell; the stand-in programs (system property miraria.stubs, set by the start) come first on its PATH. */
    @Override
    public ShellControlFunction shellFunction() {
        return () -> {
            var sc = ProcessControlProvider.get().createLocalProcessControl(true);
            var stubs = System.getProperty("miraria.stubs");
            return stubs == null ? sc : sc.onInit(s -> s.writeLine(
                    s.getShellDialect().addToPathVariableCommand(java.util.List.of(stubs), false)));
        };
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
