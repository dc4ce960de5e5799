/*
 * Exposes S3 as a file system by running aws CLI commands through a shell control; with a fixed
 * bucket the root is that bucket, otherwise the first path segment names the bucket. Each
 * operation builds a CommandBuilder, wraps it through command(), then executes it or parses its
 * output. fileExists, getFileInfo and existsAsDirectory all look a path up in its parent's listing
 * from listEntries. Directories from mkdirs live only in createdDirectories, which listings merge
 * in and move and delete update. Objects whose head reports gzip encoding are decompressed on read
 * and recompressed on write. open() must run first, because it starts the shell and sets the
 * working directory.
 */
package io.miraria.ext.proc.aws;

import com.fasterxml.jackson.databind.JsonNode;

import io.miraria.app.ext.FileEntry;
import io.miraria.core.FileInfo;
import io.miraria.core.FileKind;
import io.miraria.app.ext.FileSystem;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.process.CommandControl;
import io.miraria.app.process.ProcessOutputException;
import io.miraria.app.process.ShellControl;
import io.miraria.core.FilePath;
import io.miraria.core.JacksonMapper;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import lombok.Builder;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.Value;

@Getter
public final class AwsS3FileSystem implements FileSystem {

    private final ShellControl shellControl;
    private final String bucket;
    private FilePath workingDirectory;
    /**
     * Directories recorded by mkdirs or an in-memory move that need not have any object under them
     * in S3.
     */
    private final Set<FilePath> createdDirectories = new HashSet<>();
    /**
     * Matches the date and time columns of `s3 ls` output; it parses in the JVM's default time
     * zone.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public AwsS3FileSystem(ShellControl shellControl, String bucket) {
        this.shellControl = shellControl;
        this.bucket = bucket;
    }

    /**
     * Returns an unexecuted control, so each caller picks execute, readStdoutOrThrow or a
     * streaming start.
     */
    final CommandControl command(CommandBuilder builder) {
        var view = new AwsCommandView(shellControl, null, null);
        return view.build(sub -> sub.add(builder));
    }

    /**
     * A fixed bucket wins; otherwise the first element of the path's split is the bucket, and the
     * root, which has no segment, yields "?".
     */
    private String getBucketName(FilePath name) {
        if (bucket != null) {
            return bucket;
        }

        if (!name.isRoot()) {
            return name.split().getFirst();
        }

        return "?";
    }

    private Head getObjectHead(FilePath name) {
        return Head.parse(getHeadObjectOutput(name));
    }

    /**
     * The key is the path relativized against "/" or, without a fixed bucket, against "/<bucket>",
     * so the bucket segment is not repeated in the key; the JSON printed by head-object is what
     * Head.parse reads.
     */
    public final String getHeadObjectOutput(FilePath name) {
        var cmd = CommandBuilder.of()
                .add("s3api", "head-object")
                .add("--bucket")
                .addQuoted(getBucketName(name))
                .add("--key")
                .addFile(bucket != null ? name.relativize(FilePath.of("/")) : name.relativize(FilePath.of("/" + getBucketName(name))));
        return command(cmd).readStdoutOrThrow();
    }

