/*
 * Serializable group store that holds a reference to the shell store entry its tunnels belong
 * under; Lombok generates the builder, getters and Jackson deserialization, and Jackson writes it
 * under the type name SshTunnelCategoryStore.
 */
package io.miraria.ext.proc.tunnel;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GroupStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.storage.DataStoreEntryRef;

import lombok.Getter;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder
@Jacksonized
@Value
@JsonTypeName("SshTunnelCategoryStore")
public class SshTunnelGroupStore implements DataStore, GroupStore<ShellStore> {

    @Getter
    DataStoreEntryRef<ShellStore> parent;
}
