// Stand-in for the host application's LocalStore: this machine; its shell comes from the process control provider.
package io.miraria.app.ext;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("local")
public final class LocalStore implements ShellStore {

    @Override
    public ShellControlFunction shellFunction() {
        return () -> ProcessControlProvider.get().createLocalProcessControl(true);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalStore;
    }

    @Override
    public int hashCode() {
        return 1;
    }
}
