/*
 * Offers a major "loginTsh" hub action with a localized "login" label on Teleport install entries.
 * The action runs `tsh` locally. With no clusters it opens the login help, with a still-valid
 * login it does nothing, and otherwise it opens a `tsh login` terminal.
 */
package io.miraria.ext.proc.teleport;

import io.miraria.app.action.AbstractAction;
import io.miraria.app.action.SerializableAction;
import io.miraria.app.core.AppI18n;
import io.miraria.app.hub.action.HubLeafProvider;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.process.LocalShell;
import io.miraria.app.storage.DataStoreEntryRef;

import javafx.beans.value.ObservableValue;

import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

public final class TshLoginActionProvider implements HubLeafProvider<TshInstallStore> {

    @Override
    public String getId() {
        return "loginTsh";
    }

    @Override
    public boolean isMajor() {
        return true;
    }

    @Override
    public Class<TshInstallStore> getApplicableClass() {
        return TshInstallStore.class;
    }

    @Override
    public ObservableValue<String> getName(DataStoreEntryRef<TshInstallStore> store) {
        return AppI18n.observable("login");
    }

    @Override
    public LabelGraphic getIcon(DataStoreEntryRef<TshInstallStore> store) {
        return new LabelGraphic.IconGraphic("mdi2l-login-variant");
    }

    @Override
    public AbstractAction createAction(DataStoreEntryRef<TshInstallStore> store) {
        // The action has no fields, so the store reference is not carried into it.
        return Action.builder().build();
    }

    @SuperBuilder
    @Jacksonized
    public static class Action extends SerializableAction {

        @Override
        public void executeImpl() throws Exception {
            var cmd = new TeleportCommand(LocalShell.getShell());
            // Decided by whether `tsh clusters` passes executeAndCheck. A failure means login help
            // is shown instead of a login attempt.
            var hasClusters = cmd.hasClusters();
            if (!hasClusters) {
                cmd.showLoginHelp();
                return;
            }

            var expired = cmd.isLoginExpired();
            // A valid login ends the action without opening any terminal.
            if (!expired) {
                return;
            }

            cmd.login();
        }
    }
}
