/*
 * Shows a modal dialog for entering a new vault secret twice, with wording that switches between
 * group secret and personal passphrase according to the vault's authentication type. The two
 * secret properties hold the entries, and the apply button stays disabled until both are filled
 * and equal. Applying runs changeSecret on a background thread inside an exclusive scope on the
 * busy flag. While busy is true, the flag shows a re-encrypting label and a loading icon in place
 * of the button text. The overlay closes when the change finishes or throws.
 */
package io.miraria.ext.proc.user;

import atlantafx.base.controls.Spacer;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.comp.base.LoadingIconComp;
import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.comp.base.SecretFieldComp;
import io.miraria.app.core.AppFontSizes;
import io.miraria.app.core.AppI18n;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.prefs.VaultAuthentication;
import io.miraria.app.util.BooleanScope;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.InPlaceSecretValue;

import java.util.Objects;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.layout.VBox;

public final class SecretChangeModal {

    public static void showChangeDialog() {
        var handler = VaultUserHandler.get();
        // Read once when the dialog opens, so titles and labels do not follow a later change of
        // the authentication type while the dialog is shown.
        var group = handler.getVaultAuthenticationType() == VaultAuthentication.GROUP;
        // Shared by the worker task, the status label and the apply button bindings.
        var busy = new SimpleBooleanProperty();
        var secret = new SimpleObjectProperty<InPlaceSecretValue>();
        var repeatSecret = new SimpleObjectProperty<InPlaceSecretValue>();

        var overlay = ModalOverlay.of(
                group ? "groupChangeSecretAlertTitle" : "userChangePasswordAlertTitle",
                RegionBuilder.of(() -> {
                            var newSecretLabel = new LabelComp(AppI18n.observable(group ? "newGroupSecret" : "newPassphrase"));
                            var newSecretComp = new SecretFieldComp(secret, false)
                                    .build();
                            var newRepeatSecretLabel = new LabelComp(AppI18n.observable(group ? "repeatGroupSecret" : "repeatPassphrase"));
                            var newRepeatComp = new SecretFieldComp(repeatSecret, false)
                                    .build();
                            var newBox = new VBox(
                                    newSecretLabel.build(),
                                    newSecretComp,
                                    new Spacer(15d),
                                    newRepeatSecretLabel.build(),
                                    newRepeatComp
                            );
                            newBox.setSpacing(5);
                            return newBox;
                        })
                        .prefWidth(500));
        overlay.addButtonBarComp(new LabelComp(AppI18n.observable("reencryptingVault")).visible(busy));
        overlay.addButtonBarComp(RegionBuilder.hspacer());
        overlay.addButton(ModalButton.cancel());
        overlay.addButton(new ModalButton(
                        "apply",
                        () -> {
                            // runAsync keeps the re-encryption off the JavaFX thread; the busy
                            // check lets a second click during a running change return without
                            // starting another.
                            ThreadHelper.runAsync(() -> {
                                if (busy.get()) {
                                    return;
                                }

                                // The change runs in an exclusive scope on busy, the same flag the
                                // early return above tests and the bindings below observe.
                                BooleanScope.executeExclusive(busy, () -> {
                                    try {
                                        handler.changeSecret(secret.getValue());
                                    } finally {
                                        // Closing in finally means a failing changeSecret still
                                        // closes the dialog; the exception itself still leaves the
                                        // async task.
                                        overlay.close();
                                    }
                                });
                            });
                        },
                        false,
                        true)
                .augment(manB -> {
                    // busy is changed from the worker thread, so the graphic and text bindings
                    // listen to it through PlatformThread.sync and not directly.
                    manB.graphicProperty().bind(Bindings.createObjectBinding(() -> {
                        if (busy.get()) {
                            return new LoadingIconComp(busy, AppFontSizes::base)
                                    .style("busy-loading-icon")
                                    .build();
                        } else {
                            return null;
                        }
                    }, PlatformThread.sync(busy)));
                    manB.textProperty()
                            .bind(Bindings.createStringBinding(
                                    () -> {
                                        // Null text while busy leaves only the loading icon
                                        // visible; the language dependency re-translates "apply"
                                        // when the active language changes.
                                        if (!busy.get()) {
                                            return AppI18n.get("apply");
                                        } else {
                                            return null;
                                        }
                                    },
                                    PlatformThread.sync(busy),
                                    AppI18n.activeLanguage()));
                    manB.disableProperty()
                            .bind(Bindings.createBooleanBinding(
                                            () -> {
                                                // Objects.equals counts two nulls as equal, so the
                                                // separate null test is what keeps apply disabled
                                                // while both fields are empty: both null gives
                                                // mismatch false but secret null, so disabled.
                                                var mismatch = !Objects.equals(
                                                        secret.getValue(), repeatSecret.getValue());
                                                return mismatch || secret.getValue() == null;
                                            },
                                            busy,
                                            secret,
                                            repeatSecret));
                }));

        overlay.show();
    }
}
