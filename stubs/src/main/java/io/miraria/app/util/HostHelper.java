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

    /** This machine's own name: localhost, a 127.x address or ::1. */
    public static boolean isLocalhost(String host) {
        if (host == null) {
            return false;
        }
        var h = host.strip().toLowerCase().replaceAll("^\\[|]$", "");
        return h.equals("localhost") || h.startsWith("127.") || h.equals("::1");
    }

    /** A loopback, private (RFC 1918), link-local or unique-local address, or a ".local" name. */
    public static boolean isLocalNetworkAddress(String host) {
        if (host == null) {
            return false;
        }
        var h = host.strip().toLowerCase();
        if (h.startsWith("[") && h.endsWith("]")) {
            h = h.substring(1, h.length() - 1);
        }
        if (h.equals("localhost") || h.endsWith(".local")) {
            return true;
        }
        if (h.contains(":")) {
            return h.equals("::1") || h.startsWith("fe80:") || h.startsWith("fc") || h.startsWith("fd");
        }
        var m = java.util.regex.Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)$").matcher(h);
        if (!m.matches()) {
            return false;
        }
        int a = Integer.parseInt(m.group(1));
        int b = Integer.parseInt(m.group(2));
        return a == 127 || a == 10 || (a == 172 && b >= 16 && b <= 31) || (a == 192 && b == 168) || (a == 169 && b == 254);
    }
}
