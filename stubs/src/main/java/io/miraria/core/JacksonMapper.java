// Stand-in for the host application's JacksonMapper: one shared ObjectMapper with every registered Jackson module.
package io.miraria.core;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public final class JacksonMapper {

    private static final ObjectMapper DEFAULT = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .enable(SerializationFeature.INDENT_OUTPUT)
            // Stores are written by their fields; getters may compute things or open shells.
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE);

    private JacksonMapper() {}

    public static ObjectMapper getDefault() {
        return DEFAULT;
    }

    /** Called by the start for each module it loads (ServiceLoader) and for the store classes. */
    public static synchronized void registerModule(Module module) {
        DEFAULT.registerModule(module);
    }

    public static synchronized void registerSubtypes(Class<?>... classes) {
        DEFAULT.registerSubtypes(classes);
    }
}
