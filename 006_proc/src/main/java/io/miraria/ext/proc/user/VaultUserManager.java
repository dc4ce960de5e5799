/*
 * Manages vault users and which one is logged in, acting as the DataStorageUserHandler that
 * storage asks for the active user and encryption key. init() must run first: it sets the storage
 * directory and loads users either from a single legacy token in preferences or from users.json.
 * Login goes through login() and unlockUser(), which set currentUser, and getEncryptionKey() then
 * hands out that user's key. Adding or removing a user or changing a password marks the list
 * dirty, and save() writes users.json only then.
 */
package io.miraria.ext.proc.user;

import com.fasterxml.jackson.core.type.TypeReference;

import io.miraria.app.comp.Comp;
import io.miraria.app.core.AppCache;
import io.miraria.app.core.AppRestart;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStorageUserHandler;
import io.miraria.app.util.EncryptionToken;
import io.miraria.app.util.LicenseProvider;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.core.JacksonMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;

import lombok.Getter;
import lombok.SneakyThrows;

public final class VaultUserManager implements DataStorageUserHandler {

    private Path storageDirectory;

    @Getter
    private VaultUser currentUser;

    @Getter
    private List<VaultUser> users;

    private boolean dirty;

    public static VaultUserManager current() {
        // Assumes the installed handler is this class; any other type fails the cast.
        return (VaultUserManager) DataStorageUserHandler.getInstance();
    }

    public int getUserCount() {
        // Reports 0 while nobody is logged in, even if users are stored.
        return currentUser != null ? users.size() : 0;
    }

    @SneakyThrows
    public void init() {
        storageDirectory = DataStorage.getStorageDirectory();
        var usersFile = storageDirectory.resolve("users.json");
        var usersExist = Files.exists(usersFile);
        var legacyKey = AppPrefs.get().getLockCrypt();
        // A non-blank legacy token in preferences wins over users.json; it becomes a single user
        // named "legacy" whose key is not derived until unlock.
        if (legacyKey.get() != null && !legacyKey.get().isBlank()) {
            var token = EncryptionToken.builder().token(legacyKey.get()).build();
            users = new ArrayList<>();
            users.add(new VaultUser("legacy", UserAuthMethod.Password.builder().encryptedToken(token).build()));
            UserListModel.getInstance().reload(false);
            return;
        }

        if (!usersExist) {
            users = new ArrayList<>();
            UserListModel.getInstance().reload(false);
            return;
        }

        try {
            var mapper = JacksonMapper.getDefault();
            users = mapper.readValue(usersFile.toFile(), new TypeReference<ArrayList<VaultUser>>() {});
            // A file holding JSON null yields null, and null entries are dropped, so users is
            // always a non-null list without null elements after this.
            if (users != null) {
                users = users.stream().filter(Objects::nonNull).collect(Collectors.toCollection(ArrayList::new));
            } else {
                users = new ArrayList<>();
            }
        } catch (IOException ex) {
            throw new IOException("Unable to read vault users file " + usersFile, ex);
        }

        UserListModel.getInstance().reload(false);
    }

    public void save() {
        if (!dirty) {
            return;
        }

        var usersFile = storageDirectory.resolve("users.json");
        // No empty file is created when there are no users and none was saved before; an existing
        // file is still overwritten with an empty list.
        if (users.size() == 0 && !Files.exists(usersFile)) {
            return;
        }

        var mapper = JacksonMapper.getDefault();
        try {
            Files.createDirectories(usersFile.getParent());
            mapper.writeValue(usersFile.toFile(), users);
            // Cleared only after a successful write, so a failed save is retried on the next call.
            dirty = false;
        } catch (IOException ex) {
            ErrorEventFactory.fromThrowable(ex).handle();
        }
    }

