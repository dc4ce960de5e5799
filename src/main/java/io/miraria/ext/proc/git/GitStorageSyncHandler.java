package io.miraria.ext.proc.git;

import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStorageSyncHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Keeps the vault directory in a git repository synced with the remote of the storageGitRemote setting. init
 * takes the remote's state (the first time into a new directory, later by rebasing local commits onto it);
 * afterStorageSave commits every change and pushes it. Commands that reach the remote go through
 * GitCommandBuilder, so ssh identities and username/password prompts follow the git settings. When
 * GitVaultDowngradeGuard refuses a vault written by a newer major version, git stays off for the session.
 */
public final class GitStorageSyncHandler implements DataStorageSyncHandler {

    /**
     * New repositories, local bare remotes and the fallback push target all use this branch name
     * until a pull finds the remote's own.
     */
    private static final String DEFAULT_BRANCH = "main";

    // Only the vault's own files are kept in the repository; settings, caches and shell files stay local.
    private static final String GITIGNORE = """
            # Written by the vault sync: only these files are kept in the vault repository
            /*
            !/.gitignore
            !/connections/
            !/data/
            !/users.json
            !/vaultkey
            !/vaultversion
            """;

    /**
     * Stays false until init has run, so afterStorageSave never commits or pushes before the
     * remote's state was taken.
     */
    private boolean initialized;
    /**
     * Set for the rest of the session on an unparsable remote or a newer vault; supportsSync then
     * reports false.
     */
    private boolean disabled;
    /**
     * The remote branch the last pull found; pushes go there.
     */
    private String branch = DEFAULT_BRANCH;
    /**
     * Null until first asked, then cached for the session; any failure counts as no helper.
     */
    private Boolean externalCredentials;

    @Override
    public Path getDirectory() {
        return DataStorage.getStorageDirectory();
    }

    @Override
    public Path getDataFile(Path relative) {
        return getDirectory().resolve("data").resolve(relative);
    }

    private static Optional<String> remoteText() {
        return Optional.ofNullable(AppPrefs.get())
                .map(prefs -> prefs.storageGitRemote().getValue())
                .filter(s -> !s.isBlank());
    }

    @Override
    public boolean supportsSync() {
        return !disabled && remoteText().flatMap(GitRemoteUrl::parse).isPresent();
    }

    @Override
    public synchronized boolean hasExternalStoredCredentials() {
        // A credential helper in the user's git configuration keeps https credentials itself.
        if (externalCredentials == null) {
            try (var sc = local()) {
                externalCredentials = sc.command(CommandBuilder.of().add("git", "config", "--get", "credential.helper"))
                        .readStdoutIfPossible()
                        .map(s -> !s.isBlank())
                        .orElse(false);
            } catch (Exception e) {
                externalCredentials = false;
            }
        }
        return externalCredentials;
    }

    @Override
    public synchronized void init() {
        // Set before any return, so saves still run later even when this init skipped the pull or
        // failed in it.
        initialized = true;
        var text = remoteText();
        if (text.isEmpty()) {
            return;
        }

        var remote = GitRemoteUrl.parse(text.get());
        if (remote.isEmpty()) {
            ErrorEventFactory.fromMessage("The vault git remote " + text.get()
                            + " is neither an http(s) url, an ssh/scp style address nor an absolute path")
                    .expected()
                    .handle();
            disabled = true;
            return;
        }

        // A failed pull is only reported: sync stays on, and later saves commit and push.
        try (var sc = local()) {
            prepare(sc, remote.get());
            pull(sc);
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e)
                    .description("Unable to take the vault from " + text.get())
                    .expected()
                    .handle();
        }

