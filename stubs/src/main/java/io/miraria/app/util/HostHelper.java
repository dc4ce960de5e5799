// Stand-in for the host application's HostHelper: finds a free local port.
package io.miraria.app.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;

public final class HostHelper {

    private HostHelper() {}

    public static int findRandomOpenPortOnAllLocalInterfaces() {
        try (var socket = new ServerSocket(0)) {
            socket.setReuseAddress(true);
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
