/*
 * Describes an RDP connection defined by an existing .rdp file plus an identity, which
 * completeness checks require. At launch the file is parsed fresh. When the identity carries a
 * user, a username entry is placed ahead of the file's own settings, and the password is taken
 * from the identity.
 */
package io.miraria.ext.proc.rdp;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.LocalShell;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.RdpConfig;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.desktop.DesktopBaseStore;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.LinkedHashMap;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@JsonTypeName("rdpFile")
@SuperBuilder
@Jacksonized
@Value
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class RdpFileStore extends RdpBaseStore implements DesktopBaseStore {

    ContextualFileReference file;
    IdentityValue identity;

    @Override
    public List<DataStoreEntryRef<?>> getDependencies() {
        // Dependencies come only from the identity, which may reference other entries; the file
        // contributes none.
        return identity != null ? identity.getDependencies() : List.of();
    }

    @Override
    public void checkComplete() {
        Validators.nonNull(file);

        Validators.nonNull(identity);
        identity.checkComplete();
        // Besides general completeness, the identity must also provide a password, since
        // getPassword takes it from there.
        identity.checkCompletePassword();
    }

    @Override
    protected SecretRetrievalStrategy getPassword() {
        return identity != null ? identity.unwrap().getPassword() : null;
    }

    @Override
    protected RdpConfig retrieveConfig() {
        // The file is re-read on every call, so edits to it take effect at the next launch.
        var config = RdpConfig.parseFile(file.toAbsoluteFilePath(LocalShell.getShell()));
        if (identity != null && identity.unwrap().getUsername().hasUser()) {
            var map = new LinkedHashMap<>(config.getContent());
            // putFirst replaces any username already in the file and moves it to the front; the s
            // type marks a string value, as in the key:type:value lines of RDP files.
            map.putFirst(
                    "username",
                    new RdpConfig.TypedValue(
                            "s",
                            identity.unwrap().getUsername().retrieveUsername()));
            return new RdpConfig(map);
        }
        return config;
    }

    @Override
    protected String getDisplayName() {
        return getSelfEntry().getName();
    }

    @Override
    public boolean supportsDesktopAccess() {
        return true;
    }
}
