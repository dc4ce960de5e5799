// Stand-in for the host application's PageantStrategy: keys of PuTTY's Pageant agent (Windows), optionally one public key.
package io.miraria.ext.base.identity.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("pageant")
@Value
@lombok.Builder
@Jacksonized
public class PageantStrategy implements SshIdentityStrategy {

    String publicKey;
}
