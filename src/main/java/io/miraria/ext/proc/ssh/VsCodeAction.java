package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.action.ActionProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.core.FilePath;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * Opens the referenced connection, and the file when one is given, in VS Code's remote-SSH mode
 * through SshProviders.VS_CODE.
 */
public final class VsCodeAction implements ActionProvider {

    @Override
    public void init() {
        // Locates the code command line at startup; getLocation searches again if it is missing.
        SshProviders.VS_CODE.init();
    }

    @SuperBuilder
    @Jacksonized
    @JsonTypeName("openVsCode")
    public static class Action extends StoreAction<DataStore> {

        /**
         * Optional; null opens the remote system without a folder.
         */
        FilePath file;

        @Override
        public void executeImpl() {
            SshProviders.VS_CODE.open(ref.getStore(), file);
        }
    }
}
