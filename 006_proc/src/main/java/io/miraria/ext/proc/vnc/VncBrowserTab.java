/*
 * Runs one remote desktop session inside a browser tab. The constructor configures a VNC client
 * with callbacks that turn protocol events into observable image, cursor and connection
 * properties, ask for credentials, and send remote clipboard text either to the local clipboard
 * or, when it looks like file paths, into a file transfer. When the store is a tunnel store whose
 * linked system is usable, a second file system model for that remote system carries file
 * transfers in both directions through a shared temp directory. init connects and sets
 * connectedProperty to true, close stops the client and clears the flag, and each input handler
 * drops events while not connected.
 */
package io.miraria.ext.proc.vnc;

import com.shinyhut.vernacular.client.VernacularClient;
import com.shinyhut.vernacular.client.VernacularConfig;
import com.shinyhut.vernacular.client.exceptions.AuthenticationFailedException;
import com.shinyhut.vernacular.client.exceptions.AuthenticationRequiredException;
import com.shinyhut.vernacular.client.exceptions.NoSupportedSecurityTypesException;
import com.shinyhut.vernacular.client.exceptions.UnsupportedProtocolVersionException;
import com.shinyhut.vernacular.client.exceptions.UnknownMessageTypeException;

import io.miraria.app.browser.BrowserAbstractSessionModel;
import io.miraria.app.browser.BrowserFullSessionModel;
import io.miraria.app.browser.BrowserStoreSessionTab;
import io.miraria.app.browser.action.impl.TransferFilesActionProvider;
import io.miraria.app.browser.file.BrowserEntry;
import io.miraria.app.browser.file.BrowserFileSystemHelper;
import io.miraria.app.browser.file.BrowserFileSystemTabModel;
import io.miraria.app.browser.file.BrowserFileTransferMode;
import io.miraria.app.browser.file.BrowserFileTransferOperation;
import io.miraria.app.comp.Comp;
import io.miraria.app.core.AppImages;
import io.miraria.app.ext.FileEntry;
import io.miraria.app.ext.NetworkTunnelSession;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.process.OsFileSystem;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.platform.ClipboardHelper;
import io.miraria.app.util.DesktopHelper;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.GlobalClipboard;
import io.miraria.app.util.SecretManager;
import io.miraria.app.secret.SecretPromptStrategy;
import io.miraria.app.util.ThreadHelper;
import io.miraria.app.vnc.VncBaseStore;
import io.miraria.core.FileKind;
import io.miraria.core.FilePath;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Cursor;
import javafx.scene.ImageCursor;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;

import lombok.Getter;

@Getter
public class VncBrowserTab extends BrowserStoreSessionTab<VncBaseStore> {

    @Getter
    private final VernacularConfig vncConfig = new VernacularConfig();

    @Getter
    private final VncBaseStore store;

    @Getter
    private final Property<Cursor> cursorProperty = new SimpleObjectProperty<>(Cursor.DEFAULT);

    @Getter
    private final Property<Image> imageProperty = new SimpleObjectProperty<>(AppImages.DEFAULT_IMAGE);

    @Getter
    private final BooleanProperty connectedProperty = new SimpleBooleanProperty();

    @Getter
    private final BrowserFileSystemTabModel fileSystemModel;

    @Getter
    private VernacularClient client;

    @Getter
    private java.awt.Image frameBuffer;

    @Getter
    private VncKeyHandler keyHandler;

