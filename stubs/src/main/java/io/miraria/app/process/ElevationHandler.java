// Stand-in for the host application's ElevationHandler: answers a shell's request for an elevation secret.
package io.miraria.app.process;

import java.util.UUID;

public interface ElevationHandler {

    boolean handleRequest(UUID requestId, CountDown countDown, boolean confirmIfNeeded, boolean interactive);

    SecretReference getSecretRef();

    /** This handler; where it declines (false, or no secret reference), the other one. */
    default ElevationHandler orElse(ElevationHandler other) {
        var self = this;
        return new ElevationHandler() {
            @Override
            public boolean handleRequest(UUID requestId, CountDown countDown, boolean confirmIfNeeded, boolean interactive) {
                return self.handleRequest(requestId, countDown, confirmIfNeeded, interactive)
                        || (other != null && other.handleRequest(requestId, countDown, confirmIfNeeded, interactive));
            }

            @Override
            public SecretReference getSecretRef() {
                var ref = self.getSecretRef();
                return ref != null ? ref : (other != null ? other.getSecretRef() : null);
            }
        };
    }
}
