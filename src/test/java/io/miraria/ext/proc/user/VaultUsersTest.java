package io.miraria.ext.proc.user;

import static org.junit.jupiter.api.Assertions.*;

import io.miraria.app.HostMain;
import io.miraria.app.core.AppI18n;
import io.miraria.app.issue.ErrorEvent;
import io.miraria.app.platform.PlatformThread;
import io.miraria.app.storage.DataStorageUserHandler;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.ext.proc.Host;
import io.miraria.ext.uacc.LicencePagesTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The vault users, through the user handler that the start takes from ProcessControlProviderImpl. A restart is a new
// start in its own JVM on the data directory; its login is asked on the console, answered from the input.
class VaultUsersTest {

    /** The start, then a button of the users page as the host's settings window has it: "add" or "edit" (the row's). */
    public static final class UsersPage {
        /**
         * args[1] is the data directory and args[2] the button, "add" or anything else for edit.
         */
        public static void main(String[] args) throws Exception {
            new HostMain(Path.of(args[1]), System.out).init();
            var code = 0;
            try {
                if (args[2].equals("add")) {
                    UserCreationDialog.show();
                } else {
                    UserEditDialog.show();
                }
            } catch (Exception e) {
                // The dialog's error goes to stderr, and the process ends with code 1.
                System.err.println(e.getMessage());
                code = 1;
            }
            // halt ends the JVM at once, without shutdown hooks, with code 0 or 1.
            Runtime.getRuntime().halt(code);
        }
    }

    // Input lines: each field of the dialog, then an empty line for its default button (OK).
    private static Host.Started list(Path data, String passphrase) {
        // The passphrase line, then an empty line for the login dialog's OK.
        return Host.start(HostMain.class, data, passphrase + "\n\n", "list");
    }

    private static Host.Started page(Path data, String input, String button) {
        return Host.start(UsersPage.class, data, input, button);
    }

    private static void lock(Path data, String passphrase) {
        // User name, passphrase and its repeat, then an empty line for OK.
        var created = page(data, "alice\n" + passphrase + "\n" + passphrase + "\n\n", "add");
        assertEquals(0, created.code(), created.out());
    }

    @Test
    void lockedVaultOpensOnlyWithTheRightPassphrase(@TempDir Path data) {
        lock(data, "right horse");
        var wrong = list(data, "wrong horse");
        // A wrong passphrase ends the start with code 1 before anything is listed.
        assertEquals(1, wrong.code(), wrong.out());
        assertFalse(wrong.out().contains("local\tlocal"), wrong.out());
        var right = list(data, "right horse");
        assertEquals(0, right.code(), right.out());
        assertTrue(right.out().contains("== loginAlertTitle"), right.out());
        assertTrue(right.out().contains("local\tlocal"), right.out());
    }

    @Test
    void changedPassphraseReplacesTheOldOne(@TempDir Path data) {
        lock(data, "old horse");
        // The old passphrase and OK for the login, then the new one twice and OK.
        var changed = page(data, "old horse\n\nnew horse\nnew horse\n\n", "edit");
        assertEquals(0, changed.code(), changed.out());
        assertEquals(1, list(data, "old horse").code());
        assertEquals(0, list(data, "new horse").code());
    }

    @Test
    void secondUserNeedsTheTeamLicence(@TempDir Path data) throws Exception {
        lock(data, "horse");
        // Login and OK first, then bob's name, passphrase, repeat and OK.
        var second = page(data, "horse\n\nbob\nbob pass\nbob pass\n\n", "add");
        assertEquals(1, second.code(), second.out());
        assertTrue(second.out().contains("Vaults with several users areOnlySupported AppSuite Professional"), second.out());
        // A refused user is never written to users.json.
        assertFalse(Files.readString(data.resolve("users.json")).contains("bob"));
    }

    @Test
    void secondUserOnTheUsersPageIsRefusedAsAnErrorReport() throws Exception {
        Host.get();
        LicencePagesTest.startFx();
        var manager = VaultUserManager.current();
        var user = new VaultUser("first-user", UserAuthMethod.Password.ofPassword(InPlaceSecretValue.of("horse")));
        // In memory only, and removed in finally so other tests see no user.
        manager.getUsers().add(user);
        UserListModel.getInstance().reload(false);
        // Run on another thread because it returns only once the page's window has closed. It is
        // joined after the close.
        var page = CompletableFuture.runAsync(() -> Host.run("page", "users"));
        try {
            Stage stage = null;
            // Waits at most 300 × 100 ms = 30 s for the Stage titled "users".
            for (int i = 0; i < 300 && stage == null; i++) {
                Thread.sleep(100);
                stage = (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage s && "users".equals(s.getTitle()))
                        .findFirst().orElse(null);
            }
            // The count before the click, compared after it to find the one new report.
            var reported = ErrorEvent.getReported();
            var shown = stage;
            // The add button is found by its graphic's label text and fired on the JavaFX thread.
            PlatformThread.runLaterIfNeededBlocking(() -> shown.getScene().getRoot().lookupAll(".button").stream()
                    .map(Button.class::cast)
                    .filter(b -> b.getGraphic() != null && b.getGraphic().lookupAll(".label").stream()
                            .anyMatch(l -> AppI18n.get("addUser").equals(((Label) l).getText())))
                    .findFirst().orElseThrow().fire());
            // Reported on the JavaFX thread once the button's handler has thrown.
            for (int i = 0; i < 100 && ErrorEvent.getReported() == reported; i++) {
                Thread.sleep(100);
            }
            // Exactly one report, not more.
            assertEquals(reported + 1, ErrorEvent.getReported());
            PlatformThread.runLaterIfNeededBlocking(shown::close);
            page.get(30, TimeUnit.SECONDS);
        } finally {
            manager.getUsers().remove(user);
            UserListModel.getInstance().reload(false);
        }
    }

    @Test
    void usersPageShowsTheUserRows() throws Exception {
        Host.get();
        LicencePagesTest.startFx();
        var manager = VaultUserManager.current();
        var passphrase = InPlaceSecretValue.of("page horse");
        var user = new VaultUser("page-user", UserAuthMethod.Password.ofPassword(passphrase));
        // In memory only: the shared data directory stays without users.json, so other starts on it need no login.
        manager.getUsers().add(user);
        // Unlocked, so the row shows this user as "(me)".
        assertTrue(manager.unlockUser("page-user", passphrase));
        UserListModel.getInstance().reload(false);
        try {
            var page = (StackPane) LicencePagesTest.buildInScene(() -> DataStorageUserHandler.getInstance().createOverview().build());
            // Child 0 hidden and child 1, the list, shown: the list appears only with users
            // present.
            assertFalse(page.getChildren().get(0).isVisible());
            var list = page.getChildren().get(1);
            assertTrue(list.isVisible());
            assertTrue(list.lookupAll(".label").stream().anyMatch(l -> "page-user (me)".equals(((Label) l).getText())));
        } finally {
            manager.getUsers().remove(user);
            UserListModel.getInstance().reload(false);
        }
    }
}
