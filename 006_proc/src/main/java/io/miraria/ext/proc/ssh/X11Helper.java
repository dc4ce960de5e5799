/*
 * Provides X11 forwarding by relaying a local TCP display port into an X server socket inside a
 * chosen WSL2 distribution. startX11Forwarding does nothing on Linux and macOS or when the display
 * port is already bound. Otherwise it validates the configured distribution, installs socat and
 * xorg if the user confirms, and starts socat through wsl from a local shell. A daemon thread
 * feeds that shell one keepalive line per second, and the script stops socat once the lines stop.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.core.AppI18n;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.ext.PrefsProvider;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.issue.TrackEvent;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.LocalShell;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.base.identity.IdentityValue;
import io.miraria.ext.proc.SshPrefs;
import io.miraria.ext.proc.util.PackageInstaller;
import io.miraria.ext.proc.wsl.WslDistributions;
import io.miraria.ext.proc.wsl.WslInstanceStore;
import io.miraria.ext.proc.wsl.WslShellControlConfig;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class X11Helper {

    /**
     * The single local shell running the relay; it is shared across calls, read by the keepalive
     * thread, and cleared when found stopped or after a failed start.
     */
    private static ShellControl x11Control;

    public static int getDisplayNumber() {
        var display = System.getenv("DISPLAY");
        if (display == null) {
            return 0;
        }

        // Group 2 holds the display number, so DISPLAY=localhost:10.0 gives 10 and port 6010. An
        // unset DISPLAY, a value without a colon and number, or a number too large for an int all
        // yield 0.
        var m = Pattern.compile("(.+?)?:(\\d+)(.(\\d+))?").matcher(display);
        if (!m.matches()) {
            return 0;
        }

        var displayNumber = m.group(2);
        try {
            return Integer.parseInt(displayNumber);
        } catch (Exception ignored) {
            return 0;
        }
    }

    public static void startX11Forwarding() {
        if (OsType.getLocal() == OsType.LINUX || OsType.getLocal() == OsType.MACOS) {
            return;
        }

        if (isX11ServerRunning()) {
            return;
        }

        if (OsType.getLocal() == OsType.MACOS) {
            var displayNumber = getDisplayNumber();
            throw ErrorEventFactory.expected(new IllegalStateException(
                    "No running X11 display server " + "detected on port " + (6000 + displayNumber) + " for display :"
                            + displayNumber + ". " + "Do you have an X11 display server installed " + "and running?"));
        }

        // A control that is no longer running is discarded before a new one is created below.
        if (x11Control != null && !x11Control.isRunning(true)) {
            x11Control = null;
        }

        var wslDistribution = ((SshPrefs) PrefsProvider.get(SshPrefs.class)).x11Distribution().getValue();
        if (wslDistribution == null || wslDistribution.isBlank()) {
            throw ErrorEventFactory.expected(new IllegalStateException(
                    "No X11 WSL2 distribution has been configured in the settings menu and no other X11 server is running. "
                            + "You can configure this at Settings -> Connections -> SSH -> X11"));
        }

        // Only WSL version 2 distributions count; the list is fetched again to build the error
        // message.
        if (!listWslDistributions().contains(wslDistribution)) {
            throw ErrorEventFactory.expected(new IllegalArgumentException(
                    "X11 WSL2 distribution is not valid. Valid distributions: " + listWslDistributions().toString()));
        }

        // Wraps a WSL store on the local host so that a root shell can be opened in the chosen
        // distribution.
        WslInstanceStore wslHost =
                WslInstanceStore.builder().host(DataStorage.get().local().ref()).build();
        var identity = IdentityValue.of("root");
        var wConfig = WslShellControlConfig.builder()
                .host(DataStoreEntry.createTempWrapper(wslHost).ref())
                .distribution(wslDistribution)
                .identity(identity)
                .build();

        try {
            FilePath xPath;
            // This shell only checks for socat and xauth, installs them, and finds the socket
            // path. It closes before the relay starts, and declining the install ends the method
            // with no forwarding.
            try (var sc = wConfig.standaloneControl().start()) {
                if (isX11SetupMissing(sc)) {
                    if (!confirmAndInstall(sc, wslDistribution)) {
                        return;
                    }
                }

                // The relay targets socket X0 under the distribution's system temporary directory.
                xPath = sc.getSystemTemporaryDirectory().join(".X11-unix", "X0");
            }

            x11Control = ProcessControlProvider.get().createLocalProcessControl(true);
            x11Control.start();

            // The read loop keeps the session alive while keepalive lines arrive, socat is killed once they stop
            var port = 6000 + getDisplayNumber();
            // socat forks a handler per client from the TCP port to the Unix socket; read -t 5
            // fails once no line arrives for five seconds, which ends the loop and kills socat.
            var script = "nohup socat TCP-LISTEN:"
                    + port
                    + ",fork UNIX-CONNECT:"
                    + xPath
                    + " &>/dev/null & disown; while read -t 5 line; "
                    + "do :;done; killall -9 socat 2> /dev/null";
            // Chaining exit makes the local shell end once the wsl command returns.
            x11Control.writeLine(CommandBuilder.of()
                    .add("wsl", "--distribution", wslDistribution, "--", "bash", "-c")
                    .addQuoted(script)
                    .add(x11Control.getShellDialect().getConcatenationOperator(), "exit")
                    .buildFull(x11Control));

            // Keep the local shell alive to prevent the socat process from stopping again
            ThreadHelper.createPlatformThread("x11-forward", true, () -> {
                        // The loop stops when the control is cleared, stops running or has its
                        // stdin closed; a write failure is logged and handled as an omitted
                        // expected error.
                        while (x11Control != null && x11Control.isRunning(true) && !x11Control.getStdin().isClosed()) {
                            try {
                                x11Control.writeLine("keepalive", false);
                            } catch (IOException ex) {
                                TrackEvent.info("X11 server thread exited");
                                ErrorEventFactory.fromThrowable(ex)
                                        .expected()
                                        .omit()
                                        .handle();
                                return;
                            }
                            // One line per second stays well inside the script's five second read
                            // timeout.
                            ThreadHelper.sleep(1000);
                        }
                        TrackEvent.info("X11 server thread exited");
                    })
                    .start();
        } catch (Exception ex) {
            // Any failure kills the partial relay and clears the shared control; checked
            // exceptions are wrapped in IllegalStateException.
            if (x11Control != null) {
                x11Control.kill();
            }
            x11Control = null;
            throw ex instanceof RuntimeException re ? re : new IllegalStateException(ex);
        }
    }

    public static List<String> listWslDistributions() {
        // Returns an empty list when WSL is unavailable or listing fails; a failure is also passed
        // to the error handler.
        try (var sc = LocalShell.getShell().start()) {
            if (!WslDistributions.isAvailable(sc)) {
                return List.of();
            }

            var d = WslDistributions.listDistributions(LocalShell.getShell());
            return d.stream()
                    .filter(distribution -> distribution.getWslVersion() == 2)
                    .toList()
                    .stream()
                    .map(distribution -> distribution.getName())
                    .toList();
        } catch (Exception ex) {
            ErrorEventFactory.fromThrowable(ex).handle();
            return List.of();
        }
    }

    // A port that cannot be bound is taken to be in use by an X11 server
    public static boolean isX11ServerRunning() {
        // Binding port 6000 plus the display number and closing it at once tests the port without
        // holding it.
        var port = 6000 + getDisplayNumber();
        ServerSocket ss = null;
        try {
            ss = new ServerSocket(port);
            ss.close();
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    public static boolean isX11SetupMissing(ShellControl pc) {
        // Setup counts as missing if the dialect's which command fails for either socat or xauth.
        if (!pc.executeSimpleBooleanCommand(pc.getShellDialect().getWhichCommand("socat"))
                || !pc.executeSimpleBooleanCommand(pc.getShellDialect().getWhichCommand("xauth"))) {
            return true;
        }

        return false;
    }

    public static boolean confirmAndInstall(ShellControl sc, String distribution) {
        var doInstall = AppDialog.confirm(
                "wslX11SetupTitle",
                AppI18n.observable("wslX11SetupContent", distribution));
        if (!doInstall) {
            return false;
        }

        // Reached only after the user confirms the dialog for this distribution; returning false
        // on decline makes the caller skip forwarding.
        var socat = new PackageInstaller.Entry("socat", "socat");
        var xorg = new PackageInstaller.Entry("xorg", "xorg-x11");
        PackageInstaller.install(sc, socat, xorg);
        return true;
    }
}
