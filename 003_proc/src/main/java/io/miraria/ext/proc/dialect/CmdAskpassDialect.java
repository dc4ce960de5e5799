/*
 * Askpass and elevation support for Windows cmd. The passthrough script prints a request line and
 * then reads stdin until an askpass reply arrives. Elevation never asks for a password: it runs
 * the command only when the process already has administrator rights.
 */
package io.miraria.ext.proc.dialect;

import io.miraria.app.process.CommandConfiguration;
import io.miraria.app.process.CountDown;
import io.miraria.app.process.ElevationHandler;
import io.miraria.app.util.ScriptHelper;
import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellDialectAskpass;
import io.miraria.app.process.ShellDialects;
import io.miraria.ext.proc.ElevationConfig;

import java.util.List;
import java.util.UUID;

public class CmdAskpassDialect implements ShellDialectAskpass {

    @Override
    public String prepareStderrPassthroughContent(UUID id, String text) {
        // After the echo, lines are read until an empty one ends the script. Each variable is
        // cleared first because SET /p keeps the old value on empty input. In a line like
        // "[askpass] secret", "askpass" sits at characters 1 to 7 and the password starts at
        // character 10. FOR /F splits SET's "pw=..." output at the first "=" only, so a password
        // containing "=" is printed whole.
        return ShellDialects.CMD.getEchoCommand(
                        "[" + id + "] " + (text != null ? text : "") + " %*", true)
                + "\n" + """
                :again
                SET line=
                SET /p line=""
                IF "%line%"=="" GOTO :eof

                SET start=
                SET "start=%line:~1,7%"
                SET pw=
                SET "pw=%line:~10%"
                IF "%start%" == "askpass" (
                    FOR /F "tokens=1* delims==" %%A in ('SET pw') DO ECHO %%B
                    EXIT /b 0
                )
                GOTO again
                """;
    }

    public String prepareFixedContent(ShellControl parent, String varName, List<String> passwords) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String elevateDumbCommand(
            ShellControl parent,
            UUID request,
            ElevationHandler handler,
            CountDown countDown,
            String prefix,
            String user,
            CommandConfiguration configuration) {
        // Fails with an error unless the process already runs as Administrator
        var adminCheck =
                "net.exe session 1>NUL 2>NUL || (echo %s 1>&2 & Exit /b 1)"
                        .formatted(
                                "MiraRia or the connection process is not launched as an Administrator and can therefore not be elevated.");
        // The admin check runs first inside the same script, so its exit /b 1 stops the script
        // before the command is reached.
        var script = ScriptHelper.createExecScript(
                parent, adminCheck + "\n" + configuration.fullCommand(parent) + "\n");
        return parent.getShellDialect().runScriptCommand(parent, script.toString());
    }

    @Override
    public String elevateTerminalCommandWithPreparedAskpass(
            ShellControl parent, ElevationHandler handler, String command, String prefix, String user) {
        // The command is wrapped as the command configuration that runs after the admin check.
        var config = new ElevationConfig(command, null);
        return elevateDumbCommand(parent, UUID.randomUUID(), handler, CountDown.of(), prefix, user, config);
    }
}
