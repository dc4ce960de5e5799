// Stand-in for the host application's SystemState: the saved shell details of a connection.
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
public class SystemState extends DataStoreState {

    private ShellDialect shellDialect;
    private ShellTtyState ttyState;
    private OsType osType;
    private String osName;
}
