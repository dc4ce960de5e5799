package io.miraria.ext.proc.user;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.comp.base.SecretFieldComp;
import io.miraria.app.comp.base.TextFieldComp;
import io.miraria.app.comp.base.VerticalComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.util.LicenseProvider;
import io.miraria.core.InPlaceSecretValue;

import java.util.List;
import java.util.Objects;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * Asks for the name and passphrase of a new vault user and adds it. The first user locks the vault; any further
 * user needs the "team" licence feature, so the check is made here as well as on the users page.
 */
public final class UserCreationDialog {

    public static void show() {
        var manager = VaultUserManager.current();
        // Only the first user is free; with any user present the team feature is required, and the
        // check aborts before the dialog opens.
        if (manager.getUsers().size() > 0) {
            LicenseProvider.get().getFeature("team").throwIfUnsupported();
        }

        // The properties live outside the loop, so a retry reopens the dialog with the typed
        // values kept.
        var name = new SimpleStringProperty();
        var secret = new SimpleObjectProperty<InPlaceSecretValue>();
        var repeat = new SimpleObjectProperty<InPlaceSecretValue>();
        var content = new VerticalComp(List.of(
                        new LabelComp(AppI18n.observable("username")),
                        new TextFieldComp(name),
                        Comp.vspacer(15),
                        new LabelComp(AppI18n.observable("passphrase")),
                        new SecretFieldComp(secret, false),
                        Comp.vspacer(15),
                        new LabelComp(AppI18n.observable("repeatPassphrase")),
                        new SecretFieldComp(repeat, false)))
                .spacing(5);
        content.prefWidth(400);

        var confirmed = new SimpleBooleanProperty();
        // Asks again until the input is usable or the dialog is closed without OK.
        while (true) {
            // Reset each round, so closing without OK after an earlier OK still ends the loop.
            confirmed.set(false);
            var overlay = ModalOverlay.of("userAddTitle", content);
            overlay.addButton(ModalButton.cancel());
            overlay.addButton(ModalButton.ok(ModalButton.toggle(confirmed)));
            overlay.showAndWait();
            if (!confirmed.get()) {
                return;
            }

            // The first failing check wins: blank name, name taken ignoring case and outer spaces,
            // no passphrase, then differing passphrases.
            var problem = name.get() == null || name.get().isBlank()
                    ? "A user needs a name"
                    : manager.getUsers().stream().anyMatch(u -> u.getName().equalsIgnoreCase(name.get().strip()))
                            ? "A user named " + name.get().strip() + " exists already"
                            : secret.get() == null
                                    ? "A user needs a passphrase"
                                    : !Objects.equals(secret.get(), repeat.get()) ? "The passphrases differ" : null;
            if (problem != null) {
                ErrorEventFactory.fromMessage(problem).expected().handle();
                continue;
            }

            // The name is stored stripped, the same form the duplicate check compares.
            manager.addUser(name.get().strip(), secret.get());
            return;
        }
    }
}
