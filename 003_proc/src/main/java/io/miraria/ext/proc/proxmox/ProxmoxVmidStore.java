/*
 * Combines the fixed-child, naming, start, stop and pause contracts for Proxmox guests identified
 * by a vmid, and uses that vmid as the fixed id.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.ext.FixedChildStore;
import io.miraria.app.ext.NameableStore;
import io.miraria.ext.base.store.PauseableStore;
import io.miraria.ext.base.store.StartableStore;
import io.miraria.ext.base.store.StoppableStore;

import java.util.OptionalInt;

public interface ProxmoxVmidStore
        extends FixedChildStore, NameableStore, PauseableStore, StartableStore, StoppableStore {

    @Override
    default OptionalInt getFixedId() {
        return OptionalInt.of(getVmid());
    }

    int getVmid();
}
