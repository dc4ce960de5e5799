// Stand-in for the host application's AppCache: small values kept between runs, as JSON files in DATA/cache.
package io.miraria.app.core;

import io.miraria.core.JacksonMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

public final class AppCache {

    private AppCache() {}

    private static Path file(String key) {
        return AppProperties.get().getDataDir().resolve("cache").resolve(key + ".json");
    }

    /** The cached value, or the default when none (or an unreadable one) is cached. */
    public static <T> T getNonNull(String key, Class<T> type, Supplier<T> notPresent) {
        var f = file(key);
        if (Files.exists(f)) {
            try {
                var v = JacksonMapper.getDefault().readValue(f.toFile(), type);
                if (v != null) {
                    return v;
                }
            } catch (Exception ignored) {
            }
        }
        return notPresent.get();
    }

    public static void update(String key, Object value) {
        try {
            Files.createDirectories(file(key).getParent());
            JacksonMapper.getDefault().writeValue(file(key).toFile(), value);
        } catch (Exception e) {
            System.err.println("Unable to write cache " + key + ": " + e.getMessage());
        }
    }

    public static void clear(String key) {
        try {
            Files.deleteIfExists(file(key));
        } catch (Exception ignored) {
        }
    }
}
