// Stand-in for the host application's InPlaceKeyStrategy: a private key kept with the connection; ssh reads it from a private temp file.
package io.miraria.ext.base.identity.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.util.Validators;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.KeyValue;
import io.miraria.core.OsType;

import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import lombok.Builder;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("inPlaceKey")
@Value
@Builder
@Jacksonized
public class InPlaceKeyStrategy implements SshIdentityStrategy {

    InPlaceSecretValue key;
    SecretRetrievalStrategy password;
    String publicKey;

    @Override
    public void checkComplete() {
        Validators.nonNull(key);
    }

    @Override
    public SecretRetrievalStrategy getAskpassStrategy() {
        return password != null ? password : new SecretNoneStrategy();
    }

    @SneakyThrows
    @Override
    public List<KeyValue> configOptions() {
        var file = Files.createTempFile("miraria-key", null);
        file.toFile().deleteOnExit();
        if (OsType.ofLocal() != OsType.WINDOWS) {
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
        }
        var content = key.getSecretValue();
        Files.writeString(file, content.endsWith("\n") ? content : content + "\n");
        return List.of(new KeyValue("IdentitiesOnly", "yes"), new KeyValue("IdentityFile", file.toString()));
    }
}
