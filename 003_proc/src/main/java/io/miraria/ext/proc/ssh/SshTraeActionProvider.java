/*
 * Exposes an action, deserialized under "openVsTrae", that opens a file on an SSH store through
 * SshProviders.TRAE; init prepares that provider, and executeImpl passes the referenced store and
 * file to it.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.action.ActionProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.core.FilePath;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class SshTraeActionProvider implements ActionProvider {

    public void init() {
        SshProviders.TRAE.init();
    }

    @SuperBuilder
    @Jacksonized
    @JsonTypeName("openVsTrae")
    public static class Action extends StoreAction<DataStore> {

        FilePath file;

        public void executeImpl() {
            SshProviders.TRAE.open(ref.getStore(), file);
        }
    }
}
