package io.miraria.ext.proc.git;

import static org.junit.jupiter.api.Assertions.*;

import io.miraria.app.secret.SecretInPlaceStrategy;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.storage.DataStorageSyncHandler;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.ext.proc.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

// The rules under the git vault: remote classification, the askpass prompt filters, the downgrade guard's versions.
class GitRulesTest {

    @Test
    void remotesAreClassifiedByTheirForm() {
        // Spaces around the remote are ignored.
        assertInstanceOf(GitRemoteUrl.HttpGitRemoteUrl.class, GitRemoteUrl.parse(" https://git.example/vault.git ").orElseThrow());
        assertInstanceOf(GitRemoteUrl.HttpGitRemoteUrl.class, GitRemoteUrl.parse("http://git.example/vault").orElseThrow());
        var scp = GitRemoteUrl.parse("git@github.com:owner/vault.git").orElseThrow();
        assertInstanceOf(GitRemoteUrl.ScpGitRemoteUrl.class, scp);
        // An scp-form remote normalizes to https without the user and the ".git" suffix.
        assertEquals("https://github.com/owner/vault", scp.normalize());
        assertEquals("https://github.com/owner/vault", GitRemoteUrl.parse("ssh://git@github.com/owner/vault.git").orElseThrow().normalize());
        var local = (GitRemoteUrl.LocalGitRemoteUrl) GitRemoteUrl.parse("/srv/vault.git").orElseThrow();
        assertEquals(Path.of("/srv/vault.git"), local.getPath());
        var file = (GitRemoteUrl.LocalGitRemoteUrl) GitRemoteUrl.parse("file:///srv/vault.git").orElseThrow();
        // A file URL keeps only its path, both as URL and as Path.
        assertEquals("/srv/vault.git", file.getUrl());
        assertEquals(Path.of("/srv/vault.git"), file.getPath());
    }

    @Test
    void blankRelativeAndUserlessRemotesAreRefused() {
        // A blank remote, a relative path, and a host:path without a user give no remote.
        for (var v : List.of(" ", "vault.git", "vaults/vault.git", "git.example:vault.git")) {
            assertTrue(GitRemoteUrl.parse(v).isEmpty(), v);
        }
    }

    @Test
    void usernameFilterAnswersOnlyUsernamePrompts() {
        var filter = new UsernamePromptFilter(true, "vault-user");
        // The first argument is null throughout; the filters shown answer by the prompt text
        // alone.
        assertEquals("vault-user", filter.filter(null, "Username for 'https://git.example': ").orElseThrow().getSecretValue());
        assertTrue(filter.filter(null, "Password for 'https://git.example': ").isEmpty());
        // A prompt asking for both at once is left unanswered.
        assertTrue(filter.filter(null, "Enter username and password: ").isEmpty());
        // A disabled filter answers nothing.
        assertTrue(new UsernamePromptFilter(false, null).filter(null, "Username for 'https://git.example': ").isEmpty());
    }

    @Test
    void passwordFilterAnswersPasswordPromptsFromTheStrategy() {
        var filter = new PasswordPromptFilter(true, new SecretInPlaceStrategy(InPlaceSecretValue.of("vault-token")));
        assertEquals("vault-token", filter.filter(null, "Password for 'https://u@git.example': ").orElseThrow().getSecretValue());
        // The password prompt of ssh is answered as well.
        assertEquals("vault-token", filter.filter(null, "git@127.0.0.1's password: ").orElseThrow().getSecretValue());
        // A key passphrase is not a password prompt.
        assertTrue(filter.filter(null, "Enter passphrase for key '/root/.ssh/id_ed25519': ").isEmpty());
        assertTrue(filter.filter(null, "Enter username and password: ").isEmpty());
        assertTrue(new PasswordPromptFilter(false, null).filter(null, "Password: ").isEmpty());
        // A strategy with no secret gives no answer.
        assertTrue(new PasswordPromptFilter(true, new SecretNoneStrategy()).filter(null, "Password: ").isEmpty());
    }

    @Test
    void onlyANewerMajorOrAKnownIncompatibleVersionIsRefused() throws Exception {
        Host.get();
        var file = DataStorageSyncHandler.getInstance().getDirectory().resolve("vaultversion");
        // This property chooses the guard's answer, so no one is asked.
        System.setProperty("miraria.errorAction", "Disable git vault for now");
        try {
            // Same major (10), newer minor: not refused, and the file is rewritten to the running
            // version.
            System.setProperty("miraria.version", "10.2.0");
            Files.writeString(file, "10.9.1");
            assertFalse(GitVaultDowngradeGuard.handleNewerVault());
            assertEquals("10.2.0", Files.readString(file));
            // A file without a readable version is not refused.
            Files.writeString(file, "no version");
            assertFalse(GitVaultDowngradeGuard.handleNewerVault());
            // A newer major is refused, and the file keeps its version.
            Files.writeString(file, "11.0.0");
            assertTrue(GitVaultDowngradeGuard.handleNewerVault());
            assertEquals("11.0.0", Files.readString(file));
            System.setProperty("miraria.version", "11.4.0");
            // Here the same major is refused too.
            Files.writeString(file, "11.4.1");
            assertTrue(GitVaultDowngradeGuard.handleNewerVault());
        } finally {
            System.clearProperty("miraria.errorAction");
            System.clearProperty("miraria.version");
            // Cleared and deleted so later tests find no version set.
            Files.deleteIfExists(file);
        }
    }
}
