// Stand-in for the host application's ContextualFileReferenceSync: where a chosen file may be copied into the data directory.
package io.miraria.app.comp.base;

import java.nio.file.Path;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.Value;

@Value(staticConstructor = "of")
public class ContextualFileReferenceSync {

    Path targetDirectory;
    Function<Path, String> targetFileName;
    Supplier<Boolean> perUser;
}
