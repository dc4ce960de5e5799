/*
 * Immutable row of raw port values read from a switch.
 */
package io.miraria.ext.proc.nswitch;

import lombok.Value;

@Value
public class NswitchPort {

    String customName;
    String name;
    String status;
    String vlan;
    String speed;
    String type;
}
