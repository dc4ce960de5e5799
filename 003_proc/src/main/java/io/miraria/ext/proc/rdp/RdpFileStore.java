/*
 * Holds an RDP connection defined by a .rdp file and an identity, and turns them into the
 * RdpConfig that the base RDP store launches with. Each retrieveConfig call parses the file on the
 * local shell. When the identity has a user, that user replaces any username in the file.
 */
package io.miraria.ext.proc.rdp;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.LocalShell;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.ContextualFileReference;
import io.miraria.app.util.RdpConfig;
import io.miraria.app.util.Validators;
import io.miraria.ext.base.desktop.DesktopBaseStore;
import io.miraria.ext.base.identity.IdentityValue;

import java.util.LinkedHashMap;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@JsonTypeName("rdpFile")
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public final class RdpFileStore extends RdpBaseStore implements DesktopBaseStore {

    private final ContextualFileReference file;
    private final IdentityValue identity;

    @Override
    public void checkComplete() {
        // Both fields must be set, and the identity must carry a complete user and password
        // setting, before the store counts as complete.
        Validators.nonNull(file);
        Validators.nonNull(identity);
        identity.checkComplete();
        identity.checkCompletePassword();
    }

    @Override
    protected SecretRetrievalStrategy getPassword() {
        // A missing identity yields a null password strategy instead of an exception.
        return identity != null ? identity.unwrap().getPassword() : null;
    }

    @Override
    protected RdpConfig retrieveConfig() {
        var file = RdpConfig.parseFile(this.file.toAbsoluteFilePath(LocalShell.getShell()));
        if (identity != null && identity.unwrap().getUsername().hasUser()) {
            // The parsed content is copied, so the config read from the file stays unchanged.
            var copy = new LinkedHashMap<>(file.getContent());
            // putFirst on a LinkedHashMap replaces an existing "username" entry and moves it to
            // the front, so the file's "username:s:old" gives way to the identity's user.
            copy.putFirst("username", new RdpConfig.TypedValue("s", identity.unwrap().getUsername().retrieveUsername()));
            return new RdpConfig(copy);
        }

        return file;
    }

    @Override
    protected String getDisplayName() {
        // The display name is the name of the store entry holding this store, not the file name.
        return getSelfEntry().getName();
    }

    @Override
    public boolean supportsDesktopAccess() {
        return true;
    }
}
