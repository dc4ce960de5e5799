// Stand-in for the host application's DataStoreState: the base of the state a stateful store keeps at run time.
package io.miraria.app.ext;

public abstract class DataStoreState {}
