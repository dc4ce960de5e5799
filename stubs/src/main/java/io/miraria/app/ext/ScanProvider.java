// Stand-in for the host application's ScanProvider: a scan that finds and adds child entries of a connection; the registered ones run on refresh.
package io.miraria.app.ext;

import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntry;

import java.util.List;
import java.util.ServiceLoader;

import lombok.Value;

public abstract class ScanProvider {

    private static List<ScanProvider> ALL;

    /** The registered scans (META-INF/services). */
    public static synchronized List<ScanProvider> getAll() {
        if (ALL == null) {
            ALL = ServiceLoader.load(ScanProvider.class).stream().map(ServiceLoader.Provider::get).toList();
        }
        return ALL;
    }

    /** What the scan offers for this connection; null when it does not apply. */
    public abstract ScanOpportunity create(DataStoreEntry entry, ShellControl sc) throws Exception;

    public abstract void scan(DataStoreEntry entry, ShellControl sc) throws Exception;

    /** An offered scan; a disabled one is shown but not selected by default. */
    @Value
    @lombok.AllArgsConstructor
    public static class ScanOpportunity {
        ScanProvider provider;
        String nameKey;
        boolean disabled;
        /** The licensed feature the scan's entries need; null for none. */
        String licenseFeatureId;

        public ScanOpportunity(ScanProvider provider, String nameKey, boolean disabled) {
            this(provider, nameKey, disabled, null);
        }

        /** An opportunity shown under a ready-made title instead of a translation key. */
        public ScanOpportunity(ScanProvider provider, javafx.beans.value.ObservableValue<String> name, boolean disabled) {
            this(provider, name.getValue(), disabled);
        }
    }
}
