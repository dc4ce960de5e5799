// Stand-in for the host application's AppPrefs: the settings; the plug-ins' settings are loaded from and saved to a JSON file.
package io.miraria.app.prefs;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.miraria.app.ext.PrefsHandler;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.process.ShellDialect;
import io.miraria.core.JacksonMapper;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;

public final class AppPrefs implements PrefsHandler {

    private static AppPrefs INSTANCE;

    private final Path file;
    private final ObjectNode saved;

    private final ObjectProperty<ShellDialect> localShellDialect = new SimpleObjectProperty<>();
    private final StringProperty storageGitRemote = new SimpleStringProperty();
    private final BooleanProperty developerMode = new SimpleBooleanProperty(false);
    private final BooleanProperty developerShowSensitiveCommands = new SimpleBooleanProperty(false);
    private final BooleanProperty developerPrintInitFiles = new SimpleBooleanProperty(false);
    private final BooleanProperty disableCertutilUse = new SimpleBooleanProperty(false);
    private final BooleanProperty disableTerminalRemotePasswordPreparation = new SimpleBooleanProperty(false);
    // Proxies are reached with the system's nc (ncat on Windows) instead of the host CLI's helper.
    private final BooleanProperty useExternalNetcatForProxies = new SimpleBooleanProperty(false);
    // Vault: the older single-passphrase lock (sealed check word), whether all vault data is sealed with the user key.
    private final StringProperty lockCrypt = new SimpleStringProperty();
    private final BooleanProperty encryptAllVaultData = new SimpleBooleanProperty(false);
    private final BooleanProperty requiresRestart = new SimpleBooleanProperty(false);
    // No password manager is configured here.
    private final ObjectProperty<io.miraria.app.pwman.PasswordManager> passwordManager = new SimpleObjectProperty<>();

