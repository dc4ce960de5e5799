package io.miraria.ext.proc.user;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.SimpleComp;
import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.comp.base.TileButtonComp;
import io.miraria.app.comp.base.VerticalComp;
import io.miraria.app.core.AppI18n;

import java.util.List;

import javafx.scene.layout.Region;

/**
 * Shown instead of the user list while the vault has no users: what a user does, and the button that creates
 * the first one (the first user needs no licence).
 */
public final class EmptyUsersComp extends SimpleComp {

    @Override
    protected Region createSimple() {
        var title = new LabelComp(AppI18n.observable("noVaultUsers"));
        var description = new LabelComp(AppI18n.observable("noVaultUsersDescription"));
        var addButton = new TileButtonComp("addUser", "addUserDescription", "mdi2a-account-plus", e -> {
            // The event is consumed so the click does not reach handlers of enclosing nodes.
            UserCreationDialog.show();
            e.consume();
        });
        addButton.setIconSize(1);
        // Grows only horizontally, so the button spans the column without stretching in height.
        addButton.grow(true, false);
        return new VerticalComp(List.of(title, description, Comp.hseparator(), addButton))
                .spacing(10)
                .createRegion();
    }
}
