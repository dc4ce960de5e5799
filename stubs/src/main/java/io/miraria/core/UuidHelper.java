// Stand-in for the host application's UuidHelper: a UUID derived from an object's contents (same contents, same UUID).
package io.miraria.core;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class UuidHelper {

    public static UUID generateFromObject(Object o) {
        return UUID.nameUUIDFromBytes(String.valueOf(o).getBytes(StandardCharsets.UTF_8));
    }
}