    @Override
    public boolean writeInstantIfPossible(FileSystem source, FilePath sourceFile, FilePath destFile) {
        if (source.getShell().map(ShellControl::isLocal).orElse(false)) {
            // The existence check comes first because head-object is read with readStdoutOrThrow
            // and would fail on a missing key; a gzip-encoded target returns false so the streamed
            // openOutput path can keep the encoding.
            if (fileExists(destFile)) {
                var head = getObjectHead(destFile);
                if (head.isGzipped()) {
                    return false;
                }
            }

            command(CommandBuilder.of().add("s3", "cp").addFile(sourceFile).addQuoted(toS3Uri(destFile, false))).execute();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean readInstantIfPossible(FilePath sourceFile, FileSystem dest, FilePath destFile) {
        if (dest.getShell().map(ShellControl::isLocal).orElse(false)) {
            var head = getObjectHead(sourceFile);
            // Gzip-encoded objects go through openInput instead, which decompresses them, since a
            // plain cp would copy the compressed bytes.
            if (head.isGzipped()) {
                return false;
            }

            command(CommandBuilder.of().add("s3", "cp").addQuoted(toS3Uri(sourceFile, false)).addFile(destFile)).execute();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getSuffix() {
        return "S3";
    }

    @Override
    public boolean isRunning() {
        return shellControl.isRunning(true);
    }

    @Override
    public boolean supportsLinkCreation() {
        return false;
    }

    @Override
    public boolean supportsOwnerColumn() {
        return false;
    }

    @Override
    public boolean supportsModeColumn() {
        return false;
    }

    @Override
    public boolean supportsDirectorySizes() {
        return false;
    }

    @Override
    public boolean supportsChmod() {
        return false;
    }

    @Override
    public boolean supportsChown() {
        return false;
    }

    @Override
    public boolean supportsChgrp() {
        return false;
    }

    @Override
    public boolean supportsTerminalOpen() {
        return true;
    }

    @Override
    public boolean supportsTerminalWorkingDirectory() {
        return false;
    }

    @Override
    public Optional<ShellControl> getRawShellControl() {
        return Optional.of(shellControl);
    }

    @Override
    public ShellControl getTerminalShellControl() {
        return shellControl;
    }

    @Override
    public void chmod(FilePath file, String permissions, boolean recursive) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void chown(FilePath file, String permissions, boolean recursive) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void chgrp(FilePath file, String permissions, boolean recursive) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void kill() {
        shellControl.kill();
    }

    @Override
    public void cd(FilePath cd) {
        this.workingDirectory = cd;
    }

    @Override
    public boolean requiresReinit() {
        return !shellControl.isRunning(true) || shellControl.isAnyStreamClosed();
    }

    @Override
    public void reinitIfNeeded() {
        // start() runs unconditionally, and only a shell with a closed stream is restarted on top
        // of that.
        shellControl.start();
        if (shellControl.isAnyStreamClosed()) {
            shellControl.restart();
        }
    }

    @Override
    public String getFileSeparator() {
        return "/";
    }

    @Override
    public FilePath makeFileSystemCompatible(FilePath name) {
        return name;
    }

    @Override
    public Optional<FilePath> pwd() {
        // This needs open() or cd() to have run first, since Optional.of rejects the initial null
        // working directory.
        return Optional.of(workingDirectory);
    }

    @Override
    public FileSystem createTransferOptimizedFileSystem() {
        return this;
    }

    @Override
    public long getFileSize(FilePath file) {
        var head = getObjectHead(file);
        // For gzip objects this is ContentLength from the head, the stored compressed size;
        // otherwise it is the listing's size, and 0 when the entry is missing or has no size.
        if (head.isGzipped()) {
            return head.getContentLength();
        }

        return getFileInfo(file).map(f -> f.getFileSizeLong().orElse(0L)).orElse(0L);
    }

    @Override
    public long getDirectorySize(FilePath file) {
        return 0;
    }

    @Override
    public Optional<ShellControl> getShell() {
        return Optional.empty();
    }

    @Override
    public FileSystem open() {
        // The listing of the root URI acts as an access check before the license check; the root
        // works as a directory, so isDir is passed as true.
        shellControl.start();
        workingDirectory = FilePath.of("/");

        var cmd = CommandBuilder.of().add("s3", "ls").addQuoted(toS3Uri(workingDirectory, true));
        command(cmd).execute();
        shellControl.checkLicenseOrThrow();
        return this;
    }

    @SneakyThrows
    @Override
    public InputStream openInput(FilePath file) {
        // The head is read before the download starts so the stream can be wrapped for gzip; the
        // maximum exit timeout keeps long downloads from being cut off.
        var head = getObjectHead(file);
        var cmd = CommandBuilder.of().add("s3", "cp").addQuoted(toS3Uri(file, false)).add("-");
        var c = command(cmd);
        c.setExitTimeout(Duration.ofMillis(Long.MAX_VALUE));
        var stdout = c.startExternalStdout();

        if (head.isGzipped()) {
            return new GZIPInputStream(stdout);
        } else {
            return stdout;
        }
    }

    @SneakyThrows
    @Override
    public OutputStream openOutput(FilePath file, long totalBytes) {
        // Bytes go to a local temp file, and S3OutputStream uploads it on close; if the existing
        // object is gzip-encoded, the new content is gzipped and uploaded with the same encoding.
        var tmp = Files.createTempFile(null, null);
        OutputStream fileOut = new FileOutputStream(tmp.toFile());
        String contentType = null;
        if (fileExists(file)) {
            var head = getObjectHead(file);
            if (head.isGzipped()) {
                fileOut = new GZIPOutputStream(fileOut);
                contentType = "gzip";
            }
        }
        return new S3OutputStream(this, fileOut, tmp, file, contentType);
    }

    @Override
    public boolean fileExists(FilePath file) {
        // The root is never a file, and other paths count only when the parent listing shows a
        // FILE entry.
        if (file.equals(file.getRoot())) {
            return false;
        }

        return listFiles(this, file.getParent()).toList().stream()
                .filter(entry -> entry.getPath().equals(file))
                .findFirst()
                .map(entry -> entry.getKind() == FileKind.FILE)
                .orElse(false);
    }

    @Override
    public void delete(FilePath file) {
        // Directory status is taken before the remembered directories are pruned, since a
        // directory known only from createdDirectories would no longer be found afterwards;
        // removeIf drops the path and everything under it.
        var dir = directoryExists(file);
        createdDirectories.removeIf(filePath -> filePath.startsWith(file));
        var cmd = CommandBuilder.of().add("s3", "rm").addQuoted(toS3Uri(file, false)).addIf(dir, "--recursive");
        command(cmd).execute();
    }

    @Override
    public void copy(FilePath source, FilePath target) {
        var dir = directoryExists(source);
        var cmd = CommandBuilder.of()
                .add("s3", "cp")
                .addQuoted(toS3Uri(source, false))
                .addQuoted(toS3Uri(target, false))
                .addIf(dir, "--recursive");
        command(cmd).execute();
    }

    @Override
    public void move(FilePath source, FilePath target) {
        // Passing false here means only a directory actually present in S3 counts.
        var dir = existsAsDirectory(source, false);
        // This runs for real S3 paths, and for a source that is not a remembered directory, where
        // remove() returns false; when dir is true, the || short-circuits, so the remembered entry
        // is dropped afterwards instead, and a final rm clears any object left at the source key.
        if (dir || !createdDirectories.remove(source)) {
            var cmd = CommandBuilder.of()
                    .add("s3", "mv")
                    .addQuoted(toS3Uri(source, false))
                    .addQuoted(toS3Uri(target, false))
                    .addIf(dir, "--recursive");
            command(cmd).execute();
            createdDirectories.remove(source);
            var cmd2 = CommandBuilder.of().add("s3", "rm").addQuoted(toS3Uri(source, false));
            command(cmd2).execute();
        } else {
            // A directory known only in memory is renamed in memory: the source was already
            // removed by the condition above, and each remembered directory under it is replaced
            // by one joined onto the target from its relative path.
            createdDirectories.add(target);
            for (var sub : createdDirectories.stream().filter(filePath -> filePath.startsWith(source)).toList()) {
                var newDir = target.join(sub.relativize(source).toString());
                createdDirectories.remove(sub);
                createdDirectories.add(newDir);
            }
        }
    }

    @Override
    public void mkdirs(FilePath directory) {
        createdDirectories.add(directory);
    }

    @Override
    @SneakyThrows
    public void touch(FilePath targetFile) {
        // Files.createTempFile yields an empty file, so touch uploads a zero-byte object at the
        // target key.
        var tmp = Files.createTempFile(null, null);
        var cmd = CommandBuilder.of().add("s3", "cp").addFile(tmp).addQuoted(toS3Uri(targetFile, false));
        command(cmd).execute();
    }

    @Override
    public void symbolicLink(FilePath newLink, FilePath existingFile) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean directoryExists(FilePath file) {
        return existsAsDirectory(file, true);
    }

    /**
     * The root always exists as a directory, and a remembered directory counts only when
     * includeCreated is set.
     */
    public boolean existsAsDirectory(FilePath file, boolean includeCreated) {
        if (file.equals(file.getRoot())) {
            return true;
        }

        if (includeCreated && createdDirectories.contains(file)) {
            return true;
        }

        try {
            return listEntries(this, file.getParent(), includeCreated).toList().stream()
                    .filter(entry -> entry.getPath().equals(file))
                    .findFirst()
                    .map(entry -> entry.getKind() == FileKind.DIRECTORY)
                    .orElse(false);
        } catch (ProcessOutputException ex) {
            // We just assume that the file exists as a directory if we can't list any underlying contents
            return true;
        }
    }

    @Override
    public void directoryAccessible(FilePath dir) {
        return;
    }

    @Override
    public Optional<FileEntry> getFileInfo(FilePath file) {
        if (file.equals(file.getRoot())) {
            return Optional.of(new FileEntry(this, file, Instant.EPOCH, "0",
                    new FileInfo.Unix("rwxr-xr-xw", 0, "root", 0, "root"), FileKind.DIRECTORY));
        }

        var all = listFiles(this, file.getParent()).toList().stream()
                .filter(entry -> entry.getPath().equals(file))
                .findFirst();
        return all;
    }

    /**
     * Builds "bucket/key" with a fixed bucket, or "key" whose first segment is the bucket
     * otherwise, and for null, empty or root input it yields just the bucket or "". For example,
     * with bucket "b", "/x/y/" and isDir false give "b/x/y", while isDir true uses toDirectory()
     * so `s3 ls` lists the prefix's contents.
     */
    private String toObjectKey(FilePath file, boolean isDir) {
        if (file == null || file.toString().isEmpty()) {
            return bucket != null ? bucket : "";
        }

        var name = file.isAbsolute() ? file.toString().substring(1) : file.toString();
        if (name.isEmpty()) {
            return bucket != null ? bucket : "";
        }

        return (bucket != null ? bucket + "/" : "") + (isDir ? FilePath.of(name).toDirectory() : FilePath.of(name).removeTrailingSlash());
    }

    final String toS3Uri(FilePath file, boolean isDir) {
        var path = toObjectKey(file, isDir);
        return "s3://" + path;
    }

    @Override
    public Stream<FileEntry> listFiles(FileSystem fileSystem, FilePath file) {
        return listEntries(fileSystem, file, true);
    }

    @SneakyThrows
    private Stream<FileEntry> listEntries(FileSystem fileSystem, FilePath file, boolean includeCreated) {
        var list = new ArrayList<FileEntry>();
        // A remembered directory may have no objects under it yet, so a failed listing there
        // becomes empty output instead of an exception.
        var out = createdDirectories.contains(file)
                ? command(CommandBuilder.of().add("s3", "ls")
                .addQuoted(toS3Uri(file, true))).readStdoutIfPossible().orElse("")
                : command(CommandBuilder.of().add("s3", "ls")
                .addQuoted(toS3Uri(file, true))).readStdoutOrThrow();
        for (var line : out.lines().toList()) {
            if (line.isBlank()) {
                continue;
            }

            // Prefixes are shown as directories
            if (line.strip().startsWith("PRE")) {
                // A prefix line such as "PRE docs/" splits into two fields, and the trailing slash
                // is removed from the joined path.
                var split = line.strip().split("\\s+", 2);
                if (split.length == 2) {
                    var dir = split[1];
                    list.add(new FileEntry(fileSystem, file.join(dir).removeTrailingSlash(), null, null, null, FileKind.DIRECTORY));
                }
            } else {
                // The limit of 4 keeps a name containing spaces whole: "date time size name" gives
                // a file, and a line with three fields is treated as a directory without a size.
                var split = line.strip().split("\\s+", 4);
                if (split.length != 3 && split.length != 4) {
                    continue;
                }

                var ds = split[0];
                var ts = split[1];
                var size = split.length == 4 ? split[2] : null;
                var name = split.length == 4 ? split[3] : split[2];

                // Skip entries that only consist of a size without a name
                if (split.length == 3 && Pattern.matches("\\d+", name)) {
                    continue;
                }

                var d = timestampFormat.parse(ds + " " + ts).toInstant();
                list.add(new FileEntry(fileSystem, file.join(name), d, size, null, split.length == 4 ? FileKind.FILE : FileKind.DIRECTORY));
            }
        }

        // Remembered directories are added only when their parent is the listed directory and the
        // real listing lacks them, which avoids duplicates.
        if (includeCreated) {
            for (var createdDirectory : createdDirectories) {
                if (list.stream().anyMatch(entry -> entry.getPath().equals(createdDirectory))) {
                    continue;
                }
                if (!createdDirectory.getParent().equals(file)) {
                    continue;
                }
                list.add(new FileEntry(fileSystem, createdDirectory, null, null, null, FileKind.DIRECTORY));
            }
        }
        return list.stream();
    }

    @Override
    public List<FilePath> listRoots() {
        return List.of(FilePath.of("/"));
    }

    @Override
    public List<FilePath> listCommonDirectories() {
        return List.of();
    }

    @Override
    public void close() {
        // Closing a shell that is not running is a no-op; otherwise "quit" is written, and after a
        // 100 ms pause the shell is closed, with any failure reported as expected and omitted.
        if (!shellControl.isRunning(true)) {
            return;
        }


        try {
            if (!shellControl.getStdin().isClosed()) {
                shellControl.writeLine("quit");
                Thread.sleep(100);
            }
            shellControl.close();
        } catch (Exception ex) {
            ErrorEventFactory.fromThrowable(ex).omit().expected().handle();
        }
    }

    @Value
    @Builder
    public static class Head {

        /**
         * ContentLength defaults to 0 and ContentEncoding to null when head-object omits them, and
         * isGzipped is true only for the exact value "gzip".
         */
        long contentLength;
        String contentEncoding;

        @SneakyThrows
        public static Head parse(String content) {
            var json = JacksonMapper.getDefault().readTree(content);
            return Head.builder()
                    .contentLength(Optional.ofNullable(json.get("ContentLength")).map(JsonNode::asLong).orElse(0L))
                    .contentEncoding(Optional.ofNullable(json.get("ContentEncoding")).map(JsonNode::asText).orElse(null))
                    .build();
        }

        public boolean isGzipped() {
            return "gzip".equals(contentEncoding);
        }
    }
}
