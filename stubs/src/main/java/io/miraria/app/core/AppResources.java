// Stand-in for the host application's AppResources: finds a module's resource on the class path (<module as path>/resources/<path>).
package io.miraria.app.core;

import io.miraria.core.FailableConsumer;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Map;

public final class AppResources {

    private AppResources() {}

    // Does nothing when the resource is missing.
    public static void with(String module, String path, FailableConsumer<Path, Exception> consumer) {
        var url = AppResources.class.getClassLoader().getResource(module.replace('.', '/') + "/resources/" + path);
        if (url == null) {
            return;
        }
        try {
            var uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                try (var fs = FileSystems.newFileSystem(uri, Map.of())) {
                    consumer.accept(fs.provider().getPath(uri));
                }
            } else {
                consumer.accept(Path.of(uri));
            }
        } catch (Exception e) {
            io.miraria.app.issue.ErrorEventFactory.fromThrowable(e).handle();
        }
    }
}
