// Stand-in for the host application's DesktopBaseStore: a remote desktop that desktop applications can be started in.
package io.miraria.ext.base.desktop;

import io.miraria.app.ext.DataStore;
import io.miraria.app.process.ShellDialect;

public interface DesktopBaseStore extends DataStore {

    boolean supportsDesktopAccess();

    void runDesktopApplication(String name, DesktopApplicationStore application) throws Exception;

    /** The dialect of the shell that application commands run in. */
    ShellDialect getUsedDesktopDialect();
}
