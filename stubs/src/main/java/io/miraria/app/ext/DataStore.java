// Stand-in for the host application's DataStore: the configuration of one connection; JSON carries its type id as "type".
package io.miraria.app.ext;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
public interface DataStore {

    default void checkComplete() throws Throwable {}

    /** The entries this store refers to (gateway, host, login), which must exist for it to work. */
    default java.util.List<io.miraria.app.storage.DataStoreEntryRef<?>> getDependencies() {
        return java.util.List.of();
    }

    /** The licensed feature that this store needs, if any. */
    default java.util.Optional<io.miraria.app.util.LicensedFeature> checkLicenseRequirement() {
        return java.util.Optional.empty();
    }

    /** Fails when the licence does not cover what this store needs. */
    default void checkLicenseOrThrow() {
        checkLicenseRequirement().ifPresent(io.miraria.app.util.LicensedFeature::throwIfUnsupported);
    }

    @SuppressWarnings("unchecked")
    default <DS extends DataStore> DS asNeeded() {
        return (DS) this;
    }
}