    public VncBrowserTab(
            BrowserAbstractSessionModel<?> model,
            DataStoreEntryRef<? extends VncBaseStore> ref
    ) {
        super(model, ref);
        this.store = ref.getStore();
        // The file system model exists only for tunnel stores whose linked system is usable;
        // otherwise it stays null, so the transfer methods return early and remote clipboard text
        // is always copied as plain text.
        if (store instanceof VncTunnelStore tunnelStore && tunnelStore.getSystem().get().getValidity().isUsable()) {
            var shellStore = new VncSystemStore(tunnelStore);
            var tmp = DataStoreEntry.createTempWrapper(shellStore);
            this.fileSystemModel = new BrowserFileSystemTabModel(model, tmp.ref(), BrowserFileSystemTabModel.SelectionMode.ALL);
        } else {
            this.fileSystemModel = null;
        }

        // Keeps a reference to the tab so the error listener below can pass it to closeAsync.
        var self = this;
        vncConfig.setErrorListener(vncException -> {
            // Reports the wrapped cause when there is one, so the user sees the underlying failure
            // rather than the library's wrapper exception.
            var toThrow = vncException.getCause() != null ? vncException.getCause() : vncException;

            // Once connected, errors are reported rather than thrown: unknown message types are
            // logged quietly and the session goes on, while any other error marks the tab
            // disconnected, closes the tab when a file system model exists, and shows an error,
            // adding a documentation link for unsupported protocol versions.
            if (connectedProperty.get()) {
                if (vncException instanceof UnknownMessageTypeException) {
                    ErrorEventFactory
                            .fromThrowable(toThrow)
                            .expected()
                            .omit()
                            .handle();
                } else {
                    connectedProperty.setValue(false);
                    if (fileSystemModel != null) {
                        browserModel.closeAsync(self);
                    }
                    var event = ErrorEventFactory.fromThrowable(toThrow);
                    if (vncException instanceof UnsupportedProtocolVersionException) {
                        event = event.documentationLink(DocumentationLink.REAL_VNC);
                    }
                    event.expected().handle();
                }

                return;
            }

            // While still connecting, a failed or missing authentication clears the stored secrets
            // for this entry, so the next attempt asks again instead of reusing the rejected
            // values.
            if (vncException instanceof AuthenticationFailedException || vncException instanceof AuthenticationRequiredException) {
                SecretManager.clearAll(entry.get().getUuid());
            }

            if (vncException instanceof NoSupportedSecurityTypesException ns) {
                throw ErrorEventFactory.expected(new RuntimeException("VNC server requires unsupported authentication.\n\n" + ns.getMessage()));
            }

            // Connection-time errors are thrown out of the listener as expected errors; checked
            // causes are wrapped in a RuntimeException first.
            var re = toThrow instanceof RuntimeException r1 ? r1 : new RuntimeException(toThrow);
            throw ErrorEventFactory.expected(re);
        });
        // The username comes from the store first. If the lookup throws or returns null, the user
        // is prompted, and an empty string is sent when the prompt yields nothing.
        vncConfig.setUsernameSupplier(() -> {
            try {
                var user = store.retrieveUser();
                if (user != null) {
                    return user;
                }
            } catch (Exception ex) {
                // A failing store lookup is reported but does not stop the prompt below from
                // running.
                ErrorEventFactory.fromThrowable(ex).handle();
            }

            var user = SecretManager.retrieve(new SecretPromptStrategy(), "VNC login username", entry.get().getUuid(),
                    0, true);
            if (user != null) {
                return user.getSecretValue();
            }

            return "";
        });
        vncConfig.setPasswordSupplier(() -> {
            // With no password strategy configured, an empty password is sent and no prompt is
            // shown.
            if (store.getPassword() == null) {
                return "";
            }

            var pass = SecretManager.retrieve(store.getPassword(), "VNC login password", entry.get().getUuid(),
                    1, true);
            if (pass != null) {
                return pass.getSecretValue();
            }

            return "";
        });

        // Each screen update is converted and replaces the whole image property, so observers
        // always see the latest full frame.
        vncConfig.setScreenUpdateListener(imageBuffer -> {
            var img = VncImages.toImage(imageBuffer);
            imageProperty.setValue(img);
        });

        vncConfig.setMousePointerUpdateListener((imageBuffer, hotspot) -> {
            // frameBuffer holds the last cursor image. The cursor is rebuilt only when the pixel
            // hash differs from that image, which avoids creating a new ImageCursor on every
            // update. The image is padded to 32 by 32 before conversion.
            if (frameBuffer == null || Arrays.hashCode(VncImages.pixels(frameBuffer)) != Arrays.hashCode(VncImages.pixels(imageBuffer))) {
                var extended = VncImages.extend(imageBuffer, 32, 32);
                var img = VncImages.toImage(extended);
                cursorProperty.setValue(new ImageCursor(img, hotspot.x, hotspot.y));
                frameBuffer = imageBuffer;
            }
        });

        vncConfig.setEnableCopyrectEncoding(true);
        vncConfig.setEnableHextileEncoding(true);
        vncConfig.setEnableRreEncoding(true);
        vncConfig.setEnableZLibEncoding(true);

        vncConfig.setBellListener(v -> {
            Toolkit.getDefaultToolkit().beep();
        });

        vncConfig.setRemoteClipboardListener(s -> {
            if (fileSystemModel == null) {
                ClipboardHelper.copyText(s);
                return;
            }

            // Text counts as files only if a shell is available and every line looks like a path
            // for that shell's OS type. For example, two lines that each hold an absolute path are
            // both transferred, while a single plain-text line sends the whole text to the local
            // clipboard. An empty string has no lines, so allMatch is true and an empty list is
            // dropped.
            var foundFile = fileSystemModel.getFileSystem().getShell().isPresent() && s.lines().allMatch(line -> {
                var os = fileSystemModel.getFileSystem().getShell().get().getOsType();
                var fs = OsFileSystem.of(os);
                return fs.isProbableFilePath(line);
            });
            if (foundFile) {
                try {
                    var files = new ArrayList<BrowserEntry>();
                    // Each line becomes a remote entry wrapper. The cast to the full session model
                    // throws for any other model type, and the catch below reports that.
                    for (String line : s.lines().toList()) {
                        var fs = BrowserFileSystemHelper.getRemoteWrapper(fileSystemModel.getFileSystem(), FilePath.of(line));
                        files.add(new BrowserEntry(fs, null));
                    }
                    ((BrowserFullSessionModel) browserModel).getLocalTransfersStage().drop(fileSystemModel, files);
                } catch (Exception e) {
                    ErrorEventFactory.fromThrowable(e).handle();
                }
                return;
            }

            ClipboardHelper.copyText(s);
        });

        vncConfig.setUseLocalMousePointer(true);
        // The client is built from the fully configured vncConfig, and the key handler sends its
        // key events through this same client.
        client = new VernacularClient(vncConfig);
        keyHandler = new VncKeyHandler(client);

        // Local clipboard text is pushed to the remote side only while connected; read failures
        // are reported without interrupting the user.
        GlobalClipboard.addListener(c -> {
            try {
                if (c.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
                    var data = (String) c.getData(DataFlavor.stringFlavor);
                    if (connectedProperty.get()) {
                        client.copyText(data);
                    }
                }
            } catch (Exception ex) {
                ErrorEventFactory.fromThrowable(ex).expected().omit().handle();
            }
        });
    }

