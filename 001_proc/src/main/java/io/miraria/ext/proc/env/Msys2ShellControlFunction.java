/*
 * Turns a parent shell into an MSYS2 subshell. It launches the subshell with the store's open
 * function and ties its source, state setup and failure handling to the store.
 */
package io.miraria.ext.proc.env;

import io.miraria.app.ext.ShellControlParentStoreFunction;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.process.ShellControl;

final class Msys2ShellControlFunction implements ShellControlParentStoreFunction {

    final Msys2Store store;

    Msys2ShellControlFunction(Msys2Store store) {
        this.store = store;
    }

    @Override
    public ShellControl control(ShellControl parent) {
        var open = store.createOpenFunction();
        var sc = parent.subShell();
        // One open function serves both plain and terminal launches, so both start the same
        // command.
        sc.setDumbOpen(open);
        sc.setTerminalOpen(open);
        // Closes stdin when the subshell exits; a checked failure there is rethrown unchecked.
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
        // Once the shell is initialised, the dialect's version query result is copied into the
        // store state as shellName, and the state's other fields are kept.
        sc.onInit(shellControl -> {
            var val = shellControl.getShellDialect().queryVersion(shellControl);
            store.setState(store.getState().toBuilder()
                    .shellName(val)
                    .build());
        });
        return sc;
    }

    @Override
    public ShellStore getParentStore() {
        return store.getHost().getStore();
    }
}
