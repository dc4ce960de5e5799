package io.miraria.ext.proc.vmware;

import io.miraria.app.ext.ShellStore;
import io.miraria.app.storage.DataStorage;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.proc.Host;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class VmwareRulesTest {

    /**
     * Writes the .vmx to a temp file and merges its guest info into the given prior state.
     */
    static VmwareVmStore.State guestInfo(String vmx, VmwareVmStore.State state) throws Exception {
        Host.get();
        var file = Files.createTempFile("machine", ".vmx");
        Files.writeString(file, vmx);
        var store = VmwareVmStore.builder().definitionFile(FilePath.of(file)).build();
        var sc = DataStorage.get().local().<ShellStore>ref().getStore().getOrStartSession();
        return VmwareHelper.withGuestOsInfo(sc, store, state);
    }

    @Test
    void vmxGuestInfoFillsOnlyWhatIsUnknown() throws Exception {
        // An encoding that Java does not know is read as UTF-8.
        var mac = guestInfo("""
                .encoding = "x-no-such-charset"
                displayName = "Café"
                guestInfo.detailed.data = "familyName='Darwin' prettyName='macOS 14.1, 64-bit'"
                """, VmwareVmStore.State.builder().build());
        // The accented name survives, which shows the unknown encoding fell back to UTF-8.
        assertEquals("Café", mac.getDisplayName());
        // The ", 64-bit" suffix of prettyName is dropped, and familyName Darwin gives macOS.
        assertEquals("macOS 14.1", mac.getOsName());
        assertEquals(OsType.MACOS, mac.getOsType());

        var known = guestInfo("""
                displayName = "Other"
                """, VmwareVmStore.State.builder().osName("Kept").osType(OsType.BSD).build());
        // OS name and type already set are kept, while the display name is still taken from the
        // file.
        assertEquals("Kept", known.getOsName());
        assertEquals(OsType.BSD, known.getOsType());
        assertEquals("Other", known.getDisplayName());
    }

    @Test
    void stateMergeTakesTheNewerDisplayName() {
        var old = VmwareVmStore.State.builder().displayName("old").ip("10.0.0.1").build();
        // Fields set in the newer state win, and unset ones keep the old values.
        var merged = (VmwareVmStore.State) old.mergeCopy(VmwareVmStore.State.builder().displayName("new").build());
        assertEquals("new", merged.getDisplayName());
        assertEquals("10.0.0.1", merged.getIp());
        // An empty newer state leaves the display name as it was.
        var kept = (VmwareVmStore.State) old.mergeCopy(VmwareVmStore.State.builder().build());
        assertEquals("old", kept.getDisplayName());
    }

    @Test
    void installTypesKnowTheirPaths() {
        Host.get();
        var sc = DataStorage.get().local().<ShellStore>ref().getStore().getOrStartSession();
        var home = sc.view().userHome();
        // On Linux, Workstation's vmrun is the one on PATH; Player's and Fusion's lie in their folders.
        assertEquals("vmrun", VmwareInstallType.WORKSTATION.getVmrunPath(sc, "/usr/lib/vmware").toString());
        assertEquals("/opt/player/vmrun", VmwareInstallType.PLAYER.getVmrunPath(sc, "/opt/player").toString());
        assertEquals("/Applications/VMware Fusion.app/Contents/Public/vmrun",
                VmwareInstallType.FUSION.getVmrunPath(sc, "/Applications/VMware Fusion.app").toString());
        assertEquals(home.join("vmware"), VmwareInstallType.WORKSTATION.getDefaultVmDirectory(sc));
        assertEquals(home.join("Virtual Machines.localized"), VmwareInstallType.FUSION.getDefaultVmDirectory(sc));
        // Player is looked for on Windows only; Workstation through vmrun on PATH (the stand-in).
        assertTrue(VmwareInstallType.PLAYER.findInstallationDirectory(sc).isEmpty());
        assertEquals("/usr/lib/vmware", VmwareInstallType.WORKSTATION.findInstallationDirectory(sc).orElseThrow());
        assertTrue(VmwareInstallType.FUSION.findInstallationDirectory(sc).isEmpty());
    }
}
