// Stand-in for the host application's ShellStoreState: the saved state of a shell connection.
package io.miraria.app.process;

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
public class ShellStoreState extends SystemState {

    private Boolean running;
}
