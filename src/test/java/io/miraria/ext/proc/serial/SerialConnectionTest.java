package io.miraria.ext.proc.serial;

import static org.junit.jupiter.api.Assertions.*;

import io.miraria.ext.proc.Host;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

// A socat pty pair stands in for a serial device: the entry's port is one end, the test is the device at the other.
class SerialConnectionTest {

    private Process socat;
    private Path port;
    private Path device;

    // Each test gets its own pair, so that no launcher left from another test reads from it.
    @BeforeEach
    void startPair() throws Exception {
        var dir = Files.createTempDirectory("serial");
        port = dir.resolve("port");
        device = dir.resolve("device");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + device)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        await(() -> Files.exists(port) && Files.exists(device), "socat pty pair");
    }

    @AfterEach
    void stopPair() throws Exception {
        socat.destroy();
        socat.waitFor();
    }

    private String json(String flowControl, String implementation) {
        return "{\"type\":\"serial\",\"host\":\"local\",\"serialPort\":\"" + port + "\",\"baudRate\":9600,\"dataBits\":8,"
                + "\"stopBits\":1,\"parity\":\"none\",\"flowControlWindow\":\"" + flowControl
                + "\",\"implementation\":{\"type\":\"" + implementation + "\"}}";
    }

    private static void await(BooleanSupplier condition, String what) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("Timed out waiting for " + what);
    }

    /** Collects what the stream gives in the background. */
    private static StringBuffer collect(InputStream in) {
        var out = new StringBuffer();
        var t = new Thread(() -> {
            try (in) {
                var buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.append(new String(buf, 0, n));
                }
            } catch (Exception ignored) {
                // closed when the test ends
            }
        });
        t.setDaemon(true);
        t.start();
        return out;
    }

    @ParameterizedTest
    @CsvSource({"screen, \u0001\\y", "minicom, \u0001x\r", "putty, ''"})
    void launcherConnectsThePort(String implementation, String quitKeys) throws Exception {
        var name = "serial-" + implementation;
        assertEquals("Added " + name, Host.run("add", name, json("none", implementation)));
        var terminal = Host.startInTerminal("terminal", name);
        var fromDevice = new FileOutputStream(device.toFile());
        var atDevice = collect(Files.newInputStream(device));
        var shown = collect(terminal.getInputStream());
        try {
            var keys = terminal.getOutputStream();
            // Typed until the launcher runs and passes it on
            await(() -> {
                try {
                    keys.write("typed-in\r".getBytes());
                    keys.flush();
                    Thread.sleep(300);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return atDevice.toString().contains("typed-in");
            }, implementation + " passing typed text to the device");
            fromDevice.write("sent-back\r\n".getBytes());
            fromDevice.flush();
            await(() -> shown.toString().contains("sent-back"), implementation + " showing the device's text");
            keys.write(quitKeys.getBytes());
            keys.flush();
            terminal.waitFor(5, TimeUnit.SECONDS);
        } finally {
            terminal.destroy();
            terminal.waitFor();
            fromDevice.close();
        }
    }

    @Test
    void minicomRunsAtTheEntrysBaudRate() throws Exception {
        Host.run("add", "serial-9600", json("none", "minicom"));
        var terminal = Host.startInTerminal("terminal", "serial-9600");
        var shown = collect(terminal.getInputStream());
        try {
            await(() -> shown.toString().contains("Welcome to minicom"), "minicom");
            var stty = new ProcessBuilder("stty", "-F", port.toString()).start();
            assertTrue(new String(stty.getInputStream().readAllBytes()).startsWith("speed 9600 baud"));
            terminal.getOutputStream().write("\u0001x\r".getBytes());
            terminal.getOutputStream().flush();
            terminal.waitFor(5, TimeUnit.SECONDS);
        } finally {
            terminal.destroy();
            terminal.waitFor();
        }
    }

    @Test
    void optionTheLauncherLacksIsRefused() {
        var e = assertThrows(UnsupportedSerialOptionException.class,
                () -> Host.run("add", "serial-dsr", json("dsrDtr", "screen")));
        assertEquals("The option DSR/DTR is not supported by stty", e.getMessage());
        assertFalse(Host.run("list").contains("serial-dsr"));
    }

    @Test
    void infoActionShowsUdevadm() throws Exception {
        Host.run("add", "serial-info", json("none", "putty"));
        var terminal = Host.startInTerminal("action", "serial-info", "getSerialInfo");
        var shown = new String(terminal.getInputStream().readAllBytes());
        assertEquals(0, terminal.waitFor());
        // udevadm answers for the device (a pty is no device that udev knows)
        assertTrue(shown.contains("Unknown device \"/dev/" + port + "\""), shown);
        assertTrue(shown.contains("Done getSerialInfo"), shown);
    }
}
