// Stand-in for the host application's GpgAgentStrategy: keys of gpg-agent's ssh socket, optionally one public key.
package io.miraria.ext.base.identity.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("gpgAgent")
@Value
@lombok.Builder
@Jacksonized
public class GpgAgentStrategy implements SshIdentityStrategy {

    String publicKey;
}