    /**
     * Copies local paths into the remote transfer directory on a background thread, routed through
     * the tunnel host, and then asks the remote shell to browse that directory. Progress updates
     * are ignored and the cancel flag stays false.
     */
    public void transferLocalFiles(List<Path> files) {
        if (fileSystemModel == null) {
            return;
        }

        ThreadHelper.runFailableAsync(() -> {
            var target = getTransferDirectoryEntry();
            var op = BrowserFileTransferOperation.ofLocal(
                    target,
                    files,
                    BrowserFileTransferMode.COPY,
                    false,
                    progress -> {},
                    new SimpleBooleanProperty(false));
            // The cast holds because fileSystemModel is non-null only for tunnel stores.
            var store = (VncTunnelStore) entry.getStore();
            var action = TransferFilesActionProvider.Action.builder()
                    .operation(op)
                    .target(store.getTunnelHost().asNeeded())
                    .build();
            action.executeSync();

            openRemoteDirectory(target.getPath());
        });
    }

    /**
     * Follows the same flow as transferLocalFiles, but for entries already held by a file browser,
     * so it uses the plain constructor instead of ofLocal.
     */
    public void transferRemoteEntries(List<FileEntry> files) {
        if (fileSystemModel == null) {
            return;
        }

        ThreadHelper.runFailableAsync(() -> {
            var target = getTransferDirectoryEntry();
            var op = new BrowserFileTransferOperation(
                    target,
                    files,
                    BrowserFileTransferMode.COPY,
                    false,
                    progress -> {},
                    new SimpleBooleanProperty(false));
            var store = (VncTunnelStore) entry.getStore();
            var action = TransferFilesActionProvider.Action.builder()
                    .operation(op)
                    .target(store.getTunnelHost().asNeeded())
                    .build();
            action.executeSync();

            openRemoteDirectory(target.getPath());
        });
    }

