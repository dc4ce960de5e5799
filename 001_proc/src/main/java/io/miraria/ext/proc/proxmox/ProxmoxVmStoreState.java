/*
 * Extends the generic VM state with the VNC display number assigned to the Proxmox VM, null when
 * none is known.
 */
package io.miraria.ext.proc.proxmox;

import io.miraria.app.ext.DataStoreState;
import io.miraria.ext.proc.vm.VmState;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.FieldDefaults;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@Getter
@SuperBuilder(toBuilder = true)
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@EqualsAndHashCode(callSuper = true)
public class ProxmoxVmStoreState extends VmState {

    Integer vncDisplay;

    /**
     * Merges the base fields through `mergeBuilder` and always takes `vncDisplay` from the other
     * state, even when it is null.
     */
    @Override
    public DataStoreState mergeCopy(DataStoreState other){
        var o = (ProxmoxVmStoreState) other;
        var builder = toBuilder();
        mergeBuilder(o,builder);
        return builder.vncDisplay(o.vncDisplay).build();
    }

}
