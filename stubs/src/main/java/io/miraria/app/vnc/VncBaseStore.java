// Stand-in for the host application's VncBaseStore: a store the built-in VNC viewer can open.
package io.miraria.app.vnc;

import io.miraria.app.ext.DataStore;
import io.miraria.app.secret.SecretRetrievalStrategy;

public interface VncBaseStore extends DataStore {

    /** The login user; null when none is set. */
    String retrieveUser() throws Exception;

    /** How the VNC password is obtained; null for none. */
    SecretRetrievalStrategy getPassword();

    /** Where the viewer connects to (the local end of a tunnel while one runs). */
    String getEffectiveHost();

    int getEffectivePort();
}
