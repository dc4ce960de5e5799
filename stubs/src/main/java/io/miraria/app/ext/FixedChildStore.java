// Stand-in for the host application's FixedChildStore: a child entry that a parent lists again on each refresh.
package io.miraria.app.ext;

import java.util.OptionalInt;

public interface FixedChildStore extends DataStore {

    /** Matches a refreshed child with the existing one; empty when there is no fixed id. */
    default OptionalInt getFixedId() {
        return OptionalInt.empty();
    }

    /** Combines this existing child with a newly listed one; the newer one by default. */
    default FixedChildStore merge(FixedChildStore newer) {
        return newer;
    }
}
