/*
 * Builds one tile for a vault user, with edit and delete buttons on its right. Everything is read
 * once when the region is created: the name, the "me" suffix, the legacy subtitle and the disabled
 * state are plain properties, not bindings, so they do not follow later changes to the manager.
 */
package io.miraria.ext.proc.user;

import io.miraria.app.comp.SimpleComp;
import io.miraria.app.comp.base.HorizontalComp;
import io.miraria.app.comp.base.IconButtonComp;
import io.miraria.app.comp.base.TileButtonComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.platform.LabelGraphic;

import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.layout.Region;

public final class UserRowComp extends SimpleComp {

    private final VaultUser user;

    public UserRowComp(VaultUser user) {
        this.user = user;
    }

    @Override
    protected Region createSimple() {
        var manager = VaultUserManager.current();
        var edit = new IconButtonComp(new LabelGraphic.IconGraphic("mdal-edit"), () -> {
            // Editing only opens the dialog for the logged-in user with password auth; on any
            // other row the click does nothing.
            if (user.equals(manager.getCurrentUser()) && user.getAuthMethod() instanceof UserAuthMethod.Password) {
                UserEditDialog.show();
            }
        });
        var delete = new IconButtonComp(new LabelGraphic.IconGraphic("mdal-delete_outline"), () -> {
            if (!AppDialog.confirm("userDeletion")) {
                return;
            }

            // removeUser() rewrites storage and restarts the app, so the row is never refreshed in
            // place.
            manager.removeUser(user);
        });
        var buttons = new HorizontalComp(List.of(edit, delete));
        buttons.spacing(5);
        // For example, user "alice" while logged in as alice shows "alice (…)" with the localized
        // "me" text; other users show just the name.
        var nameString = user.getName() + (user.equals(manager.getCurrentUser()) ? " (" + AppI18n.get("me") + ")" : "");
        var button = new TileButtonComp(
                new SimpleStringProperty(nameString),
                AppI18n.observable(manager.isLegacyVault() ? "vaultUserLegacy" : "vaultUser"),
                new SimpleObjectProperty<>("mdi2a-account"),
                null);
        button.setRight(buttons);
        button.setIconSize(1);
        button.grow(true, false);
        // Every row except the current user's is disabled, which also blocks its buttons.
        button.disable(new SimpleBooleanProperty(!user.equals(manager.getCurrentUser())));
        return button.createRegion();
    }
}
