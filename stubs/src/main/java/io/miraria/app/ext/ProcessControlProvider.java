// Stand-in for the host application's ProcessControlProvider: the plug-in point that supplies shells and commands (loaded by the start).
package io.miraria.app.ext;

import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.browser.BrowserStoreSessionTab;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.vnc.VncBaseStore;

import java.util.List;
import java.util.ServiceLoader;

public abstract class ProcessControlProvider {

    private static ProcessControlProvider INSTANCE;

    public static ProcessControlProvider get() {
        return INSTANCE;
    }

    public static void set(ProcessControlProvider provider) {
        INSTANCE = provider;
    }

    /** Loads the registered implementation (META-INF/services) and makes it the instance. */
    public static void init() {
        INSTANCE = ServiceLoader.load(ProcessControlProvider.class)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No ProcessControlProvider is registered"));
    }

    public abstract ShellStore subShellEnvironment(DataStoreEntryRef<ShellStore> existing, ShellDialect dialect);

    public abstract BrowserStoreSessionTab<?> createVncSession(
            BrowserFullSessionModel browserModel, DataStoreEntryRef<VncBaseStore> entryRef);

    public abstract DataStoreEntryRef<ShellStore> elevated(DataStoreEntryRef<ShellStore> existing);

    public abstract void reset();

    public abstract ShellControl withDefaultScripts(ShellControl sc);

    public abstract CommandControl command(
            ShellControl shellControl, CommandBuilder alternativeInterpreter, CommandBuilder commandBuilder);

    public abstract ShellControl createLocalProcessControl(boolean open);

    public abstract Object getStorageSyncHandler();

    public abstract Object getStorageUserHandler();

    public abstract ShellDialect getEffectiveLocalDialect();

    public abstract void toggleFallbackShell();

    public abstract List<ShellDialect> getAvailableLocalDialects();

    public abstract <T extends DataStore> DataStoreEntryRef<T> replace(DataStoreEntryRef<T> ref);

    public abstract ModalOverlay createNetworkScanModal();

    /**
     * The proxy setting a proxy entry stands for, read from its saved fields (proxyType "http" or
     * "socks5", host, port, identity); empty for entries that are no proxy.
     */
    @lombok.SneakyThrows
    public java.util.Optional<io.miraria.app.util.HttpProxy> getHttpProxy(DataStoreEntryRef<?> ref) {
        var mapper = io.miraria.core.JacksonMapper.getDefault();
        com.fasterxml.jackson.databind.JsonNode node = mapper.valueToTree(ref.getStore());
        if (!node.hasNonNull("proxyType") || !node.hasNonNull("host") || !node.hasNonNull("port")) {
            return java.util.Optional.empty();
        }
        String user = null;
        io.miraria.core.InPlaceSecretValue password = null;
        if (node.hasNonNull("identity")) {
            var identity = mapper.treeToValue(node.get("identity"), io.miraria.ext.base.identity.IdentityValue.class)
                    .unwrap();
            user = identity.getUsername() != null ? identity.getUsername().getFixedUsername().orElse(null) : null;
            if (identity.getPassword() instanceof io.miraria.app.secret.SecretInPlaceStrategy s) {
                password = s.getValue();
            }
        }
        return java.util.Optional.of(new io.miraria.app.util.HttpProxy(
                node.get("host").asText(),
                node.get("port").asInt(),
                user,
                password,
                "socks5".equals(node.get("proxyType").asText())));
    }
}
