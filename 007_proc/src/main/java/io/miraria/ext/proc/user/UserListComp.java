/*
 * Builds the user management panel: a list of UserCellComp rows over the users in UserStore, a
 * separator, and a tile button for adding a user or group. The button's text, description and icon
 * follow the vaultAuthentication preference as it changes. Clicking it opens SecretChangeLauncher,
 * first requiring the "team" feature when the handler already has users.
 */
package io.miraria.ext.proc.user;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.SimpleRegionBuilder;
import io.miraria.app.comp.base.ListBoxViewComp;
import io.miraria.app.comp.base.TileButtonComp;
import io.miraria.app.comp.base.VerticalComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.prefs.VaultAuthentication;
import io.miraria.app.storage.DataStorageUserHandler;
import io.miraria.app.util.LicenseProvider;

import java.util.List;

import javafx.scene.layout.Region;

public final class UserListComp extends SimpleRegionBuilder {

    @Override
    protected Region createSimple() {
        var prefs = AppPrefs.get();
        // The cast makes this panel usable only when the installed handler is a VaultUserHandler;
        // any other type throws ClassCastException here.
        var handler = (VaultUserHandler) DataStorageUserHandler.getInstance();
        var list = UserStore.get().getUsers();
        var listView = new ListBoxViewComp<>(
                list,
                list,
                storeEntryWrapper -> new UserCellComp(storeEntryWrapper),
                false);
        // Binding the minimum height to the content's height keeps the list from being laid out
        // shorter than its rows.
        listView.apply(s -> s.minHeightProperty().bind(((Region) s.getContent()).heightProperty()));
        var groupType = BindingsHelper.map(
                prefs.vaultAuthentication(), security -> security == VaultAuthentication.GROUP);
        var plusAll = new TileButtonComp(
                AppI18n.observable(groupType.map(b -> b ? "addGroup" : "addUser")),
                AppI18n.observable(groupType.map(b -> b ? "addGroupDescription" : "addUserDescription")),
                groupType.map(b -> b ? "mdi2p-plus" : "mdi2a-account-plus"),
                e -> {
                    // Adding to existing users requires the team feature
                    if (handler.getUsers().size() > 0) {
                        // With zero users the check is skipped, so the very first user can be
                        // added without the feature; from one user on, an unsupported feature
                        // throws here and the launcher is not opened.
                        LicenseProvider.get().getFeature("team").throwIfUnsupported();
                    }
                    SecretChangeLauncher.show();
                    e.consume();
                });
        plusAll.setIconSize(1);
        plusAll.maxWidth(2000);
        var sep = RegionBuilder.hseparator();
        var box = new VerticalComp(List.of(listView, sep, plusAll));
        box.spacing(10);
        return box.build();
    }
}
