/*
 * Keeps one port-forward or shell tunnel session alive on top of a ShellControl obtained from a
 * supplier. start() replaces any dead shell with a fresh one and hooks its startup-failure, init,
 * kill and parent-exit events into the inherited listener, so state changes are reported as they
 * happen. checkAlive() probes the shell, and handleSessionDeath() stops it and, when restart is
 * enabled and the app is not shutting down, starts a new one. The shellControl field is shared by
 * all of these and is only replaced inside start().
 */
package io.miraria.ext.proc.tunnel;

import io.miraria.app.core.mode.OperationMode;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.WrapperShellControl;
import io.miraria.core.FailableSupplier;
import io.miraria.ext.proc.SubShellControl;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;

public class ShellTunnelSession extends NetworkTunnelSession {

    /**
     * Local port for the tunnel; stays -1 when the session was not built from a PortForwardModel.
     */
    private final int originPort;

    @Getter
    private final int remotePort;

    @Getter
    private final String remoteAddress;

    @Getter
    private final FailableSupplier<ShellControl> shellSupplier;

    @Getter
    private ShellControl shellControl;

    @Getter
    @Setter
    private boolean restartEnabled;

    private ShellTunnelSession(
            int originPort,
            int remotePort,
            String remoteAddress,
            FailableSupplier<ShellControl> shellSupplier) {
        this.originPort = originPort;
        this.remotePort = remotePort;
        this.remoteAddress = remoteAddress;
        this.shellSupplier = shellSupplier;
    }

    /**
     * Only a PortForwardModel carries ports and an address; any other model yields -1, -1 and
     * null, so getLocalPort() then returns -1.
     */
    public static ShellTunnelSession create(TunnelModel model, FailableSupplier<ShellControl> sc) {
        if (model instanceof PortForwardModel ph) {
            return new ShellTunnelSession(ph.getOriginPort(), ph.getRemotePort(), ph.getRemoteAddress(), sc);
        } else {
            return new ShellTunnelSession(-1, -1, null, sc);
        }
    }

    /**
     * Errors from stopping end the handler before any restart is tried. A restart failure is
     * reported as expected, so a tunnel that cannot come back does not raise an unexpected error.
     */
    protected void handleSessionDeath() {
        try {
            stop();
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e).omit().handle();
            return;
        }

        try {
            if (restartEnabled && !OperationMode.isInShutdown()) {
                start();
            }
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e).omit().expected().handle();
        }
    }

    public boolean isRunning() {
        if (shellControl == null) {
            return false;
        }

        return shellControl.isRunning(true);
    }

    @Override
    public void start() throws Exception {
        // A running shell makes start() a no-op, so repeated calls do not open a second session.
        if (shellControl != null && shellControl.isRunning(true)) {
            return;
        }

        stop();
        try {
            var sc = shellSupplier.get();
            // Callbacks are registered before shellControl.start() so that startup failure or init
            // during that call already reaches the listener.
            sc.onStartupFail(t -> {
                listener.onStateChange(false);
            });
            sc.onInit(shellControl -> {
                listener.onStateChange(true);
            });
            sc.onKill(() -> {
                listener.onStateChange(false);
            });
            // For nested or wrapper shells, the parent's exit also counts as the session going
            // down, even if the child itself never sees a kill.
            if (sc instanceof SubShellControl c) {
                c.getParent().onExit(shellControl -> {
                    listener.onStateChange(false);
                });
            } else if (sc instanceof WrapperShellControl c) {
                c.getParent().onExit(shellControl -> {
                    listener.onStateChange(false);
                });
            }

            // Assigned before start() so that the stop() in the catch block can shut down a shell
            // whose startup threw halfway.
            this.shellControl = sc;
            shellControl.start();

            // The alive listener is only started for dialects that allow some interaction
            var dumbActive = sc.getShellDialect().getDumbMode().supportsAnyPossibleInteraction();
            if (dumbActive) {
                startAliveListener();
            }
        } catch (Exception e) {
            try {
                stop();
            } catch (Exception f) {
                // A failure during cleanup is attached to the original error instead of hiding it.
                e.addSuppressed(f);
            }
            throw e;
        }
    }

    /**
     * The field is not cleared, so isRunning() and checkAlive() keep asking the last shell until
     * start() replaces it.
     */
    public void stop() {
        if (shellControl == null) {
            return;
        }

        try {
            shellControl.shutdown();
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e).omit().expected().handle();
        }
    }

    @SneakyThrows
    public boolean checkAlive() {
        if (shellControl == null) {
            return false;
        }

        // Active subshells, startup and exit are all treated as alive, because sending a probe
        // command then would collide with the shell's own traffic.
        if (shellControl.isSubShellActive()) {
            return true;
        }

        if (shellControl.isInitializing() || shellControl.isExiting()) {
            return true;
        }

        try {
            // Runs a harmless echo and reports whether it completed successfully; the command is
            // marked sensitive.
            return shellControl
                    .command(CommandBuilder.of().add("echo", "xpipetest"))
                    .sensitive()
                    .executeAndCheck();
        } catch (Exception ex) {
            // Any failure is rethrown as an expected error event, undeclared thanks to
            // @SneakyThrows.
            throw ErrorEventFactory.expected(ex);
        }
    }

    @Override
    public int getLocalPort() {
        return originPort;
    }
}
