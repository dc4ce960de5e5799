/*
 * Runs Hyper-V PowerShell cmdlets on a local or remote shell and parses their text output.
 * toPowershell turns any shell into a PowerShell control, and a HyperVCommandView wraps that
 * control. Most commands go through build, which adds the error formatter and exception converter.
 * VmView objects come from forVm and reuse the owner's shell and build, so per-VM commands run in
 * the same session. The shell has to be started with startShell or start before any command runs.
 */
package io.miraria.ext.proc.hyperv;

import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CommandView;
import io.miraria.app.process.CommandViewBase;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.StubShellControl;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.Value;

public class HyperVCommandView extends CommandViewBase {

    public HyperVCommandView(ShellControl shell) {
        super(shell);
    }

    /**
     * A local shell uses the machine's local PowerShell if one is present; otherwise it falls
     * through like a remote shell. A shell that already speaks PowerShell is wrapped in a
     * StubShellControl, and any other shell opens a PowerShell sub-shell.
     */
    public static ShellControl toPowershell(ShellControl in) {
        if (in.isLocal()) {
            var sh = LocalShell.getLocalPowershell();
            if (sh.isPresent()) {
                return sh.get();
            }
        }

        if (ShellDialects.isPowershell(in)) {
            return new StubShellControl(in);
        }
        return in.subShell(ShellDialects.POWERSHELL);
    }

    /**
     * Returns the error text unchanged.
     */
    private static String formatError(String s) {
        return s;
    }

    /**
     * Passes each command failure to ErrorEventFactory.expectedIfContains together with the
     * Hyper-V socket-ended message, and returns its result in place of the original.
     */
    private static <T extends Throwable> T convertException(T e) {
        return ErrorEventFactory.expectedIfContains(e, "Hyper-V socket target process has ended");
    }

    public HyperVCommandView startShell() {
        shellControl.start();
        return this;
    }

    /**
     * Uses Get-VM as a probe. Any ProcessOutputException is rethrown as an expected error whose
     * text depends on whether the shell is local; other exceptions propagate unchanged.
     */
    public void checkAdminPrivileges() {
        try {
            getShellControl().executeSimpleCommand("Get-VM");
        } catch (ProcessOutputException e) {
            throw ErrorEventFactory.expected(ProcessOutputException.withParagraph(
                    shellControl.isLocal()
                            ? "Local Hyper-V interaction requires MiraRia to be run with Administrator privileges"
                            : "Remote Hyper-V interaction requires logged-in user to have Administrator privileges",
                    e));
        }
    }

    /**
     * VmView delegates here, so VM commands get the same formatter and converter.
     */
    @Override
    protected CommandControl build(Consumer<CommandBuilder> consumer) {
        var cb = CommandBuilder.of();
        consumer.accept(cb);
        return shellControl
                .command(cb)
                .withErrorFormatter(HyperVCommandView::formatError)
                .withExceptionConverter(HyperVCommandView::convertException);
    }

    /**
     * Asks Get-Command for Get-VM, so the check only looks for the cmdlet and does not run it.
     */
    public boolean isAvailable() {
        return shellControl
                .command(cb -> {
                    cb.add("Get-Command", "Get-VM");
                })
                .withErrorFormatter(HyperVCommandView::formatError)
                .withExceptionConverter(HyperVCommandView::convertException)
                .executeAndCheck();
    }

    /**
     * Each output line has the form "ID;Name;State". For example, "1a2b;web;Running" becomes
     * VmEntry("1a2b", "web", "Running"). Empty output gives an empty list.
     */
    public List<VmEntry> listVms() {
        try (var c = build(cb -> {
                    cb.add("Get-VM | foreach {echo \"$($_.ID);$($_.Name);$($_.State)\"}");
                })
                .start()) {
            var out = c.readStdoutOrThrow();
            return out.lines()
                    .map(line -> {
                        var split = line.split(";");
                        return new VmEntry(split[0], split[1], split[2]);
                    })
                    .toList();
        }
    }

    public VmView forVm(String vmId) {
        return new VmView(vmId);
    }

    @Value
    public static class VmEntry {
        String id;
        String name;
        String state;
    }

    @Override
    public CommandView start() {
        return startShell();
    }

    /**
     * This is an inner class, so each view is tied to the HyperVCommandView that created it; owner
     * holds that same instance.
     */
    public class VmView extends CommandView {

        private final String vmId;
        private HyperVCommandView owner;

        public VmView(String vmId) {
            this.owner = HyperVCommandView.this;
            this.vmId = vmId;
        }

        public HyperVCommandView getOwner() {
            return owner;
        }

        @Override
        protected CommandControl build(Consumer<CommandBuilder> consumer) {
            return owner.build(consumer);
        }

        @Override
        protected ShellControl getShellControl() {
            return owner.getShellControl();
        }

        /** Makes the Hyper-V cmdlets available in the host shell before the VM is queried. */
        public CommandControl prepareCommand() {
            return build(cb -> cb.add("Import-Module", "Hyper-V"));
        }

        /**
         * Starts the owner's shell and returns this VmView so calls can be chained.
         */
        public VmView startShell() {
            owner.shellControl.start();
            return this;
        }

        /**
         * Takes the first address of each network adapter. Blank output gives an empty Optional;
         * otherwise the whole output is returned, which holds one line per adapter when there are
         * several.
         */
        public Optional<String> queryIpAddress() {
            try (var c = build(cb -> {
                        cb.add("Get-VMNetworkAdapter", "-Vm")
                                .add("$(Get-VM -Id " + vmId + ")")
                                .add(" | foreach {echo \"$($_.IPAddresses | Select -First 1 )\"}");
                    })
                    .start()) {
                var out = c.readStdoutOrThrow();
                if (out.isBlank()) {
                    return Optional.empty();
                }

                return Optional.of(out);
            }
        }

        /**
         * Returns the raw state text that Get-VM prints, such as Running.
         */
        public String queryState() {
            try (var c = build(cb -> {
                        cb.add("Get-VM -Id \"" + vmId + "\" | foreach {echo \"$($_.State)\"}");
                    })
                    .start()) {
                return c.readStdoutOrThrow();
            }
        }

        public void startVm() {
            build(cb -> cb.add("Start-VM", "-Vm").add("$(Get-VM -Id " + vmId + ")"))
                    .execute();
        }

        public void stopVm() {
            build(cb -> cb.add("Stop-VM", "-Vm").add("$(Get-VM -Id " + vmId + ")"))
                    .execute();
        }

        public void suspendVm() {
            build(cb -> cb.add("Suspend-VM", "-Vm").add("$(Get-VM -Id " + vmId + ")"))
                    .execute();
        }

        // Reads the guest OS name from the VM's KVP exchange data via WMI
        public String queryGuestOsName() {
            // The ID is upper-cased before it is inserted into the WMI query. Doubled backslashes
            // in the text block become the single backslashes of the namespace path. If the KVP
            // lookup fails, the script prints Unknown.
            String script = """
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

            // This runs on the owner's shell directly rather than through build, so the Hyper-V
            // error formatter and exception converter are not attached.
            return owner.shellControl.command(script).readStdoutOrThrow();
        }

        public CommandView start() {
            return startShell();
        }
    }
}
