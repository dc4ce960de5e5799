/*
 * Runs a tunnel as a shell obtained from a supplier and reports that shell's state changes to the
 * session listener. start() first shuts down any leftover shell, then gets a fresh one and
 * registers startup-failure, init, kill and parent-exit callbacks. It then starts the shell and,
 * when the shell dialect allows interaction, starts the alive listener. checkAlive() probes the
 * shell with an echo command, and handleSessionDeath() stops the shell and restarts it only when
 * restartOnDeath is set and the app is not shutting down. The shellControl field is the state that
 * all these methods share.
 */
package io.miraria.ext.proc.tunnel;

import io.miraria.app.core.mode.AppOperationMode;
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

@Getter
public class GatewayTunnelSession extends NetworkTunnelSession {

    private final int localPort;
    private final int remotePort;
    private final String remoteAddress;
    private final FailableSupplier<ShellControl> shellSupplier;
    /**
     * Null until the first start(); afterwards it keeps the last shell started, even after
     * shutdown, because stop() does not clear it.
     */
    private ShellControl shellControl;

    @Setter
    private boolean restartOnDeath;

    /**
     * Only local tunnel stores carry ports and an address; any other store kind yields a session
     * with both ports at -1 and a null address.
     */
    public static GatewayTunnelSession create(SshTunnelStore args, FailableSupplier<ShellControl> shell) {
        if (args instanceof SshLocalTunnelStore r) {
            return new GatewayTunnelSession(r.getOriginPort(), r.getRemotePort(), r.getRemoteAddress(), shell);
        }

        return new GatewayTunnelSession(-1, -1, null, shell);
    }

    private GatewayTunnelSession(
            int localPort, int remotePort, String remoteAddress, FailableSupplier<ShellControl> shellSupplier) {
        this.localPort = localPort;
        this.remotePort = remotePort;
        this.remoteAddress = remoteAddress;
        this.shellSupplier = shellSupplier;
    }

    @Override
    protected void handleSessionDeath() {
        try {
            stop();
        } catch (Exception ex) {
            ErrorEventFactory.fromThrowable(ex).omit().handle();
            // When stopping fails, the error is reported and the restart step is skipped entirely.
            return;
        }

        try {
            // Restart errors are marked expected and are only reported; they never reach the
            // caller of the death handler.
            if (restartOnDeath && !AppOperationMode.isInShutdown()) {
                start();
            }
        } catch (Exception ex) {
            ErrorEventFactory.fromThrowable(ex).omit().expected().handle();
        }
    }

    @Override
    public boolean isRunning() {
        if (shellControl == null) {
            return false;
        }

        return shellControl.isRunning(true);
    }

    @Override
    public void start() throws Exception {
        // Starting an already running shell does nothing; otherwise the stale shell is shut down
        // before the field is replaced, so it is not left running.
        if (shellControl != null && shellControl.isRunning(true)) {
            return;
        }

        stop();

        try {
            var cc = shellSupplier.get();

            // Report state changes of the shell to the session listener
            cc.onStartupFail(throwable -> {
                listener.onStateChange(false);
            });
            cc.onInit(s -> {
                listener.onStateChange(true);
            });
            cc.onKill(() -> {
                listener.onStateChange(false);
            });

            cc.setExitTimeout(1000);

            // Subscription for detecting crashes
            if (cc instanceof SubShellControl) {
                ((SubShellControl) cc).getParent().onExit(e -> {
                    listener.onStateChange(false);
                });
            } else if (cc instanceof WrapperShellControl) {
                ((WrapperShellControl) cc).getParent().onExit(e -> {
                    listener.onStateChange(false);
                });
            }

            // The field is assigned before start() so that, if start throws, the stop() call in
            // the catch block can shut this shell down.
            shellControl = cc;
            shellControl.start();
            // The alive listener is only started for dialects that allow interaction, since
            // checkAlive() has to run a command.
            if (shellControl.getShellDialect().getDumbMode().supportsAnyPossibleInteraction()) {
                startAliveListener();
            }
        } catch (Exception ex) {
            // A cleanup failure is attached as a suppressed exception, so the original start
            // failure is the one that propagates.
            try {
                stop();
            } catch (Exception e2) {
                ex.addSuppressed(e2);
            }
            throw ex;
        }
    }

    @Override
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

    @Override
    @SneakyThrows
    public boolean checkAlive() {
        if (shellControl == null) {
            return false;
        }

        // While a sub shell is active, or while the shell is initializing or exiting, it counts as
        // alive and no probe command is sent.
        if (shellControl.isSubShellActive()) {
            return true;
        }

        if (shellControl.isInitializing() || shellControl.isExiting()) {
            return true;
        }

        try {
            // Probe the shell with a trivial command
            return shellControl
                    .command(CommandBuilder.of().add("echo", "xpipetest"))
                    .sensitive()
                    .executeAndCheck();
        } catch (Exception e) {
            // Probe failures are rethrown as expected errors; @SneakyThrows lets this pass without
            // a throws clause.
            throw ErrorEventFactory.expected(e);
        }
    }

    @Override
    public int getLocalPort() {
        // -1 for sessions created from non-local tunnel stores.
        return localPort;
    }

    public int getRemotePort() {
        return remotePort;
    }
}
