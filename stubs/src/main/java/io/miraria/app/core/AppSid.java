// Stand-in for the host application's AppSid: whether setsid exists here to start the local shell in its own session.
package io.miraria.app.core;

import java.nio.file.Files;
import java.nio.file.Path;

public final class AppSid {

    private static final boolean HAS_SETSID = Files.isExecutable(Path.of("/usr/bin/setsid"))
            || Files.isExecutable(Path.of("/bin/setsid"));

    private AppSid() {}

    public static boolean isHasSetsid() {
        return HAS_SETSID;
    }
}
