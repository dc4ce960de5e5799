// Stand-in for the host application's YubikeyPivStrategy: the PIV key of a YubiKey through Yubico's ykcs11 library.
package io.miraria.ext.base.identity.ssh;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.core.KeyValue;
import io.miraria.core.OsType;

import java.util.List;

import lombok.EqualsAndHashCode;

@JsonTypeName("yubikeyPiv")
@EqualsAndHashCode
public final class YubikeyPivStrategy implements SshIdentityStrategy {

    @Override
    public List<KeyValue> configOptions() {
        var lib = OsType.ofLocal() == OsType.WINDOWS ? "libykcs11.dll" : "libykcs11.so";
        return List.of(new KeyValue("PKCS11Provider", lib));
    }
}
