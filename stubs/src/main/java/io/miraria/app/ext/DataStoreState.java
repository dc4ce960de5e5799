// Stand-in for the host application's DataStoreState: the base of the state a stateful store keeps at run time.
package io.miraria.app.ext;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public abstract class DataStoreState {

    /** This state with a newer one laid over it; the base takes the newer state as a whole. */
    public DataStoreState mergeCopy(DataStoreState newer) {
        return newer;
    }

    /** The newer value unless it is unknown (null). */
    protected static <T> T useNewer(T older, T newer) {
        return newer != null ? newer : older;
    }

    @SuppressWarnings("unchecked")
    public <DS extends DataStoreState> DS asNeeded() {
        return (DS) this;
    }
}
