// Stand-in for the host application's StorageElement: a saved element (entry) known by its UUID and name.
package io.miraria.app.storage;

import java.util.UUID;

public interface StorageElement {

    UUID getUuid();

    String getName();
}
