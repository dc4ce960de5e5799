/*
 * Describes the three VMware desktop products and, for each, how to find its installation on a
 * shell's host, where its vmrun tool sits, its default folder for virtual machines, and its
 * display name, version text and icon. Each constant overrides every abstract method below, so
 * callers pick behavior by holding a constant rather than by switching on it. Discovery comes
 * first: findInstallationDirectory yields a root directory string, and that string is the second
 * argument of getVmrunPath. Only FUSION runs commands on the host to get its product name and
 * version; the other two return fixed text.
 */
package io.miraria.ext.proc.vmware;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.WindowsRegistry;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.util.Optional;

public enum VmwareInstallType {

    PLAYER {
        @Override
        public String getProductName(ShellControl shellControl) {
            return "VMware Player";
        }

        @Override
        public String queryVersion(ShellControl shellControl) {
            // Fixed text with no command run, so the reported version is the same whatever is
            // installed.
            return "vmrun v1.17.0";
        }

        @Override
        public FilePath getDefaultVmDirectory(ShellControl shellControl) {
            var home = shellControl.view().userHome();
            // Windows gets the user's Documents\Virtual Machines folder; every other OS gets a
            // vmware folder in the home directory.
            return shellControl.getOsType() == OsType.WINDOWS ? home.join("Documents", "Virtual Machines") : home.join("vmware");
        }

        @Override
        public FilePath getVmrunPath(ShellControl shellControl, String vmws) {
            // Joins vmrun under the given root on every OS, so vmws must be the directory found
            // during discovery.
            return FilePath.of(vmws).join("vmrun");
        }

        @Override
        public String getName() {
            return "VMware Player";
        }

        @Override
        public String getIconFileName() {
            return "proc:vmware_player_icon.png";
        }

        @Override
        public Optional<String> findInstallationDirectory(ShellControl sc) {
            // Only Windows is probed, by reading the Path value of the vmplayer.exe App Paths key
            // in HKEY_LOCAL_MACHINE. The result is empty when that value is absent and on any
            // other OS.
            return switch (sc.getOsType()) {
                case OsType.Windows ignored ->
                        WindowsRegistry.ofShell(sc)
                                .readStringValueIfPresent(
                                        WindowsRegistry.HKEY_LOCAL_MACHINE,
                                        "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\vmplayer.exe",
                                        "Path");
                default -> Optional.empty();
            };
        }
    },

    WORKSTATION {
        @Override
        public String getProductName(ShellControl shellControl) {
            return "VMware Workstation";
        }

        @Override
        public String queryVersion(ShellControl shellControl) {
            return "vmrun v1.17.0";
        }

        @Override
        public FilePath getDefaultVmDirectory(ShellControl shellControl) {
            var home = shellControl.view().userHome();
            return shellControl.getOsType() == OsType.WINDOWS ? home.join("Documents", "Virtual Machines") : home.join("vmware");
        }

        @Override
        public FilePath getVmrunPath(ShellControl shellControl, String vmws) {
            // Off Windows the bare name vmrun is returned and vmws is ignored, so the shell's
            // command search path finds the tool.
            return shellControl.getOsType() == OsType.WINDOWS ? FilePath.of(vmws).join("vmrun") : FilePath.of("vmrun");
        }

        @Override
        public String getName() {
            return "VMware Workstation";
        }

        @Override
        public String getIconFileName() {
            return "proc:vmware_workstation_icon.svg";
        }

        @Override
        public Optional<String> findInstallationDirectory(ShellControl sc) {
            return switch (sc.getOsType()) {
                case OsType.Windows ignored ->
                        WindowsRegistry.ofShell(sc)
                                .readStringValueIfPresent(
                                        WindowsRegistry.HKEY_LOCAL_MACHINE,
                                        "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\vmware.exe",
                                        "Path");
                case OsType.Linux ignored -> {
                    // On Linux the product counts as present when the dialect's which-style lookup
                    // of vmrun succeeds. The returned directory is then the fixed /usr/lib/vmware
                    // and is not read from the host.
                    var exists = sc.command(sc.getShellDialect().getWhichCommand("vmrun"))
                            .executeAndCheck();
                    yield exists ? Optional.of("/usr/lib/vmware") : Optional.empty();
                }
                default -> Optional.empty();
            };
        }
    },

    FUSION {
        @Override
        public String getProductName(ShellControl shellControl) {
            // Reads CFBundleName from the app bundle's Info.plist with the macOS defaults tool. A
            // failing command throws instead of returning text.
            return shellControl
                    .command(CommandBuilder.of()
                            .add("defaults", "read")
                            .addFile(MAC_PATH + "/Contents/Info.plist")
                            .add("CFBundleName"))
                    .readStdoutOrThrow();
        }

        @Override
        public String queryVersion(ShellControl shellControl) {
            // Prefixes the bundle's short version string, so a plist value of 13.5.0 gives vmrun
            // v13.5.0, the same form the other constants return.
            return "vmrun v" + shellControl
                    .command(CommandBuilder.of()
                            .add("defaults", "read")
                            .addFile(MAC_PATH + "/Contents/Info.plist")
                            .add("CFBundleShortVersionString"))
                    .readStdoutOrThrow();
        }

        @Override
        public FilePath getDefaultVmDirectory(ShellControl shellControl) {
            return shellControl.view().userHome().join("Virtual Machines.localized");
        }

        @Override
        public FilePath getVmrunPath(ShellControl shellControl, String vmws) {
            // vmrun lives inside the bundle at Contents/Public, so a root of /Applications/VMware
            // Fusion.app gives /Applications/VMware Fusion.app/Contents/Public/vmrun.
            return FilePath.of(vmws).join("Contents", "Public", "vmrun");
        }

        @Override
        public String getName() {
            return "VMware Fusion";
        }

        @Override
        public String getIconFileName() {
            return "proc:vmware_fusion_icon.png";
        }

        @Override
        public Optional<String> findInstallationDirectory(ShellControl sc) {
            return switch (sc.getOsType()) {
                case OsType.MacOs ignored -> {
                    // Found only when MAC_PATH exists as a directory on a macOS host; no other
                    // location is checked.
                    var b = sc.getShellDialect()
                            .directoryExists(sc, MAC_PATH)
                            .executeAndCheck();
                    yield b ? Optional.of(MAC_PATH) : Optional.empty();
                }
                default -> Optional.empty();
            };
        }
    };

    /**
     * Fixed bundle location shared by FUSION's product-name, version and discovery commands.
     */
    private static final String MAC_PATH = "/Applications/VMware Fusion.app";

    public abstract String getProductName(ShellControl shellControl);

    public abstract String queryVersion(ShellControl shellControl);

    public abstract FilePath getDefaultVmDirectory(ShellControl shellControl);

    /**
     * root is the directory string that findInstallationDirectory returned for the same constant.
     */
    public abstract FilePath getVmrunPath(ShellControl shellControl, String root);

    public abstract String getName();

    public abstract String getIconFileName();

    /**
     * Empty means the product was not found on that host, or that this constant does not probe the
     * host's OS.
     */
    public abstract Optional<String> findInstallationDirectory(ShellControl sc);
}
