package io.miraria.ext.proc.nswitch;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;

/**
 * The dialect of a connection to a managed network switch. Its CLI runs no shell commands; the
 * views of the switch's ports come from it, and it tells what a port's status text means.
 */
public interface NswitchShellDialect extends ShellDialect {

    SwitchPortView createView(ShellControl sc);

    /**
     * Maps the status text of a port listing, such as "connected", to a PortStatus.
     */
    PortStatus resolvePortStatus(String status);
}
