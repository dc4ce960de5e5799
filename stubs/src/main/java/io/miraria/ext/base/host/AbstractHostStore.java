// Stand-in for the host application's AbstractHostStore: a plain host (address and optional gateway) that other entries sit below.
package io.miraria.ext.base.host;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.HostAddress;
import io.miraria.app.ext.NetworkTunnelStore;
import io.miraria.app.storage.DataStoreEntryRef;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@JsonTypeName("abstractHost")
public class AbstractHostStore implements HostAddressGatewayStore {

    String host;
    DataStoreEntryRef<NetworkTunnelStore> gateway;

    @Override
    @JsonIgnore
    public HostAddress getHostAddress() {
        return HostAddress.of(host);
    }
}
