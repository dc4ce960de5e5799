/*
 * Hooks y.es into action-provider initialization and defines the serializable openVsCodium action.
 * When executed, the action hands its store and its file field to y.es.a; builders that set only
 * ref, as the editor submenu does, leave file null.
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
        y.es.init();
    }

    @Jacksonized
    @SuperBuilder
    @JsonTypeName("openVsCodium")
    public static class Action extends StoreAction<DataStore> {

        FilePath file;

        @Override
        public void executeImpl() {
            y.es.a(ref.getStore(), file);
        }
    }
}
