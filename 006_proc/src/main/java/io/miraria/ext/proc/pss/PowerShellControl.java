/*
 * Runs PowerShell as a subshell on top of a wrapped shell control for a PowerShell remote session
 * store. The factory wires the store's enter commands into the dumb and terminal open paths and
 * hooks the store into source, state init and failure handling. If a launch fails because the
 * computer is not in the WinRM TrustedHosts list, it retries after the user agrees to add the
 * computer. Each non-blank line written is wrapped in a call-operator script block unless it is
 * exit or already starts with &.
 */
package io.miraria.ext.proc.pss;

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

public final class PowerShellControl extends SubShellControl {

    /**
     * Used only when a launch fails, to get the computer name for the TrustedHosts entry.
     */
    private final PsSessionStore.ConnectionMethod connectionMethod;

    public PowerShellControl(ShellControl wrappedControl, PsSessionStore.ConnectionMethod connectionMethod) {
        super(wrappedControl);
        this.connectionMethod = connectionMethod;
    }

    static PowerShellControl create(PsSessionStore store, ShellControl parent) {
        var control = new PowerShellControl(parent.subShell(ShellDialects.POWERSHELL), store.getConnectionMethod());
        // In dumb mode an init command is sent as is; without one, the store's enter command opens
        // the session.
        control.setDumbOpen(new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                return store.createEnterCommand();
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                return CommandBuilder.ofString(command);
            }
        });
        // Terminal mode always goes through the store's terminal enter command, passing null when
        // there is no init command.
        control.setTerminalOpen(new ShellOpenFunction() {
            @Override
            public CommandBuilder prepareWithoutInitCommand() {
                return store.createTerminalEnterCommand(null);
            }

            @Override
            public CommandBuilder prepareWithInitCommand(@NonNull String command) {
                return store.createTerminalEnterCommand(command);
            }
        });
        control.withSourceStore(store);
        control.withShellStateInit(store);
        control.withShellStateFail(store);
        return control;
    }

    @Override
    public ShellView view() {
        // Built lazily on the first call and cached in the inherited field, so later calls return
        // the same view.
        if (shellView == null) {
            shellView = new PowerShellShellView(this);
        }
        return shellView;
    }

    @Override
    public void launchSubShell() {
        try {
            super.launchSubShell();
        } catch (ProcessOutputException t) {
            // Output lines are joined with spaces so that a message wrapped over several lines can
            // still match the phrase searched for below.
            var output = t.getOutput().lines().collect(Collectors.joining(" "));
            // This WinRM probe runs on the wrapped control for every output failure, before the
            // other conditions are checked.
            var winrmAvailable = wrappedControl.executeSimpleBooleanCommand("winrm enumerate winrm/config/listener");
            if (winrmAvailable && isInteractive() && connectionMethod instanceof PsSessionStore.ComputerNameMethod r) {
                if (output.contains("destination machine must be added to the TrustedHosts configuration")) {
                    // The failed subshell is killed before the dialog opens; choosing the trust
                    // action sets the flag through TrustHostErrorAction.
                    kill();
                    var trusted = new AtomicBoolean();
                    ErrorEventFactory.fromThrowable(t)
                            .customAction(new TrustHostErrorAction(trusted))
                            .expected()
                            .handle();
                    if (trusted.get()) {
                        wrappedControl.start();
                        // Appends the quoted computer name to the client TrustedHosts list, then
                        // the recursive call retries the launch; if it fails again, the same check
                        // runs again.
                        wrappedControl.command(CommandBuilder.of()
                                        .add("Set-Item", "WSMan:localhost\\client\\trustedhosts", "-Concatenate", "-Force", "-Value").addQuoted(r.getComputerName()))
                                .execute();
                        launchSubShell();
                        return;
                    }
                }
            }

            // Any other failure, or a declined trust prompt, propagates unchanged.
            throw t;
        }
    }

    @Override
    public void exitAndWait() {
        closeStdin();
        super.exitAndWait();
    }

    @Override
    public void writeLine(String line) {
        var com = line.strip();
        if (com.isBlank()) {
            super.writeLine(com);
            return;
        }
        // Don't execute exit within a group
        if (com.equals("exit")) {
            super.writeLine(com);
            return;
        }

        // Already invoked with the call operator
        if (com.startsWith("&")) {
            super.writeLine(com);
            return;
        }

        // For example, "  Get-Date " is stripped and sent as "& {Get-Date}".
        super.writeLine("& {" + com + "}");
    }

    @Override
    public boolean canHaveSubshells() {
        return false;
    }
}
