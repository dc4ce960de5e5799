package io.miraria.ext.proc.vmware;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.Validators;
import io.miraria.core.FilePath;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * One VMware product installed on a shell host; its children are the machines that its vmrun
 * lists and that lie in its VM folders.
 */
@SuperBuilder
@Jacksonized
@Getter
@EqualsAndHashCode
@ToString
@JsonTypeName("vmwareInstallation")
public final class VmwareInstallation
        implements SelfReferentialStore, StatefulDataStore<VmwareInstallation.InstallationState>, FixedHierarchyStore {

    private final DataStoreEntryRef<ShellStore> host;
    private final String dir;
    private final VmwareInstallType installationType;

    @Override
    public void checkComplete() throws Throwable {
        // host is checked for null and for its type before its own checkComplete is called.
        Validators.nonNull(host);
        Validators.isType(host, ShellStore.class);
        host.checkComplete();
        Validators.nonNull(installationType);
    }

    /**
     * Throws when the licence in force lacks the "vmware" feature, which needs the PROFESSIONAL
     * plan.
     */
    public void checkLicense() {
        LicenseProvider.get().getFeature("vmware").throwIfUnsupported();
    }

    /**
     * dir is handed to the installation type, which resolves the vmrun path on the shell's system.
     */
    public FilePath getVmrun(ShellControl sc) {
        return installationType.getVmrunPath(sc, dir);
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        // Starts a session on the host if none is open, so listing children always goes out to the
        // host.
        var sc = host.getStore().getOrStartSession();
        // The installation state is refreshed on the same session before the machines are listed.
        VmwareHelper.refreshInstallationState(sc, this);
        return VmwareHelper.listVirtualMachines(sc, getSelfEntry().ref());
    }

    /**
     * Changed through toBuilder. Equality includes the inherited state fields.
     */
    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @Getter
    @EqualsAndHashCode(callSuper = true)
    @ToString
    public static final class InstallationState extends DataStoreState {

        private final String installationName;
        private final String installationVersion;
        private final boolean showNonRunning;
    }
}
