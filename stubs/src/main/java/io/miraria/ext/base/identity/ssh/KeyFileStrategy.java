// Stand-in for the host application's KeyFileStrategy: a private key file; ssh gets it as IdentityFile (-i) with its passphrase asked through askpass.
package io.miraria.ext.base.identity.ssh;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.util.Validators;
import io.miraria.core.KeyValue;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@JsonTypeName("keyFile")
@Getter
@EqualsAndHashCode
public final class KeyFileStrategy implements SshIdentityStrategy {

    private final ContextualFileReference file;
    private final SecretRetrievalStrategy password;

    @JsonCreator
    public KeyFileStrategy(
            @JsonProperty("file") ContextualFileReference file, @JsonProperty("password") SecretRetrievalStrategy password) {
        this.file = file;
        this.password = password;
    }

    @Override
    public void checkComplete() {
        Validators.nonNull(file);
    }

    @Override
    public SecretRetrievalStrategy getAskpassStrategy() {
        return password != null ? password : new SecretNoneStrategy();
    }

    /** The key of this machine's file only, not the agent's or the default ones. */
    @Override
    public List<KeyValue> configOptions() {
        return List.of(
                new KeyValue("IdentitiesOnly", "yes"),
                new KeyValue("IdentityFile", file.toAbsoluteFilePath(null).toString()));
    }
}
