/*
 * Registers four preferences with a prefs handler: git username, git password strategy, vault
 * identity strategy and the X11 WSL instance. Each is backed by a JavaFX property that is handed
 * out read-only through a getter. addPrefs works out from the storage git remote whether it is an
 * HTTP or SSH URL, and uses that to hide the username, password and identity editors when they do
 * not apply. fixLocalValues swaps null or incomplete strategies for their "none" variants.
 * initDefaultValues picks a WSL distribution when none is set yet.
 */
package io.miraria.ext.proc;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.type.TypeFactory;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.DelayedInitComp;
import io.miraria.app.comp.base.TextFieldComp;
import io.miraria.app.core.mode.AppOperationMode;
import io.miraria.app.ext.PrefsHandler;
import io.miraria.app.ext.PrefsProvider;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.platform.OptionsChoiceBuilder;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.secret.SecretStrategyChoiceConfig;
import io.miraria.app.storage.DataStorageSyncHandler;
import io.miraria.app.util.DocumentationLink;
import io.miraria.ext.base.identity.ssh.NoIdentityStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategyChoiceConfig;
import io.miraria.ext.proc.ssh.X11Support;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;

public class ProcPrefs extends PrefsProvider {

    private final StringProperty gitUsername = new SimpleStringProperty();
    /**
     * Starts as SecretNoneStrategy, the same fallback fixLocalValues uses for a null or incomplete
     * password strategy.
     */
    private final ObjectProperty<SecretRetrievalStrategy> passwordStrategy =
            new SimpleObjectProperty<>(new SecretNoneStrategy());
    /**
     * Starts as NoIdentityStrategy, which is also the value that makes the identity editor
     * hideable for non-SSH remotes.
     */
    private final ObjectProperty<SshIdentityStrategy> vaultIdentityStrategy =
            new SimpleObjectProperty<>(new NoIdentityStrategy());
    /**
     * Left null until initDefaultValues fills it from the local WSL distributions.
     */
    private final StringProperty wslInstance = new SimpleStringProperty();

    /**
     * The getters expose the properties as ObservableValue, so callers can observe them but are
     * not handed a setter.
     */
    public ObservableValue<SecretRetrievalStrategy> getPasswordStrategy() {
        return passwordStrategy;
    }

    public ObservableValue<String> getUsername() {
        return gitUsername;
    }

    public ObservableValue<SshIdentityStrategy> getIdentityStrategy() {
        return vaultIdentityStrategy;
    }

    public ObservableValue<String> getWslInstance() {
        return wslInstance;
    }

