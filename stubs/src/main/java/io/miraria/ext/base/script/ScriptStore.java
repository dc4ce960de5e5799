// Stand-in for the host application's ScriptStore: a saved shell snippet, for the dialects it fits.
package io.miraria.ext.base.script;

import io.miraria.app.ext.DataStore;
import io.miraria.app.process.ShellDialect;

public interface ScriptStore extends DataStore {

    boolean isCompatible(ShellDialect dialect);

    String getCommands();

    /** Run in every new shell. */
    boolean isInitScript();
}
