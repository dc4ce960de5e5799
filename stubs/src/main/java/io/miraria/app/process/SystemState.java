// Stand-in for the host application's SystemState: the saved shell details of a connection.
package io.miraria.app.process;

import io.miraria.core.OsType;

public interface SystemState {

    ShellDialect getShellDialect();

    ShellTtyState getTtyState();

    OsType getOsType();

    String getOsName();
}
