/*
 * Declares the process-related settings (the git username, password strategy and identity strategy
 * for the storage remote, the plain-directory sync flag, and the WSL distribution used for X11)
 * and registers each with the preferences handler. addPrefs pairs every property with an options
 * component whose visibility follows the kind of the configured git remote, re-parsed from
 * AppPrefs whenever it changes. fixLocalValues replaces missing or incomplete credential
 * strategies with their "none" variants. initDefaultValues picks a WSL distribution only while
 * none has been stored.
 */
package io.miraria.ext.proc;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.type.TypeFactory;

import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.base.DelayedInitComp;
import io.miraria.app.comp.base.TextFieldComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.cred.NoIdentityStrategy;
import io.miraria.app.cred.SshIdentityStrategy;
import io.miraria.app.cred.SshIdentityStrategyChoiceConfig;
import io.miraria.app.ext.PrefsHandler;
import io.miraria.app.ext.PrefsProvider;
import io.miraria.app.hub.comp.StoreChoiceComp;
import io.miraria.app.hub.comp.StoreViewState;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.platform.OptionsChoiceBuilder;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.secret.SecretStrategyChoiceConfig;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStorageSyncHandler;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.proc.git.GitRemoteUrl;
import io.miraria.ext.proc.ssh.SshX11Helper;
import io.miraria.ext.proc.wsl.WslStore;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;

public class ProcessPrefs extends PrefsProvider {

    /**
     * Stays null until the user types a name, and the password option is disabled while it is
     * null.
     */
    private final StringProperty gitUsername = new SimpleStringProperty();
    /**
     * Starts as SecretNoneStrategy, and fixLocalValues puts that value back whenever the stored
     * strategy is null or fails checkComplete.
     */
    private final ObjectProperty<SecretRetrievalStrategy> passwordStrategy =
            new SimpleObjectProperty<>(new SecretNoneStrategy());
    /**
     * Starts as NoIdentityStrategy, which also decides whether the identity option is hidden for
     * non-SCP remotes.
     */
    private final ObjectProperty<SshIdentityStrategy> identityStrategy = new SimpleObjectProperty<>(new NoIdentityStrategy());
    /**
     * Holds the distribution name rather than a store reference; an empty string means the user
     * chose none, while null means no value was ever set.
     */
    private final StringProperty wslInstance = new SimpleStringProperty();
    private final BooleanProperty syncToPlainDirectory = new SimpleBooleanProperty();

    /**
     * Each accessor returns its property typed as a read-only observable, so readers can follow
     * changes without a setter in the returned type.
     */
    public ObservableBooleanValue syncToPlainDirectoryProperty() {
        return syncToPlainDirectory;
    }

    public ObservableValue<SecretRetrievalStrategy> passwordStrategyProperty() {
        return passwordStrategy;
    }

    public ObservableValue<String> gitUsernameProperty() {
        return gitUsername;
    }

    public ObservableValue<SshIdentityStrategy> identityStrategyProperty() {
        return identityStrategy;
    }

    public ObservableValue<String> wslInstanceProperty() {
        return wslInstance;
    }

