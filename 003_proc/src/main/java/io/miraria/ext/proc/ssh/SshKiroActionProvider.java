/*
 * Registers the action that opens a file of a stored connection through the KIRO provider in
 * SshProviders. init prepares that provider, and each executed Action passes it the store and the
 * file.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.action.ActionProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.core.FilePath;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class SshKiroActionProvider implements ActionProvider {

    @Override
    public final void init() {
        SshProviders.KIRO.init();
    }

    /**
     * Serialized under the type name "openKiro" and built by Jackson through the generated
     * builder.
     */
    @SuperBuilder
    @Jacksonized
    @JsonTypeName("openKiro")
    public static class Action extends StoreAction<DataStore> {

        FilePath file;

        @Override
        public void executeImpl() {
            SshProviders.KIRO.open(ref.getStore(), file);
        }
    }
}
