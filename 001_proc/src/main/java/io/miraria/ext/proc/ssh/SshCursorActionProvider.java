/*
 * Registers an "openCursor" store action that opens a file of a data store through the shared
 * SshCursorHandlers.handler, which the provider's init prepares.
 */
package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.action.ActionProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.core.FilePath;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class SshCursorActionProvider implements ActionProvider {
    @Override
    public void init() {
        SshCursorHandlers.handler.init();
    }

    @SuperBuilder
    @Jacksonized
    @JsonTypeName("openCursor")
    public static class Action extends StoreAction<DataStore> {

        FilePath file;

        @Override
        public void executeImpl() {
            // The referenced store and the file path go to the same handler that init prepared.
            SshCursorHandlers.handler.openCursor(ref.getStore(), file);
        }
    }
}
