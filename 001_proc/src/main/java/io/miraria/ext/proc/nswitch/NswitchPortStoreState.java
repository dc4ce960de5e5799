/*
 * Holds an immutable snapshot of a port's custom name, raw status, VLAN and speed strings, built
 * through the Lombok builder.
 */
package io.miraria.ext.proc.nswitch;

import io.miraria.app.ext.DataStoreState;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Jacksonized
@SuperBuilder(toBuilder = true)
@Getter
@EqualsAndHashCode(callSuper = true)
public class NswitchPortStoreState extends DataStoreState {

    private final String customName;
    private final String status;
    private final String vlan;
    private final String speed;

    @Override
    public DataStoreState mergeCopy(DataStoreState newState) {
        // Every field is taken from the new state, so a field missing from an update becomes null
        // instead of keeping its old value.
        var n = (NswitchPortStoreState) newState;
        return NswitchPortStoreState.builder()
                .customName(n.customName)
                .status(n.status)
                .vlan(n.vlan)
                .speed(n.speed)
                .build();
    }
}
