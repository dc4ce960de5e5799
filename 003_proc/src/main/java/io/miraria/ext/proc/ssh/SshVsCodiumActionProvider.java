/*
 * Registers a serializable "openVsCodium" store action that passes its store and file path to the
 * shared VS_CODIUM provider, which init prepares when this action provider is initialized.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.action.ActionProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.core.FilePath;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class SshVsCodiumActionProvider implements ActionProvider {

    @Override
    public void init() {
        SshProviders.VS_CODIUM.init();
    }

    @SuperBuilder
    @Jacksonized
    @JsonTypeName("openVsCodium")
    public static class Action extends StoreAction<DataStore> {

        /**
         * Filled through the Lombok and Jackson builder and passed unchanged to open.
         */
        FilePath file;

        @Override
        public void executeImpl() {
            SshProviders.VS_CODIUM.open(ref.getStore(), file);
        }
    }
}
