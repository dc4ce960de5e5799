package io.miraria.ext.proc.dialect;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A cat that reads a file's content of unknown length until the end of input, which a terminal
 * sends as the end-of-transmission character.
 */
public class CatWriteProcess extends ChunkedWriteProcess {

    public CatWriteProcess(ShellControl parent, CommandBuilder command, CommandBuilder terminalCommand) {
        super(parent, command, terminalCommand);
    }

    @Override
    protected void endInput(OutputStream out) throws IOException {
        // Byte 4 is the end-of-transmission character (Ctrl-D); it ends cat's input while the
        // shell's input stays open for later commands.
        out.write(4);
        out.flush();
    }
}
