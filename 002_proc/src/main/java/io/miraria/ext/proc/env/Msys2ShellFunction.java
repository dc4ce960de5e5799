/*
 * Turns a host shell into an MSYS2 shell. The parent store is the Msys2Store's host. control
 * derives a sub shell of the host's control, opens it with the store's launch commands, and wires
 * it to the store for path translation, state tracking and the shell name.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.process.ShellControl;

final class Msys2ShellFunction implements ShellControlParentStoreFunction {

    /**
     * Package-private so that Msys2ParentSystemAccess can reach the store's session.
     */
    final Msys2Store store;

    Msys2ShellFunction(Msys2Store store) {
        this.store = store;
    }

    @Override
    public ShellStore getParentStore() {
        return store.getHost().getStore();
    }

    @Override
    public ShellControl control(ShellControl parent) {
        var ref = store.createOpenFunction();
        var sc = parent.subShell();
        // The same open function serves both the dumb and the terminal mode.
        sc.setDumbOpen(ref);
        sc.setTerminalOpen(ref);

        // Closes stdin on exit; the checked exception is wrapped because the callback cannot throw
        // it.
        sc.onExit(shellControl -> {
            try {
                shellControl.closeStdin();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        sc.setParentSystemAccess(new Msys2ParentSystemAccess(this));
        sc.withSourceStore(store);
        sc.withShellStateInit(store);
        sc.withShellStateFail(store);
        // After init the dialect's version string becomes shellName; toBuilder keeps the other
        // state fields.
        sc.onInit(s -> {
            var shellVersion = s.getShellDialect().queryVersion(s);
            store.setState(store.getState().toBuilder()
                    .shellName(shellVersion)
                    .build());
        });
        return sc;
    }
}
