// Stand-in for the host application's OtherExternalAgentStrategy: keys of another external agent, optionally one public key.
package io.miraria.ext.base.identity.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("otherExternalAgent")
@Value
@lombok.Builder
@Jacksonized
public class OtherExternalAgentStrategy implements SshIdentityStrategy {

    String publicKey;
}
