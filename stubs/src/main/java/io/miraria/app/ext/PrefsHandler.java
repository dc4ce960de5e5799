// Stand-in for the host application's PrefsHandler: where a plug-in registers its settings (loaded and saved by the host).
package io.miraria.app.ext;

import com.fasterxml.jackson.databind.JavaType;

import io.miraria.app.platform.OptionsBuilder;

import javafx.beans.property.Property;

public interface PrefsHandler {

    <T> void addSetting(
            String id,
            JavaType type,
            Property<T> property,
            OptionsBuilder options,
            boolean requiresRestart,
            boolean logChanges);
}
