// Stand-in for the host application's OsType: the operating system families; the local one is detected from os.name.
package io.miraria.core;

public sealed interface OsType permits OsType.Local, OsType.Any {

    Windows WINDOWS = new Windows();
    Linux LINUX = new Linux();
    MacOs MACOS = new MacOs();
    Bsd BSD = new Bsd();
    Solaris SOLARIS = new Solaris();
    Aix AIX = new Aix();
    Unix UNIX = new Unix();

    static Local ofLocal() {
        var name = System.getProperty("os.name", "").toLowerCase();
        if (name.startsWith("windows")) {
            return WINDOWS;
        }
        if (name.startsWith("mac")) {
            return MACOS;
        }
        return LINUX;
    }

    /** Also the saved form (JSON: the name). */
    @com.fasterxml.jackson.annotation.JsonValue
    String getName();

    /** The family a saved name stands for. */
    @com.fasterxml.jackson.annotation.JsonCreator
    static OsType ofName(String name) {
        return java.util.stream.Stream.of(WINDOWS, LINUX, MACOS, BSD, SOLARIS, AIX, UNIX)
                .filter(o -> o.getName().equals(name))
                .findFirst()
                .orElse(null);
    }

    /** The three systems the application itself can run on. */
    sealed interface Local extends OsType permits Linux, MacOs, Windows {

        default Any toAny() {
            return (Any) this;
        }
    }

    /** Any system a shell can be connected to. */
    sealed interface Any extends OsType permits Linux, MacOs, Windows, Bsd, Solaris, Aix, Unix {

        /** The family a saved name stands for. */
        @com.fasterxml.jackson.annotation.JsonCreator
        static Any ofAnyName(String name) {
            return (Any) ofName(name);
        }
    }

    final class Windows implements Local, Any {
        public String getName() {
            return "Windows";
        }
    }

    final class Linux implements Local, Any {
        public String getName() {
            return "Linux";
        }
    }

    final class MacOs implements Local, Any {
        public String getName() {
            return "Mac";
        }
    }

    final class Bsd implements Any {
        public String getName() {
            return "BSD";
        }
    }

    final class Solaris implements Any {
        public String getName() {
            return "Solaris";
        }
    }

    final class Aix implements Any {
        public String getName() {
            return "AIX";
        }
    }

    final class Unix implements Any {
        public String getName() {
            return "Unix";
        }
    }
}
