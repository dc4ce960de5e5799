package io.miraria.ext.proc.hyperv;

import io.miraria.app.ext.ShellStore;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.ext.proc.Host;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Hyper-V is Windows-only: here the scan offers nothing, and the power actions stop at the hyperV check. */
class HyperVTest {

    @Test
    void scanOffersNothingOffWindowsAndPowerActionsNeedTheFeature() throws Exception {
        Host.get();
        var local = DataStorage.get().local();
        assertNull(new HyperVScanProvider().create(local, local.<ShellStore>ref().getStore().getOrStartSession()));

        var install = DataStorage.get().addStoreEntryIfNotPresent(
                DataStoreEntry.createNew("hyperv-install", HyperVInstallStore.builder().host(local.ref()).build()));
        var vm = HyperVVmStore.builder().install(install.ref()).vmId("0e9c").name("win").port(22).build();
        assertThrows(LicenseRequiredException.class, vm::start);
        assertThrows(LicenseRequiredException.class, vm::stop);
        assertThrows(LicenseRequiredException.class, vm::pause);
    }
}
