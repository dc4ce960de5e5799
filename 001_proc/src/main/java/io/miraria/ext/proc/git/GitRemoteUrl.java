/*
 * Sorts a git remote string into http(s), ssh or scp-style, or local file remotes, each wrapped in
 * its own subclass whose normalize gives a comparable form. parse tries the kinds in a fixed order
 * and returns empty for null, blank, relative or unparseable input.
 */
package io.miraria.ext.proc.git;

import io.miraria.core.FilePath;
import io.miraria.core.OsType;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Optional;

import lombok.Getter;

@Getter
public abstract class GitRemoteUrl {
    private final String url;

    public static Optional<GitRemoteUrl> parse(String v) {
        if (v == null || v.isBlank()) {
            return Optional.empty();
        }

        v = v.strip();
        if (v.startsWith("http:") || v.startsWith("https:")) {
            return Optional.of(new HttpGitRemoteUrl(v));
        }

        if (v.startsWith("ssh:") || (!v.contains("://") && v.contains(":") && v.contains("@"))) {
            return Optional.of(new ScpGitRemoteUrl(v));
        }

        if (v.startsWith("file://")) {
            var pathPart = v.substring("file://".length());
            if (OsType.ofLocal() == OsType.WINDOWS && pathPart.startsWith("/")) {
                pathPart = pathPart.substring(1);
            }
            var path = FilePath.parse(pathPart);
            if (path == null) {
                return Optional.empty();
            }

            var pathString = OsType.ofLocal() == OsType.WINDOWS ? "/" : "";
            pathString += path.toUnix();
            return Optional.of(new LocalGitRemoteUrl(pathString, path.asLocalPath()));
        }

        // Bare paths are accepted only when absolute; relative paths fall through to empty.
        if (v.contains("/") || v.contains("\\")) {
            try {
                var path = Path.of(v);
                if (path.isAbsolute()) {
                    var asPathString = OsType.ofLocal() == OsType.WINDOWS ? "/" : "";
                    asPathString += FilePath.of(path).toUnix();
                    return Optional.of(new LocalGitRemoteUrl(asPathString, path));
                }
            } catch (InvalidPathException e) {
                return Optional.empty();
            }
        }

        return Optional.empty();
    }

    protected GitRemoteUrl(String url) {
        this.url = url;
    }

    @Getter
    public static final class LocalGitRemoteUrl extends GitRemoteUrl {

        private final Path path;

        protected LocalGitRemoteUrl(String url, Path path) {
            super(url);
            this.path = path;
        }

        @Override
        public String normalize() {
            throw new UnsupportedOperationException();
        }
    }

    public static final class HttpGitRemoteUrl extends GitRemoteUrl {

        protected HttpGitRemoteUrl(String url) {
            super(url);
        }

        @Override
        public String normalize() {
            return getUrl();
        }
    }

    public static final class ScpGitRemoteUrl extends GitRemoteUrl {

        protected ScpGitRemoteUrl(String url) {
            super(url);
        }

        @Override
        public String normalize() {
            var normalizedSsh = getUrl()
                    // SCP type urls
                    .replaceAll("^\\w+:(//)?", "")
                    .replaceFirst(":", "/")
                    .replaceAll("git@", "https://")
                    .replaceAll("\\.git$", "");
            return normalizedSsh;
        }
    }

    public abstract String normalize();
}
