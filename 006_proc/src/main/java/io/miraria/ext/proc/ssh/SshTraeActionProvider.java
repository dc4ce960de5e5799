/*
 * Registers the openTrae open-action kind when the provider initialises. It also defines a
 * serialisable action that opens the referenced store at a file through that same kind.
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

    @Override
    public void init() {
        OpenActionKind.openTrae.init();
    }

    /**
     * The serialised type name is "openVsTrae", which differs from the kind's name, so stored
     * actions depend on this exact string.
     */
    @JsonTypeName("openVsTrae")
    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<DataStore> {

        FilePath file;

        @Override
        public void executeImpl() {
            OpenActionKind.openTrae.open(ref.getStore(), file);
        }
    }
}
