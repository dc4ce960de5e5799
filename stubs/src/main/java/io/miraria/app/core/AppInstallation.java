// Stand-in for the host application's AppInstallation: where the host's command-line program lives (a stand-in in stubs/bin).
package io.miraria.app.core;

import java.nio.file.Path;

public final class AppInstallation {

    private AppInstallation() {}

    public static AppInstallation ofCurrent() {
        return new AppInstallation();
    }

    /** The start sets -Dmiraria.cli to the stand-in CLI; otherwise it is looked up on PATH. */
    public Path getCliExecutablePath() {
        return Path.of(System.getProperty("miraria.cli", "miraria-cli"));
    }

    /** The host's logo, shown as a remote application's icon; this stand-in ships none. */
    public Path getLogoPath() {
        return Path.of(System.getProperty("user.dir"), "logo.ico");
    }
}
