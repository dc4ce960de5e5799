package io.miraria.ext.proc.proxy;

import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.Sshd;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class NetworkProxyTest {

    private static Sshd sshd;
    private static Process tinyproxy;
    private static Process socks;
    private static int httpPort;
    private static int socksPort;

    @BeforeAll
    static void start() throws Exception {
        // The start puts stubs/bin on PATH; here the stand-in CLI is named directly.
        if (System.getProperty("miraria.cli") == null) {
            // A miraria.cli property passed on the command line is kept; the stubs path is only a
            // default.
            System.setProperty("miraria.cli", Path.of("stubs/bin/miraria-cli").toAbsolutePath().toString());
        }
        var dir = Files.createTempDirectory("tinyproxy");
        httpPort = freePort();
        // The proxy requires basic auth, so an add without a login fails with "HTTP proxy
        // authentication required". It accepts clients from loopback only.
        Files.writeString(dir.resolve("tinyproxy.conf"), "Port " + httpPort + "\nListen 127.0.0.1\nAllow 127.0.0.1\n"
                + "Timeout 30\nBasicAuth alice s3cret\n");
        // -d keeps tinyproxy in the foreground, so destroy() in stop() ends it; its output goes to
        // a log in the temp directory.
        tinyproxy = new ProcessBuilder("tinyproxy", "-d", "-c", dir.resolve("tinyproxy.conf").toString())
                .redirectErrorStream(true)
                .redirectOutput(dir.resolve("tinyproxy.log").toFile())
                .start();

        sshd = new Sshd();
        socksPort = freePort();
        // ssh -D serves SOCKS on socksPort through the test sshd. BatchMode makes ssh fail rather
        // than prompt, and the host key options keep a known_hosts check from stopping it.
        socks = new ProcessBuilder("ssh", "-N", "-D", "127.0.0.1:" + socksPort, "-i", sshd.getUserKey().toString(),
                        "-o", "StrictHostKeyChecking=no", "-o", "UserKnownHostsFile=/dev/null", "-o", "BatchMode=yes",
                        "-p", "" + sshd.getPort(), sshd.getUser() + "@127.0.0.1")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        // Both processes start before either wait, so their start-ups overlap; the tests need both
        // ports accepting.
        awaitListening(httpPort);
        awaitListening(socksPort);
    }

    @AfterAll
    static void stop() throws Exception {
        // Either process is null if start() failed before creating it.
        for (var p : new Process[] {tinyproxy, socks}) {
            if (p != null) {
                p.destroy();
                p.waitFor();
            }
        }
        sshd.close();
    }

    @Test
    void proxiesValidateAndAreSaved() {
        var http = unique("http-proxy");
        var socks5 = unique("socks-proxy");
        Host.run("add", http, json("http", httpPort, login("alice", "s3cret")));
        Host.run("add", socks5, json("socks5", socksPort, null));
        var list = Host.run("list");
        assertTrue(list.contains(http + "\tnetworkProxy"), list);
        assertTrue(list.contains(socks5 + "\tnetworkProxy"), list);
    }

    @Test
    void failedValidationKeepsTheEntryOut() throws Exception {
        // The port was free when probed and is released at once, so connecting to it is refused.
        var closed = freePort();
        var name = unique("bad-proxy");
        var wrongPort = assertThrows(IOException.class, () -> Host.run("add", name, json("http", closed, null)));
        assertEquals("HTTP connection to proxy server failed", wrongPort.getMessage());
        var noLogin = assertThrows(IOException.class, () -> Host.run("add", name, json("http", httpPort, null)));
        assertEquals("HTTP proxy authentication required", noLogin.getMessage());
        // The SOCKS failure is only checked for type Exception and a message fragment.
        var socks5 = assertThrows(Exception.class, () -> Host.run("add", name, json("socks5", closed, null)));
        assertTrue(socks5.getMessage().contains("cannot connect to the proxy 127.0.0.1:" + closed), socks5.getMessage());
        // All three adds used the same name and failed, so none may leave an entry.
        assertFalse(Host.run("list").contains(name));
    }

    private static String json(String type, int port, String identity) {
        return "{\"type\":\"networkProxy\",\"proxyType\":\"" + type + "\",\"host\":\"127.0.0.1\",\"port\":" + port
                + (identity != null ? ",\"identity\":" + identity : "") + "}";
    }

    private static String login(String user, String password) {
        var secret = Base64.getEncoder().encodeToString(password.getBytes());
        return "{\"type\":\"inPlace\",\"identity\":{\"username\":{\"type\":\"fixed\",\"username\":\"" + user
                + "\"},\"password\":{\"type\":\"inPlace\",\"value\":{\"value\":\"" + secret + "\"}}}}";
    }

    private static String unique(String name) {
        // Eight characters of a random UUID keep names apart across runs that share storage.
        return name + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    private static int freePort() throws IOException {
        try (var s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static void awaitListening(int port) throws Exception {
        // Up to 200 tries 50 ms apart, about 10 s, before the start fails.
        for (int i = 0; i < 200; i++) {
            try (var s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        fail("nothing listens on " + port);
    }
}
