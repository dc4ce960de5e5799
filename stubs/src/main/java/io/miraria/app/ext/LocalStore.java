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

    /** This machine's own "tunnel": the loopback port relays each connection to the address directly. */
    @Override
    public NetworkTunnelSession createTunnelSession(int localPort, int remotePort, String address) {
        return new NetworkTunnelSession() {
            private volatile java.net.ServerSocket server;

            @Override
            public int getLocalPort() {
                return localPort;
            }

            @Override
            public io.miraria.app.process.ShellControl getShellControl() {
                return null;
            }

            @Override
            public boolean isRunning() {
                return server != null && !server.isClosed();
            }

            @Override
            public void start() throws Exception {
                var s = new java.net.ServerSocket(localPort, 50, java.net.InetAddress.getLoopbackAddress());
                server = s;
                Thread.ofPlatform().daemon().start(() -> {
                    while (!s.isClosed()) {
                        java.net.Socket in = null;
                        try {
                            in = s.accept();
                            var out = new java.net.Socket(address, remotePort);
                            relay(in, out);
                            relay(out, in);
                        } catch (java.io.IOException e) {
                            // closed, or the address refused this connection, which is then closed here too
                            try {
                                if (in != null) {
                                    in.close();
                                }
                            } catch (java.io.IOException ignored) {
                            }
                        }
                    }
                });
                listener.onStateChange(true);
            }

            @Override
            public void stop() throws Exception {
                if (server != null) {
                    server.close();
                    listener.onStateChange(false);
                }
            }
        };
    }

    private static void relay(java.net.Socket from, java.net.Socket to) {
        Thread.ofPlatform().daemon().start(() -> {
            try (from; to) {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (java.io.IOException e) {
                // one side closed
            }
        });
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
