/*
 * Switch operations, each addressed by port name except port listing and restart; PortStatusModal
 * uses its status and counter calls.
 */
package io.miraria.ext.proc.nswitch;

import java.util.List;

public interface SwitchPortView {

    List<NswitchPort> getPorts();

    void powerOnPort(String portName);

    void powerOffPort(String portName);

    void resetPort(String portName);

    void clearCounters(String portName);

    String getPortStatus(String portName);

    void restart();

    String getPortInfo(String portName);

}
