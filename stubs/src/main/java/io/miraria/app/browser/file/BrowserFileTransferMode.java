// Stand-in for the host application's BrowserFileTransferMode: whether a transfer copies or moves.
package io.miraria.app.browser.file;

public enum BrowserFileTransferMode {
    COPY
}
