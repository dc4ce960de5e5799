package io.miraria.ext.proc.user;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.comp.base.SecretFieldComp;
import io.miraria.app.comp.base.VerticalComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.core.InPlaceSecretValue;

import java.util.List;
import java.util.Objects;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Changes the logged-in user's passphrase: the new one is asked twice, then the user's key is derived again and
 * the vault rewritten with it, so the old passphrase no longer unlocks it.
 */
public final class UserEditDialog {

    public static void show() {
        var manager = VaultUserManager.current();
        // Without a logged-in user there is no passphrase to change, so nothing opens.
        if (manager.getCurrentUser() == null) {
            return;
        }

        var secret = new SimpleObjectProperty<InPlaceSecretValue>();
        var repeat = new SimpleObjectProperty<InPlaceSecretValue>();
        var content = new VerticalComp(List.of(
                        new LabelComp(AppI18n.observable("newPassphrase")),
                        new SecretFieldComp(secret, false),
                        Comp.vspacer(15),
                        new LabelComp(AppI18n.observable("repeatPassphrase")),
                        new SecretFieldComp(repeat, false)))
                .spacing(5);
        content.prefWidth(500);

        // Asks again until the input is usable or the dialog is closed without OK; typed values
        // stay across rounds.
        var confirmed = new SimpleBooleanProperty();
        while (true) {
            // Cleared each round, so an OK from an earlier round is never read after a cancel.
            confirmed.set(false);
            var overlay = ModalOverlay.of("userChangePasswordAlertTitle", content);
            overlay.addButton(ModalButton.cancel());
            overlay.addButton(ModalButton.ok(ModalButton.toggle(confirmed)));
            overlay.showAndWait();
            if (!confirmed.get()) {
                return;
            }

            // A missing repeat fails too, through Objects.equals.
            if (secret.get() == null || !Objects.equals(secret.get(), repeat.get())) {
                ErrorEventFactory.fromMessage(secret.get() == null ? "The passphrase is empty" : "The passphrases differ")
                        .expected()
                        .handle();
                continue;
            }

            // Only reached with two equal, non-null passphrases.
            manager.changePassword(secret.get());
            return;
        }
    }
}
