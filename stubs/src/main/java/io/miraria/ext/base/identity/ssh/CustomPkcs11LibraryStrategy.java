// Stand-in for the host application's CustomPkcs11LibraryStrategy: keys on a token behind a PKCS#11 library.
package io.miraria.ext.base.identity.ssh;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.core.FilePath;
import io.miraria.core.KeyValue;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@JsonTypeName("customPkcs11Library")
@Getter
@EqualsAndHashCode
public final class CustomPkcs11LibraryStrategy implements SshIdentityStrategy {

    private final FilePath file;

    @JsonCreator
    public CustomPkcs11LibraryStrategy(@JsonProperty("file") FilePath file) {
        this.file = file;
    }

    @Override
    public List<KeyValue> configOptions() {
        return List.of(new KeyValue("PKCS11Provider", file.toString()));
    }
}
