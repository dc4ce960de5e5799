/*
 * Wraps the temp-file stream that openOutput creates and, on close, uploads the temp file to the
 * target key with aws s3 cp.
 */
package io.miraria.ext.proc.aws;

import io.miraria.app.process.CommandBuilder;
import io.miraria.core.FilePath;

import java.io.FilterOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import lombok.SneakyThrows;

final class S3OutputStream extends FilterOutputStream {

    private Path tempFile;
    private FilePath target;
    private String contentEncoding;
    private AwsS3FileSystem owner;

    S3OutputStream(AwsS3FileSystem owner, OutputStream out, Path tempFile, FilePath target, String contentEncoding) {
        super(out);
        this.tempFile = tempFile;
        this.target = target;
        this.contentEncoding = contentEncoding;
        this.owner = owner;
    }

    @SneakyThrows
    @Override
    public void close() {
        // Closing the wrapped stream first flushes the temp file and, for gzip, writes its trailer
        // before the upload; --content-encoding is passed only when an encoding was given.
        super.close();
        var builder = CommandBuilder.of().add("s3", "cp").addFile(tempFile).addQuoted(owner.toS3Uri(target, false))
                .addIf(contentEncoding != null, "--content-encoding", contentEncoding);
        owner.command(builder).execute();
    }
}
