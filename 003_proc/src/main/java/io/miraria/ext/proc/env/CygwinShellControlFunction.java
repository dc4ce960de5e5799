/*
 * Turns a host shell into a Cygwin sub shell. Dumb and terminal opens both use the store's open
 * function, which puts the Cygwin bin folder on PATH before bash starts. Path translation is
 * handed to CygwinParentSystemAccess. Once the sub shell has initialised, the dialect's version
 * query is written into the store state as the shell name.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellEnvironmentStoreState;

final class CygwinShellControlFunction implements ShellControlParentStoreFunction {

    final CygwinStore store;

    CygwinShellControlFunction(CygwinStore store) {
        this.store = store;
    }

    public ShellControl control(ShellControl shellControl) {
        var open = store.createOpenFunction();
        var sc = shellControl.subShell();
        sc.setDumbOpen(open);
        sc.setTerminalOpen(open);
        sc.setParentSystemAccess(new CygwinParentSystemAccess(this));
        sc.withSourceStore(store);
        sc.withShellStateInit(store);
        sc.withShellStateFail(store);
        sc.onInit(shellControl1 -> {
            var version = shellControl1.getShellDialect().queryVersion(shellControl1);
            // Rebuilds the current state and replaces only shellName; the cast relies on the state
            // being the ShellEnvironmentStoreState that getStateClass declares.
            store.setState(((ShellEnvironmentStoreState) store.getState()).toBuilder().shellName(version).build());
        });
        return sc;
    }

    public ShellStore getParentStore() {
        return store.getHost().getStore();
    }
}
