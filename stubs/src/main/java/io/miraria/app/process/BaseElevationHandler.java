// Stand-in for the host application's BaseElevationHandler: answers sudo prompts with a connection's password.
package io.miraria.app.process;

import io.miraria.app.ext.DataStore;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.util.SecretManager;
import io.miraria.app.util.SecretQuery;

import java.util.List;
import java.util.UUID;

public class BaseElevationHandler implements ElevationHandler {

    private final DataStore store;
    private final SecretRetrievalStrategy password;
    private final UUID fallbackId = UUID.randomUUID();

    public BaseElevationHandler(DataStore store, SecretRetrievalStrategy password) {
        this.store = store;
        this.password = password;
    }

    @Override
    public boolean handleRequest(UUID requestId, CountDown countDown, boolean confirmIfNeeded, boolean interactive) {
        var ref = getSecretRef();
        if (ref == null) {
            return false;
        }
        SecretManager.expectAskpass(
                requestId,
                ref.getSecretId(),
                List.of(SecretQuery.confirmElevationIfNeeded(password.query(), confirmIfNeeded)),
                SecretQuery.prompt(false),
                List.of(),
                List.of(),
                countDown,
                interactive);
        return true;
    }

    /** Null when the password gives no way to obtain it. */
    @Override
    public SecretReference getSecretRef() {
        if (password == null || !password.expectsQuery()) {
            return null;
        }
        var id = DataStorage.get() != null
                ? DataStorage.get().getStoreEntryIfPresent(store, true).map(e -> e.getUuid()).orElse(fallbackId)
                : fallbackId;
        return new SecretReference(id, 0);
    }
}
