/*
 * Installs packages on a Linux host through a shell, where each Package names its apt and its rpm
 * package. Systems with /etc/debian_version use apt. The remaining systems use the rpm names:
 * zypper when the OS name contains "suse", otherwise the first of dnf, yum or rpm found in PATH.
 * Each branch refreshes metadata as needed and runs a single install command with every package
 * quoted. If no branch matches, nothing is run.
 */
package io.miraria.ext.proc.util;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

public final class LinuxPackageManager {

    @EqualsAndHashCode
    @ToString
    @AllArgsConstructor
    @Getter
    public static final class Package {
        private final String apt;
        private final String rpm;
    }

    public static void installPackages(ShellControl s, Package... packages) {
        // The file test runs on the target system, not on the local machine.
        if (s.getShellDialect()
                .createFileExistsCommand(s, "/etc/debian_version")
                .executeAndCheck()) {
            // Apt package manager
            var aptPackages = Arrays.stream(packages)
                    .map(pkg -> pkg.getApt())
                    .toList();

            // The index is updated first so the install sees current package lists.
            s.executeSimpleCommand(CommandBuilder.of().add("apt", "update"));
            var installCommand = CommandBuilder.of().add("apt", "install", "-y");
            aptPackages.forEach(installCommand::addQuoted);
            s.executeSimpleCommand(installCommand);
            return;
        }

        // Other package managers
        var rpmPackages = Arrays.stream(packages)
                .map(pkg -> pkg.getRpm())
                .toList();

        // Opensuse
        if (s.getOsName().toLowerCase().contains("suse")) {
            s.executeSimpleCommand(CommandBuilder.of().add("zypper", "refresh"));
            var installCommand = CommandBuilder.of().add("zypper", "install", "-y");
            rpmPackages.forEach(installCommand::addQuoted);
            s.executeSimpleCommand(installCommand);
            return;
        }

        if (s.view().isInPath("dnf", false)) {
            var installCommand = CommandBuilder.of()
                    .add("dnf", "install", "-y", "--refresh");
            rpmPackages.forEach(installCommand::addQuoted);
            s.executeSimpleCommand(installCommand);
            return;
        }

        if (s.view().isInPath("yum", false)) {
            // Expiring the yum cache makes the following install fetch fresh metadata.
            s.executeSimpleCommand(CommandBuilder.of().add("yum", "clean", "expire-cache"));
            var installCommand = CommandBuilder.of().add("yum", "install", "-y");
            rpmPackages.forEach(installCommand::addQuoted);
            s.executeSimpleCommand(installCommand);
            return;
        }

        if (s.view().isInPath("rpm", false)) {
            var installCommand = CommandBuilder.of().add("rpm", "-U", "-y");
            rpmPackages.forEach(installCommand::addQuoted);
            s.executeSimpleCommand(installCommand);
            return;
        }
    }
}
