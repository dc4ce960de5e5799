package io.miraria.ext.proc.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.action.ActionProvider;
import io.miraria.app.ext.DataStore;
import io.miraria.app.hub.action.StoreAction;
import io.miraria.core.FilePath;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * Registers the Windsurf opener at startup; the action only delegates to SshProviders.WINDSURF
 * with the referenced store and optional file.
 */
public final class SshWindsurfActionProvider implements ActionProvider {

    @Override
    public void init() {
        SshProviders.WINDSURF.init();
    }

    @SuperBuilder
    @Jacksonized
    @JsonTypeName("openWindsurf")
    public static class Action extends StoreAction<DataStore> {

        FilePath file;

        @Override
        public void executeImpl() {
            // A null file is passed through unchanged, so the provider decides what opening
            // without a file means.
            SshProviders.WINDSURF.open(ref.getStore(), file);
        }
    }
}
