// Stand-in for the host application's CustomAgentStrategy: keys of an agent listening on another socket, optionally one public key.
package io.miraria.ext.base.identity.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.core.KeyValue;

import java.util.List;

import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("customAgent")
@Value
@lombok.Builder
@Jacksonized
public class CustomAgentStrategy implements SshIdentityStrategy {

    String socket;
    String publicKey;

    @Override
    public List<KeyValue> configOptions() {
        return socket != null ? List.of(new KeyValue("IdentityAgent", socket)) : List.of();
    }
}
