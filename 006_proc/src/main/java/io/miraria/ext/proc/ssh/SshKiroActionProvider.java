/*
 * Registers the openKiro open-action kind when the provider initialises. It also defines a
 * serialisable action, type name "openKiro", that opens the referenced store at a file through
 * that same kind.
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
    public void init() {
        OpenActionKind.openKiro.init();
    }

    @JsonTypeName("openKiro")
    @SuperBuilder
    @Jacksonized
    public static class Action extends StoreAction<DataStore> {

        FilePath file;

        @Override
        public void executeImpl() {
            // The store comes from the inherited reference, and the file is passed on unchanged.
            OpenActionKind.openKiro.open(ref.getStore(), file);
        }
    }
}
