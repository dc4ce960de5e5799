// Stand-in for the host application's ContainerStoreState: the saved state of a container (its status text, image and whether it has a shell).
package io.miraria.app.ext;

import io.miraria.app.process.ShellStoreState;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@Getter
@Setter
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ContainerStoreState extends ShellStoreState {

    private String containerState;
    private String imageName;
    private Boolean shellMissing;

    /** Known values of the newer state replace these; unknown (null) ones keep the older value. */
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
