package io.miraria.ext.proc.nswitch;

import static org.junit.jupiter.api.Assertions.*;

import io.miraria.app.process.ShellDialects;

import java.util.List;

import org.junit.jupiter.api.Test;

class SwitchRulesTest {

    @Test
    void ciscoStatusesMapToPortStatus() {
        var dialect = (NswitchShellDialect) ShellDialects.byIdIfPresent("cisco").orElseThrow();
        assertEquals(PortStatus.CONNECTED, dialect.resolvePortStatus("connected"));
        assertEquals(PortStatus.NOT_CONNECTED, dialect.resolvePortStatus("notconnect"));
        assertEquals(PortStatus.DISABLED, dialect.resolvePortStatus("disabled"));
        // err-disabled also counts as disabled. Anything unrecognised, and null, is UNKNOWN.
        assertEquals(PortStatus.DISABLED, dialect.resolvePortStatus("err-disabled"));
        assertEquals(PortStatus.UNKNOWN, dialect.resolvePortStatus("sfpAbsent"));
        assertEquals(PortStatus.UNKNOWN, dialect.resolvePortStatus(null));
    }

    @Test
    void portListingIsReadByItsColumns() {
        // The table is read by the header's column positions. The echoed command and blank lines
        // are skipped, a name with spaces stays whole, a blank name becomes null, Duplex is
        // dropped and Type keeps its spaces.
        var table = String.join("\n",
                "show interfaces status",
                "",
                "Port      Name               Status       Vlan       Duplex  Speed Type",
                "Gi1/0/1   core uplink A      connected    trunk      a-full a-1000 10/100/1000BaseTX",
                "Gi1/0/2                      notconnect   1            auto   auto 10/100/1000BaseTX",
                "Te1/1/1                      sfpAbsent    1            full    10G Not Present",
                "");
        // NswitchPort takes name, port, status, vlan, speed and type in that order.
        assertEquals(List.of(
                        new NswitchPort("core uplink A", "Gi1/0/1", "connected", "trunk", "a-1000", "10/100/1000BaseTX"),
                        new NswitchPort(null, "Gi1/0/2", "notconnect", "1", "auto", "10/100/1000BaseTX"),
                        new NswitchPort(null, "Te1/1/1", "sfpAbsent", "1", "10G", "Not Present")),
                CiscoSwitchPortView.parsePorts(table));
    }
}
