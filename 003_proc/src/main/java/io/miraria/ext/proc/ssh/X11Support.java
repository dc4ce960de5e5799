/*
 * Makes an X11 display reachable on a local Windows system at TCP port 6000 plus the display
 * number, when nothing already listens there, by forwarding that port to the X0 socket inside a
 * configured WSL2 distribution. setupX11 checks the configured distribution against
 * listWslDistributions, opens a root shell in it to check for socat and xauth, and installs them
 * after a confirmation dialog if needed. It then starts a long-lived local shell that runs socat
 * under wsl. That shell is held in the static x11Control field, which a background thread keeps
 * alive by writing a line every second; a later setupX11 call drops the field when that shell is
 * no longer running.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.ext.PrefsProvider;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.LocalShell;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.ProcPrefs;
import io.miraria.ext.proc.util.PackageInstaller;
import io.miraria.ext.proc.wsl.WslHelper;
import io.miraria.ext.proc.wsl.WslCmdStore;
import io.miraria.ext.proc.wsl.WslInstanceStore;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.regex.Pattern;

public final class X11Support {

    /**
     * Shared between setupX11 and the keepalive thread; null when no forwarding shell is held, and
     * reset to null after a failed setup.
     */
    private static ShellControl x11Control;

    /**
     * Parses DISPLAY into its display number, with 0 for a missing, unmatched or overflowing
     * value; e.g. "localhost:10.0" gives 10 and ":0" gives 0.
     */
    public static int getX11DisplayNumber() {
        var display = System.getenv("DISPLAY");
        if (display == null) {
            return 0;
        }

        var matcher = Pattern.compile("(.+?)?:(\\d+)(.(\\d+))?").matcher(display);
        if (!matcher.matches()) {
            return 0;
        }

        var number = matcher.group(2);
        try {
            return Integer.parseInt(number);
        } catch (Exception ignored) {
            return 0;
        }
    }

    public static void setupX11() throws Exception {
        // Ignore on Linux and macOS
        if (OsType.ofLocal() == OsType.LINUX || OsType.ofLocal() == OsType.MACOS) {
            return;
        }

        // Check if there is any actual X11 session first, specified by environment variable
        if (isX11PortInUse()) {
            return;
        }

        if (OsType.ofLocal() == OsType.MACOS) {
            var display = getX11DisplayNumber();
            var port = 6000 + display;
            var message = "No running X11 display server detected on port " + port + " for display :" + display + ". Do you have an X11 display server installed and running?";
            throw ErrorEventFactory.expected(new IllegalStateException(message));
        }

        // A stored shell that has stopped is dropped here, while a running one stays until it is
        // replaced further down.
        if (x11Control != null && !x11Control.isRunning(true)) {
            x11Control = null;
        }

        var prefs = PrefsProvider.get(ProcPrefs.class);
        var distribution = prefs.getWslInstance().getValue();

        // Check whether we have a distribution chosen
        if (distribution == null || distribution.isBlank()) {
            throw ErrorEventFactory.expected(new IllegalStateException("No X11 WSL2 distribution has been configured in "
                    + "the settings menu and no other X11 server is running. You can configure this at "
                    + "Settings -> Connections -> SSH -> X11"));
        }

        // Check whether a distribution is valid
        var possible = listWslDistributions();
        // Only names returned by listWslDistributions count, so a WSL1 distribution, or any name
        // when listing failed, raises an error that lists the valid ones.
        if (!possible.contains(distribution)) {
            throw ErrorEventFactory.expected(new IllegalArgumentException("X11 WSL2 distribution is not valid. "
                    + "Valid distributions: " + possible.toString()));
        }

        // Builds a WSL store on the local host, wrapped in a temporary entry, that logs into the
        // chosen distribution as root; it is used only for the package check and the socket
        // lookup.
        var wslHost = WslCmdStore.builder().host(DataStorage.get().local().ref()).build();
        var rootIdentityRef = IdentityValue.of("root");
        var instance = WslInstanceStore.builder()
                .host(DataStoreEntry.createTempWrapper(wslHost).ref())
                .distribution(distribution)
                .identity(rootIdentityRef)
                .build();
        try {
            FilePath socketPath;
            try (var control =
                    instance.standaloneControl().start()) {
                // Check if we have socat
                var needsSocat = needsX11Packages(control);
                if (needsSocat) {
                    control.close();
                    var success = installX11Packages(control, distribution);
                    if (!success) {
                        // Declining the install dialog returns without starting forwarding and
                        // without an error.
                        return;
                    }
                }

                // Locate the X0 socket in the temporary directory
                socketPath = control.getSystemTemporaryDirectory().join(".X11-unix", "X0");
            }
            // We intentionally don't close this control to keep the socat session alive
            x11Control = ProcessControlProvider.get().createLocalProcessControl(true);
            x11Control.start();
            // E.g. DISPLAY=:1 makes socat listen on TCP port 6001 and fork one connection to the
            // X0 socket per client.
            var port = 6000 + getX11DisplayNumber();
            // The read loop ends once five seconds pass without a line on stdin or stdin closes,
            // then kills socat, which is why the keepalive thread writes a line every second.
            var loop =
                    "nohup socat TCP-LISTEN:" + port + ",fork " + "UNIX-CONNECT:" + socketPath + " &>/dev/null & disown; "
                            // socat will always exit if this exits
                            + "while read -t 5 line; do :;done; killall -9 socat 2> /dev/null";
            // Runs wsl --distribution <name> -- bash -c with the quoted loop, followed by the
            // dialect's concatenation operator and exit, so the local shell ends once wsl returns.
            x11Control.writeLine(CommandBuilder.of()
                    .add("wsl", "--distribution", distribution, "--", "bash", "-c")
                    .addQuoted(loop)
                    .add(x11Control.getShellDialect().getConcatenationOperator(), "exit")
                    .buildFull(x11Control));
            // The loop stops when the field is cleared, the shell stops running or its stdin
            // closes; every exit is only logged and reported, never rethrown.
            ThreadHelper.createPlatformThread("x11-forward", true, () -> {
                        try {
                            // Keep session alive
                            while (x11Control != null
                                    && x11Control.isRunning(true)
                                    && !x11Control.getStdin().isClosed()) {
                                x11Control.writeLine("keepalive", false);
                                ThreadHelper.sleep(1000);
                            }
                            TrackEvent.info("X11 server thread exited");
                        } catch (Exception e) {
                            TrackEvent.info("X11 server thread exited");
                            ErrorEventFactory.fromThrowable(e).expected().omit().handle();
                        }
                    })
                    .start();
        } catch (Exception ex) {
            // Any failure kills the partly started shell and clears the field before rethrowing,
            // so a later call starts fresh.
            if (x11Control != null) {
                x11Control.kill();
            }
            x11Control = null;
            throw ex;
        }
    }

    /**
     * Returns an empty list when WSL isn't available or listing fails, and a failure is reported
     * through the error handler rather than thrown.
     */
    public static List<String> listWslDistributions() {
        var possible = List.<String>of();
        try (var p = LocalShell.getShell().start()) {
            if (WslHelper.isAvailable(p)) {
                var all = WslHelper.listDistributions(p);
                // Only WSL2 distributions are usable
                possible = all.stream()
                        .filter(distribution -> distribution.getVersion() == 2)
                        .toList()
                        .stream()
                        .map(distribution -> distribution.getName())
                        .toList();
            }
        } catch (Exception ex) {
            ErrorEventFactory.fromThrowable(ex).handle();
        }
        return possible;
    }

    /**
     * Probes by binding a server socket on the port, e.g. 6000 for display 0; any IOException,
     * including a port already taken, counts as in use.
     */
    public static boolean isX11PortInUse() {
        int port = 6000 + getX11DisplayNumber();
        try {
            ServerSocket s = new ServerSocket(port);
            s.close();
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * True when either socat or xauth is missing from the PATH of the given shell.
     */
    public static boolean needsX11Packages(ShellControl control) throws Exception {
        if (!control.view().isInPath("socat", false) || !control.view().isInPath("xauth", false)) {
            return true;
        }

        return false;
    }

    /**
     * Returns false when the user declines; otherwise it installs the socat and xorg package pairs
     * through PackageInstaller on the given shell and returns true.
     */
    public static boolean installX11Packages(ShellControl control, String distribution) throws Exception {
        var result = AppDialog.confirm("wslX11SetupTitle", AppI18n.observable("wslX11SetupContent", distribution));
        if (!result) {
            return false;
        }

        PackageInstaller.installPackages(
                control,
                new PackageInstaller.PackageNames("socat", "socat"),
                new PackageInstaller.PackageNames("xorg", "xorg-x11"));
        return true;
    }
}
