// Stand-in for the host application's NameableStore: a store that names its own entry.
package io.miraria.app.ext;

public interface NameableStore extends DataStore {

    String getName();
}
