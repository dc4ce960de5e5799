// Stand-in for the host application's ScriptHelper: writes executable script files into a shell's temp directory.
package io.miraria.app.util;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.core.FilePath;
import io.miraria.core.SecretValue;

import java.util.List;
import java.util.UUID;

import lombok.SneakyThrows;

public final class ScriptHelper {

    private ScriptHelper() {}

    public static FilePath createExecScript(ShellControl sc, String content) {
        return createExecScript(sc.getShellDialect(), sc, content);
    }

    public static FilePath createExecScript(ShellDialect type, ShellControl sc, String content) {
        var file = sc.getSystemTemporaryDirectory()
                .join("miraria-exec-" + UUID.randomUUID() + "." + type.getScriptFileEnding());
        return createExecScriptRaw(sc, file, type.prepareScriptContent(sc, content), false);
    }

    /** Writes the content as is; the script is made executable by the dialect's write command. */
    @SneakyThrows
    public static FilePath createExecScriptRaw(ShellControl sc, FilePath file, String content, boolean log) {
        sc.getShellDialect()
                .createScriptTextFileWriteCommand(sc, content, file.toString())
                .execute();
        return file;
    }

    /** A script that prints the given secret when a program asks for a password (askpass). */
    public static FilePath createTerminalPreparedAskpassScript(SecretValue secret, ShellControl sc, boolean forTerminal) {
        var dialect = sc.getShellDialect();
        var file = sc.getSystemTemporaryDirectory()
                .join("miraria-askpass-" + UUID.randomUUID() + "." + dialect.getScriptFileEnding());
        var content = dialect.getAskpass()
                .prepareFixedContent(sc, file.toString(), secret != null ? List.of(secret.getSecretValue()) : List.of());
        return createExecScriptRaw(sc, file, dialect.prepareScriptContent(sc, content), false);
    }

    /** A script that answers successive askpass calls with the given secrets in order. */
    public static FilePath createTerminalPreparedAskpassScript(List<SecretValue> secrets, ShellControl sc, boolean forTerminal) {
        var dialect = sc.getShellDialect();
        var file = sc.getSystemTemporaryDirectory()
                .join("miraria-askpass-" + UUID.randomUUID() + "." + dialect.getScriptFileEnding());
        var content = dialect.getAskpass()
                .prepareFixedContent(sc, file.toString(), secrets.stream().map(SecretValue::getSecretValue).toList());
        return createExecScriptRaw(sc, file, dialect.prepareScriptContent(sc, content), false);
    }
}
