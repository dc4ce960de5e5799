package io.miraria.ext.proc.tunnel;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.util.Validators;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * Local (-L) forwarding: a local origin bind forwards to an address and port as reached from the
 * tunnel host.
 */
@SuperBuilder
@Jacksonized
@JsonTypeName("sshLocalTunnel")
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public final class SshLocalTunnelStore extends SshTunnelStore {

    private final String originAddress;

    private final Integer originPort;

    private final String remoteAddress;

    private final Integer remotePort;

    @Override
    public String toTunnelArguments() {
        var orig = originAddress != null ? formatAddress(originAddress) + ":" : "";
        var dest = remoteAddress != null ? formatAddress(remoteAddress) : "localhost";
        // The origin part comes first, then the destination. Example: originAddress null,
        // originPort 8080, remoteAddress null, remotePort 5432 gives -L "8080:localhost:5432".
        return "-L \"" + orig + originPort + ":" + dest + ":" + remotePort + "\"";
    }

    @Override
    public void checkComplete() {
        super.checkComplete();
        Validators.nonNull(originPort);
        // Both addresses may stay null. A null remoteAddress becomes "localhost".
        Validators.nonNull(remotePort);
    }
}
