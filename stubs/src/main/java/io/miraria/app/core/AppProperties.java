// Stand-in for the host application's AppProperties: session id and data directories; no licence, so never the full version.
package io.miraria.app.core;

import java.nio.file.Path;
import java.util.UUID;

import lombok.Getter;

@Getter
public final class AppProperties {

    private static AppProperties INSTANCE;

    private final UUID sessionId = UUID.randomUUID();
    private final Path dataDir;

    private AppProperties(Path dataDir) {
        this.dataDir = dataDir;
    }

    /** Called by the start with the data directory (~/.miraria unless --data is given). */
    public static synchronized void init(Path dataDir) {
        INSTANCE = new AppProperties(dataDir);
    }

    public static synchronized AppProperties get() {
        if (INSTANCE == null) {
            INSTANCE = new AppProperties(Path.of(System.getProperty("user.home"), ".miraria"));
        }
        return INSTANCE;
    }

    public Path getDataBinDir() {
        return dataDir.resolve("bin");
    }

    /** The host's version: the system property miraria.version, empty when it is not set. */
    public java.util.Optional<AppVersion> getCanonicalVersion() {
        return java.util.Optional.ofNullable(System.getProperty("miraria.version")).flatMap(AppVersion::parse);
    }

    public boolean isFullVersion() {
        return false;
    }

    /** The version text: the system property miraria.version, "dev" when it is not set. */
    public String getVersion() {
        return System.getProperty("miraria.version", "dev");
    }

    /** A passphrase that logs in without asking (system property miraria.devLoginPassword); null normally. */
    public String getDevLoginPassword() {
        return System.getProperty("miraria.devLoginPassword");
    }

    /** This machine's architecture: x86_64 or the JVM's name for it (e.g. aarch64). */
    public String getArch() {
        var arch = System.getProperty("os.arch");
        return arch.equals("amd64") ? "x86_64" : arch;
    }
}
