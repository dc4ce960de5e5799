/*
 * Runs ssh-keygen locally to derive a public key from an in-memory private key, and generates new
 * key pairs from a modal dialog. Passphrase prompts from ssh-keygen are routed to the
 * application's CLI through the askpass environment set in createKeygenCommand. Keys pass through
 * temporary files that finally blocks delete after reading. The dialog collects algorithm, comment
 * and passphrase strategy, generates on a background thread, and stores the result in the caller's
 * property as an in-place key strategy.
 */
package io.miraria.ext.proc.ssh;

import io.miraria.app.comp.base.ModalButton;
import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.AppInstallation;
import io.miraria.app.core.AppSystemInfo;
import io.miraria.ext.base.identity.ssh.InPlaceKeyStrategy;
import io.miraria.ext.base.identity.ssh.SshIdentityStrategy;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.platform.OptionsChoiceBuilder;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.secret.SecretNoneStrategy;
import io.miraria.app.secret.SecretQueryState;
import io.miraria.app.secret.SecretRetrievalStrategy;
import io.miraria.app.secret.SecretStrategyChoiceConfig;
import io.miraria.app.util.BooleanScope;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.GlobalTimer;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.OsType;
import io.miraria.core.SecretValue;
import io.miraria.ext.proc.util.AskpassHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.Random;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public final class SshKeygen {

    public static CommandBuilder createKeygenCommand() {
        var cmd = CommandBuilder.of().add("ssh-keygen");
        // SSH_ASKPASS_REQUIRE=force makes ssh-keygen use the askpass program even when a terminal
        // is attached, so it never waits on console input.
        cmd.fixedEnvironment(
                "SSH_ASKPASS", AppInstallation.ofCurrent().getCliExecutablePath().toString());
        cmd.fixedEnvironment("SSH_ASKPASS_REQUIRE", "force");
        AskpassHelper.addAskpassEnvironment(cmd, "[ssh-keygen]", null, null);
        return cmd;
    }

    /**
     * Returns the public key text printed by ssh-keygen -y, or null after any failure has been
     * reported to the error handler. The passphrase is queried at most once, only when the
     * strategy expects a query; a cancelled query falls back to the empty passphrase.
     */
    public static String derivePublicKey(SecretValue key, SecretRetrievalStrategy strategy) {
        var cmd = createKeygenCommand();
        cmd.add("-y");
        var passphraseQuery = strategy == null || !strategy.expectsQuery() ? null : strategy.query();
        var queryResult = passphraseQuery != null ? passphraseQuery.query("Passphrase for key") : null;
        // An empty passphrase counts as none, so the empty -P form below is used instead.
        var passphrase = queryResult != null
                        && queryResult.getState() == SecretQueryState.NORMAL
                        && !queryResult.getSecret().getSecretValue().isEmpty()
                ? queryResult.getSecret().getSecretValue()
                : null;
        if (passphrase != null) {
            cmd.add("-P");
            cmd.addQuoted(passphrase);
        } else {
            // PowerShell needs different quoting for an empty argument than other shells, so the
            // form is chosen once the target shell is known.
            cmd.add(shellControl -> {
                if (ShellDialects.isPowershell(shellControl)) {
                    return "-P '\"\"'";
                } else {
                    return "-P \"\"";
                }
            });
        }

        try {
            var file = Files.createTempFile("key", null);
            try {
                // ssh-keygen rejects private key files that others can read, so the file is
                // limited to its owner; Windows has no POSIX permissions to set.
                if (OsType.ofLocal() != OsType.WINDOWS) {
                    Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
                }

                // Line endings are normalised and a final newline is added, e.g. "A\r\nB" is
                // written as "A\nB\n".
                Files.writeString(file, key.getSecretValue().lines().collect(Collectors.joining("\n")) + "\n");
                cmd.add("-f");
                cmd.addQuoted(file.toString());
                try (var control =
                        ProcessControlProvider.get().createLocalProcessControl(true).start()) {
                    var command = control.command(cmd);
                    // The passphrase is on the command line, so the command is flagged sensitive
                    // only in that case.
                    if (passphrase != null) {
                        command.sensitive();
                    }

                    return command.readStdoutOrThrow();
                }
            } finally {
                // Runs whether or not ssh-keygen succeeded, so the plaintext key copy is removed
                // on failure too.
                Files.deleteIfExists(file);
            }
        } catch (Exception ex) {
            ErrorEventFactory.fromThrowable(ex).handle();
        }

        return null;
    }

    /**
     * Shows the modal and waits. On success the generated key is written into prop. The comment
     * field starts with the given comment and the passphrase strategy starts as none.
     */
    public static void showGenerateDialog(String comment, Property<SshIdentityStrategy> prop) {
        var commentProp = new SimpleStringProperty(comment);
        var strategy = new SimpleObjectProperty<SecretRetrievalStrategy>(new SecretNoneStrategy());
        var algorithm = new SimpleObjectProperty<SshKeygenAlgorithm>();
        var modal = ModalOverlay.of("sshKeygenTitle", new OptionsBuilder()
                .nameAndDescription("sshKeygenAlgorithm")
                .documentationLink(DocumentationLink.SSH_KEYGEN)
                .sub(OptionsChoiceBuilder.builder()
                        .property(algorithm)
                        .available(SshKeygenAlgorithm.algorithms())
                        .build()
                        .build(), algorithm)
                .nonNull()
                .nameAndDescription("sshKeygenComment")
                .addString(commentProp)
                .nameAndDescription("sshKeygenPassphrase")
                .sub(
                        OptionsChoiceBuilder.builder()
                                .property(strategy)
                                .customConfiguration(SecretStrategyChoiceConfig.builder()
                                        .passwordKey("passphrase")
                                        .build())
                                .available(SecretRetrievalStrategy.getSubclasses())
                                .build()
                                .build(),
                        strategy)
                .nonNull()
                .buildComp()
                .prefWidth(600));
        modal.addButton(ModalButton.cancel());

        // Background work sets closeProp instead of closing the modal directly; this subscription
        // closes it once the value turns true.
        var closeProp = new SimpleBooleanProperty();
        closeProp.subscribe(aBoolean -> {
            if (aBoolean) {
                modal.close();
            }
        });

        // True while a generation runs; it disables ok and makes a second async run return early.
        // The timer sets it back to false after five seconds.
        var running = new SimpleBooleanProperty();
        modal.addButton(new ModalButton("ok", () -> {
                    var a = algorithm.get();
                    if (a == null) {
                        return;
                    }

                    var s = strategy.get();
                    if (s == null) {
                        return;
                    }

                    GlobalTimer.delay(
                            () -> {
                                running.set(false);
                            },
                            Duration.ofSeconds(5));
                    ThreadHelper.runFailableAsync(() -> {
                        if (running.get()) {
                            return;
                        }
                        try (var ignored = new BooleanScope(running).start()) {
                            // A cancelled passphrase query aborts without generating; if the
                            // strategy expects no query, the key is generated without a
                            // passphrase.
                            var scope = s.expectsQuery() ? s.query() : null;
                            var passphrase = scope != null ? scope.query("Passphrase for key") : null;
                            if (passphrase != null && passphrase.getState() != SecretQueryState.NORMAL) {
                                return;
                            }

                            // A random name such as key-12345.key; any existing file of that name
                            // is deleted so generation starts from an absent file.
                            var file = AppSystemInfo.ofCurrent()
                                    .getTemp()
                                    .resolve("key-" + Math.abs(new Random().nextInt()) + ".key");
                            Files.deleteIfExists(file);
                            byte[] keyContent;
                            String publicContent;
                            try {
                                // The algorithm must write the private key to file and the public
                                // key to file plus ".pub"; both are read into memory before
                                // deletion.
                                a.generate(commentProp.get(), passphrase != null ? passphrase.getSecret() : null, file);
                                keyContent = Files.readAllBytes(file);
                                publicContent = Files.readString(Path.of(file + ".pub"));
                            } finally {
                                Files.deleteIfExists(file);
                                Files.deleteIfExists(Path.of(file + ".pub"));
                            }
                            // The chosen strategy is stored with the key, not the passphrase that
                            // was queried.
                            var val = InPlaceKeyStrategy.builder()
                                    .key(InPlaceSecretValue.of(keyContent))
                                    .password(s)
                                    .publicKey(publicContent)
                                    .build();
                            // JavaFX properties that feed the UI must change on the FX application
                            // thread, so prop is set there.
                            Platform.runLater(() -> {
                                prop.setValue(val);
                            });
                            closeProp.set(true);
                        }
                    });
                }, false, true)
                .augment(button -> {
                    // Ok stays disabled while running is true, so a second click cannot start
                    // another generation.
                    button.disableProperty().bind(PlatformThread.sync(running));
                }));
        modal.showAndWait();
    }
}
