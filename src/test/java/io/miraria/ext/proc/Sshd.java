package io.miraria.ext.proc;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lombok.Getter;
import lombok.SneakyThrows;

/**
 * An OpenSSH server of the tests' own on a free loopback port, with a host key and a user key
 * made for it. It logs in the user the tests run as, by key only, and allows forwarding.
 */
@Getter
public final class Sshd implements AutoCloseable {

    private final Path dir;
    private final int port;
    private final Path userKey;
    /**
     * Logs in as the user the tests run as.
     */
    private final String user = System.getProperty("user.name");
    private Process process;

    public Sshd() {
        this(new String[0]);
    }

    /** A server with these sshd_config lines added at the end (e.g. a narrower algorithm offer). */
    @SneakyThrows
    public Sshd(String... extraConfig) {
        dir = Files.createTempDirectory("sshd");
        userKey = dir.resolve("id_ed25519");
        keygen(userKey);
        keygen(dir.resolve("host_ed25519"));
        // ssh-keygen writes the public key as "<key>.pub"; authorized_keys holds only that key.
        Files.copy(dir.resolve("id_ed25519.pub"), dir.resolve("authorized_keys"));
        // Port 0 lets the system pick a free port; the socket is closed so that sshd can bind it.
        try (var socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // StrictModes no lets sshd accept key files in the temp directory whatever their
        // permissions. The extra lines come last, and the final empty element gives the file a
        // trailing newline.
        Files.writeString(dir.resolve("sshd_config"), String.join("\n", List.of(
                "ListenAddress 127.0.0.1",
                "Port " + port,
                "HostKey " + dir.resolve("host_ed25519"),
                "PidFile " + dir.resolve("sshd.pid"),
                "AuthorizedKeysFile " + dir.resolve("authorized_keys"),
                "PasswordAuthentication no",
                "KbdInteractiveAuthentication no",
                "PermitRootLogin prohibit-password",
                "StrictModes no",
                "UsePAM no",
                "AllowTcpForwarding yes",
                "GatewayPorts no",
                "Subsystem sftp internal-sftp",
                String.join("\n", extraConfig),
                "")));
        start();
    }

    private static void keygen(Path key) throws Exception {
        // -N "" makes the key without a passphrase, so neither the server nor the client prompts
        // for one.
        run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", key.toString());
    }

    private static void run(String... command) throws Exception {
        // IO is inherited so tool errors show in the test output; a nonzero exit raises.
        var p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + " failed");
        }
    }

    private void start() throws Exception {
        // sshd refuses to start without this directory.
        Files.createDirectories(Path.of("/run/sshd"));
        // -D keeps sshd in the foreground, so this Process is the daemon itself and destroy stops
        // it. -e sends its log to stderr, which goes to sshd.log.
        process = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", dir.resolve("sshd_config").toString())
                .redirectErrorStream(true)
                .redirectOutput(dir.resolve("sshd.log").toFile())
                .start();
        // Tries up to 100 connects 50 ms apart, about 5 s. On timeout the exception carries the
        // log.
        for (int i = 0; i < 100; i++) {
            try (var s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IOException("sshd did not start: " + Files.readString(dir.resolve("sshd.log")));
    }

    /** Replaces the host key and restarts, as a reinstalled server would. */
    @SneakyThrows
    public void changeHostKey() {
        // The port stays the same, so clients that stored the old host key see it change.
        close();
        Files.delete(dir.resolve("host_ed25519"));
        Files.delete(dir.resolve("host_ed25519.pub"));
        keygen(dir.resolve("host_ed25519"));
        start();
    }

    /** The JSON of an ssh store for this server, through `local`, logging in with the test's key file. */
    public String storeJson() {
        return storeJson("127.0.0.1", port, user);
    }

    /** The same store JSON for another address, port or user. */
    public String storeJson(String host, int port, String user) {
        // The JSON is built by concatenation, so host, user and key path go in unescaped.
        return "{\"type\":\"ssh\",\"proxy\":\"local\",\"host\":\"" + host + "\",\"port\":" + port
                + ",\"identity\":{\"type\":\"inPlace\",\"identity\":{\"username\":{\"type\":\"fixed\",\"username\":\""
                + user + "\"},\"password\":{\"type\":\"none\"},\"sshIdentity\":{\"type\":\"keyFile\",\"file\":\""
                + userKey + "\"}}}}";
    }

    @Override
    @SneakyThrows
    public void close() {
        if (process != null) {
            // waitFor makes sure the port is free before a restart.
            process.destroy();
            process.waitFor();
            process = null;
        }
    }
}
