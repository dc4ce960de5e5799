/*
 * Registers an action that passes a store and a file path to SshCursorHandlers.handler, and calls
 * init on that handler when this provider is initialized.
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
        SshCursorHandlers.handler.init();
    }

    @SuperBuilder
    @Jacksonized
    @JsonTypeName("openVsTrae")
    public static class Action extends StoreAction<DataStore> {

        FilePath file;

        public void executeImpl() {
            // Launches with the store behind the action's entry reference and the file field that
            // was deserialized with the action.
            SshCursorHandlers.handler.launch(ref.getStore(), file);
        }
    }
}
