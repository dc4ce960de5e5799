package io.miraria.ext.proc.vm;

import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import java.util.Optional;

/**
 * A user-set guest IP or host name for a VM, with a switch that says whether it replaces the
 * address detected from the VM state.
 */
@Value
@Jacksonized
@lombok.Builder
public class VmCustomIp {

    String ip;

    /**
     * Boxed, so a value missing from stored data reads as null. getEnabled treats null as off.
     */
    Boolean enabled;

    /**
     * Nothing to store when neither an address is typed nor the switch is on.
     */
    public static Optional<VmCustomIp> of(String ip, boolean enabled) {
        var trimmed = ip != null && !ip.isBlank() ? ip.strip() : null;
        if (trimmed == null && !enabled) {
            return Optional.empty();
        }

        return Optional.of(new VmCustomIp(trimmed, enabled));
    }

    public boolean getEnabled() {
        return enabled != null && enabled;
    }

    /**
     * The custom address only counts when the switch is on and an address is set.
     */
    public boolean use() {
        return getEnabled() && ip != null && !ip.isBlank();
    }
}
