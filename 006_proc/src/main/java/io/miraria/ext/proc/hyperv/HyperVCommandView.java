/*
 * Issues Hyper-V PowerShell cmdlets through a ShellControl and parses their text output. Most
 * commands go through build, which adds a pass-through error formatter and a converter keyed on
 * the Hyper-V socket-ended message. VmControl instances are bound to the view that created them
 * and reuse its builder and shell for queries and state changes on one VM id. getPowershellControl
 * picks a PowerShell-dialect shell for callers.
 */
package io.miraria.ext.proc.hyperv;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.StubShellControl;
import io.miraria.app.util.CommandView;
import io.miraria.app.util.CommandViewBase;
import io.miraria.app.util.LocalShell;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.Value;

public class HyperVCommandView extends CommandViewBase {

    /**
     * Returns error text unchanged; it is installed on commands from build and isHyperVAvailable.
     */
    private static String formatErrorMessage(String s) {
        return s;
    }

    /**
     * Hands the throwable to ErrorEventFactory.expectedIfContains with the message seen when the
     * Hyper-V socket target process ends, so that failure can be flagged as expected.
     */
    private static <T extends Throwable> T treatSocketEndAsExpected(T t) {
        var mapped = ErrorEventFactory.expectedIfContains(t, "Hyper-V socket target process has ended");
        return mapped;
    }

    /**
     * Tries three shells in order: the local PowerShell when the shell is local and one exists, a
     * StubShellControl wrapper when the shell already speaks PowerShell, and otherwise a
     * PowerShell subshell. A local shell without a local PowerShell falls through to the later
     * checks.
     */
    @SuppressWarnings("TrivialFunctionalExpressionUsage")
    public static ShellControl getPowershellControl(ShellControl shellControl) {
        if (shellControl.isLocal()) {
            var local = LocalShell.getLocalPowershell();
            if (local.isPresent()) {
                return local.get();
            }
        }

        if (ShellDialects.isPowershell(shellControl)) {
            return new StubShellControl(shellControl);
        }

        return shellControl.subShell(ShellDialects.POWERSHELL);
    }

    public HyperVCommandView(ShellControl shellControl) {
        super(shellControl);
    }

    @Override
    public HyperVCommandView start() {
        shellControl.start();
        return this;
    }

    /**
     * Get-VM serves as a probe; its ProcessOutputException is rethrown as an expected error,
     * prefixed with an Administrator-rights message worded for a local or a remote shell.
     */
    public void checkAdministratorAccess() {
        try {
            getShellControl().executeSimpleCommand("Get-VM");
        } catch (ProcessOutputException ex) {
            throw ErrorEventFactory.expected(ProcessOutputException.withPrefix(
                    shellControl.isLocal()
                            ? "Local Hyper-V interaction requires MiraRia to be run with Administrator privileges"
                            : "Remote Hyper-V interaction requires logged-in user to have Administrator privileges",
                    ex));
        }
    }

    /**
     * Lets the caller fill a fresh CommandBuilder, then wraps it with the formatter and converter;
     * the returned control is not yet started.
     */
    protected CommandControl build(Consumer<CommandBuilder> f) {
        var cc = CommandBuilder.of();
        f.accept(cc);
        var conv = shellControl
                .command(cc)
                .withErrorFormatter(HyperVCommandView::formatErrorMessage)
                .withExceptionConverter(HyperVCommandView::treatSocketEndAsExpected);
        return conv;
    }

    public boolean isHyperVAvailable() {
        return shellControl
                .command(cc -> {
                    cc.add("Get-Command", "Get-VM");
                })
                .withErrorFormatter(HyperVCommandView::formatErrorMessage)
                .withExceptionConverter(HyperVCommandView::treatSocketEndAsExpected)
                .executeAndCheck();
    }

    /**
     * Each stdout line of the form id;name;state becomes a VmEntry, e.g. "abc;web;Running" gives
     * id abc, name web and state Running. A line with fewer than three fields throws
     * ArrayIndexOutOfBoundsException, and fields past the third are dropped.
     */
    public List<VmEntry> listVms() {
        try (CommandControl cc = build(cmd -> {
                    cmd.add("Get-VM | foreach {echo \"$($_.ID);$($_.Name);$($_.State)\"}");
                })
                .start()) {
            var out = cc.readStdoutOrThrow();
            return out.lines().map(s -> {
                var split = s.split(";");
                return new VmEntry(split[0], split[1], split[2]);
            }).toList();
        }
    }

