package io.miraria.ext.proc.dialect;

import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.ShellControl;
import io.miraria.ext.proc.ProcessCommandControl;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A command that reads a file's content from its stdin, which is the parent shell's input.
 * Closing its stdin therefore only flushes the content to the shell and leaves the shell's input
 * open; the command ends once it has read the announced length.
 */
public class ChunkedWriteProcess extends ProcessCommandControl {

    public ChunkedWriteProcess(ShellControl parent, CommandBuilder command, CommandBuilder terminalCommand) {
        super(parent, command, terminalCommand);
    }

    @Override
    public OutputStream getStdin() {
        var in = super.getStdin();
        // Before start there is no stdin to wrap.
        if (in == null) {
            return null;
        }

        // A new wrapper on every call; only its close differs, ending the command's input instead
        // of closing the shell's input.
        return new FilterOutputStream(in) {
            @Override
            public void close() throws IOException {
                endInput(out);
            }
        };
    }

    protected void endInput(OutputStream out) throws IOException {
        // By default only flushed: the command stops after the announced length, so no end signal
        // is needed.
        out.flush();
    }
}
