// Stand-in for the host application's DataStoreCategory: a named group entries are sorted into.
package io.miraria.app.storage;

import java.util.UUID;

import lombok.Value;

@Value
public class DataStoreCategory {

    UUID uuid;
    String name;
}
