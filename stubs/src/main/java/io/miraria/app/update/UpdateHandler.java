// Stand-in for the host application's UpdateHandler: holds the result of the last update check (none runs here).
package io.miraria.app.update;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import lombok.Getter;
import lombok.Value;

@Getter
public class UpdateHandler {

    @Value
    public static class AvailableRelease {
        String version;
    }

    private final ObjectProperty<AvailableRelease> lastUpdateCheckResult = new SimpleObjectProperty<>();
}
