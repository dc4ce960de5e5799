// Stand-in for the host application's StatefulDataStore: a store with run-time state, held per store object in memory.
package io.miraria.app.ext;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import lombok.SneakyThrows;

public interface StatefulDataStore<T extends DataStoreState> extends DataStore {

    Map<StatefulDataStore<?>, DataStoreState> STATES = Collections.synchronizedMap(new IdentityHashMap<>());

    /** The state class; by default the type argument given to StatefulDataStore by the store's class. */
    @SuppressWarnings("unchecked")
    default Class<T> getStateClass() {
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            for (var t : c.getGenericInterfaces()) {
                if (t instanceof java.lang.reflect.ParameterizedType p
                        && p.getRawType() == StatefulDataStore.class
                        && p.getActualTypeArguments()[0] instanceof Class<?> arg) {
                    return (Class<T>) arg;
                }
            }
        }
        throw new IllegalStateException("No state class for " + getClass().getName());
    }

    /** The current state; a new empty one (no-arg constructor or builder) on first use. */
    @SuppressWarnings("unchecked")
    @SneakyThrows
    default T getState() {
        var s = STATES.get(this);
        if (s == null) {
            var c = getStateClass();
            try {
                var ctor = c.getDeclaredConstructor();
                ctor.setAccessible(true);
                s = ctor.newInstance();
            } catch (NoSuchMethodException e) {
                var builder = c.getMethod("builder").invoke(null);
                var build = builder.getClass().getMethod("build");
                // The builder's class is private to the state class (lombok's builder implementation).
                build.setAccessible(true);
                s = (DataStoreState) build.invoke(builder);
            }
            STATES.put(this, s);
        }
        return (T) s;
    }

    default void setState(T state) {
        STATES.put(this, state);
    }
}
