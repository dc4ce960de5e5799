// Stand-in for the host application's DesktopApplicationStore: a program with arguments to start in a remote desktop.
package io.miraria.ext.base.desktop;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStore;
import io.miraria.app.process.CommandBuilder;
import io.miraria.app.storage.DataStoreEntryRef;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@JsonTypeName("desktopApplication")
public class DesktopApplicationStore implements DataStore {

    DataStoreEntryRef<DesktopBaseStore> desktop;
    String path;
    String arguments;

    /** The program followed by its arguments as written. */
    @JsonIgnore
    public CommandBuilder getFullCommand() {
        var b = CommandBuilder.of().addFile(path);
        if (arguments != null && !arguments.isBlank()) {
            b.add(arguments);
        }
        return b;
    }

    /** The host's own connection type of a saved desktop application, shown below its desktop. */
    public static class Provider implements io.miraria.app.ext.DataStoreProvider {

        @Override
        public String getId() {
            return "desktopApplication";
        }

        @Override
        public java.util.List<Class<?>> getStoreClasses() {
            return java.util.List.of(DesktopApplicationStore.class);
        }

        @Override
        public io.miraria.app.storage.DataStoreEntry getDisplayParent(io.miraria.app.storage.DataStoreEntry entry) {
            return ((DesktopApplicationStore) entry.getStore()).getDesktop().get();
        }
    }
}
