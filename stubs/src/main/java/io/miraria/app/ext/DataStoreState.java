// Stand-in for the host application's DataStoreState: the base of the state a stateful store keeps at run time.
package io.miraria.app.ext;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public abstract class DataStoreState {}
