// Stand-in for the host application's BrowserEntry: one row of a browser file listing.
package io.miraria.app.browser.file;

import io.miraria.app.ext.FileEntry;

import lombok.Getter;

@Getter
public class BrowserEntry {

    private final FileEntry rawFileEntry;
    private final BrowserFileSystemTabModel model;

    /** The model is the tab the row is listed in; null for a row made outside a listing. */
    public BrowserEntry(FileEntry rawFileEntry, BrowserFileSystemTabModel model) {
        this.rawFileEntry = rawFileEntry;
        this.model = model;
    }

    /** The file's name, without its directory. */
    public String getFileName() {
        return rawFileEntry.getPath().getFileName();
    }
}
