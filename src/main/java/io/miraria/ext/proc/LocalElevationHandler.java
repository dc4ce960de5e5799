package io.miraria.ext.proc;

import io.miraria.app.process.CountDown;
import io.miraria.app.process.ElevationHandler;
import io.miraria.app.process.SecretReference;
import io.miraria.app.util.SecretManager;
import io.miraria.app.util.SecretQuery;

import java.util.List;
import java.util.UUID;

/**
 * Elevation handler of the local shell: askpass requests are answered through the secret manager
 * with a prompt under the local shell's shared secret id.
 */
public class LocalElevationHandler implements ElevationHandler {

    @Override
    public SecretReference getSecretRef() {
        // The id is the static instance id, so every local elevation handler shares one secret
        // reference.
        return SecretReference.ofUuid(LocalShellControl.instanceId);
    }

    @Override
    public boolean handleRequest(UUID requestId, CountDown countDown, boolean confirmIfNeeded, boolean interactive) {
        // The askpass request is registered ahead of its arrival; the first query asks for
        // confirmation only if confirmIfNeeded is set.
        SecretManager.expectAskpass(
                requestId,
                getSecretRef().getSecretId(),
                List.of(SecretQuery.confirmElevationIfNeeded(SecretQuery.prompt(true), confirmIfNeeded)),
                SecretQuery.prompt(false),
                List.of(),
                List.of(),
                countDown,
                interactive);
        // Every request is taken on; this handler never declines one.
        return true;
    }
}
