/*
 * Describes an HTTP or SOCKS5 proxy (type, host, port and optional identity) and builds the
 * command that tunnels a connection to a destination through it. getProxyCommand chooses between
 * the bundled CLI connector, an external netcat (non-Windows) and ncat (Windows), but credentials
 * are only ever attached by proxyCommandBase, so authenticated proxies always take the CLI path.
 * Credentials are resolved lazily when the command is assembled, not when the store is built.
 * validate checks reachability either by running the CLI connector locally or by sending an HTTP
 * request through the proxy resolved for this entry.
 */
package io.miraria.ext.proc.proxy;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.DataStoreDependencies;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.ext.SelfReferentialStore;
import io.miraria.app.ext.ValidatableStore;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.secret.SecretInPlaceStrategy;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretQueryState;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.HttpHelper;
import io.miraria.app.util.HttpProxy;
import io.miraria.app.util.Validators;
import io.miraria.core.FilePath;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.JacksonMapper;
import io.miraria.core.OsType;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.app.core.AppInstallation;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;

import lombok.SneakyThrows;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Value
@Jacksonized
@JsonTypeName("networkProxy")
@SuperBuilder(toBuilder = true)
public class NetworkProxyStore implements DataStore, SelfReferentialStore, ValidatableStore, ProxyCommandStore {

    /**
     * Converts a global HTTP proxy setting into a store: the SOCKS5 flag picks the type, and the
     * password is kept in place as a secret strategy rather than referenced elsewhere.
     */
    public static NetworkProxyStore fromHttpProxySetting(HttpProxy proxy) {
        return NetworkProxyStore.builder()
                .proxyType(proxy.isSocks5() ? ProxyType.SOCKS5 : ProxyType.HTTP)
                .host(proxy.getHost())
                .port(proxy.getPort())
                .identity(IdentityValue.of(
                        proxy.getUser(),
                        new SecretInPlaceStrategy(proxy.getPassword())))
                .build();
    }

