// Stand-in for the host application's ContainerStoreState: the saved state of a container connection (its shell state plus container status and image).
package io.miraria.app.ext;

import io.miraria.app.process.ShellStoreState;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Getter
@Setter
@SuperBuilder(toBuilder = true)
@Jacksonized
@EqualsAndHashCode(callSuper = true)
public class ContainerStoreState extends ShellStoreState {

    private String containerState;
    private String imageName;
    private Boolean shellMissing;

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
