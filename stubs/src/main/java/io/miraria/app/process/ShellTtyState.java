// Stand-in for the host application's ShellTtyState: whether a shell has a tty and separate stdout/stderr.
package io.miraria.app.process;

import lombok.Getter;

@Getter
public enum ShellTtyState {
    NONE(true, true),
    MERGED_STDERR(false, true),
    PTY_ALLOCATED(false, false);

    private final boolean hasSeparateStreams;
    private final boolean preservesOutput;

    ShellTtyState(boolean hasSeparateStreams, boolean preservesOutput) {
        this.hasSeparateStreams = hasSeparateStreams;
        this.preservesOutput = preservesOutput;
    }
}
