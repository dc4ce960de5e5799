// Stand-in for the host application's AppRestart: no restart here; the running program exits and is started again by hand.
package io.miraria.app.core;

public final class AppRestart {

    private AppRestart() {}

    public static void restart() {
        System.err.println("Restart requested: start the program again");
        System.exit(0);
    }
}
