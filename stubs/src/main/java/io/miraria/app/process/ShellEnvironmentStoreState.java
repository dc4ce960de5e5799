// Stand-in for the host application's ShellEnvironmentStoreState: the state of a shell environment (shell name, host default flag).
package io.miraria.app.process;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ShellEnvironmentStoreState extends ShellStoreState {

    private String shellName;
    /** True for the environment that replaces its host's shell; null counts as false. */
    private Boolean setDefault;
}
