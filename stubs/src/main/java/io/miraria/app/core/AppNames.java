// Stand-in for the host application's AppNames: the application's display name.
package io.miraria.app.core;

public final class AppNames {

    private AppNames() {}

    /** The module name of an extension, e.g. "uacc" gives "io.miraria.ext.uacc". */
    public static String extModuleName(String name) {
        return "io.miraria.ext." + name;
    }

    public static AppNames ofCurrent() {
        return new AppNames();
    }

    public String getName() {
        return "Miraria";
    }
}
