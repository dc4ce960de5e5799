// Stand-in for the host application's SystemState: the saved shell details of a connection.
package io.miraria.app.process;

import io.miraria.app.ext.DataStoreState;
import io.miraria.core.OsType;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
public class SystemState extends DataStoreState {

    private ShellDialect shellDialect;
    private ShellTtyState ttyState;
    private OsType osType;
    private String osName;
}