    @Override
    public void addPrefs(PrefsHandler handler) {
        var prefs = AppPrefs.get();
        // Each of the three bindings re-parses the remote string on every change; an empty or
        // unparsable remote yields an empty Optional and therefore false, which hides the HTTPS
        // credential fields and the plain-directory toggle.
        var isLocalStorage = BindingsHelper.mapBoolean(prefs.storageGitRemote(), s -> {
            var parsed = GitRemoteUrl.parse(s);
            return parsed.map(g -> g instanceof GitRemoteUrl.LocalGitRemoteUrl).orElse(false);
        });
        var isHttps = BindingsHelper.mapBoolean(prefs.storageGitRemote(), s -> {
            var parsed = GitRemoteUrl.parse(s);
            return parsed.map(g -> g instanceof GitRemoteUrl.HttpGitRemoteUrl).orElse(false);
        });
        var isScp = BindingsHelper.mapBoolean(prefs.storageGitRemote(), s -> {
            var parsed = GitRemoteUrl.parse(s);
            return parsed.map(g -> g instanceof GitRemoteUrl.ScpGitRemoteUrl).orElse(false);
        });

        var gitUsernameComp = new TextFieldComp(gitUsername).apply(tf -> {
            // Checked once when the field is built; when external credentials exist, the empty
            // field prompts with the translated system-default marker, rebuilt whenever the active
            // language changes.
            var showSysUsername = DataStorageSyncHandler.getInstance().hasExternalStoredCredentials();
            if (showSysUsername) {
                tf.promptTextProperty()
                        .bind(Bindings.createStringBinding(
                                () -> {
                                    return "<"
                                            + AppI18n.get("useSystemDefault") + ">";
                                },
                                AppI18n.activeLanguage()));
            }
        }).show(isHttps);
        var usernameOpt = new OptionsBuilder()
                .nameAndDescription("gitUsername")
                .addComp(gitUsernameComp.maxWidth(600), gitUsername);
        handler.addSetting("gitUsername", TypeFactory.defaultInstance().constructType(String.class), gitUsername, usernameOpt, true, true);

        // The password chooser is only built once AppOperationMode.get() is non-null, through the
        // DelayedInitComp below; allowNull(false) keeps a strategy always selected.
        var passwordComp = RegionBuilder.of(() -> {
            return OptionsChoiceBuilder.builder()
                    .allowNull(false)
                    .property(passwordStrategy)
                    .customConfiguration(SecretStrategyChoiceConfig.builder()
                            .allowNone(true)
                            .passwordKey("gitPassword")
                            .build())
                    .available(SecretRetrievalStrategy.getClasses())
                    .build()
                    .build()
                    .build();
        });
        var passwordOpt = new OptionsBuilder()
                .nameAndDescription("gitPassword")
                .addComp(new DelayedInitComp(passwordComp, () -> AppOperationMode.get() != null).show(isHttps).disable(gitUsername.isNull()).maxWidth(600), passwordStrategy);
        handler.addSetting("gitPassword", TypeFactory.defaultInstance().constructType(new TypeReference<SecretRetrievalStrategy>() {
        }), passwordStrategy, passwordOpt, true, false);

        // The identity option shows for SCP remotes, or whenever a strategy other than
        // NoIdentityStrategy is already set, so a configured identity stays editable. For example,
        // an HTTPS remote with NoIdentityStrategy is hidden, but the same remote with a key-based
        // strategy is shown.
        var hideIdentityStrategyBinding = Bindings.createBooleanBinding(() -> !isScp.getValue() && (identityStrategy.getValue() instanceof NoIdentityStrategy), isScp, identityStrategy);
        var identityOpt = new OptionsBuilder().pref("gitVaultIdentityStrategy", true, null, null).addComp(
                RegionBuilder.of(() -> {
                            // A separate property seeded from the current value feeds the chooser,
                            // and its listener copies selections into identityStrategy in one
                            // direction only. Later changes to identityStrategy made elsewhere do
                            // not reach this chooser.
                            var p = new SimpleObjectProperty<>(identityStrategy.getValue());
                            p.addListener((observable, oldValue, newValue) -> {
                                identityStrategy.set(newValue);
                            });
                            return OptionsChoiceBuilder.builder()
                                    .allowNull(false)
                                    .property(p)
                                    .customConfiguration(SshIdentityStrategyChoiceConfig.builder().allowKeyFileSync(false).build())
                                    .available(SshIdentityStrategy.getAvailable())
                                    .build()
                                    .build()
                                    .build();
                        }).maxWidth(600))
                .hide(hideIdentityStrategyBinding);

        handler.addSetting("gitVaultIdentityStrategy", TypeFactory.defaultInstance().constructType(
                        new TypeReference<SshIdentityStrategy>() {
                        }), identityStrategy, identityOpt,
                true, false);

        // The toggle is only visible when the remote parses as a local git remote.
        OptionsBuilder syncToPlainD = new OptionsBuilder()
                .pref("syncToPlainDirectory", true, null, DocumentationLink.SYNC_PLAIN)
                .addToggle(syncToPlainDirectory)
                .hide(isLocalStorage.not());
        handler.addSetting(
                "syncToPlainDirectory",
                TypeFactory.defaultInstance().constructType(Boolean.class),
                syncToPlainDirectory,
                syncToPlainD,
                true,
                true);

        // Building waits until StoreViewState exists and is initialized, because the chooser reads
        // its connections category.
        var choice = new DelayedInitComp(RegionBuilder.of(() -> {
                    // Maps the stored name back to a store entry: the first usable WslStore entry
                    // whose name equals it, or null when the name is null, empty or unmatched. For
                    // example, "Ubuntu" with no usable WSL entry of that name leaves the chooser
                    // empty.
                    var val = wslInstance.get() != null && !wslInstance.get().isEmpty() ?
                            DataStorage.get().getStoreEntries().stream()
                                    .filter(entry -> {
                                        if (!entry.getValidity().isUsable()) {
                                            return false;
                                        }

                                        var store = entry.getStore();
                                        if (!(store instanceof WslStore wslStore)) {
                                            return false;
                                        }

                                        return wslInstance.get().equals(wslStore.getName());
                                    }).findFirst().map(DataStoreEntry::ref).orElse(null) : null;
                    var p = new SimpleObjectProperty<>(val);
                    p.addListener((observable, oldValue, newValue) -> {
                        // Clearing the selection stores "" rather than null, so initDefaultValues,
                        // which acts only on null, does not pick a distribution again.
                        wslInstance.setValue(newValue != null ? ((WslStore) newValue.getStore()).getName() : "");
                    });

			var filter = new StoreChoiceComp<>(null, p, WslStore.class, null, StoreViewState.get().getAllConnectionsCategory());
			return filter.build();
        }), () -> StoreViewState.get() != null && StoreViewState.get().isInitialized()).maxWidth(600);

        OptionsBuilder b = new OptionsBuilder()
                .pref("x11WslInstance", true, null, DocumentationLink.SSH_X11)
                .addComp(choice, wslInstance);

        handler.addSetting("x11WslInstance", TypeFactory.defaultInstance().constructType(String.class), wslInstance, b, true, true);
    }



