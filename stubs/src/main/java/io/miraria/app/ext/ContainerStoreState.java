// Stand-in for the host application's ContainerStoreState: the saved state of a container (its state text, image, whether it has a shell).
package io.miraria.app.ext;

import io.miraria.app.process.ShellStoreState;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Getter
@SuperBuilder(toBuilder = true)
@Jacksonized
@EqualsAndHashCode(callSuper = true)
public class ContainerStoreState extends ShellStoreState {

    private final String containerState;
    private final String imageName;
    private final Boolean shellMissing;

    /** Known values of the newer state replace these. */
    @Override
    public DataStoreState mergeCopy(DataStoreState newer) {
        var n = (ContainerStoreState) newer;
        var b = toBuilder();
        mergeBuilder(n, b);
        return b.containerState(useNewer(containerState, n.containerState))
                .imageName(useNewer(imageName, n.imageName))
                .shellMissing(useNewer(shellMissing, n.shellMissing))
                .build();
    }
}
