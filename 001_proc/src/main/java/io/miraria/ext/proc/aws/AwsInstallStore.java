/*
 * Models a local AWS CLI installation whose children are its profiles. A nullable sync flag picks
 * where the config and credentials files live: the sync data files or the CLI default paths.
 * listChildren first checks that the CLI is installed. It then either stores the CLI version and
 * loads profile entries, or, when nothing is set up, opens a dialog to create a "default" profile
 * and returns no children. requiresProfileCreation applies the same test without side effects.
 */
package io.miraria.ext.proc.aws;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.FixedHierarchyStore;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.StatefulDataStore;
import io.miraria.app.hub.comp.StoreCreationDialog;
import io.miraria.app.process.CommandSupport;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStorageSyncHandler;
import io.miraria.app.storage.DataStoreEntryRef;

import java.nio.file.Path;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder
@JsonTypeName("awsInstall")
@Value
public class AwsInstallStore
        implements FixedHierarchyStore, SelfReferentialStore, StatefulDataStore<AwsInstallStore.State> {

    /**
     * Every check below treats null like false.
     */
    Boolean sync;

    public Path getConfigFilePath() {
        if (sync != null && sync) {
            return DataStorageSyncHandler.getInstance().getDataFile(Path.of("aws", "config"));
        } else {
            return AwsCommandView.defaultConfigPath();
        }
    }

    public Path getCredentialsFilePath() {
        if (sync != null && sync) {
            return DataStorageSyncHandler.getInstance().getDataFile(Path.of("aws", "credentials"));
        } else {
            return AwsCommandView.defaultCredentialsPath();
        }
    }

    @Override
    public boolean removeLeftovers() {
        return false;
    }

    @Override
    public List<? extends DataStoreEntryRef<? extends FixedChildStore>> listChildren() {
        // The view is built without a store, so it inspects the local default CLI setup.
        var view = AwsCommandView.fromStore(null);
        // CLI installation is checked on the local machine before any version or profile command
        // runs.
        CommandSupport.isSupported(view::isInstalled, "AWS CLI", DataStorage.get().local());

        // Existing children count as set up even when the CLI reports no configuration.
        var hasProfiles = !DataStorage.get().getStoreChildren(getSelfEntry()).isEmpty();

        if (hasProfiles || view.isConfigured()) {
            var version = view.getVersion();
            // toBuilder keeps any other state fields and only replaces the version.
            setState(
                    getState().toBuilder().version(version).build());
        } else {
            // Nothing configured yet, so offer to create a default profile instead
            StoreCreationDialog.showCreation(
                    "default",
                    AwsProfileStore.builder().install(getSelfEntry().ref()).name("default").build(),
                    null,
                    entry -> {
                        // Once the new profile entry is created, its own children are refreshed.
                        DataStorage.get().refreshChildren(entry);
                    },
                    true);
            // No children are returned here; the profile appears only after the creation dialog
            // completes.
            return List.of();
        }

        return view.loadProfileEntries(getSelfEntry().ref());
    }

    /**
     * This is the same test as in listChildren. For example, no children and an unconfigured view
     * give true, while a single child gives false.
     */
    public boolean requiresProfileCreation() {
        var view = AwsCommandView.fromStore(null);
        var hasProfiles = !DataStorage.get().getStoreChildren(getSelfEntry()).isEmpty();
        if (hasProfiles || view.isConfigured()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return List.of();
    }

    @Value
    @SuperBuilder(toBuilder = true)
    @Jacksonized
    @EqualsAndHashCode(callSuper = true)
    public static class State extends DataStoreState {
        String version;
    }
}
