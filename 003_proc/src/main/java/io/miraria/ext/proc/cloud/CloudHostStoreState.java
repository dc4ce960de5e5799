/*
 * Adds a free-form state string to the shell store state. Merging copies this instance into a
 * builder and lets the newer instance's values win through useNewer, after the parent state's own
 * merge rules.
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
@EqualsAndHashCode(callSuper = true)
@Getter
public class CloudHostStoreState extends ShellStoreState {

    private final String state;

    @Override
    public DataStoreState mergeCopy(DataStoreState newer) {
        // The newer state must be a CloudHostStoreState or a subclass of it; otherwise the cast
        // fails.
        var n = (CloudHostStoreState) newer;
        var n2 = toBuilder();
        mergeBuilder(n, n2);
        return n2.state(useNewer(state, n.state)).build();
    }

    /**
     * Subclasses call this through super so that their merges also carry the parent fields and the
     * state string.
     */
    protected void mergeBuilder(CloudHostStoreState n, CloudHostStoreStateBuilder<?, ?> n2) {
        super.mergeBuilder(n, n2);
        n2.state(useNewer(state, n.getState()));
    }
}
