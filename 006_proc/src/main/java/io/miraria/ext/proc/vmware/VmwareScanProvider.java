/*
 * Detects VMware products on a host and records each one as an installation entry under that host.
 * Both methods probe every VmwareInstallType in declaration order through the same shell and
 * collect the directory each found product reports. create only reports whether anything turned
 * up, while scan turns the results into stores.
 */
package io.miraria.ext.proc.vmware;

import io.miraria.app.ext.ScanProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.LicenseProvider;

import java.util.LinkedHashMap;

public class VmwareScanProvider extends ScanProvider {

    @Override
    public ScanOpportunity create(DataStoreEntry entry, ShellControl shellControl) {
        var found = new LinkedHashMap<VmwareInstallType, String>();
        for (VmwareInstallType type : VmwareInstallType.values()) {
            type.findInstallationDirectory(shellControl).ifPresent(dir -> {
                found.put(type, dir);
            });
        }
        // The third argument is true when no product was found.
        return new ScanOpportunity(this, "proc.vmwareScan", found.isEmpty(), "vmware");
    }

    public void scan(DataStoreEntry entry, ShellControl shellControl) {
        var found = new LinkedHashMap<VmwareInstallType, String>();
        for (VmwareInstallType type : VmwareInstallType.values()) {
            type.findInstallationDirectory(shellControl).ifPresent(dir -> {
                found.put(type, dir);
            });
        }

        for (var e : found.entrySet()) {
            // Each installation links to the scanned host entry and keeps the discovered directory
            // and product type.
            var store = VmwareInstallation.builder()
                    .host(entry.ref())
                    .dir(e.getValue())
                    .installationType(e.getKey())
                    .build();
            // The entry is named by the product's display name, for example VMware Workstation.
            var storeEntry = DataStorage.get().addStoreIfNotPresent(entry, e.getKey().getName(), store);
            // Child machines are loaded only when the license provider supports the vmware
            // feature; otherwise the installation entry is added without them.
            if (LicenseProvider.get().getFeature("vmware").isSupported()) {
                DataStorage.get().refreshChildren(storeEntry);
            }
        }
    }
}
