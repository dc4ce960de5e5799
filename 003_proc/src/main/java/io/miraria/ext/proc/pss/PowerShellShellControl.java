/*
 * Runs a PowerShell remote session as a sub-shell of a parent shell, using commands built by a
 * PsSessionStore. A plain open uses the store's enter command, and a terminal open passes any init
 * command to the store. If opening fails because the target is not in TrustedHosts, the user is
 * offered a trust action, the host is added and the open is retried. Each command line that is
 * written is wrapped in a script block invocation, and the session does not allow nested
 * sub-shells.
 */
package io.miraria.ext.proc.pss;

import io.miraria.app.core.AppI18n;
import io.miraria.app.issue.ErrorAction;
import io.miraria.app.issue.ErrorEvent;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellOpenFunction;
import io.miraria.app.process.ShellView;
import io.miraria.ext.proc.SubShellControl;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.NonNull;

public final class PowerShellShellControl extends SubShellControl {

    /**
     * Read only in openSession, where a computer-name method supplies the host name to add to
     * TrustedHosts.
     */
    private final PsSessionStore.ConnectionMethod connectionMethod;

    public PowerShellShellControl(ShellControl parent, PsSessionStore.ConnectionMethod connectionMethod) {
        super(parent);
        this.connectionMethod = connectionMethod;
    }

    static PowerShellShellControl createPowerShellControl(PsSessionStore store, ShellControl parent) {
        // The control wraps a POWERSHELL-dialect sub-shell of the parent, and its enter command
        // comes from the store instead of the dialect.
        var base = new PowerShellShellControl(parent.subShell(ShellDialects.POWERSHELL), store.getConnectionMethod());
        base.setDumbOpen(new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                return store.createEnterCommand();
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                // An init command given to a plain open replaces the enter command and is run as
                // it is. The terminal variant instead hands it to the store.
                return CommandBuilder.ofString(command);
            }
        });

        base.setTerminalOpen(new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                return store.createTerminalEnterCommand(null);
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                return store.createTerminalEnterCommand(command);
            }
        });

        base.withSourceStore(store);
        base.withShellStateInit(store);
        base.withShellStateFail(store);
        return base;
    }

    @Override
    public ShellView view() {
        // The view is created lazily on first use and then reused.
        if (view != null) {
            return view;
        }

        return view = new PowerShellShellView(this);
    }

    @Override
    public void openSession() {
        try {
            super.openSession();
        } catch (ProcessOutputException ex) {
            // The error output can span multiple lines, so join it before looking for the TrustedHosts message
            var message = ex.getOutput().lines().collect(Collectors.joining(" "));
            // The trust prompt is offered only when this listener query succeeds on the shell.
            var hasWinrm = shellControl.executeSimpleBooleanCommand("winrm enumerate winrm/config/listener");
            // All four conditions must hold. Any other failure, or a connection not made by
            // computer name, is rethrown unchanged.
            if (hasWinrm && isInteractive() && connectionMethod instanceof PsSessionStore.ComputerNameMethod computerNameMethod && message.contains("destination machine must be added to the TrustedHosts configuration")) {
                // The failed shell is killed before the prompt, and a fresh one is started
                // afterwards for the Set-Item call.
                kill();

                // A holder is needed because the flag is set from inside the anonymous action. If
                // the action is never chosen, it stays false and the original exception is
                // rethrown.
                AtomicBoolean trusted = new AtomicBoolean();
                ErrorEventFactory.fromThrowable(ex).customAction(new ErrorAction() {
                    @Override
                    public String getName() {
                        return AppI18n.get("trustHost");
                    }

                    @Override
                    public String getDescription() {
                        return AppI18n.get("trustHostDescription");
                    }

                    @Override
                    public boolean handle(ErrorEvent event) {
                        trusted.set(true);
                        return true;
                    }
                }).expected().handle();
                if (!trusted.get()) {
                    throw ex;
                }

                // Start a new shell
                shellControl.start();
                // Adds the computer name to the client TrustedHosts list with -Force, keeping
                // the hosts already in it.
                shellControl.command(CommandBuilder.of()
                        .add("Set-Item", "WSMan:localhost\\client\\trustedhosts", "-Concatenate", "-Force", "-Value")
                        .addQuoted(computerNameMethod.getComputerName()))
                        .execute();
                // Retry
                openSession();
                return;
            }

            throw ex;
        }
    }

    @Override
    public void exitAndWait() {
        // Standard input is closed before waiting, so the process sees the end of its input
        // instead of waiting for more commands.
        closeStdin();
        super.exitAndWait();
    }

    @Override
    public void writeLine(String line) {
        // For example, "  Get-Date " is stripped to "Get-Date" and sent as "& {Get-Date}", while
        // "& foo" and "exit" are sent unchanged.
        var stripped = line.strip();
        // Blank lines, exit and commands already starting with & are passed through,
        // everything else is wrapped in a script block invocation
        if (stripped.isBlank()) {
            super.writeLine(stripped);
            return;
        }

        if (stripped.equals("exit")) {
            super.writeLine(stripped);
            return;
        }

        if (stripped.startsWith("&")) {
            super.writeLine(stripped);
            return;
        }

        super.writeLine("& {" + stripped + "}");
    }

    @Override
    public boolean canHaveSubshells() {
        return false;
    }
}
