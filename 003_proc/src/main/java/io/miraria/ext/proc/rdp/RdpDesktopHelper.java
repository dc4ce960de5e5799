/*
 * Checks whether a TCP port shows up in a Windows shell's netstat output, and makes sure a
 * RemoteApp program can be launched despite the Terminal Server allow list. addToAllowList stops
 * early in a fixed order: the host is not Windows, the allow list is already disabled, or the
 * program is already registered. If none of these applies, a user without admin rights gets an
 * error, and an admin is asked to confirm before any registry write.
 */
package io.miraria.ext.proc.rdp;

import io.miraria.app.core.AppI18n;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.ShellControl;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.WindowsRegistry;
import io.miraria.core.OsType;

public final class RdpDesktopHelper {

    public static boolean isPortOpen(ShellControl sc, int port) {
        // The -n flag keeps addresses numeric as "ip:port", so the port can be matched as text in
        // the second column.
        var s = sc.executeSimpleStringCommand("netstat -a -p tcp -n");
        return s.lines().anyMatch(line -> {
            var split = line.strip().split("\\s+");
            if (split.length <= 1) {
                return false;
            }

            // This is a substring test on the local address only, and the state column is not
            // looked at.
            if (!split[1].contains(":" + port)) {
                return false;
            }

            return true;
        });
    }

    public static void addToAllowList(RdpTunnelStore store, String path) {
        var sc = ((NetworkTunnelSession) store.getSession()).getShellControl();
        if (sc.getOsType() != OsType.WINDOWS) {
            return;
        }

        // If the value is absent, the allow list is treated as enabled, so the program check below
        // still runs.
        var allowlistDisabled = WindowsRegistry.ofShell(sc).readStringValueIfPresent(WindowsRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Terminal Server\\TSAppAllowList", "fDisabledAllowList")
                .map(s -> s.equals("0x1"))
                .orElse(false);
        if (allowlistDisabled) {
            return;
        }

        // A "||" prefix refers to a registered application alias instead of an executable path
        var present = path.startsWith("||")
                ? WindowsRegistry.ofShell(sc).keyExists(WindowsRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Terminal Server\\TSAppAllowList\\" + path.substring(2))
                : WindowsRegistry.ofShell(sc).findValuesRecursive(WindowsRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Terminal Server\\TSAppAllowList", "Path").map(o -> o.contains(path)).orElse(false);
        if (present) {
            return;
        }

        // Success of this command counts as having admin rights. Otherwise an error linking to the
        // allow-list docs is raised and nothing is written.
        var admin = sc.executeSimpleBooleanCommand("net.exe session");
        if (!admin) {
            ErrorEventFactory.fromMessage(AppI18n.get("rdpAllowListBlocked"))
                    .documentationLink(DocumentationLink.RDP_ALLOW_LIST)
                    .handle();
            return;
        }

        var confirmed = AppDialog.confirm("rdpSetupAllow");
        if (confirmed) {
            // Instead of registering the path, this sets fDisabledAllowList to 1, which turns off
            // the allow list for every program.
            sc.executeSimpleCommand("powershell -Command \"Set-ItemProperty -Path 'HKLM:\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Terminal Server\\TSAppAllowList' -Name fDisabledAllowList -Value 1\"");
        }
    }
}