    /**
     * Boxed so the dialog and the default store can leave it unset; checkComplete rejects null.
     */
    ProxyType proxyType;
    String host;
    Integer port;
    IdentityValue identity;

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        // With no identity, null is handed on instead of an empty list.
        return DataStoreDependencies.of(identity != null ? identity.getDependencies() : null);
    }

    @Override
    public void checkComplete() {
        Validators.nonNull(proxyType);
        Validators.nonNull(host);
        Validators.nonNull(port);
        // Identity is optional, so it is validated only when present.
        if (identity != null) {
            identity.checkComplete();
        }
    }

    /**
     * True only when there is a username and a password strategy other than SecretNoneStrategy; an
     * identity with just a username counts as no auth.
     */
    public boolean hasAuth() {
        return identity != null
                && identity.unwrap().getUsername().hasUser()
                && identity.unwrap().getPassword() != null
                && !(identity.unwrap().getPassword() instanceof SecretNoneStrategy);
    }

    @Override
    public CommandBuilder getProxyCommand(String destinationAddress, int destinationPort) {
        var auth = hasAuth();
        // Authenticated proxies return here before the netcat preference is checked, because only
        // proxyCommandBase can pass credentials.
        if (auth) {
            var cmd = switch (proxyType) {
                case HTTP -> "http";
                case SOCKS5 -> "socks5";
            };
            return proxyCommandBase(cmd)
                    .add("--destination-address")
                    .addQuoted(destinationAddress)
                    .add("--destination-port")
                    .add("" + destinationPort);
        }

        // External netcat on non-Windows hosts, e.g. HTTP proxy h:3128 to d:22 yields nc -X
        // connect -x "h:3128" "d" 22; SOCKS5 uses -X 5.
        if (AppPrefs.get().useExternalNetcatForProxies().getValue() && OsType.ofLocal() != OsType.WINDOWS) {
            // Resolved per execution against the target system: /usr/bin/nc if that file exists,
            // otherwise plain nc from the PATH.
            var ncCommand = CommandBuilder.of().add(control -> {
                var ncBinary = control.view().fileExists(FilePath.of("/usr/bin/nc"));
                if (ncBinary) {
                    return "/usr/bin/nc";
                }

                return "nc";
            });
            var proxyType =
                    switch (this.proxyType) {
                        case HTTP -> "connect";
                        case SOCKS5 -> "5";
                    };
            return ncCommand
                    .add("-X")
                    .add(proxyType)
                    .add("-x")
                    .addQuoted(host + ":" + port)
                    .addQuoted(destinationAddress)
                    .add("" + destinationPort);
        }

        // On Windows the preference maps to ncat, whose proxy flags differ from netcat's.
        if (AppPrefs.get().useExternalNetcatForProxies().getValue() && OsType.ofLocal() == OsType.WINDOWS) {
            var cmd = switch (proxyType) {
                case HTTP -> "http";
                case SOCKS5 -> "socks5";
            };
            var builder = CommandBuilder.of()
                    .add("ncat", "--proxy")
                    .addQuoted(host + ":" + port)
                    .add("--proxy-type", cmd)
                    .addQuoted(destinationAddress)
                    .add("" + destinationPort);
            return builder;
        }

        // Default when the netcat preference is off: same bundled CLI command as the authenticated
        // branch, whose auth part then evaluates to nothing.
        var cmd = switch (proxyType) {
            case HTTP -> "http";
            case SOCKS5 -> "socks5";
        };
        return proxyCommandBase(cmd)
                .add("--destination-address")
                .addQuoted(destinationAddress)
                .add("--destination-port")
                .add("" + destinationPort);
    }

    /**
     * First argument is the application's own CLI executable, translated into a path valid on the
     * system that runs the command, followed by its nc subcommand and the proxy address options.
     */
    private CommandBuilder proxyCommandBase(String type) {
        return CommandBuilder.of()
                .addFile(sc -> sc.getLocalSystemAccess().translateFromLocalSystemPath(FilePath.of(AppInstallation.ofCurrent().getCliExecutablePath())))
                .add("nc", "--proxy-type", type, "--proxy-address")
                .addQuoted(host)
                .add("--proxy-port")
                .add("" + port)
                .add(control -> {
                    // Evaluated when the command is assembled, so the password prompt appears only
                    // for proxies with credentials and only at that time.
                    if (!hasAuth()) {
                        return null;
                    }
                    String user = getIdentity().unwrap().getUsername().retrieveUsername();
                    var pw = getIdentity()
                            .unwrap()
                            .getPassword()
                            .query()
                            .query("Password for proxy");
                    // A missing username or a password query that did not end in NORMAL state
                    // (e.g. cancelled) yields no auth argument at all.
                    if (user == null || pw.getState() != SecretQueryState.NORMAL) {
                        return null;
                    }

                    // Credentials are passed as a base64-encoded serialized secret value
                    var total = user + ":" + pw.getSecret().getSecretValue();
                    // The user:password string is wrapped in InPlaceSecretValue, serialized to
                    // JSON bytes with the default Jackson mapper, then base64-encoded.
                    var encoded = Base64.getEncoder()
                            .encodeToString(JacksonMapper.getDefault().writeValueAsBytes(InPlaceSecretValue.of(total)));
                    return "--proxy-auth \"" + encoded + "\"";
                });
    }

    /**
     * SneakyThrows lets checked exceptions from execute or send leave validate without a throws
     * clause.
     */
    @SneakyThrows
    public void validate() {
        if (proxyType == ProxyType.SOCKS5) {
            // SOCKS5 is checked by running the CLI connector locally with no destination options.
            var pc = proxyCommandBase("socks5");
            try (var local = ProcessControlProvider.get().createLocalProcessControl(true).start()) {
                local.command(pc).execute();
            }
        } else {
            // HTTP is checked only when the provider yields an HTTP proxy for this entry;
            // otherwise nothing is tested.
            var httpProxy = ProcessControlProvider.get().getHttpProxy(getSelfEntry().ref());
            if (httpProxy.isPresent()) {
                HttpResponse<?> response;
                try {
                    response = HttpHelper.client(httpProxy.get(), true)
                            .send(HttpRequest.newBuilder()
                                            .GET()
                                            .uri(URI.create("http://" + host + ":" + port))
                                            .build(),
                                    HttpResponse.BodyHandlers.discarding());
                } catch (IOException ex) {
                    // Both paths raise the same expected error; the original exception is attached
                    // as cause only when it carries a message.
                    if (ex.getMessage() == null) {
                        throw ErrorEventFactory.expected(new IOException("HTTP connection to proxy server failed"));
                    } else {
                        throw ErrorEventFactory.expected(
                                new IOException("HTTP connection to proxy server failed", ex));
                    }
                }

                // Any status other than 407 counts as success, since the body is discarded and
                // only authentication failure is reported.
                if (response.statusCode() == 407) {
                    throw ErrorEventFactory.expected(new IOException("HTTP proxy authentication required"));
                }
            }
        }
    }
}
