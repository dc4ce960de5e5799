// Stand-in for the host application's OpenSshAgentStrategy: keys of the running ssh-agent (SSH_AUTH_SOCK), optionally one public key.
package io.miraria.ext.base.identity.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("openSshAgent")
@Value
@lombok.Builder
@Jacksonized
public class OpenSshAgentStrategy implements SshIdentityStrategy {

    String publicKey;
}
