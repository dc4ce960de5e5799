/*
 * Extends the VM state with the Proxmox VNC display number, which is null when none is known.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.ext.DataStoreState;
import io.miraria.ext.proc.vm.VmStoreState;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@EqualsAndHashCode(callSuper = true)
@Jacksonized
@Getter
public class ProxmoxVmStoreState extends VmStoreState {

    private final Integer vncDisplay;

    /**
     * Merges the base fields through mergeBuilder, then always takes the other state's display,
     * even a null one.
     */
    @Override
    public DataStoreState mergeCopy(DataStoreState other) {
        var o = (ProxmoxVmStoreState) other;

        var state = toBuilder();
        mergeBuilder(o, state);
        return state.vncDisplay(o.vncDisplay).build();
    }
}
