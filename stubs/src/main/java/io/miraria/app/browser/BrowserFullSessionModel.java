// Stand-in for the host application's BrowserFullSessionModel: the file browser's set of open session tabs.
package io.miraria.app.browser;

import java.nio.file.Path;

import lombok.Getter;

@Getter
public class BrowserFullSessionModel extends BrowserAbstractSessionModel<BrowserStoreSessionTab<?>> {

    public static final BrowserFullSessionModel DEFAULT = new BrowserFullSessionModel();

    /** Where remote files dropped onto the local side are downloaded to. */
    private final BrowserTransferModel localTransfersStage =
            new BrowserTransferModel(Path.of(System.getProperty("java.io.tmpdir"), "miraria-downloads"));

    /**
     * Opens a file system tab for the entry: the factory's file system, else the store's own, at the
     * path the function picks (null for the default). The console start has no window, so this runs
     * at once and prints the directory listing.
     */
    public void openFileSystemAsync(
            io.miraria.app.storage.DataStoreEntryRef<?> entry,
            io.miraria.core.FailableFunction<io.miraria.app.storage.DataStoreEntryRef<io.miraria.app.ext.FileSystemStore>, io.miraria.app.ext.FileSystem, Exception> factory,
            io.miraria.core.FailableFunction<io.miraria.app.ext.FileSystem, io.miraria.core.FilePath, Exception> path,
            javafx.beans.property.BooleanProperty busy) {
        try (var fs = factory != null
                ? factory.apply(entry.asNeeded())
                : ((io.miraria.app.ext.FileSystemStore) entry.getStore()).createFileSystem()) {
            fs.open();
            var dir = path != null ? path.apply(fs) : null;
            if (dir == null) {
                dir = fs.pwd().orElse(io.miraria.core.FilePath.of("/"));
            }
            System.out.println("Opened " + entry.get().getName() + " at " + dir);
            try (var list = fs.listFiles(fs, dir)) {
                list.forEach(e -> System.out.println(e.getKind() + "\t" + e.getPath()));
            }
        } catch (Exception e) {
            io.miraria.app.issue.ErrorEventFactory.fromThrowable(e).handle();
        }
    }

    /**
     * Opens a session tab: it is added and connected, and its content is shown in a window with the
     * title until the window is closed, which closes the tab.
     */
    public void openSync(BrowserStoreSessionTab<?> tab, String title) throws Exception {
        sessionEntries.add(tab);
        try {
            tab.init();
        } catch (Exception e) {
            sessionEntries.remove(tab);
            throw e;
        }
        var closed = new java.util.concurrent.CountDownLatch(1);
        Runnable show = () -> {
            var stage = new javafx.stage.Stage();
            stage.setTitle(title);
            stage.setScene(new javafx.scene.Scene(tab.comp().createRegion(), 1024, 768));
            stage.setOnHidden(e -> {
                closeSync(tab);
                closed.countDown();
            });
            stage.show();
        };
        try {
            javafx.application.Platform.startup(show);
        } catch (IllegalStateException running) {
            javafx.application.Platform.runLater(show);
        }
        closed.await();
    }

    /**
     * Opens a file system tab for the entry and waits until it shows the directory the function picks
     * (its working directory when that gives null); returns the tab.
     */
    @lombok.SneakyThrows
    public io.miraria.app.browser.file.BrowserFileSystemTabModel openFileSystemSync(
            io.miraria.app.storage.DataStoreEntryRef<? extends io.miraria.app.ext.FileSystemStore> entry,
            io.miraria.core.FailableFunction<io.miraria.app.storage.DataStoreEntryRef<io.miraria.app.ext.FileSystemStore>, io.miraria.app.ext.FileSystem, Exception> factory,
            io.miraria.core.FailableFunction<io.miraria.app.browser.file.BrowserFileSystemTabModel, io.miraria.core.FilePath, Exception> path,
            javafx.beans.property.BooleanProperty busy,
            boolean select) {
        var tab = new io.miraria.app.browser.file.BrowserFileSystemTabModel(this, entry, io.miraria.app.browser.file.BrowserFileSystemTabModel.SelectionMode.ALL);
        tab.init();
        var dir = path != null ? path.apply(tab) : null;
        tab.cdSync(dir != null ? dir : tab.getFileSystem().pwd().orElse(io.miraria.core.FilePath.of("/")));
        return tab;
    }
}
