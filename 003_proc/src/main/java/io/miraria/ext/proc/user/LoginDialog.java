/*
 * Shows a login prompt and loops until a vault user is unlocked through VaultUserManager or the
 * application halts. The prompt has a username field, a passphrase field and, when a password
 * manager is configured, a toggle that switches to a field for a password-manager key. If a key
 * was cached earlier, the first pass skips the dialog and tries that key straight away. A
 * successful key is cached again, while a failing one is cleared and the typed passphrase is
 * tried. A set dev login password bypasses the whole prompt.
 */
package io.miraria.ext.proc.user;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.HorizontalComp;
import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.comp.base.SecretFieldComp;
import io.miraria.app.comp.base.TextFieldComp;
import io.miraria.app.comp.base.VerticalComp;
import io.miraria.app.core.AppCache;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppProperties;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.core.InPlaceSecretValue;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.layout.Region;

public final class LoginDialog {

    /**
     * presetUser fills the username field, and editableUser decides whether that field can be
     * edited at all.
     */
    public static void promptLogin(String presetUser, boolean editableUser) {
        var mgr = VaultUserManager.current();
        var fileUser = new SimpleStringProperty(presetUser);
        var filePassword = new SimpleObjectProperty<InPlaceSecretValue>();
        var confirmAlert = new SimpleBooleanProperty(false);

        // pwManager starts true only when both a password manager is configured and a key was
        // found under "vaultPasswordManagerKey". For example, a configured manager with no cached
        // key starts in passphrase mode.
        var hasPasswordManager = AppPrefs.get().passwordManager().getValue() != null;
        var pwManagerKey = new SimpleStringProperty(AppCache.getNonNull("vaultPasswordManagerKey", String.class, () -> null));
        var pwManagerString = hasPasswordManager ? AppPrefs.get().passwordManager().getValue() : null;

        var pwManager = new SimpleBooleanProperty(hasPasswordManager && pwManagerKey.getValue() != null);

        var userLabel = new LabelComp(AppI18n.observable("username"));
        var userField = new TextFieldComp(fileUser).disable(new SimpleBooleanProperty(!editableUser));

        var fileLabel = new LabelComp(AppI18n.observable("passphrase"));
        var pwField = new SecretFieldComp(filePassword, false);
        // While pwManager is true, the passphrase field is disabled, so the key field is the only
        // input used. The left-pill style pairs it visually with the toggle button on its right.
        if (hasPasswordManager) {
            pwField.applyStructure(struc -> {
                struc.getField().getStyleClass().add("left-pill");
                struc.getField().disableProperty().bind(pwManager);

            });
        }
        pwField.hgrow();
        // JavaFX subscribe also fires once with the current value. So the passphrase field gets
        // focus at startup when pwManager is false, and again each time it turns false. runLater
        // defers the focus request until the node can take it.
        pwField.applyStructure(struc -> {
            pwManager.subscribe((val) -> {
                if (!val) {
                    Platform.runLater(() -> {
                        struc.get().requestFocus();
                    });
                }
            });
        });

        var pwManagerToggle = new ButtonComp(
                null,
                new SimpleObjectProperty<>(new LabelGraphic.IconGraphic("mdomz-settings")),
                () -> {
                    // Flips between passphrase mode and password-manager mode. The button is added
                    // to the layout only when a manager is configured.
                    pwManager.set(!pwManager.get());
                });
        pwManagerToggle.styleClass("right-pill");
        pwManagerToggle.apply(struc -> {
            struc.getStyleClass().remove("flat");
        });

        var pwList = new ArrayList<Comp<?>>();
        pwList.add(pwField);
        if (hasPasswordManager) {
            pwList.add(pwManagerToggle);
        }
        var fileBox = new HorizontalComp(pwList);
        // The box has two children only in this case. The second child, the toggle button, gets
        // its min, pref and max height bound to the first child, the passphrase field, so both
        // pills have equal height.
        if (hasPasswordManager) {
            fileBox.apply(struc -> {
                var toggleRegion = (Region) struc.getChildren().getFirst();
                var settingsRegion = (Region) struc.getChildren().get(1);
                settingsRegion.minHeightProperty().bind(toggleRegion.heightProperty());
                settingsRegion.prefHeightProperty().bind(toggleRegion.heightProperty());
                settingsRegion.maxHeightProperty().bind(toggleRegion.heightProperty());
            });
        }

        var pwManagerLabel = new LabelComp(AppI18n.observable("passwordManager"));
        var pwManagerField = new TextFieldComp(pwManagerKey);
        pwManagerField.apply(struc -> {
            struc.setPromptText(pwManagerString != null ? pwManagerString.getKeyPlaceholder() : null);
        });
        pwManagerField.apply(struc -> {
            // Moves focus to the key field when password-manager mode turns on and a key is
            // already present.
            pwManager.subscribe((val) -> {
                if (val && pwManagerKey.get() != null) {
                    Platform.runLater(() -> {
                        struc.requestFocus();
                    });
                }
            });
        });
        // Hidden whenever pwManager is false, so the key field shows only in password-manager
        // mode.
        var pwManagerBox = new VerticalComp(List.of(
                Comp.vspacer(15),
                pwManagerLabel,
                pwManagerField))
                .spacing(5).hide(pwManager.not());

        var prompt = new VerticalComp(List.of(
                userLabel,
                userField,
                Comp.vspacer(15),
                fileLabel,
                fileBox,
                pwManagerBox));
        prompt.spacing(5);
        prompt.prefWidth(400);

        // Read once, so only the first loop pass can skip the dialog. Every later pass shows it.
        var firstPw = pwManager.getValue();
        while (true) {
            // With a dev login password set, the preset user is unlocked, or the first listed user
            // when none is preset. A failed unlock calls halt(1), and the method returns in both
            // cases.
            if (AppProperties.get().getDevLoginPassword() != null) {
                filePassword.set(InPlaceSecretValue.of(AppProperties.get().getDevLoginPassword()));
                var r = mgr.unlockUser(
                        fileUser.get() != null
                                ? fileUser.get()
                                : mgr.getUsers().getFirst().getName(),
                        filePassword.get());
                if (!r) {
                    AppOperationMode.halt(1);
                }

                return;
            }

            // The first pass in password-manager mode counts as confirmed without showing the
            // dialog. Otherwise confirmAlert is reset to false, and only the OK button's toggle
            // can set it before showAndWait returns.
            if (firstPw) {
                firstPw = false;
                confirmAlert.set(true);
            } else {
                confirmAlert.set(false);

                var alert = ModalOverlay.of("loginAlertTitle", prompt);
                alert.persist();
                alert.addButton(ModalButton.quit());
                alert.addButton(ModalButton.ok(ModalButton.toggle(confirmAlert)));
                alert.showAndWait();
            }

            // The dialog was closed without OK, for example through the quit button, so the
            // application halts.
            if (!confirmAlert.get()) {
                AppOperationMode.halt(1);
                return;
            }

            // pwManagerString is non-null here, because pwManager can only become true when a
            // manager is configured.
            if (pwManager.get() && pwManagerKey.get() != null) {
                var credentials = pwManagerString.retrieveCredentials(pwManagerKey.get());
                if (credentials != null && credentials.getPassword() != null) {
                    var valid = mgr.unlockUser(
                            fileUser.get(),
                            credentials.getPassword().inPlace());
                    if (valid) {
                        // Storing the working key means the next prompt starts in password-manager
                        // mode and can skip the dialog.
                        AppCache.update("vaultPasswordManagerKey", pwManagerKey.getValue());
                        return;
                    }
                }

                // Any lookup or unlock failure removes the cached key, and control falls through
                // to the typed-passphrase attempt below.
                AppCache.clear("vaultPasswordManagerKey");
            }

            if (confirmAlert.get()) {
                // On success the loop ends. On failure the next pass shows the dialog again,
                // because firstPw is now false.
                if (mgr.unlockUser(fileUser.get(), filePassword.get())) {
                    break;
                }
            }
        }
    }
}
