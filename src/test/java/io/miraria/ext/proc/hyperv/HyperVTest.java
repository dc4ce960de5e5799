package io.miraria.ext.proc.hyperv;

import io.miraria.app.ext.ShellStore;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.StubShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.ext.proc.Host;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Hyper-V is Windows-only: here the scan offers nothing, the power actions stop at the hyperV check, and the commands
 * behind it are checked without running them.
 */
class HyperVTest {

    @Test
    void scanOffersNothingOffWindowsAndPowerActionsNeedTheFeature() throws Exception {
        Host.get();
        var local = DataStorage.get().local();
        assertNull(new HyperVScanProvider().create(local, local.<ShellStore>ref().getStore().getOrStartSession()));

        // Stored, so the VM below can refer to it through install.ref().
        var install = DataStorage.get().addStoreEntryIfNotPresent(
                DataStoreEntry.createNew("hyperv-install", HyperVInstallStore.builder().host(local.ref()).build()));
        var vm = HyperVVmStore.builder().install(install.ref()).vmId("0e9c").name("win").port(22).build();
        assertThrows(LicenseRequiredException.class, vm::start);
        assertThrows(LicenseRequiredException.class, vm::stop);
        assertThrows(LicenseRequiredException.class, vm::pause);
    }

    /** The local shell taken for a PowerShell: the commands run in it are kept, and each runs as `true` here. */
    private static final class Recorder extends StubShellControl {

        final List<String> commands = new ArrayList<>();

        Recorder(ShellControl local) {
            super(local);
        }

        @Override
        public ShellDialect getShellDialect() {
            return ShellDialects.POWERSHELL;
        }

        @Override
        public CommandControl command(CommandBuilder command) {
            commands.add(command.buildFull(this));
            // The full PowerShell command is recorded first; what then runs is `true`, so nothing
            // reaches Hyper-V and the output is empty.
            return super.command(CommandBuilder.of().add("true"));
        }
    }

    @Test
    void listingAndPowerActionsRunTheHyperVCmdletsOfTheVm() throws Exception {
        Host.get();
        var install = HyperVInstallStore.builder().host(DataStorage.get().local().ref()).build();
        // No install here: the commands come from the install's view, not from the VM.
        var vm = HyperVVmStore.builder().vmId("0e9c").name("win").port(22).build();
        var sc = new Recorder(Host.get().shell("local"));
        // What listChildren, start, stop and pause run behind their licence check, on the install's view of the host.
        var view = install.commandView(sc);
        // Empty because `true` prints no line to parse.
        assertEquals(List.of(), view.listVms());
        view.forVm(vm.getVmId()).startVm();
        view.forVm(vm.getVmId()).stopVm();
        view.forVm(vm.getVmId()).suspendVm();
        // One command per call, in call order, with the VM id put into each cmdlet as given.
        assertEquals(List.of("Get-VM | foreach {echo \"$($_.ID);$($_.Name);$($_.State)\"}",
                "Start-VM -Vm $(Get-VM -Id 0e9c)", "Stop-VM -Vm $(Get-VM -Id 0e9c)", "Suspend-VM -Vm $(Get-VM -Id 0e9c)"),
                sc.commands);
    }
}
