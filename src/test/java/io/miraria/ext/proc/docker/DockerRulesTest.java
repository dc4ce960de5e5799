package io.miraria.ext.proc.docker;

import io.miraria.app.util.LicenseRequiredException;
import io.miraria.ext.proc.Host;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.UUID;

import static io.miraria.ext.proc.docker.DockerTest.docker;
import static io.miraria.ext.proc.docker.DockerTest.state;
import static org.junit.jupiter.api.Assertions.*;

/** The rules under the docker jobs: licences, contexts, compose project names, and which docker the scan takes. */
class DockerRulesTest {

    static final String ID = UUID.randomUUID().toString().substring(0, 8);

    @BeforeAll
    static void setUp() {
        // The local scan creates the default context and the "Docker containers" group that the
        // tests refresh.
        Host.run("refresh", "local");
    }

    @Test
    void commercialEngineNeedsItsLicence() {
        docker("engine activate");
        try {
            assertThrows(LicenseRequiredException.class, () -> Host.run("refresh", "default"));
            // A refused refresh still stores the context as unreachable.
            assertTrue(state("default").contains("\"reachable\":false"), state("default"));
        } finally {
            docker("engine activate --community");
        }
        Host.run("refresh", "default");
        assertTrue(state("default").contains("\"reachable\":true"), state("default"));
    }

    @Test
    void desktopAndCurrentContextsAreFree() {
        // The desktop-linux prefix makes this context free, while other needs the licence until it
        // is made current.
        var desktop = "desktop-linux-" + ID;
        var other = "other-" + ID;
        docker("context create " + desktop);
        docker("context create " + other);
        try {
            // The group refresh adds both new contexts before each one is refreshed on its own.
            Host.run("refresh", "Docker containers");
            Host.run("refresh", desktop);
            assertThrows(LicenseRequiredException.class, () -> Host.run("refresh", other));
            docker("context use " + other);
            Host.run("refresh", "Docker containers");
            Host.run("refresh", other);
            // other is free once it is the current context.
            assertTrue(state(other).contains("\"current\":true"), state(other));
            Host.run("refresh", "default");
        } finally {
            // Switching back, removing both contexts and refreshing the group leave the default as
            // the only current context.
            docker("context use default");
            docker("context rm " + desktop + " " + other);
            Host.run("refresh", "Docker containers");
        }
    }

    @Test
    void projectNamedOtherThanItsFileListsItsOwnServices(@TempDir Path dir) throws Exception {
        var project = "renamed" + ID;
        var file = dir.resolve("compose.yaml");
        // The file names its project plain, while -p names it renamed; the services must be listed
        // under the -p name.
        Files.writeString(file, "name: plain" + ID + "\nservices:\n  cache:\n    image: redis\n");
        docker("compose -p " + project + " -f " + file + " up -d");
        try {
            var out = Host.run("refresh", "default");
            // A service line is the container name, the type, then "in" and the project.
            assertTrue(out.contains(project + "-cache-1\tdocker\tin " + project), out);
            docker("compose -p " + project + " down");
            Host.run("refresh", project);
            // After down, a refresh keeps the project's entry and marks it Removed.
            assertTrue(state(project).contains("\"state\":\"Removed\""), state(project));
        } finally {
            docker("compose -p " + project + " down");
        }
    }

    /** A start of its own whose local shell finds DIR's docker first. */
    static String refreshWith(Path dir, Path data) {
        // Its own data directory and miraria.stubs set to DIR make its local shell find DIR's
        // docker first.
        return Host.start(io.miraria.app.HostMain.class, data, "", "-Dmiraria.stubs=" + dir, "refresh", "local").out();
    }

    @Test
    void podmanIsLeftToItsOwnScan(@TempDir Path tmp) throws Exception {
        var dir = Files.createDirectories(tmp.resolve("podman"));
        // The docker found is a link inside a directory named podman; the scan must add no
        // dockerCmd entry for it.
        Files.createSymbolicLink(dir.resolve("docker"), Path.of(System.getProperty("miraria.stubs"), "docker"));
        var out = refreshWith(dir, Files.createDirectory(tmp.resolve("data")));
        assertFalse(out.contains("dockerCmd"), out);
    }

    @Test
    void legacyDockerIsDropped(@TempDir Path tmp) throws Exception {
        var docker = tmp.resolve("docker");
        Files.writeString(docker, "#!/bin/sh\ncase \"$*\" in *--format*) echo 'unknown flag: --format' >&2; exit 125;; esac\nexec "
                + Path.of(System.getProperty("miraria.stubs"), "docker") + " \"$@\"\n");
        Files.setPosixFilePermissions(docker, PosixFilePermissions.fromString("rwxr-xr-x"));
        var data = Files.createDirectory(tmp.resolve("data"));
        var out = refreshWith(tmp, data);
        assertFalse(out.contains("dockerCmd"), out);
        // After dropping that docker, the start still lists its shell environments.
        assertTrue(Host.start(io.miraria.app.HostMain.class, data, "", "list").out().contains("Shell environments"));
    }
}
