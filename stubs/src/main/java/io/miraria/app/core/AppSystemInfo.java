// Stand-in for the host application's AppSystemInfo: user home, temp and system directories of this machine.
package io.miraria.app.core;

import java.nio.file.Path;

public abstract class AppSystemInfo {

    public static AppSystemInfo ofCurrent() {
        return new AppSystemInfo() {};
    }

    public static Windows ofWindows() {
        return new Windows();
    }

    public Path getUserHome() {
        return Path.of(System.getProperty("user.home"));
    }

    public Path getTemp() {
        return Path.of(System.getProperty("java.io.tmpdir"));
    }

    public static final class Windows extends AppSystemInfo {

        /** %APPDATA%. */
        public Path getRoamingAppData() {
            var v = System.getenv("APPDATA");
            return v != null ? Path.of(v) : getUserHome().resolve("AppData").resolve("Roaming");
        }

        public Path getSystemRoot() {
            var root = System.getenv("SystemRoot");
            return Path.of(root != null ? root : "C:\\Windows");
        }
    }

    /** %LOCALAPPDATA% (Windows). */
    public Path getLocalAppData() {
        var v = System.getenv("LOCALAPPDATA");
        return v != null ? Path.of(v) : getUserHome().resolve("AppData").resolve("Local");
    }
}
