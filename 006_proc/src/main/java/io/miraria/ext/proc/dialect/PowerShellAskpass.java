/*
 * Builds PowerShell askpass scripts and elevated commands for a shell dialect. prepareFixedContent
 * writes each secret to its own file, AES-encrypted with a key taken from the session id, and
 * returns a script that decrypts and deletes those files in order. encryptForScript does the
 * encryption. The files are written as soon as prepareFixedContent is called, so they exist before
 * the returned script runs. elevateDumbCommand uses sudo-based commands on non-Windows systems. On
 * Windows it wraps the command in a script that checks for an Administrator role.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.core.AppProperties;
import io.miraria.app.process.CommandConfiguration;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ElevationHandler;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialectAskpass;
import io.miraria.app.util.ScriptHelper;
import io.miraria.core.FilePath;
import io.miraria.core.OsType;
import io.miraria.ext.proc.ElevationConfig;
import io.miraria.ext.proc.util.SudoCommands;

import lombok.SneakyThrows;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class PowerShellAskpass implements ShellDialectAskpass {

    /**
     * Used to write the secret files and quote their paths in prepareFixedContent.
     * elevateDumbCommand instead uses the dialect of the ShellControl it is given.
     */
    private final ShellDialect dialect;

    public PowerShellAskpass(ShellDialect dialect) {
        this.dialect = dialect;
    }

    @Override
    public String prepareStderrPassthroughContent(UUID request, String message) {
        // Writes the request id in brackets, the message and the script arguments to the error
        // stream. It then keeps reading input lines. A line of at least 10 characters whose
        // characters 1 to 7 read "askpass" has everything from index 10 on echoed. An empty line
        // ends the loop and the script exits with 1.
        return "Write-Error \"[" + request.toString() + "] " + (message != null ? message : "") + " $args\"\n" +
                """
                while(($line = Read-Host)) {
                    if (($line.length -ge 10) -and ($line.substring(1, 7) -eq "askpass")) {
                        Write-Output "$($line.substring(10))"
                    }
                }
                exit 1
                """;
    }

    public String prepareFixedContent(ShellControl shellControl, String prefix, List<String> secrets) {
        var script = new StringBuilder();
        // File names count from 1. For example, prefix "pw" with two secrets gives "pw1.txt" and
        // "pw2.txt", read back in that order by the generated blocks.
        for (var i = 0; i < secrets.size(); i++) {
            var file = prefix + (i + 1) + ".txt";
            var encrypted = encryptForScript(secrets.get(i));

            var fileCommand = dialect.createScriptTextFileWriteCommand(shellControl, encrypted, file);
            // The write command is flagged sensitive because its content is the encrypted secret.
            // It runs right away, before the script is returned.
            fileCommand.sensitive();
            fileCommand.execute();

            // Each block deletes its file after reading it, so each secret can be read only once;
            // a later run of the same block echoes "?". The IV is taken from bytes 0 to 15 and
            // only the bytes after them are decrypted. Trailing NUL characters are trimmed from
            // the result.
            var content = """
                    If (Test-Path %s -PathType Leaf) {
                        $key = $env:MIRARIA_SESSION
                        $key = $key.Substring(0, 32)
                        $data = Get-Content %s
                        Remove-Item %s -Force
                        $bytes = [System.Convert]::FromBase64String($data)
                        $IV = $bytes[0..15]
                        $aesManaged = New-Object "System.Security.Cryptography.AesManaged"
                        $aesManaged.Mode = [System.Security.Cryptography.CipherMode]::CBC
                        $aesManaged.Padding = [System.Security.Cryptography.PaddingMode]::PKCS7
                        $aesManaged.BlockSize = 128
                        $aesManaged.Key = [System.Text.Encoding]::UTF8.GetBytes($key)
                        $aesManaged.IV = $IV
                        $decryptor = $aesManaged.CreateDecryptor();
                        $unencryptedData = $decryptor.TransformFinalBlock($bytes, 16, $bytes.Length - 16);
                        $aesManaged.Dispose()
                        [System.Text.Encoding]::UTF8.GetString($unencryptedData).Trim([char]0) | echo
                    } else {
                        echo "?"
                    }
                    """;
            // The same quoted file path is put in all three %s slots: the existence test, the read
            // and the delete.
            script.append(String.format(
                    content, dialect.fileArgument(file), dialect.fileArgument(file), dialect.fileArgument(file)));
        }

        // After all secrets are used up, one line is read from the host and echoed, followed by
        // exit 1.
        var finalCommand =
                """

                $line = Read-Host
                Write-Output "$line"
                exit 1
                """;
        script.append(finalCommand);
        return script.toString();
    }

    // The IV is placed in front of the ciphertext so that the script can read it from the first 16 bytes
    @SneakyThrows
    private static String encryptForScript(String message) {
        // The script rebuilds this key from the first 32 characters of MIRARIA_SESSION. That
        // variable must hold the same string, or decryption fails. A 32-character ASCII key gives
        // 32 bytes, which selects AES-256.
        var key = AppProperties.get().getSessionId().toString().substring(0, 32);
        var secretKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        var cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // A new random IV for each call makes the same secret encrypt to different text on each
        // run.
        var ivBytes = new byte[16];
        var secureRandom = new SecureRandom();
        secureRandom.nextBytes(ivBytes);
        var iv = new IvParameterSpec(ivBytes);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
        var encrypted = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));
        // For example, a 3-byte secret pads to one 16-byte block, so the buffer holds 32 bytes and
        // the Base64 text is 44 characters.
        var combined = ByteBuffer.allocate(ivBytes.length + encrypted.length)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put(ivBytes)
                .put(encrypted)
                .array();
        return Base64.getEncoder().encodeToString(combined);
    }

    @Override
    public String elevateDumbCommand(
            ShellControl sc,
            UUID requestId,
            ElevationHandler handler,
            CountDown countDown,
            String prefix,
            String user,
            CommandConfiguration config) {
        // On non-Windows systems the request is registered with the handler before the command is
        // built. Systems with executable support get an elevated command; the others get an
        // askpass command.
        if (sc.getOsType() != OsType.WINDOWS) {
            handler.handleRequest(requestId, countDown, true, sc.isInteractive());
            if (sc.getLocalSystemAccess().supportsExecutables()) {
                return SudoCommands.buildElevatedCommand(sc, user, prefix, config, requestId);
            }

            return SudoCommands.buildAskpassCommand(config, sc, requestId, user, prefix);
        }

        // This path registers nothing with the handler. It only runs the command if the current
        // Windows identity already holds the Administrator role; otherwise it writes the message
        // to the error stream and exits with 1.
        var script = String.format(
                """
                $currentPrincipal = New-Object Security.Principal.WindowsPrincipal([Security.Principal.WindowsIdentity]::GetCurrent());
                if (-not $($currentPrincipal.IsInRole([Security.Principal.WindowsBuiltInRole]::Administrator))) {$host.ui.WriteErrorLine("%s"); exit 1}
                %s
                """,
                "MiraRia or the connection process is not launched as an Administrator and can therefore not be elevated.",
                config.fullCommand(sc));
        var scriptFile = ScriptHelper.createExecScript(sc, script);
        // The script is written to a file and run by the shell's own dialect.
        return sc.getShellDialect().runScriptCommand(sc, scriptFile.toString());
    }

    @Override
    public String elevateTerminalCommandWithPreparedAskpass(
            ShellControl sc, ElevationHandler handler, String command, String prefix, String user) {
        // Each call gets a new random request id and a fresh countdown, with the command wrapped in
        // an ElevationConfig.
        return elevateDumbCommand(
                sc, UUID.randomUUID(), handler, CountDown.of(), prefix, user, new ElevationConfig(command, null));
    }
}
