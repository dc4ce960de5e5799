package io.miraria.ext.proc.dialect;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;

/**
 * cmd has no tool that reads a set length from its input, so the PowerShell stream writer that
 * CmdDialect builds reads it.
 */
public class CmdStreamWriteControl extends ChunkedWriteProcess {

    public CmdStreamWriteControl(ShellControl parent, CommandBuilder command, CommandBuilder terminalCommand) {
        // Closing its input only flushes, as in ChunkedWriteProcess, since the writer reads a set
        // length.
        super(parent, command, terminalCommand);
    }
}
