/*
 * Shell dialect for fish, built on the POSIX dialect and replacing the parts where fish syntax
 * differs: init commands, variables, PATH, scripts and the pause prompt. In dumb mode it switches
 * to sh and sets a dumb terminal and a UTF-8 C locale.
 */
package io.miraria.ext.proc.dialect;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialect;
import io.miraria.app.process.ShellDialects;
import io.miraria.app.process.ShellDumbMode;
import io.miraria.app.process.ShellOpenFunction;

import java.util.List;

import lombok.Value;

@JsonTypeName("fish")
@Value
public class FishDialect extends PosixDialect {

    @Override
    public String getExecutableName() {
        return "fish";
    }

    @Override
    public String getDisplayName() {
        return "fish";
    }

    @Override
    public String terminalInitCommand(ShellControl sc, String file, boolean exit) {
        // With exit, ";exit" ends the shell once the command finishes.
        return "fish --init-command='" + file + (exit ? ";exit" : "") + "'";
    }

    @Override
    public String getPauseCommand() {
        // -s hides the input, -P sets the prompt, and -n 1 reads a single character into key.
        return String.format("read -sP \"%s\" -n 1 key", "Press enter to close this session ...");
    }

    @Override
    public String getId() {
        return "fish";
    }

    @Override
    public List<String> getDefaultInitFiles(ShellControl shellControl) {
        return List.of();
    }

    @Override
    public String queryVersion(ShellControl shellControl) {
        // Runs fish -c so the version comes from fish itself. The escaped dollar reaches fish as
        // $FISH_VERSION, so the output is "fish v" followed by that version.
        var out = shellControl.command(getExecutableName() + " -c \"echo fish v\\$FISH_VERSION\"")
                .readStdoutOrThrow();
        return out;
    }

    @Override
    public String prepareScriptContent(ShellControl processControl, String content) {
        // The shebang runs the script through fish via env, so fish doesn't need to be at a fixed
        // path.
        return "#!/usr/bin/env " + getExecutableName() + "\n" + content + "\n";
    }

    @Override
    public String getScriptFileEnding() {
        return "fish";
    }

    @Override
    public String getSetEnvironmentVariableCommand(String key, String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote
        // isn't doubled again; value a'b becomes set -gx KEY 'a\'b'.
        return "set -gx " + key + " '" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    @Override
    public String unsetEnvironmentVariableCommand(String key) {
        return "set -e " + key;
    }

    @Override
    public String addToPathVariableCommand(List<String> pathEntries, boolean append) {
        // With append, the entries go after the existing PATH (-a). Otherwise they are
        // prepended (-p), so they take precedence.
        return CommandBuilder.of()
                .add("set")
                .addIf(append, "-a")
                .addIf(!append, "-p")
                .add("-gx", "PATH")
                .addFiles(pathEntries)
                .buildSimple();
    }

    @Override
    public String getCatchAllVariable() {
        // fish has no $@; $argv holds all the arguments.
        return "\"$argv\"";
    }

    @Override
    public String prepareEnvironmentForCustomTerminalScripts() {
        return null;
    }

    @Override
    public ShellDumbMode getDumbMode() {
        return new ShellDumbMode() {
            @Override
            public ShellDialect getSwitchDialect() {
                return ShellDialects.SH;
            }

            @Override
            public CommandBuilder prepareInlineDumbCommand(ShellControl sc, ShellOpenFunction opFunction) {
                return opFunction.prepareWithInitCommand("sh -l");
            }

            @Override
            public void prepareDumbInit(ShellControl sc) {
                sc.writeLine("export TERM=dumb");
                sc.writeLine("export LC_ALL=C.UTF-8");
                sc.writeLine("export LANG=C.UTF-8");
                sc.writeLine("export LANGUAGE=C.UTF-8");
            }

            @Override
            public void prepareDumbExit(ShellControl sc) {
                ShellDumbMode.super.prepareDumbExit(sc);
            }
        };
    }
}
