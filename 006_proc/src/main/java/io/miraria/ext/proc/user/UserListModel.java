/*
 * Holds a single observable list of vault users that the UI binds to. reload() copies the
 * manager's users into it on the platform thread. createComp() switches between an empty-state
 * view and the user list as the list becomes empty or non-empty.
 */
package io.miraria.ext.proc.user;

import io.miraria.app.comp.Comp;
import io.miraria.app.comp.base.MultiContentComp;
import io.miraria.app.prefs.AppPrefs;
import io.miraria.app.platform.PlatformThread;

import java.util.LinkedHashMap;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.Getter;

@Getter
public final class UserListModel {

    private static final UserListModel instance = new UserListModel();
    private final ObservableList<VaultUser> users = FXCollections.observableArrayList();

    public static UserListModel getInstance() {
        return instance;
    }

    void reload(boolean requiresRestart) {
        // Blocks the caller until the UI thread has applied the copy, so code after reload() sees
        // the updated list.
        PlatformThread.runLaterIfNeededBlocking(() -> {
            var manager = VaultUserManager.current();
            users.setAll(manager.getUsers());
            // Only marks in preferences that a restart is needed; it does not restart.
            if (requiresRestart) {
                AppPrefs.get().getRequiresRestart().set(true);
            }
        });
    }

    public Comp<?> createComp() {
        LinkedHashMap<Comp<?>, ObservableValue<Boolean>> map = new LinkedHashMap<>();
        // The two bindings are exact opposites, so exactly one view is visible at any moment.
        map.put(new EmptyUsersComp(), Bindings.isEmpty(users));
        map.put(new UserListComp(), Bindings.isNotEmpty(users));
        return new MultiContentComp(map, false);
    }
}
