// Stand-in for the host application's BrowserTransferModel: the local transfer stage; dropped remote entries are downloaded into a local folder.
package io.miraria.app.browser;

import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.ext.FileEntry;
import io.miraria.app.util.ThreadHelper;
import io.miraria.core.FileKind;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;

@Getter
public class BrowserTransferModel {

    public record Item(BrowserFileSystemTabModel model, BrowserEntry entry, Path localFile) {}

    private final Path downloadDirectory;
    private final List<Item> items = new CopyOnWriteArrayList<>();

    public BrowserTransferModel(Path downloadDirectory) {
        this.downloadDirectory = downloadDirectory;
    }

    /** Adds the entries to the stage and downloads them in the background. */
    public void drop(BrowserFileSystemTabModel model, List<BrowserEntry> entries) {
        var added = entries.stream()
                .map(e -> new Item(model, e, downloadDirectory.resolve(e.getRawFileEntry().getPath().getFileName())))
                .toList();
        items.addAll(added);
        ThreadHelper.runFailableAsync(() -> {
            Files.createDirectories(downloadDirectory);
            for (var item : added) {
                download(item.entry().getRawFileEntry(), item.localFile());
            }
        });
    }

    private static void download(FileEntry entry, Path local) throws IOException {
        if (entry.getKind() == FileKind.DIRECTORY) {
            Files.createDirectories(local);
            try (var children = entry.getFileSystem().listFiles(entry.getFileSystem(), entry.getPath())) {
                for (var child : children.toList()) {
                    download(child, local.resolve(child.getPath().getFileName()));
                }
            }
            return;
        }
        try (var in = entry.getFileSystem().openInput(entry.getPath())) {
            Files.copy(in, local, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
