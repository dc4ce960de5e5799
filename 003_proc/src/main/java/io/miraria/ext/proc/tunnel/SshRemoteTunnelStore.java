package io.miraria.ext.proc.tunnel;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.util.Validators;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

/**
 * Remote (-R) forwarding: a bind on the tunnel host forwards back to an origin address and port.
 */
@SuperBuilder
@Jacksonized
@JsonTypeName("sshRemoteTunnel")
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public final class SshRemoteTunnelStore extends SshTunnelStore {

    private final String originAddress;

    private final Integer originPort;

    private final String remoteAddress;

    private final Integer remotePort;

    @Override
    public String toTunnelArguments() {
        var orig = remoteAddress != null ? formatAddress(remoteAddress) + ":" : "";
        var dest = originAddress != null ? formatAddress(originAddress) : "localhost";
        // Unlike the local tunnel, the remote side comes first and the origin is the destination.
        // Example: remoteAddress null, remotePort 9000, originAddress null, originPort 3000 gives
        // -R "9000:localhost:3000".
        return "-R \"" + orig + remotePort + ":" + dest + ":" + originPort + "\"";
    }

    @Override
    public void checkComplete() {
        super.checkComplete();
        Validators.nonNull(originPort);
        // Both addresses may stay null. A null originAddress becomes "localhost".
        Validators.nonNull(remotePort);
    }
}
