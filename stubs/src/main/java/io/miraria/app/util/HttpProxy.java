// Stand-in for the host application's HttpProxy: the proxy setting (HTTP or SOCKS5, address, optional login) that outgoing connections use.
package io.miraria.app.util;

import io.miraria.core.InPlaceSecretValue;

import lombok.Value;

@Value
public class HttpProxy {
    String host;
    int port;
    /** Null when the proxy takes no login. */
    String user;
    InPlaceSecretValue password;
    boolean socks5;
}
