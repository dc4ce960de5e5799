package io.miraria.ext.proc.aws;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStoreDependencies;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.ext.FileSystemStore;
import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.ext.ShellSession;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ValidatableStore;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellTerminalInitCommand;
import io.miraria.app.secret.SecretInPlaceStrategy;
import io.miraria.app.util.SecretManager;
import io.miraria.app.util.SecretQuery;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.ext.base.host.AbstractHostStore;
import io.miraria.ext.base.host.AbstractHostTransformStore;
import io.miraria.ext.base.host.HostAddressGatewayStore;
import io.miraria.ext.base.host.HostAddressStore;
import io.miraria.ext.proc.GatewayTunnelStore;
import io.miraria.ext.proc.util.AskpassHelper;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder(toBuilder = true)
@Getter
@EqualsAndHashCode
@ToString
@JsonTypeName("genericS3Bucket")
public final class GenericS3BucketStore
        implements FileSystemStore,
                SelfReferentialStore,
                ValidatableStore,
                AbstractHostTransformStore,
                HostAddressGatewayStore,
                HostAddressStore,
                GatewayTunnelStore {

    /**
     * When set, this reference takes precedence over address in getHostAddress, and withNewParent
     * clears address in its favour.
     */
    private final DataStoreEntryRef<HostAddressStore> associatedHost;
    private final String address;
    /**
     * Boxed, so a stored value may be null; checkComplete rejects a null port.
     */
    private final Integer port;

    private final DataStoreEntryRef<NetworkTunnelStore> gateway;
    /**
     * useHttps treats null as false.
     */
    private final Boolean https;

    private final String accessKeyId;
    private final InPlaceSecretValue secretAccessKey;

    final String getHost() {
        var hostString = getHostAddress().get();
        // Without a scheme, URI parsing would not recognize the host part
        if (!hostString.startsWith("s3://") && !hostString.startsWith("http://") && !hostString.startsWith("https://")) {
            hostString = "s3://" + hostString;
        }

        var uri = URI.create(hostString);
        return uri.getHost();
    }

    /**
     * Returns the path after its leading slash. "minio.local/data/x" gives "data/x", while
     * "minio.local" or "minio.local/" give null.
     */
    final String getSubPath() {
        var hostString = getHostAddress().get();
        if (!hostString.startsWith("s3://") && !hostString.startsWith("http://") && !hostString.startsWith("https://")) {
            hostString = "s3://" + hostString;
        }

        var uri = URI.create(hostString);
        if (uri.getPath() == null || uri.getPath().length() <= 1) {
            return null;
        }
        return uri.getPath().substring(1);
    }

    @Override
    public HostAddress getHostAddress() {
        if (associatedHost != null) {
            // The cast expects the linked entry's store to implement HostAddressStore, as the
            // field's type declares.
            var found = (HostAddressStore) associatedHost.getStore();
            return found.getHostAddress();
        } else {
            return HostAddress.of(getAddress());
        }
    }

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        return DataStoreDependencies.of(associatedHost, gateway);
    }

    @Override
    public void checkComplete() throws Throwable {
        // A linked host is checked on its own terms. A typed address must both be present and
        // parse to a non-null host, and URI.create throws for text that is not URI syntax.
        if (associatedHost != null) {
            associatedHost.checkComplete();
        } else {
            Validators.nonNull(address);
            var hostString = address;
            if (!hostString.startsWith("s3://") && !hostString.startsWith("http://") && !hostString.startsWith("https://")) {
                hostString = "s3://" + hostString;
            }
            var uri = URI.create(hostString);
            Validators.nonNull(uri.getHost());
        }
        Validators.nonNull(port);
        Validators.nonNull(https);
        Validators.nonNull(accessKeyId);
        Validators.nonNull(secretAccessKey);

        if (gateway != null) {
            gateway.checkComplete();
        }
    }

    @Override
    public FileSystem createFileSystem() {
        // The tunnel starts first so that the local port it uses is known before the endpoint is
        // built.
        startGatewayTunnelIfNeeded();

        var scheme = useHttps() ? "https://" : "http://";
        var endpoint =
                getLocalGatewayTunnelPort() != -1
                        ? scheme + "localhost:" + getLocalGatewayTunnelPort()
                        : scheme + getHost() + ":" + port;
        var initializeFile = getSubPath();
        var pc = ProcessControlProvider.get().createLocalProcessControl(true);
        // These variables go onto the shell that the file system's own commands run in. The secret
        // goes through the sensitive setter.
        pc.onInit(shellControl -> {
            shellControl.view().setEnvironmentVariable("AWS_ACCESS_KEY_ID", accessKeyId);
            shellControl.view().setEnvironmentVariable("AWS_ENDPOINT_URL", endpoint);
            shellControl.view().setSensitiveEnvironmentVariable("AWS_SECRET_ACCESS_KEY", secretAccessKey.getSecretValue());
        });
        // Terminal sessions get a script in place of those variables. The secret is not written
        // into the script; it is read at runtime through an askpass request registered under a
        // fresh random id.
        pc.withInitSnippet(new ShellTerminalInitCommand() {

            // Holds the outer store so the snippet can reach its entry and secret.
            private GenericS3BucketStore self = GenericS3BucketStore.this;

            @Override
            public Optional<String> terminalContent(ShellControl cc) {
                var id = UUID.randomUUID();
                SecretManager.expectAskpass(
                        id,
                        self.getSelfEntry().getUuid(),
                        List.of(new SecretInPlaceStrategy(self.secretAccessKey).query()),
                        SecretQuery.prompt(true),
                        List.of(),
                        List.of(),
                        CountDown.of(),
                        cc.isInteractive());
                var script = AskpassHelper.createAskpassScript(
                        cc, id, self.getSelfEntry().getUuid(), "Secret access key for " + self.getSelfEntry().getName());
                return Optional.of(
                        cc.getShellDialect().getSetEnvironmentVariableCommand("AWS_ACCESS_KEY_ID", accessKeyId)
                                + "\n" +
                                cc.getShellDialect().getSetEnvironmentVariableCommand("AWS_ENDPOINT_URL", endpoint) + "\n" +
                                cc.getShellDialect().setEnvironmentVariableFromScriptCommand("AWS_SECRET_ACCESS_KEY", script) + "\n" +
                                cc.getShellDialect()
                                        .getEchoCommand(
                                                "Environment variables for the aws s3 cli commands have been set. For available commands, see https://docs.aws.amazon.com/cli/latest/reference/s3 and https://docs.aws.amazon.com/cli/latest/reference/s3api/",
                                                false));
            }

            @Override
            public boolean canPotentiallyRunInDialect(ShellDialect type) {
                // The snippet is offered for every shell dialect.
                return true;
            }
        });
        // The sub path is passed along as well, and is null when the address has none.
        return new AwsS3FileSystem(pc, initializeFile);
    }

    public boolean useHttps() {
        // HTTPS is on only when the flag is true and no gateway that requires a tunnel is set. A
        // null flag, or a true flag with a tunnelled gateway, both give false.
        return https != null && https && (getGateway() == null || !getGateway().getStore().requiresTunnel());
    }

    @Override
    public ShellSession newSession() {
        // This store has no session of its own, so any caller of newSession gets an exception.
        throw new UnsupportedOperationException("An S3 bucket keeps no session of its own");
    }

    @Override
    public Class<?> getSessionClass() {
        return ShellSession.class;
    }

    @Override
    public NetworkTunnelSession createTunnelSession(int localPort, int remotePort, String address) {
        // Ports are forwarded through the gateway, as this store's own endpoint is.
        if (getTunnelGateway() == null) {
            throw new UnsupportedOperationException("No gateway to forward ports through");
        }
        // getTunnelGateway is used, so a linked host's gateway takes precedence over this store's
        // own.
        return getTunnelGateway().getStore().createTunnelSession(localPort, remotePort, address);
    }

    @Override
    public String getGatewayTunnelTargetIp() {
        // The tunnel targets the parsed host name, without scheme or path.
        return getHost();
    }

    @Override
    public int getGatewayTunnelTargetPort() {
        // The configured port, which checkComplete requires to be set.
        return port;
    }

    @Override
    public boolean canConvertToAbstractHost() {
        // Only stores with a typed address can be turned into a standalone host.
        return associatedHost == null;
    }

    @Override
    public AbstractHostStore createAbstractHostStore() {
        // The new host keeps only the parsed host name and this gateway; port and credentials stay
        // with the bucket store.
        return AbstractHostStore.builder()
                .host(getHost())
                .gateway(gateway)
                .build();
    }

    @Override
    public AbstractHostTransformStore withNewParent(DataStoreEntryRef<AbstractHostStore> newParent) {
        // The copy points at the new parent and clears address and gateway, so its address and
        // gateway both come through that parent.
        return this.toBuilder()
                .address(null)
                .gateway(null)
                .associatedHost(newParent.asNeeded())
                .build();
    }

    @Override
    public DataStoreEntryRef<NetworkTunnelStore> getTunnelGateway() {
        // A linked host that can carry a gateway supplies it. In every other case this store's own
        // gateway is returned, even when a host is linked.
        if (associatedHost != null && associatedHost.getStore() instanceof HostAddressGatewayStore hag) {
            return hag.getTunnelGateway();
        }

        return gateway;
    }

    @Override
    public void validate() throws Exception {
        // Building the file system may start the tunnel, and opening once checks endpoint and
        // credentials. A null open result is accepted, and a non-null one is closed at once.
        var fs = createFileSystem();
        var open = fs.open();
        if (open != null) {
            open.close();
        }
    }
}
