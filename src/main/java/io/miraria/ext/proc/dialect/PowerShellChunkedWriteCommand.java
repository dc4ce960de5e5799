package io.miraria.ext.proc.dialect;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;

/**
 * The PowerShell stream writer, which reads the announced length in chunks from its input.
 */
public class PowerShellChunkedWriteCommand extends ChunkedWriteProcess {

    public PowerShellChunkedWriteCommand(ShellControl parent, CommandBuilder command, CommandBuilder terminalCommand) {
        // Closing its input only flushes, since the writer stops after the announced length.
        super(parent, command, terminalCommand);
    }
}
