package io.miraria.ext.proc.cloud;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.LicensedFeature;

import java.util.Optional;

/**
 * Parent of cloud hosts (a cloud context or profile): names the shell host its CLI runs on and
 * whether using it needs a licensed feature.
 */
public interface CloudHierarchyStore extends DataStore {

    DataStoreEntryRef<ShellStore> getHost();

    default Optional<LicensedFeature> checkLicenseRequirement() {
        // By default no licensed feature is needed, so checkLicenseOrThrow does nothing.
        return Optional.empty();
    }

    default void checkLicenseOrThrow() {
        // Throws only when a feature is required and that feature is unsupported.
        checkLicenseRequirement().ifPresent(LicensedFeature::throwIfUnsupported);
    }
}
