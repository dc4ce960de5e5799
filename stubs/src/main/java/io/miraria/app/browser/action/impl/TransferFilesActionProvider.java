// Stand-in for the host application's TransferFilesActionProvider: the action that runs a file transfer for an entry.
package io.miraria.app.browser.action.impl;

import io.miraria.app.browser.file.BrowserFileTransferOperation;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.storage.DataStoreEntryRef;

import lombok.Builder;
import lombok.Value;

public class TransferFilesActionProvider {

    /** The target is the entry the transfer is run for. */
    @Value
    @Builder
    public static class Action {

        BrowserFileTransferOperation operation;
        DataStoreEntryRef<ShellStore> target;

        public void executeSync() throws Exception {
            operation.execute();
        }
    }
}
