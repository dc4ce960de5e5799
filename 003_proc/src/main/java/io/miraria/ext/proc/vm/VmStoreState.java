/*
 * Immutable snapshot of a VM's observed status. Lombok's builders create and copy it, and Jackson
 * deserializes it through the builder. mergeCopy combines this snapshot with another one field by
 * field through useNewer. Shells from such a VM are reported with no TTY.
 */
package io.miraria.ext.proc.vm;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellTtyState;
import io.miraria.app.process.SystemState;
import io.miraria.core.OsType;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@Getter
@EqualsAndHashCode(callSuper = true)
public class VmStoreState extends DataStoreState implements SystemState {

    private final OsType.Any osType;

    private final String osName;

    private final ShellDialect shellDialect;

    /**
     * Nullable; the provider treats only an explicit false here, or in reachable and connectable,
     * as a failure, and null as unknown.
     */
    private final Boolean running;

    private final Boolean reachable;

    private final Boolean connectable;

    private final String stateString;

    private final String ip;

    private final Integer localTunnelPort;

    /**
     * Starts from a builder copy of this state and applies the other state's fields through
     * mergeBuilder. Passing a state that is not a VmStoreState throws ClassCastException.
     */
    public DataStoreState mergeCopy(DataStoreState o) {
        var s = (VmStoreState) o;
        var b = toBuilder();
        mergeBuilder(s, b);
        return b.build();
    }

    /**
     * Each field is set to useNewer of this value and the other's. It is protected so subclasses
     * can chain it with their own fields on the same builder.
     */
    protected void mergeBuilder(VmStoreState o, VmStoreStateBuilder<?, ?> b) {
        b.osType(useNewer(this.osType, o.getOsType()))
                .osName(useNewer(this.osName, o.getOsName()))
                .shellDialect(useNewer(this.shellDialect, o.getShellDialect()))
                .running(useNewer(this.running, o.getRunning()))
                .reachable(useNewer(this.reachable, o.getReachable()))
                .connectable(useNewer(this.connectable, o.getConnectable()))
                .stateString(useNewer(this.stateString, o.getStateString()))
                .ip(useNewer(this.ip, o.ip))
                .localTunnelPort(useNewer(this.localTunnelPort, o.getLocalTunnelPort()));
    }

    @Override
    public ShellTtyState getTtyState() {
        return ShellTtyState.NONE;
    }
}
