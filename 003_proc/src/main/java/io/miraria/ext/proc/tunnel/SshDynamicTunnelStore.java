/*
 * Holds the bind address and port of an SSH dynamic forward and renders them as a -D argument for
 * the ssh command line; checkComplete adds the port requirement to the base checks.
 */
package io.miraria.ext.proc.tunnel;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.util.Validators;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@JsonTypeName("sshDynamicTunnel")
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public final class SshDynamicTunnelStore extends SshTunnelStore {

    private final String address;

    private final Integer port;

    @Override
    public String toTunnelArguments() {
        // A null address drops the prefix, so port 1080 gives -D "1080".
        var prefix = address != null ? formatAddress(address) + ":" : "";
        return "-D \"" + prefix + port + "\"";
    }

    @Override
    public void checkComplete() {
        super.checkComplete();
        Validators.nonNull(port);
    }
}
