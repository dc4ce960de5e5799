/*
 * Adds a provider-specific state string to the shell store state and defines how two such states
 * combine when merged.
 */
package io.miraria.ext.proc.cloud;

import io.miraria.app.ext.DataStoreState;
import io.miraria.app.process.ShellStoreState;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@Getter
@EqualsAndHashCode(callSuper = true)
public class CloudHostStoreState extends ShellStoreState {

    private final String state;

    @Override
    public DataStoreState mergeCopy(DataStoreState other) {
        var o = (CloudHostStoreState) other;
        var builder = toBuilder();
        mergeBuilder(o, builder);
        // Base fields merge through mergeBuilder, then useNewer picks the state string from this
        // and o. The other state must also be a CloudHostStoreState, or the cast fails.
        return builder.state(useNewer(this.state, o.state)).build();
    }
}