    /**
     * The null checks run before checkComplete so that it is never called on null; any exception
     * it throws, not only incompleteness errors, resets the strategy.
     */
    @Override
    public void fixLocalValues() {
        if (identityStrategy.get() == null) {
            identityStrategy.set(new NoIdentityStrategy());
        }

        try {
            identityStrategy.get().checkComplete();
        } catch (Exception e) {
            identityStrategy.set(new NoIdentityStrategy());
        }

        if (passwordStrategy.get() == null) {
            passwordStrategy.set(new SecretNoneStrategy());
        }

        // An incomplete password strategy falls back to SecretNoneStrategy, just as an incomplete
        // identity falls back to NoIdentityStrategy.
        try {
            passwordStrategy.get().checkComplete();
        } catch (Exception e) {
            passwordStrategy.set(new SecretNoneStrategy());
        }
    }

    @Override
    public void initDefaultValues() {
        // Runs only when no value is stored at all. It prefers the first distribution whose
        // lowercased name contains "ubuntu", then the first one listed, then "". For example,
        // ["Debian", "Ubuntu"] gives "Ubuntu", ["Debian"] gives "Debian", and an empty list gives
        // "".
        if (wslInstance.get() == null) {
            var available = SshX11Helper.getWslDistributionNames();
            var ubuntu = available.stream().filter(s -> s.toLowerCase().contains("ubuntu")).findFirst();
            if (ubuntu.isPresent()) {
                wslInstance.setValue(ubuntu.get());
                return;
            }

            wslInstance.setValue(available.stream()
                    .findFirst()
                    .orElse(""));
        }
    }
}