    /**
     * Creates the shared transfer directory under the remote system's temp directory, such as
     * /tmp/miraria-transfer, if it is missing.
     */
    private FileEntry getTransferDirectoryEntry() {
        // orElseThrow fails the transfer if the remote file system has no shell. mkdirs runs on
        // every transfer, so the same directory is reused each time.
        var tempDir = fileSystemModel.getFileSystem().getShell().orElseThrow()
                .getSystemTemporaryDirectory()
                .join("miraria-transfer");
        fileSystemModel.getFileSystem().mkdirs(tempDir);
        return BrowserFileSystemHelper.getRemoteWrapper(fileSystemModel.getFileSystem(), tempDir);
    }

    private void openRemoteDirectory(FilePath filePath) {
        DesktopHelper.browsePathRemote(
                fileSystemModel.getFileSystem().getShell().orElseThrow(),
                filePath,
                FileKind.DIRECTORY);
    }

    @Override
    public Comp<?> comp() {
        return new VncComp(this);
    }

    @Override
    public boolean canImmediatelyClose() {
        // Closing is held back only when the file system model refuses to close immediately.
        if (fileSystemModel != null && !fileSystemModel.canImmediatelyClose()) {
            return false;
        }

        return true;
    }

    @Override
    public void init() {
        if (fileSystemModel != null) {
            // The file system model is initialised before the VNC connection opens.
            fileSystemModel.init();
        }

        // With an active tunnel session, the client connects to the effective host at the
        // session's forwarded local port. Without one, it connects to the tunnel host's name, or
        // localhost when that name is null, on the configured VNC port. Direct stores use their
        // own effective host and port.
        if (store instanceof VncTunnelStore vncTunnelStore) {
            var session = (NetworkTunnelSession) vncTunnelStore.getSession();
            if (session != null) {
                client.start(store.getEffectiveHost(), session.getLocalPort());
            } else {
                var tunnelHost = vncTunnelStore.getTunnelHost();
                var tunnelHostName = tunnelHost.getStore().getTunnelHostName();
                if (tunnelHostName == null) {
                    tunnelHostName = "localhost";
                }

                client.start(tunnelHostName, vncTunnelStore.getPort());
            }
        } else if (store instanceof VncDirectStore direct) {
            client.start(store.getEffectiveHost(), direct.getEffectivePort());
        }

        // The flag is set only after start returns, so errors raised during start take the rethrow
        // path of the error listener. The first pointer move is sent only once input is accepted.
        connectedProperty.set(true);
        handleMouseMove(0, 0);
    }

    @Override
    public void close() {
        client.stop();
        // Clearing the flag makes every input handler and the clipboard listener ignore later
        // events.
        connectedProperty.set(false);

        if (fileSystemModel != null) {
            fileSystemModel.close();
        }
    }

    public void handleKeyEvent(KeyEvent keyEvent) {
        if (!connectedProperty.get()) {
            return;
        }

        keyHandler.handle(keyEvent);
    }

    public void handleMouseMove(int x, int y) {
        if (!connectedProperty.get()) {
            return;
        }

        client.moveMouse(x, y);
    }

    public void handleMousePress(int mouseButton) {
        if (!connectedProperty.get()) {
            return;
        }

        client.updateMouseButton(mouseButton, true);
    }

    public void handleScroll(double deltaY) {
        if (!connectedProperty.get()) {
            return;
        }

        // Only the sign matters: one step is sent per event, so a deltaY of -40 gives a single
        // scrollDown, and zero or any positive value gives scrollUp.
        if (deltaY < 0) {
            client.scrollDown();
        } else {
            client.scrollUp();
        }
    }

    public void handleMouseRelease(int mouseButton) {
        if (!connectedProperty.get()) {
            return;
        }

        client.updateMouseButton(mouseButton, false);
    }
}
