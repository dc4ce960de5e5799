// Stand-in for the host application's ElevationHandler: answers a shell's request for an elevation secret.
package io.miraria.app.process;

import java.util.UUID;

public interface ElevationHandler {

    boolean handleRequest(UUID requestId, CountDown countDown, boolean confirmIfNeeded, boolean interactive);

    SecretReference getSecretRef();
}