        // Run after the pull, so the version written by the other side is the one checked.
        if (GitVaultDowngradeGuard.handleNewerVault()) {
            disabled = true;
        }
    }

    @Override
    public synchronized void afterStorageSave() {
        if (!initialized || !supportsSync()) {
            return;
        }

        // supportsSync has just checked both steps, so neither throws unless the setting changed
        // in between.
        var remote = GitRemoteUrl.parse(remoteText().orElseThrow()).orElseThrow();
        try (var sc = local()) {
            prepare(sc, remote);
            commitAll(sc, "Update vault");
            // No HEAD means nothing was ever committed, and there is no HEAD to push.
            if (!sc.command(git("rev-parse", "--verify", "--quiet", "HEAD")).executeAndCheck()) {
                return;
            }
            if (!sc.command(push(sc)).executeAndCheck()) {
                // The remote moved on: take its commits and try once more.
                pull(sc);
                sc.command(push(sc)).execute();
            }
        } catch (Exception e) {
            ErrorEventFactory.fromThrowable(e)
                    .description("Unable to send the vault changes to " + remote.getUrl())
                    .expected()
                    .handle();
        }
    }

    private static ShellControl local() {
        return ProcessControlProvider.get().createLocalProcessControl(true).start();
    }

    private CommandBuilder git(String... args) {
        // -C runs every command on the vault directory, whatever the shell's working directory is.
        return CommandBuilder.of().add("git", "-C").addFile(getDirectory().toString()).add(args);
    }

    // A command that reaches the remote: with the ssh command, askpass and credential settings.
    private CommandBuilder remoteGit(ShellControl sc, String... args) {
        return GitCommandBuilder.prepareGitCommand(sc, git(args));
    }

    private CommandBuilder push(ShellControl sc) {
        // Pushing HEAD to the remote's branch name makes the local branch name irrelevant.
        return remoteGit(sc, "push", "--quiet", "origin", "HEAD:refs/heads/" + branch);
    }

    private void prepare(ShellControl sc, GitRemoteUrl remote) throws Exception {
        var dir = getDirectory();
        Files.createDirectories(dir);

        // A local folder remote is created as a bare repository on first use.
        if (remote instanceof GitRemoteUrl.LocalGitRemoteUrl local && !Files.exists(local.getPath())) {
            sc.command(CommandBuilder.of()
                            .add("git", "init", "--quiet", "--bare", "--initial-branch=" + DEFAULT_BRANCH)
                            .addFile(local.getPath().toString()))
                    .execute();
        }

        if (!Files.isDirectory(dir.resolve(".git"))) {
            sc.command(git("init", "--quiet", "--initial-branch=" + DEFAULT_BRANCH)).execute();
        }
        // Written only when absent, so a changed .gitignore is kept.
        if (!Files.exists(dir.resolve(".gitignore"))) {
            Files.writeString(dir.resolve(".gitignore"), GITIGNORE);
        }

        // The url is compared after stripping the trailing newline; a changed setting moves origin
        // to the new url.
        var origin = sc.command(git("remote", "get-url", "origin")).readStdoutIfPossible();
        if (origin.isEmpty()) {
            sc.command(git("remote", "add", "origin").addLiteral(remote.getUrl())).execute();
        } else if (!origin.get().strip().equals(remote.getUrl())) {
            sc.command(git("remote", "set-url", "origin").addLiteral(remote.getUrl())).execute();
        }

        // Commits need an author; without one in the git configuration, the vault repository gets the system user.
        var name = sc.command(git("config", "user.name")).readStdoutIfPossible();
        // Reading user.name sees the user's global configuration too; git config with a value
        // writes only this repository's configuration.
        if (name.isEmpty() || name.get().isBlank()) {
            var user = System.getProperty("user.name", "miraria");
            sc.command(git("config", "user.name").addLiteral(user)).execute();
            sc.command(git("config", "user.email").addLiteral(user + "@localhost")).execute();
        }
    }

    // The branch that the remote's HEAD names, else main or its only branch; null for an empty remote.
    private String remoteBranch(ShellControl sc) {
        // Failing to reach the remote throws here, before the branch or the working tree are
        // touched.
        var lines = sc.command(remoteGit(sc, "ls-remote", "--symref", "origin")).readStdoutOrThrow().lines().toList();
        var heads = lines.stream()
                .filter(l -> l.contains("\trefs/heads/") && !l.startsWith("ref: "))
                .map(l -> l.substring(l.indexOf("\trefs/heads/") + "\trefs/heads/".length()))
                .toList();
        // With --symref, HEAD shows as "ref: refs/heads/main<TAB>HEAD"; a HEAD naming no listed
        // branch is ignored.
        var head = lines.stream()
                .filter(l -> l.startsWith("ref: refs/heads/") && l.endsWith("\tHEAD"))
                .map(l -> l.substring("ref: refs/heads/".length(), l.length() - "\tHEAD".length()))
                .filter(heads::contains)
                .findFirst();
        if (head.isPresent()) {
            return head.get();
        }
        return heads.contains(DEFAULT_BRANCH) ? DEFAULT_BRANCH : heads.stream().findFirst().orElse(null);
    }

    private void pull(ShellControl sc) {
        var remoteBranch = remoteBranch(sc);
        if (remoteBranch == null) {
            // An empty remote: the first save pushes this vault.
            return;
        }
        branch = remoteBranch;
        sc.command(remoteGit(sc, "fetch", "--quiet", "origin", branch)).execute();

        var hasCommits = sc.command(git("rev-parse", "--verify", "--quiet", "HEAD")).executeAndCheck();
        if (!hasCommits) {
            // A new vault directory takes the remote's files; files only found here are committed with the next save.
            sc.command(git("checkout", "--quiet", "-f", "-B", branch, "origin/" + branch)).execute();
            return;
        }

        // The rebase needs a clean working tree, so local changes are committed first.
        commitAll(sc, "Local vault changes");
        if (!sc.command(git("rebase", "--quiet", "origin/" + branch)).executeAndCheck()) {
            // The abort leaves the repository as before the rebase, not stopped halfway through
            // it.
            sc.command(git("rebase", "--abort")).executeAndCheck();
            throw ErrorEventFactory.expected(new IllegalStateException("The local vault changes in " + getDirectory()
                    + " conflict with the remote's; resolve them with git there"));
        }
    }

    // True when something was committed.
    private boolean commitAll(ShellControl sc, String message) {
        sc.command(git("add", "--all")).execute();
        // Exits 0 when nothing is staged, so no empty commit is made.
        if (sc.command(git("diff", "--cached", "--quiet")).executeAndCheck()) {
            return false;
        }
        sc.command(git("commit", "--quiet", "-m").addLiteral(message)).execute();
        return true;
    }
}
