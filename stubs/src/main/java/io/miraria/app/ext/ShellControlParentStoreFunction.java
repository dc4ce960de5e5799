// Stand-in for the host application's ShellControlParentStoreFunction: a shell opened inside the shell of a parent store.
package io.miraria.app.ext;

import io.miraria.app.process.ShellControl;

public interface ShellControlParentStoreFunction extends ShellControlFunction {

    ShellStore getParentStore();

    ShellControl control(ShellControl parent) throws Exception;

    /** Opens inside a new shell of the parent store. */
    @Override
    default ShellControl control() throws Exception {
        return control(getParentStore().standaloneControl());
    }
}
