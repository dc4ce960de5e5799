package io.miraria.ext.proc.network;

import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.ScanDialogBase;
import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.Sshd;
import io.miraria.ext.proc.ssh.SshStore;

import javafx.beans.property.Property;
import javafx.collections.ObservableList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class NetworkScanTest {

    private static Sshd sshd;
    private static int closedPort;

    @BeforeAll
    static void start() throws Exception {
        // The host is started first, so the storage and provider used below exist.
        Host.get();
        sshd = new Sshd();
        // Port 0 takes a free port. The socket closes at the end of the block, so nothing listens
        // on closedPort afterwards.
        try (var s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
    }

    @AfterAll
    static void stop() {
        sshd.close();
    }

    @Test
    void scanAddsTheLocalSshServerOnce() throws Exception {
        // The closed port is listed first, so the one entry found must come from the sshd's port.
        var modal = scan(List.of(closedPort, sshd.getPort()));
        var found = dialog(modal).getSelected().stream()
                .filter(o -> o.getNameKey().startsWith("127.0.0.1:" + sshd.getPort()))
                .toList();
        assertEquals(1, found.size(), dialog(modal).getAvailable().toString());
        assertFalse(found.getFirst().isDisabled());
        finish(modal);
        assertEquals(1, found().size());
        var store = (SshStore) found().getFirst().getStore();
        assertEquals(DataStorage.get().local(), store.getProxy().get());

        // A second scan offers the server again, but finishing keeps the one entry.
        finish(scan(List.of(sshd.getPort())));
        // The second scan offers the server again, but finishing adds no second entry.
        assertEquals(1, found().size());
    }

    @Test
    void hostWithoutListeningServerIsOfferedDisabled() throws Exception {
        var modal = scan(List.of(closedPort));
        var local = dialog(modal).getAvailable().stream()
                .filter(o -> o.getNameKey().startsWith("127.0.0.1"))
                .findFirst()
                .orElseThrow();
        assertTrue(local.isDisabled());
        // A host with no listening server keeps its address and gets this suffix on its name key.
        assertTrue(local.getNameKey().endsWith(" - noListeningSshServer"), local.getNameKey());
        assertFalse(dialog(modal).getSelected().contains(local));
    }

    /** The host's network scan modal, with the local machine and the ports chosen as its fields would be, after its scan. */
    @SuppressWarnings("unchecked")
    private static ModalOverlay scan(List<Integer> ports) throws Exception {
        var modal = ProcessControlProvider.get().createNetworkScanModal();
        var overlay = (NetworkScanOverlay) modal.getContent();
        ((ObservableList<Integer>) field(overlay, "ports")).setAll(ports);
        // Setting the store starts the scan, so the listener is attached before it. Attached
        // afterwards, it could miss the busy phase.
        var done = whenDone(modal);
        ((Property<Object>) field(overlay, "store")).setValue(DataStorage.get().local().ref());
        assertTrue(done.await(60, TimeUnit.SECONDS));
        return modal;
    }

    /** Presses the modal's OK button and waits for its scans to finish. */
    private static void finish(ModalOverlay modal) throws Exception {
        var done = whenDone(modal);
        // The OK action can start further scans, which is why the latch is taken before pressing
        // it.
        modal.getButtons().stream().filter(b -> b.getKey().equals("ok")).findFirst().orElseThrow().getAction().run();
        assertTrue(done.await(60, TimeUnit.SECONDS));
    }

    /** Counts down when the modal's scan dialog has been busy and is done. */
    private static CountDownLatch whenDone(ModalOverlay modal) throws Exception {
        var done = new CountDownLatch(1);
        dialog(modal).getBusy().addListener((o, was, now) -> {
            // Only the change from busy to idle counts, so a listener added while idle waits for a
            // whole scan.
            if (was && !now) {
                done.countDown();
            }
        });
        return done;
    }

    private static List<DataStoreEntry> found() {
        return DataStorage.get().getStoreEntries().stream()
                .filter(e -> e.getStore() instanceof SshStore s
                        && s.getHostAddress().get().equals("127.0.0.1") && s.getPort() == sshd.getPort())
                .toList();
    }

    private static ScanDialogBase dialog(ModalOverlay modal) throws Exception {
        return (ScanDialogBase) field(modal.getContent(), "scanDialog");
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses, so the named
     * field must be declared there.
     */
    private static Object field(Object o, String name) throws Exception {
        var f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
