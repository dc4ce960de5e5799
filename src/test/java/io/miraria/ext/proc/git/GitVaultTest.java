package io.miraria.ext.proc.git;

import static org.junit.jupiter.api.Assertions.*;

import io.miraria.app.HostMain;
import io.miraria.app.ext.PrefsProvider;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.secret.SecretInPlaceStrategy;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.util.SecretManager;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.ProcPrefs;
import io.miraria.ext.proc.Sshd;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The git vault sync, through the sync handler that the start takes from ProcessControlProviderImpl. Each data
// directory is its own start (one JVM each), with its settings file pointing the vault at a bare repository.
class GitVaultTest {

    /**
     * A connection that runs sh on the local host; any saved entry will do to see the sync.
     */
    private static final String CONNECTION = "{\"type\":\"shellEnvironment\",\"host\":\"local\",\"shell\":\"sh\"}";

    /**
     * Runs git in the given folder; the output includes stderr, and a non-zero exit fails the
     * test.
     */
    private static String git(Path dir, String... args) throws Exception {
        var command = new java.util.ArrayList<>(java.util.List.of("git", "-C", dir.toString()));
        command.addAll(java.util.List.of(args));
        var p = new ProcessBuilder(command).redirectErrorStream(true).start();
        var out = new String(p.getInputStream().readAllBytes()).strip();
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    // A data directory whose saved settings hold the given vault settings (JSON members).
    private static Path dataDir(Path dir, String settings) throws Exception {
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("prefs.json"), "{" + settings + "}");
        return dir;
    }

    private static Path bareRemote(Path tmp) throws Exception {
        // The bare repository's branch is main, the branch the commit count reads.
        git(tmp, "init", "--quiet", "--bare", "--initial-branch=main", "vault.git");
        return tmp.resolve("vault.git");
    }

    private static Host.Started start(Path data, String... args) {
        return Host.start(HostMain.class, data, "", args);
    }

    private static void savedInOneSeenInTheOther(Path tmp, String settings, String name) throws Exception {
        // The first start saves an entry into the vault; the second, on a new data directory, must
        // list it.
        var first = start(dataDir(tmp.resolve("first"), settings), "add", name, CONNECTION);
        assertEquals(0, first.code(), first.out());
        var second = start(dataDir(tmp.resolve("second"), settings), "list");
        assertEquals(0, second.code(), second.out());
        assertTrue(second.out().contains(name + "\tshellEnvironment"), second.out());
    }

    @Test
    void savedConnectionReachesASecondDataDirectoryByPath(@TempDir Path tmp) throws Exception {
        savedInOneSeenInTheOther(tmp, "\"storageGitRemote\":\"" + bareRemote(tmp) + "\"", "git-by-path");
    }

    @Test
    void savedConnectionReachesASecondDataDirectoryOverSsh(@TempDir Path tmp) throws Exception {
        var remote = bareRemote(tmp);
        try (var sshd = new Sshd()) {
            // The server's host key is known, as after a first login; the vault logs in with the test's key.
            var known = Path.of(System.getProperty("user.home"), ".ssh", "known_hosts");
            // A server on a port other than 22 is written to known_hosts as "[host]:port".
            var host = "[127.0.0.1]:" + sshd.getPort();
            Files.createDirectories(known.getParent());
            Files.writeString(known, host + " " + Files.readString(sshd.getDir().resolve("host_ed25519.pub")),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            try {
                savedInOneSeenInTheOther(tmp, "\"storageGitRemote\":\"ssh://" + sshd.getUser() + "@127.0.0.1:" + sshd.getPort()
                        + remote + "\",\"gitVaultIdentityStrategy\":{\"type\":\"keyFile\",\"file\":\"" + sshd.getUserKey() + "\"}",
                        "git-over-ssh");
            } finally {
                // The finally removes that key from known_hosts again.
                new ProcessBuilder("ssh-keygen", "-R", host).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .start().waitFor();
            }
            // The server's log shows that the login used the key.
            assertTrue(Files.readString(sshd.getDir().resolve("sshd.log")).contains("Accepted publickey"));
        }
    }

    @Test
    void vaultOfANewerMajorVersionIsRefused(@TempDir Path tmp) throws Exception {
        var settings = "\"storageGitRemote\":\"" + bareRemote(tmp) + "\"";
        // A start as version 11.0.0 saves an entry, writing its version into the vault.
        assertEquals(0, start(dataDir(tmp.resolve("newer"), settings), "-Dmiraria.version=11.0.0", "add", "git-newer", CONNECTION).code());
        // The older version's user takes the guard's offer to leave git off for this session.
        var older = start(dataDir(tmp.resolve("older"), settings), "-Dmiraria.version=10.3.0",
                "-Dmiraria.errorAction=Disable git vault for now", "add", "git-older", CONNECTION);
        assertEquals(0, older.code(), older.out());
        assertTrue(older.out().contains("The git vault information comes from the newer MiraRia version 11.0.0. "
                + "Downgrading vault data to the version 10.3.0 might not always be possible."), older.out());
        // Only one commit on main: the older start pushed nothing.
        assertEquals("1", git(tmp.resolve("vault.git"), "rev-list", "--count", "main"));
        // The older start's data directory keeps the newer vault's version.
        assertEquals("11.0.0", Files.readString(tmp.resolve("older/vaultversion")));
    }

    @Test
    void credentialPromptsAreAnsweredFromTheSettings() throws Exception {
        Host.get();
        var prefs = PrefsProvider.get(ProcPrefs.class);
        AppPrefs.get().setFromExternal(prefs.getUsername(), "vault-user");
        AppPrefs.get().setFromExternal(prefs.getPasswordStrategy(), new SecretInPlaceStrategy(InPlaceSecretValue.of("vault-token")));
        // A prompt that no filter answers goes to the askpass window, here the console: nobody types there.
        var stdin = System.in;
        // Empty stdin gives an unanswered prompt end of input, so nothing waits.
        System.setIn(new java.io.ByteArrayInputStream(new byte[0]));
        try (var sc = ProcessControlProvider.get().createLocalProcessControl(true).start()) {
            var command = GitCommandBuilder.prepareGitCommand(sc, CommandBuilder.of().add("git", "ls-remote", "https://git.example/vault.git"));
            // An empty credential.helper keeps configured helpers out, so the prompts go to
            // askpass.
            assertTrue(command.buildFull(sc).contains(" git -c credential.helper=\"\" ls-remote "), command.buildFull(sc));
            // The askpass program of this git session asks the host; the session is the builder's.
            var session = GitCommandBuilder.class.getDeclaredField("sessionId");
            session.setAccessible(true);
            var askpass = SecretManager.getProgress((UUID) session.get(null)).orElseThrow();
            assertEquals("vault-user", askpass.process("Username for 'https://git.example': ").orElseThrow().getSecretValue());
            assertEquals("vault-token", askpass.process("Password for 'https://vault-user@git.example': ").orElseThrow().getSecretValue());
        } finally {
            System.setIn(stdin);
            // The settings are shared with the other tests in this JVM, so they are reset even
            // when the checks fail.
            AppPrefs.get().setFromExternal(prefs.getUsername(), null);
            AppPrefs.get().setFromExternal(prefs.getPasswordStrategy(), new SecretNoneStrategy());
        }
    }
}