    public void login() {
        if (users.size() == 0) {
            return;
        }

        // More than one user needs the "team" license feature; without it no login prompt is shown
        // at all.
        if (users.size() > 1 && !LicenseProvider.get().getFeature("team").isSupported()) {
            return;
        }

        // With one user that name is preselected; otherwise the last user cached by a successful
        // unlock or add is offered.
        var defaultUser = users.size() == 1 ? users.getFirst().getName() :
                AppCache.getNonNull("lastUser", String.class, () -> null);
        LoginDialog.promptLogin(defaultUser, users.size() > 1);
    }

    public SecretKey getEncryptionKey() {
        if (users.size() == 0) {
            return null;
        }

        if (currentUser == null) {
            return null;
        }

        return currentUser.getAuthMethod().getEncryptionKey();
    }

    public Comp<?> createOverview() {
        return UserListModel.getInstance().createComp();
    }

    @Override
    public String getActiveUser() {
        return currentUser != null ? currentUser.getName() : null;
    }

    public void removeUser(VaultUser user) {
        users.remove(user);
        dirty = true;
        currentUser = null;

        // Deleting the legacy user also clears the preference token, or init() would recreate it
        // on the restart that follows.
        if (user.getName().equals("legacy")) {
            AppPrefs.get().getLockCrypt().set(null);
        }
        DataStorage.get().forceRewrite();
        AppRestart.restart();
    }

    public boolean isLegacyVault() {
        if (users.size() == 1 && users.getFirst().getName().equals("legacy")) {
            return true;
        }

        return false;
    }

    public boolean unlockUser(String name, InPlaceSecretValue password) {
        // Names are matched exactly here, while addUser() rejects names that differ only in case.
        var user = users.stream().filter(user1 -> user1.getName().equals(name)).findFirst();
        if (user.isEmpty()) {
            return false;
        }

        if (password == null) {
            return false;
        }

        // For "legacy" the password-only derivation is tried first; if it fails, the check falls
        // through to the vault-key derivation below.
        if (name.equals("legacy")) {
            if (user.get().getAuthMethod() instanceof UserAuthMethod.Password p1 && p1.unlockLegacy(password)) {
                currentUser = user.get();
                AppCache.update("lastUser", currentUser.getName());
                return true;
            }
        }

        if (user.get().getAuthMethod() instanceof UserAuthMethod.Password p && p.unlock(password)) {
            currentUser = user.get();
            AppCache.update("lastUser", currentUser.getName());
            return true;
        }


        return false;
    }

    public void addUser(String username, InPlaceSecretValue password) {
        if (username == null || username.isBlank()) {
            return;
        }

        if (password == null || password.getSecret().length == 0) {
            return;
        }

        // Rejects case-insensitive duplicates, e.g. "Alice" when "alice" exists, without any
        // feedback.
        if (users.stream().anyMatch(user -> user.getName().equalsIgnoreCase(username))) {
            return;
        }

        var authMethod = UserAuthMethod.Password.ofPassword(password);
        var user = new VaultUser(username, authMethod);
        users.add(user);
        dirty = true;
        // The first user added while nobody is logged in becomes the current user right away.
        if (currentUser == null) {
            currentUser = user;
        }

        UserListModel.getInstance().reload(true);
        AppCache.update("lastUser", username);
        save();

        // With encryptAllVaultData on, storage is rewritten when the first or the second user is
        // added.
        if (users.size() == 1 && AppPrefs.get().encryptAllVaultData().get()) {
            DataStorage.get().forceRewrite();
        }
        if (users.size() == 2 && AppPrefs.get().encryptAllVaultData().get()) {
            DataStorage.get().forceRewrite();
        }
    }

    public void changePassword(InPlaceSecretValue newPassword) {
        if (currentUser == null) {
            return;
        }

        if (newPassword == null) {
            return;
        }

        // A new token and key replace the old ones; the cached user token is invalidated and
        // storage is rewritten, if present, under the new key.
        var newMethod = UserAuthMethod.Password.ofPassword(newPassword);
        currentUser.setAuthMethod(newMethod);
        dirty = true;
        EncryptionToken.invalidateUserToken();
        if (DataStorage.get() != null) {
            DataStorage.get().forceRewrite();
        }
    }
}
