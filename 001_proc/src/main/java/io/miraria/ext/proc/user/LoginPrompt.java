/*
 * Shows a blocking modal login dialog for the vault and repeats it until VaultState.unlock accepts
 * a name and secret or the user quits. Before each dialog it may try one automatic source: a
 * development login password while no passphrase is set, the group's secret strategy, or a
 * password-manager lookup under a remembered key. Shared JavaFX properties connect the parts.
 * updatePwManager switches between typing a secret and using the password manager. failed unlocks
 * the group secret field and adds an error label to the next dialog.
 */
package io.miraria.ext.proc.user;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.RegionDescriptor;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.InputGroupComp;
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
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.LabelGraphic;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.prefs.VaultAuthentication;
import io.miraria.app.pwman.PasswordManager;
import io.miraria.core.InPlaceSecretValue;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class LoginPrompt {

    /**
     * Returns only after a successful unlock or after quitting has requested a halt;
     * presetUsername seeds the name field and fixedUsername makes it uneditable.
     */
    public static void show(String presetUsername, boolean fixedUsername) {
        var state = VaultState.get();
        var usernameProperty = new SimpleStringProperty(presetUsername);
        var passphraseProperty = new SimpleObjectProperty<InPlaceSecretValue>();
        var failed = new SimpleBooleanProperty(false);
        var group = state.getVaultAuthenticationType() == VaultAuthentication.GROUP;
        var passwordManager = AppPrefs.get().passwordManager().getValue();
        // The password manager is offered only for user authentication, never for group
        // authentication, and only when the preferences name one.
        var usePwManager = passwordManager != null && !group;

        // Seeded from the cache entry that a successful password-manager unlock writes below and
        // any failed lookup clears, so a key that worked last time is prefilled.
        var pwManagerKey = new SimpleStringProperty(
                AppCache.getNonNull(
                        "vaultPasswordManagerKey", String.class, () -> null));
        // True means password-manager mode: the secret field is disabled, the key field is visible
        // and each loop pass queries the manager. It starts true only with a usable manager and a
        // remembered key, so the first pass is an automatic attempt.
        var updatePwManager = new SimpleBooleanProperty(usePwManager && pwManagerKey.getValue() != null);
        var usernameLabel = new LabelComp(
                AppI18n.observable((group ? "groupName" : "username")));
        var usernameInput = new TextFieldComp(usernameProperty);
        // Binds disable to fixedUsername, so a fixed username disables the field and a free one
        // leaves it editable.
        usernameInput.disable(new SimpleBooleanProperty(fixedUsername));
        usernameInput.describe(
                b -> b.nameKey((group ? "groupName" : "username")));

        var secretLabel = new LabelComp(
                AppI18n.observable((group ? "groupSecret" : "passphrase")));
        var secretField = new SecretFieldComp(passphraseProperty, false);
        secretField.apply(struc -> RegionDescriptor.builder()
                .nameKey((group ? "groupSecret" : "passphrase"))
                .build()
                .apply(struc));
        if (usePwManager) {
            secretField.apply(struc -> {
                struc.getStyleClass().add("left-pill");
                struc.disableProperty().bind(updatePwManager);
            });
        } else {
            if (group) {
                var strategy = state.getGroupStrategy(usernameProperty.get());
                if (strategy != null) {
                    // The field stays locked while failed is false, so a secret can be typed only
                    // after the strategy's automatic retrieval has failed.
                    secretField.apply(struc -> struc.disableProperty().bind(failed.not()));
                }
            }
        }
        secretField.hgrow();
        secretField.apply(s -> {
            // Each time password-manager mode is switched off, focus returns to the secret field
            // through a request queued on the JavaFX thread.
            updatePwManager.subscribe(used -> {
                if (!used) {
                    Platform.runLater(() -> {
                        s.requestFocus();
                    });
                }
            });
        });

        var pwManagerToggleButton = new ButtonComp(
                null,
                new SimpleObjectProperty<>(new LabelGraphic.IconGraphic("mdomz-settings")),
                () -> {
                    updatePwManager.set(!updatePwManager.get());
                });
        pwManagerToggleButton.style("right-pill");
        pwManagerToggleButton.apply(struc -> struc.getStyleClass().remove("flat"));
        pwManagerToggleButton.describe(d -> d.nameKey("passwordManager"));
        var buttons = new ArrayList<BaseRegionBuilder<?, ?>>();
        buttons.add(secretField);
        // The toggle button joins the input group only in this case, so when usePwManager is false
        // nothing can switch updatePwManager on.
        if (usePwManager) {
            buttons.add(pwManagerToggleButton);
            secretField.applyStructure(struc -> {
                struc.getField().getStyleClass().add("left-pill");
            });
        }
        var inputGroup = new InputGroupComp(buttons);
        inputGroup.setMainReference(secretField);

        var passwordManagerLabel = new LabelComp(AppI18n.observable("passwordManager"));
        var passwordManagerComp = new TextFieldComp(pwManagerKey);
        passwordManagerComp.describe(b -> {
            b.nameKey("passwordManagerKey");
        });
        passwordManagerComp.apply(s -> {
            s.setPromptText(passwordManager != null ? passwordManager.getKeyPlaceholder() : null);
        });
        passwordManagerComp.apply(s -> {
            updatePwManager.subscribe(used -> {
                if (used && pwManagerKey.get() != null) {
                    Platform.runLater(() -> {
                        s.requestFocus();
                    });
                }
            });
        });
        var passwordManagerGroup = new VerticalComp(List.of(
                        RegionBuilder.vspacer(15),
                        passwordManagerLabel,
                        passwordManagerComp))
                .spacing(5)
                .hide(updatePwManager.not());
        var loginGroup = new VerticalComp(List.of(
                        usernameLabel,
                        usernameInput,
                        RegionBuilder.vspacer(15),
                        secretLabel,
                        inputGroup,
                        passwordManagerGroup))
                .spacing(5)
                .prefWidth(400);

        // Each pass tries at most one automatic source from the chain below and shows the dialog
        // unless that source already unlocked the vault.
        while (true) {
            // Check dev mode
            if (passphraseProperty.getValue() == null && AppProperties.get().getDevLoginPassword() != null) {
                // Runs only while no passphrase is set. Once stored, the passphrase stays
                // non-null, so later passes skip this and the group branch, and a rejected
                // development password leads straight to the dialog.
                passphraseProperty.set(InPlaceSecretValue.of(
                        AppProperties.get().getDevLoginPassword()));
                // Without a username, the name of the first vault entry is used.
                var matches = state.unlock(
                        usernameProperty.get() != null
                                ? usernameProperty.get()
                                : state.getEntries().getFirst().getName(),
                        passphraseProperty.get());
                if (matches) {
                    break;
                } else {
                    failed.set(true);
                }
            }

            // Check group secret strategy
            else if (passphraseProperty.getValue() == null
                    && group
                    && state.getGroupStrategy(usernameProperty.get()) != null) {
                // Queried again on every pass while the passphrase stays null, for example after
                // confirming the dialog without typing; any exception is reported and counted as a
                // failure.
                try {
                    var s = state.getGroupStrategy(usernameProperty.get()).queryEncryptionSecret();
                    if (s != null) {
                        // Surrounding whitespace, such as a trailing newline, is stripped before
                        // the retrieved secret is tried.
                        if (state.unlock(usernameProperty.get(), InPlaceSecretValue.of(s.strip()))) {
                            break;
                        }
                    }
                    // Reached when the strategy returns no secret or the unlock rejects it.
                    failed.set(true);
                } catch (Exception ex) {
                    ErrorEventFactory.fromThrowable(ex)
                            .description("Group secret retrieval failed")
                            .handle();
                    failed.set(true);
                }
            }

            // Check password manager
            else if (updatePwManager.get() && pwManagerKey.get() != null) {
                // passwordManager cannot be null here, because updatePwManager can only become
                // true when usePwManager holds.
                var result = passwordManager.query(pwManagerKey.get());
                if (result != null
                        && result.getCredentials() != null
                        && result.getCredentials().getPassword() != null) {
                    var pw = result.getCredentials().getPassword().inPlace();
                    if (state.unlock(usernameProperty.get(), pw)) {
                        // Remembering the key lets the next login start directly in
                        // password-manager mode.
                        AppCache.update("vaultPasswordManagerKey", pwManagerKey.getValue());
                        break;
                    }
                }

                // Any failed lookup or rejected password forgets the key, so the next login does
                // not retry it automatically.
                AppCache.clear("vaultPasswordManagerKey");
                failed.set(true);
            }

            // Only the OK button toggles this flag, so quitting leaves it false.
            SimpleBooleanProperty confirmed = new SimpleBooleanProperty(false);
            var b = ModalOverlay.of("loginAlertTitle", loginGroup);
            b.persist();
            // After a failure the error text sits at the left of the button bar, pushed away from
            // the buttons by the spacer.
            if (failed.get()) {
                var label = new LabelComp(group
                        ? AppI18n.observable("groupAuthFailed")
                        : AppI18n.observable("userAuthFailed"));
                label.style("danger");
                b.addButtonBarComp(label);
                b.addButtonBarComp(RegionBuilder.hspacer());
            }
            b.addButton(ModalButton.quit());
            b.addButton(ModalButton.ok(ModalButton.toggle(confirmed)));
            b.showAndWait();

            if (confirmed.get()) {
                // Confirming with no passphrase counts as a failure without calling unlock; in
                // password-manager mode the field is disabled, so the next pass queries the
                // manager again.
                if (passphraseProperty.getValue() != null
                        && state.unlock(usernameProperty.get(), passphraseProperty.get())) {
                    break;
                } else {
                    failed.set(true);
                }
            } else {
                // Anything but OK ends the prompt by halting the application with exit code 1; the
                // break then leaves the loop.
                AppOperationMode.halt(1);
                break;
            }
        }
    }
}
