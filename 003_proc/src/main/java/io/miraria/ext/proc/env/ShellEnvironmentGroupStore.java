/*
 * Immutable, JSON-typed store that groups shell environments under one parent shell. The parent
 * reference is its only state, and checkComplete validates it.
 */
package io.miraria.ext.proc.env;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.miraria.app.ext.DataStore;
import io.miraria.app.ext.GroupStore;
import io.miraria.app.ext.ShellStore;
import io.miraria.app.storage.DataStoreEntryRef;
import io.miraria.app.util.Validators;

import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Value
@Jacksonized
@SuperBuilder
@JsonTypeName("shellEnvironmentGroup")
public class ShellEnvironmentGroupStore implements DataStore, GroupStore<ShellStore> {

    DataStoreEntryRef<ShellStore> parent;

    /**
     * The checks run in order: a null parent is rejected before its type is tested, and only a
     * ShellStore parent is asked to check its own completeness.
     */
    @Override
    public void checkComplete() {
        Validators.nonNull(parent);
        Validators.isType(parent, ShellStore.class);
        parent.checkComplete();
    }
}