    @Override
    public void addPrefs(PrefsHandler handler) {
        var prefs = AppPrefs.get();

        var isHttpRemote = BindingsHelper.map(prefs.storageGitRemote(), s -> {
            if (s == null || s.isEmpty()) {
                return false;
            }

            return s.strip().toLowerCase().startsWith("http");
        });
        var isSshRemote = BindingsHelper.map(prefs.storageGitRemote(), s -> {
            if (s == null || s.isEmpty()) {
                return false;
            }

            if (s.strip().toLowerCase().startsWith("http")) {
                return false;
            }

            // Either an explicit ssh:// URL or the scp-like host:path form
            return s.strip().toLowerCase().startsWith("ssh://") || (!s.contains("://") && s.contains(":"));
        });
        // The text field is hidden when the remote is not HTTP, or when the sync handler reports
        // credentials stored externally.
        var usernameBuilder = new OptionsBuilder()
                .nameAndDescription("gitUsername")
                .addComp(
                        new TextFieldComp(gitUsername)
                                .hide(BindingsHelper.map(
                                        isHttpRemote,
                                        b -> !b || DataStorageSyncHandler.getInstance()
                                                .hasExternalStoredCredentials())),
                        gitUsername);
        handler.addSetting(
                "gitUsername",
                TypeFactory.defaultInstance().constructType(String.class),
                gitUsername,
                usernameBuilder,
                true,
                true);

        // The choice UI is built inside a supplier, so it is created only when the comp is built.
        // It is also wrapped in DelayedInitComp with the condition that AppOperationMode.get() is
        // non-null.
        var passwordComp = Comp.of(() -> {
            return OptionsChoiceBuilder.builder()
                    .allowNull(false)
                    .property(passwordStrategy)
                    .customConfiguration(
                            SecretStrategyChoiceConfig.builder().allowNone(true).build())
                    .available(SecretRetrievalStrategy.getSubclasses())
                    .build()
                    .build()
                    .build();
        });
        // Unlike the username, the hide condition here applies to the whole options builder rather
        // than to the component, but the HTTP and external-credential test is the same.
        var passwordBuilder = new OptionsBuilder()
                .nameAndDescription("gitPassword")
                .addComp(
                        new DelayedInitComp(passwordComp, () -> {
                            return AppOperationMode.get() != null;
                        }),
                        passwordStrategy)
                .hide(BindingsHelper.map(
                        isHttpRemote,
                        b -> !b || DataStorageSyncHandler.getInstance().hasExternalStoredCredentials()));
        handler.addSetting(
                "gitPassword",
                TypeFactory.defaultInstance().constructType(new TypeReference<SecretRetrievalStrategy>() {}),
                passwordStrategy,
                passwordBuilder,
                true,
                false);

        // Hidden only when the remote is not SSH and no identity is set. An identity that is
        // already configured stays visible even for an HTTP remote. The binding is recomputed when
        // either dependency changes.
        var identityHidden = Bindings.createBooleanBinding(
                () -> {
                    return !isSshRemote.getValue()
                            && vaultIdentityStrategy.getValue() instanceof NoIdentityStrategy;
                },
                isSshRemote,
                vaultIdentityStrategy);

        var identityBuilder = new OptionsBuilder()
                .pref("gitVaultIdentityStrategy", true, null, null)
                .addComp(Comp.of(() -> {
                            // The editor works on a separate property seeded with the current
                            // value, and the listener copies each choice back. Later changes made
                            // to vaultIdentityStrategy from elsewhere do not reach this copy.
                            var property = new SimpleObjectProperty<>(vaultIdentityStrategy.getValue());
                            property.addListener((observable, oldValue, newValue) -> {
                                vaultIdentityStrategy.set(newValue);
                            });
                            // Agent forwarding and key file sync are disabled for the identity
                            // choices offered to the vault.
                            var config = SshIdentityStrategyChoiceConfig.builder()
                                    .allowAgentForward(false)
                                    .allowKeyFileSync(false)
                                    .build();
                            var choice = OptionsChoiceBuilder.builder()
                                    .allowNull(false)
                                    .property(property)
                                    .customConfiguration(config)
                                    .available(SshIdentityStrategy.getSubclasses())
                                    .build()
                                    .build()
                                    .build();
                            return choice;
                        })
                        .maxWidth(600))
                .hide(identityHidden);
        handler.addSetting(
                "gitVaultIdentityStrategy",
                TypeFactory.defaultInstance().constructType(new TypeReference<SshIdentityStrategy>() {}),
                vaultIdentityStrategy,
                identityBuilder,
                true,
                false);

        // A free-text WSL instance name with an X11 documentation link; initDefaultValues supplies
        // the starting value.
        var wslBuilder = new OptionsBuilder()
                .pref("x11WslInstance", true, null, DocumentationLink.SSH_X11)
                .addComp(new TextFieldComp(wslInstance).maxWidth(600), wslInstance);
        handler.addSetting(
                "x11WslInstance",
                TypeFactory.defaultInstance().constructType(String.class),
                wslInstance,
                wslBuilder,
                true,
                true);
    }

    @Override
    public void fixLocalValues() {
        // The null check must come before checkComplete, or the call below would throw on a
        // missing strategy.
        if (vaultIdentityStrategy.get() == null) {
            vaultIdentityStrategy.set(new NoIdentityStrategy());
        }

        // Any exception from checkComplete counts as incomplete and resets the identity to none.
        try {
            vaultIdentityStrategy.get().checkComplete();
        } catch (Exception ex) {
            vaultIdentityStrategy.set(new NoIdentityStrategy());
        }

        if (passwordStrategy.get() == null) {
            passwordStrategy.set(new SecretNoneStrategy());
        }

        // An incomplete password strategy falls back to SecretNoneStrategy, just as an incomplete
        // identity falls back to NoIdentityStrategy.
        try {
            passwordStrategy.get().checkComplete();
        } catch (Exception ex) {
            passwordStrategy.set(new SecretNoneStrategy());
        }
    }

    @Override
    public void initDefaultValues() {
        // Runs only while the value is unset. It prefers the first distribution whose name
        // contains "ubuntu" in any case, then the first one listed, then "". For example
        // ["Debian","Ubuntu"] gives "Ubuntu". An empty list stores "", which is non-null, so later
        // calls do not scan again.
        if (wslInstance.get() == null) {
            var instances = X11Support.listWslDistributions();
            var ubuntu = instances.stream()
                    .filter(s -> s.toLowerCase().contains("ubuntu"))
                    .findFirst();
            if (ubuntu.isPresent()) {
                wslInstance.setValue(ubuntu.get());
            } else {
                wslInstance.setValue(
                        instances.stream().findFirst().orElse(""));
            }
        }
    }
}
