/*
 * Runs a parent shell inside a PowerShell remoting session described by a PsSessionStore. create
 * wires plain and terminal open commands from the store and registers the store for source and
 * shell-state handling. openShell keeps retrying. On a ProcessOutputException it restarts the
 * parent, and if the error asks for the host to be added to TrustedHosts, it offers
 * TrustHostErrorAction to the user. If the user accepts, it adds the computer name and tries
 * again. writeLine wraps most commands in a script block, and subshells are reported as
 * unsupported.
 */
package io.miraria.ext.proc.powershell;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.process.ShellView;
import io.miraria.ext.proc.ExtendedShellControl;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.NonNull;

public final class PowerShellShellControl extends ExtendedShellControl {

    private final PsSessionStore.ConnectionMethod connectionMethod;

    public PowerShellShellControl(ShellControl shellControl, PsSessionStore.ConnectionMethod connectionMethod) {
        super(shellControl);
        this.connectionMethod = connectionMethod;
    }

    static PowerShellShellControl create(PsSessionStore store, ShellControl parent) {
        // The connection method is kept so openShell can tell whether the target is a ComputerName
        // before offering the TrustedHosts fix.
        var pc = new PowerShellShellControl(parent, store.getConnectionMethod());
        pc.setDumbOpen(new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                return store.createEnterCommand();
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                // When an init command is given, that command alone is run, without the store's
                // enter command.
                return CommandBuilder.ofString(command);
            }
        });
        pc.setTerminalOpen(new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                // Passing null asks the store for a terminal enter command with no init command
                // attached.
                return store.createTerminalEnterCommand(null);
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                return store.createTerminalEnterCommand(command);
            }
        });

        pc.withSourceStore(store);
        pc.withShellStateInit(store);
        pc.withShellStateFail(store);
        return pc;
    }

    @Override
    public ShellView view() {
        // The view is created once and reused, but checkSupported runs on every call.
        if (shellView == null) {
            shellView = new PowerShellShellView(this);
        }
        shellView.checkSupported();
        return shellView;
    }

    @Override
    public void openShell() {
        // Retries after the parent shell has had a chance to fix the connection
        while (true) {
            try {
                super.openShell();
                return;
            } catch (ProcessOutputException e) {
                // The failed attempt is killed and the parent restarted so the fix-up commands
                // below run in a fresh parent shell.
                kill();
                parent.start();

                var store = (PsSessionStore) getSourceStore().orElse(null);
                // Without a PsSessionStore source, the parent is forced into the plain POWERSHELL
                // dialect.
                ShellDialect dialect = store != null ? store.getTargetDialect(parent) : ShellDialects.POWERSHELL;
                parent.enforceDialect(
                        dialect,
                        d -> {
                            // Output lines are joined with spaces so a message split across lines
                            // still matches. For example, "...must be added to the" followed by
                            // "TrustedHosts configuration" becomes one searchable line.
                            var output = e.getOutput().lines().collect(Collectors.joining(" "));
                            var winrm = d.command("winrm enumerate winrm/config/listener")
                                    .executeAndCheck();
                            // The fix is offered only if enumerating WinRM listeners succeeds, the
                            // shell is interactive, and the target is given by computer name.
                            if (winrm && isInteractive() && connectionMethod instanceof PsSessionStore.ComputerName cn) {
                                if (output.contains(
                                        "destination machine must be added to the TrustedHosts configuration")) {
                                    var accepted = new AtomicBoolean();
                                    ErrorEventFactory.fromThrowable(e)
                                            .customAction(new TrustHostErrorAction(this, accepted))
                                            .expected()
                                            .handle();
                                    // If the user does not pick the trust action, the flag stays
                                    // false and the original error is rethrown.
                                    if (!accepted.get()) {
                                        throw e;
                                    }

                                    // -Concatenate appends the name to the existing TrustedHosts
                                    // list instead of replacing it, and -Force suppresses the
                                    // confirmation prompt. Returning null then lets the loop retry
                                    // opening.
                                    d.command(CommandBuilder.of()
                                                    .add("Set-Item", "WSMan:localhost\\client\\trustedhosts", "-Concatenate", "-Force", "-Value")
                                                    .addQuoted(cn.getComputerName()))
                                            .execute();
                                    return null;
                                }
                            }

                            throw e;
                        });
            }
        }
    }

    @Override
    public void exitAndWait() {
        // Stdin is closed before waiting, so the process gets end of input.
        closeStdin();
        super.exitAndWait();
    }

    @Override
    public void writeLine(String line) {
        // Stripped blank lines, the exact line "exit" and lines already starting with & are passed
        // through unchanged. Anything else is wrapped, so "Get-Item x" is sent as "& {Get-Item
        // x}".
        var fixed = line.strip();
        if (fixed.isBlank()) {
            super.writeLine(fixed);
            return;
        }

        var exit = "exit";
        if (fixed.equals(exit)) {
            super.writeLine(fixed);
            return;
        }

        if (fixed.startsWith("&")) {
            super.writeLine(fixed);
            return;
        }

        super.writeLine("& {" + fixed + "}");
    }

    @Override
    public boolean canHaveSubshells() {
        return false;
    }
}
