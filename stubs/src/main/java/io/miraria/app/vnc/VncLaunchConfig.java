// Stand-in for the host application's VncLaunchConfig: what an external VNC viewer is started with.
package io.miraria.app.vnc;

import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStoreEntryRef;

/** The tunnel shell is the session's shell when the connection goes through a tunnel, else null. */
public record VncLaunchConfig(
        String title, String host, int port, DataStoreEntryRef<VncBaseStore> entry, ShellControl tunnelShell) {}
