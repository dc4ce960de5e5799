package io.miraria.ext.proc.vnc;

import io.miraria.app.ext.FileSystem;
import io.miraria.app.ext.ShellControlFunction;
import io.miraria.app.ext.ShellStore;

import lombok.Value;

/**
 * The system behind a VNC tunnel store, as a shell store of its own, so that the VNC tab can show
 * and fill that system's files. Shell and file system are the ones of the tunnel store's system.
 */
@Value
public class VncSystemStore implements ShellStore {

    /**
     * Every call goes to the tunnel store's system entry, so that entry must be set. Its
     * completeness check stands for this store's.
     */
    VncTunnelStore store;

    @Override
    public ShellControlFunction shellFunction() {
        return store.getSystem().getStore().shellFunction();
    }

    @Override
    public FileSystem createFileSystem() {
        return store.getSystem().getStore().createFileSystem();
    }

    @Override
    public void checkComplete() throws Throwable {
        store.getSystem().checkComplete();
    }
}