    private AppPrefs(Path file) {
        this.file = file;
        ObjectNode node;
        try {
            node = Files.exists(file)
                    ? (ObjectNode) JacksonMapper.getDefault().readTree(file.toFile())
                    : JacksonMapper.getDefault().createObjectNode();
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e).description("Unable to read " + file).expected().handle();
            node = JacksonMapper.getDefault().createObjectNode();
        }
        this.saved = node;
        storageGitRemote.set(saved.path("storageGitRemote").asText(null));
        lockCrypt.set(saved.path("lockCrypt").asText(null));
        encryptAllVaultData.set(saved.path("encryptAllVaultData").asBoolean(false));
        useExternalNetcatForProxies.set(saved.path("useExternalNetcatForProxies").asBoolean(false));
        // The first dialect the provider offers for this OS (bash on Linux) until switched; a switch is kept.
        var provider = ProcessControlProvider.get();
        if (provider != null) {
            var id = saved.path("localShellDialect").asText(null);
            localShellDialect.set(provider.getAvailableLocalDialects().stream()
                    .filter(d -> d.getId().equals(id))
                    .findFirst()
                    .orElse(provider.getAvailableLocalDialects().getFirst()));
        }
        localShellDialect.addListener((obs, o, n) -> {
            saved.put("localShellDialect", n != null ? n.getId() : null);
            save();
        });
    }

    /** Called by the start, after ProcessControlProvider, with the settings file (DATA/prefs.json); null until then. */
    public static synchronized void init(Path file) {
        INSTANCE = new AppPrefs(file);
    }

    public static AppPrefs get() {
        return INSTANCE;
    }

    /** Registers a plug-in setting: the saved value is loaded now, and each change is saved. */
    @Override
    public <T> void addSetting(
            String id, JavaType type, Property<T> property, OptionsBuilder options, boolean requiresRestart, boolean logChanges) {
        var node = saved.get(id);
        if (node != null && !node.isNull()) {
            try {
                T value = JacksonMapper.getDefault().treeToValue(node, type);
                property.setValue(value);
            } catch (Exception e) {
                ErrorEventFactory.fromThrowable(e).description("Unable to read setting " + id).expected().handle();
            }
        }
        property.addListener((obs, o, n) -> {
            saved.set(id, JacksonMapper.getDefault().valueToTree(n));
            save();
        });
    }

    /** Sets a value as if the user had changed it. */
    public <T> void setFromExternal(ObservableValue<T> prop, T newValue) {
        if (prop instanceof Property<T> p) {
            p.setValue(newValue);
        }
    }

    private synchronized void save() {
        try {
            Files.createDirectories(file.getParent());
            JacksonMapper.getDefault().writeValue(file.toFile(), saved);
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e).description("Unable to save " + file).expected().handle();
        }
    }

    public ObservableValue<ShellDialect> localShellDialect() {
        return localShellDialect;
    }

    public ObservableValue<String> storageGitRemote() {
        return storageGitRemote;
    }

    public StringProperty getLockCrypt() {
        return lockCrypt;
    }

    public ObservableBooleanValue encryptAllVaultData() {
        return encryptAllVaultData;
    }

    /** Set when a changed setting takes effect only after a restart. */
    public BooleanProperty getRequiresRestart() {
        return requiresRestart;
    }

    public ObservableValue<io.miraria.app.pwman.PasswordManager> passwordManager() {
        return passwordManager;
    }

    public ObservableBooleanValue developerMode() {
        return developerMode;
    }

    public ObservableBooleanValue developerShowSensitiveCommands() {
        return developerShowSensitiveCommands;
    }

    public ObservableBooleanValue developerPrintInitFiles() {
        return developerPrintInitFiles;
    }

    public ObservableBooleanValue disableCertutilUse() {
        return disableCertutilUse;
    }

    public ObservableBooleanValue useExternalNetcatForProxies() {
        return useExternalNetcatForProxies;
    }

    public ObservableBooleanValue disableTerminalRemotePasswordPreparation() {
        return disableTerminalRemotePasswordPreparation;
    }

    // ssh settings; read from the settings file when it has them
    private final BooleanProperty sshVerboseOutput = new SimpleBooleanProperty();
    private final BooleanProperty dontAcceptNewHostKeys = new SimpleBooleanProperty();
    private final BooleanProperty developerForceSshTty = new SimpleBooleanProperty();
    private final BooleanProperty developerDisableSshTunnelGateways = new SimpleBooleanProperty();
    private final BooleanProperty disableSshPinCaching = new SimpleBooleanProperty();

    private BooleanProperty saved(BooleanProperty p, String key) {
        if (saved.has(key) && !p.isBound()) {
            p.set(saved.path(key).asBoolean(false));
        }
        return p;
    }

    public ObservableBooleanValue sshVerboseOutput() {
        return saved(sshVerboseOutput, "sshVerboseOutput");
    }

    /** New host keys are asked about instead of accepted. */
    public ObservableBooleanValue dontAcceptNewHostKeys() {
        return saved(dontAcceptNewHostKeys, "dontAcceptNewHostKeys");
    }

    public ObservableBooleanValue developerForceSshTty() {
        return saved(developerForceSshTty, "developerForceSshTty");
    }

    public ObservableBooleanValue developerDisableSshTunnelGateways() {
        return saved(developerDisableSshTunnelGateways, "developerDisableSshTunnelGateways");
    }

    public ObservableBooleanValue disableSshPinCaching() {
        return saved(disableSshPinCaching, "disableSshPinCaching");
    }

    /** Opens the settings at a category; there is no settings window on the console. */
    public void selectCategory(String id) {}

    // The RDP client; the only one here is xfreerdp.
    private final ObjectProperty<io.miraria.app.rdp.ExternalRdpClient> rdpClientType =
            new SimpleObjectProperty<>(io.miraria.app.rdp.ExternalRdpClient.getApplicationLauncher());

    public ObservableValue<io.miraria.app.rdp.ExternalRdpClient> rdpClientType() {
        return rdpClientType;
    }

    // The VNC client: "external" (the machine's viewer) or "integrated" (the host's own viewer tab).
    private final StringProperty vncClientType = new SimpleStringProperty();

    public ObservableValue<String> vncClientType() {
        if (vncClientType.get() == null) {
            vncClientType.set(saved.path("vncClientType").asText("external"));
        }
        return vncClientType;
    }
}
