// Stand-in for the host application's ShellStoreState: the saved state of a shell connection.
package io.miraria.app.process;

import io.miraria.app.ext.DataStoreState;
import io.miraria.core.OsType;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@Getter
@Setter
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class ShellStoreState extends DataStoreState implements SystemState {

    private ShellDialect shellDialect;
    private ShellTtyState ttyState;
    private OsType osType;
    private String osName;
    private Boolean running;

    /** Known values of the newer state replace these; unknown (null) ones keep the older value. */
    protected void mergeBuilder(ShellStoreState newer, ShellStoreStateBuilder<?, ?> b) {
        b.shellDialect(useNewer(shellDialect, newer.getShellDialect()))
                .ttyState(useNewer(ttyState, newer.getTtyState()))
                .osType(useNewer(osType, newer.getOsType()))
                .osName(useNewer(osName, newer.getOsName()))
                .running(useNewer(running, newer.getRunning()));
    }
}
