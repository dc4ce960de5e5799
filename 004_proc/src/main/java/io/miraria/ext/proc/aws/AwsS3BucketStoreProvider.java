/*
 * Registers the S3 bucket store with the application under id "awsS3Bucket" and decides how a
 * bucket entry opens, where it appears in the tree and how it is found. Both launch paths open the
 * entry as a file system in the browser and differ only in which session model they use and
 * whether they block.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreProvider;
import io.miraria.app.ext.DataStoreUsageCategory;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.core.FailableRunnable;

import java.util.List;

import javafx.beans.property.BooleanProperty;

public final class AwsS3BucketStoreProvider implements DataStoreProvider {

    @Override
    public FailableRunnable<Exception> launch(DataStoreEntry entry) {
        return () -> {
            // A plain launch blocks on the default browser session until the file system is open.
            BrowserFullSessionModel.DEFAULT.openFileSystemSync(entry.ref().asNeeded(), null, null, null, true);
        };
    }

    @Override
    public FailableRunnable<Exception> launchBrowser(BrowserFullSessionModel model, DataStoreEntry entry, BooleanProperty busy) {
        return () -> {
            // Opens the file system without blocking in the model it is given; busy lets the
            // caller show progress.
            model.openFileSystemAsync(entry.ref(), null, null, busy);
        };
    }

    @Override
    public DataStoreUsageCategory getUsageCategory() {
        return DataStoreUsageCategory.FILE_SYSTEM;
    }

    @Override
    public DataStoreEntry getDisplayParent(DataStoreEntry entry) {
        // The group reference is used as the display parent, so a bucket shows up under its group
        // entry.
        return entry.getStore().<AwsS3BucketStore>asNeeded().getGroup().get();
    }

    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.AWS_S3;
    }

    @Override
    public String getId() {
        // Equals the JSON type name on AwsS3BucketStore, which ties stored entries to this
        // provider.
        return "awsS3Bucket";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(AwsS3BucketStore.class);
    }

    @Override
    public List<String> getSearchableTerms(DataStore store) {
        // The bucket name is the only search term.
        return List.of(
                store.<AwsS3BucketStore>asNeeded().getName()
        );
    }
}
