/*
 * Builds the user management view: a list with one UserRowComp per user from UserListModel, a
 * separator, and an "add user" tile that opens UserCreationDialog. Once at least one user exists,
 * the tile first checks the "team" license feature before opening the dialog.
 */
package io.miraria.ext.proc.user;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.SimpleComp;
import io.miraria.app.comp.base.ListBoxViewComp;
import io.miraria.app.comp.base.TileButtonComp;
import io.miraria.app.comp.base.VerticalComp;
import io.miraria.app.storage.DataStorageUserHandler;
import io.miraria.app.util.LicenseProvider;

import java.util.List;

import javafx.scene.layout.Region;

public final class UserListComp extends SimpleComp {

    @Override
    protected Region createSimple() {
        // The global storage user handler is cast to VaultUserManager, so a handler of any other
        // type fails here with ClassCastException.
        var updateButtons = (VaultUserManager) DataStorageUserHandler.getInstance();
        var users = UserListModel.getInstance().getUsers();
        var view = new ListBoxViewComp<>(
                users, users, user -> new UserRowComp(user), true);

        var addButton = new TileButtonComp(
                "addUser",
                "addUserDescription",
                "mdi2a-account-plus",
                e -> {
                    // Creating the first user needs no license check. Any further user goes
                    // through the "team" feature check first.
                    if (updateButtons.getUsers().size() > 0) {
                        LicenseProvider.get()
                                .getFeature("team")
                                .throwIfUnsupported();
                    }
                    UserCreationDialog.show();
                    e.consume();
                });
        addButton.setIconSize(1);
        addButton.grow(true, false);

        return new VerticalComp(List.of(view, Comp.hseparator(), addButton))
                .spacing(10)
                .createRegion();
    }
}
