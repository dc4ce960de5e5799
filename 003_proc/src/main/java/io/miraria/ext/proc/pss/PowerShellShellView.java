/*
 * Writes a stream to a remote path through a PowerShellFileSystem on the same shell, so the data
 * is uploaded from a local temp file.
 */
package io.miraria.ext.proc.pss;

import io.miraria.app.process.ShellControl;
import io.miraria.app.process.ShellView;
import io.miraria.app.util.FixedSizeInputStream;
import io.miraria.core.FilePath;

import lombok.SneakyThrows;

import java.io.InputStream;

public final class PowerShellShellView extends ShellView {

    public PowerShellShellView(ShellControl parent) {
        super(parent);
    }

    @SneakyThrows
    @Override
    public void writeStreamFile(FilePath filePath, InputStream input, long size) {
        var fs = new PowerShellFileSystem(shellControl);
        var in = new FixedSizeInputStream(input, size);
        // The upload to the remote path happens when this try block closes the output stream.
        try (var out = fs.openOutput(filePath, size)) {
            in.transferTo(out);
        }
    }
}
