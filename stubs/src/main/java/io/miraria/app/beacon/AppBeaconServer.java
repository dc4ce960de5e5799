// Stand-in for the host application's AppBeaconServer: the local API port the host CLI talks to; none runs unless the start sets one.
package io.miraria.app.beacon;

import lombok.Getter;

public final class AppBeaconServer {

    private static AppBeaconServer INSTANCE;

    @Getter
    private final int port;

    private AppBeaconServer(int port) {
        this.port = port;
    }

    /** Null while no beacon server runs (then no askpass environment is set up). */
    public static AppBeaconServer get() {
        return INSTANCE;
    }

    public static void init(int port) {
        INSTANCE = new AppBeaconServer(port);
    }
}