    public VmControl forVm(String id) {
        return new VmControl(id);
    }

    @Value
    public static class VmEntry {
        String id;
        String name;
        String state;
    }

    /**
     * The class is non-static, so each instance delegates build, shell access and start to the
     * HyperVCommandView that created it.
     */
    public class VmControl extends CommandView {

        private final String vmId;

        public VmControl(String vmId) {
            this.vmId = vmId;
        }

        public HyperVCommandView getOwner() {
            return HyperVCommandView.this;
        }

        @Override
        protected CommandControl build(Consumer<CommandBuilder> f) {
            return HyperVCommandView.this.build(f);
        }

        @Override
        protected ShellControl getShellControl() {
            return HyperVCommandView.this.getShellControl();
        }

        @Override
        public VmControl start() {
            HyperVCommandView.this.shellControl.start();
            return this;
        }

        /**
         * Echoes the first IPAddresses entry of each of the VM's adapters; blank output gives an
         * empty Optional, and any other output is returned as read.
         */
        public Optional<String> getIpAddress() {
            try (var cc = build(b -> b.add("Get-VMNetworkAdapter", "-Vm")
                            .add("$(Get-VM -Id " + vmId + ")")
                            .add(" | foreach {echo \"$($_.IPAddresses | Select -First 1 )\"}"))
                    .start()) {
                var out = cc.readStdoutOrThrow();
                return out.isBlank() ? Optional.empty() : Optional.of(out);
            }
        }

        public String getState() {
            try (var cc = build(b -> b.add(
                                    "Get-VM -Id \"" + vmId + "\" | foreach {echo \"$($_.State)\"}"))
                    .start()) {
                var out = cc.readStdoutOrThrow();
                return out;
            }
        }

        /**
         * Start, stop and suspend look the VM up by id inside the command and read no output.
         */
        public void startVm() {
            var cc = build(b -> b.add("Start-VM", "-Vm").add("$(Get-VM -Id " + vmId + ")"));
            cc.execute();
        }

        public void stopVm() {
            var cc = build(b -> b.add("Stop-VM", "-Vm").add("$(Get-VM -Id " + vmId + ")"));
            cc.execute();
        }

        public void suspendVm() {
            var cc = build(b -> b.add("Suspend-VM", "-Vm").add("$(Get-VM -Id " + vmId + ")"));
            cc.execute();
        }

        /**
         * Finds the VM by its upper-cased id in the root\virtualization\v2 WMI namespace and
         * follows it to its KVP exchange component. It parses each guest intrinsic item's XML into
         * Name and Data, then prints the Data of the OSName item, or Unknown if that pipeline
         * throws.
         */
        public String getGuestOsName() {
            var cmd =
                    """
                filter Import-CimXml
                {
                   $CimXml = [Xml]$_
                   $CimObj = New-Object -TypeName System.Object
                   foreach ($CimProperty in $CimXml.SelectNodes("/INSTANCE/PROPERTY[@NAME='Name']"))
                      {
                         $CimObj | Add-Member -MemberType NoteProperty -Name $CimProperty.NAME -Value $CimProperty.VALUE
                      }
                   foreach ($CimProperty in $CimXml.SelectNodes("/INSTANCE/PROPERTY[@NAME='Data']"))
                      {
                         $CimObj | Add-Member -MemberType NoteProperty -Name $CimProperty.NAME -Value $CimProperty.VALUE
                      }
                   $CimObj
                }

                $VMId = "%s"
                $query = "Select * From Msvm_ComputerSystem Where Name='" + $VMId + "'"
                $Vm = gwmi -namespace root\\virtualization\\v2 -query $query
                $query = "Associators of {$Vm} Where AssocClass=Msvm_SystemDevice ResultClass=Msvm_KvpExchangeComponent"
                $Kvp = gwmi -namespace root\\virtualization\\v2 -query $query
                try {
                    $Kvp.GuestIntrinsicExchangeItems | Import-CimXml | where Name -eq "OSName" | Select-Object -ExpandProperty Data
                }
                catch {
                    Write-Host "Unknown"
                }
                """
                            .formatted(vmId.toUpperCase());
            // Built on the shell directly, so neither the custom formatter nor the socket-end
            // converter applies here.
            return HyperVCommandView.this.shellControl.command(cmd).readStdoutOrThrow();
        }
    }
}
