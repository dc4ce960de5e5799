/*
 * Turns a host shell into a Git for Windows sub shell. Dumb and terminal opens both use the
 * store's open function, which launches bash from the usr\bin folder of the install. Path
 * translation is handed to GitForWindowsParentSystemAccess. Once the sub shell has initialised,
 * the dialect's version query is written into the store state as the shell name.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellEnvironmentStoreState;

final class GitForWindowsShellControlFunction implements ShellControlParentStoreFunction {

    final GitForWindowsStore store;

    GitForWindowsShellControlFunction(GitForWindowsStore store) {
        this.store = store;
    }

    public ShellControl control(ShellControl shellControl) {
        var open = store.createOpenFunction();
        var sc = shellControl.subShell();
        sc.setDumbOpen(open);
        sc.setTerminalOpen(open);
        sc.setParentSystemAccess(new GitForWindowsParentSystemAccess(this));
        sc.withSourceStore(store);
        sc.withShellStateInit(store);
        sc.withShellStateFail(store);
        sc.onInit(shellControl1 -> {
            var version = shellControl1.getShellDialect().queryVersion(shellControl1);
            // Rebuilds the current state and changes only shellName; the cast relies on the state
            // class that getStateClass declares.
            store.setState(((ShellEnvironmentStoreState) store.getState()).toBuilder().shellName(version).build());
        });
        return sc;
    }

    public ShellStore getParentStore() {
        // Reads the package-visible host field directly; the parent is whatever store that host
        // entry currently holds.
        return store.host.getStore();
    }
}
