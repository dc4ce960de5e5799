// Stand-in for the host application's GithubReleaseDownloader: fetches a release asset from GitHub; there is no network here, so every download is refused.
package io.miraria.app.util;

import io.miraria.app.issue.ErrorEventFactory;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Predicate;

public class GithubReleaseDownloader {

    public static Path getDownloadTempFile(String repository, String name, Predicate<String> filter) throws IOException {
        throw ErrorEventFactory.expected(new IOException("Cannot download " + name + " of " + repository + ": no network here"));
    }

    public static void extractTarEntry(Path archive, String entry, Path target) throws IOException {
        throw new IOException("Cannot extract " + entry + " from " + archive);
    }
}
