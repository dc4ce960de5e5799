/*
 * Installs Linux packages through whichever package manager it detects on the shell's system. A
 * Debian system, recognised by /etc/debian_version, uses apt with the apt names. Otherwise the rpm
 * names go to zypper on an OS whose name contains "suse", or else to the first of dnf, yum and rpm
 * found in PATH. If none of these is found, nothing is run.
 */
package io.miraria.ext.proc.util;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;

import java.util.Arrays;

import lombok.SneakyThrows;
import lombok.Value;

public final class PackageInstaller {

    @SneakyThrows
    public static void installPackages(ShellControl sc, PackageNames... names) {
        // The package index is refreshed with apt update before apt install -y. Each name is added
        // quoted as its own argument.
        if (sc.getShellDialect().createFileExistsCommand(sc, "/etc/debian_version").executeAndCheck()) {
            var pkgs = Arrays.stream(names).map(PackageNames::getAptName).toList();
            sc.executeSimpleCommand(CommandBuilder.of().add("apt", "update"));
            var b = CommandBuilder.of().add("apt", "install", "-y");
            pkgs.forEach(b::addQuoted);
            sc.executeSimpleCommand(b);
        } else {
            var pkgs = Arrays.stream(names).map(PackageNames::getRpmName).toList();
            // The SUSE check is case-insensitive, and it runs before the PATH checks, so SUSE
            // always uses zypper.
            if (sc.getOsName().toLowerCase().contains("suse")) {
                sc.executeSimpleCommand(CommandBuilder.of().add("zypper", "refresh"));
                var b = CommandBuilder.of().add("zypper", "install", "-y");
                pkgs.forEach(b::addQuoted);
                sc.executeSimpleCommand(b);
            } else if (sc.view().isInPath("dnf", false)) {
                // --refresh makes dnf update its metadata inside the install call, so no separate
                // refresh command is needed.
                var b = CommandBuilder.of().add("dnf", "install", "-y", "--refresh");
                pkgs.forEach(b::addQuoted);
                sc.executeSimpleCommand(b);
            } else if (sc.view().isInPath("yum", false)) {
                sc.executeSimpleCommand(CommandBuilder.of().add("yum", "clean", "expire-cache"));
                var b = CommandBuilder.of().add("yum", "install", "-y");
                pkgs.forEach(b::addQuoted);
                sc.executeSimpleCommand(b);
            } else if (sc.view().isInPath("rpm", false)) {
                var b = CommandBuilder.of().add("rpm", "-U", "-y");
                pkgs.forEach(b::addQuoted);
                sc.executeSimpleCommand(b);
            }
        }
    }

    @Value
    public static class PackageNames {
        String aptName;
        String rpmName;

        @Override
        public String toString() {
            return "LinuxPackageManager.Package(apt=" + getAptName() + ", rpm=" + getRpmName() + ")";
        }
    }
}
